/*
 * Stand-in for the video streaming service: a small REST service over HTTPS plus an FTP server
 * for uploads, both on 127.0.0.1 only. It keeps its videos in memory and the uploaded files under
 * dataDir. Settings come from video-service.properties (see stubs/resources).
 *
 * Run: java -cp "target/classes:target/lib/*" standin.video.VideoService [settings file]
 * Tests: VideoService s = VideoService.start(settings); ... s.stop();
 */
package standin.video;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.json.simple.JSONValue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class VideoService {

	static final String DEFAULT_SETTINGS = "stubs/resources/video-service.properties";
	private static final long TOKEN_SECONDS = 3600;
	private static final AtomicLong NEXT_ID = new AtomicLong(100000);
	private static final SecureRandom RANDOM = new SecureRandom();

	private static final Pattern UPLOADS = Pattern.compile("/channels/([^/]+)/uploads\\.json");
	private static final Pattern UPLOAD = Pattern.compile("/channels/([^/]+)/uploads/([^/]+)\\.json");
	private static final Pattern VIDEO = Pattern.compile("/videos/([^/]+)\\.json");
	private static final Pattern CAPTIONS = Pattern.compile("/videos/([^/]+)/captions\\.json");
	private static final Pattern VTT = Pattern.compile("/videos/([^/]+)/captions/([^/]+)/vtt");

	/** One video as the service knows it; guarded by its own monitor. */
	private static class Video {
		final String id, channel, ftpUser;
		final Path home;
		String title, description = "", protect = "private", status = "initiated";
		Path file;
		String captions; // null until published, then "processing" and later "active"

		Video(String id, String channel, String title, Path home, String ftpUser) {
			this.id = id; this.channel = channel; this.title = title; this.home = home; this.ftpUser = ftpUser;
		}
	}

	private final String clientId, clientSecret;
	private final Set<String> channels = new LinkedHashSet<>();
	private final Set<String> formats = new HashSet<>();
	private final Path dataDir;
	private final Map<String, Long> tokens = new ConcurrentHashMap<>();
	private final Map<String, Video> videos = new ConcurrentHashMap<>();
	private final FtpAccounts accounts = new FtpAccounts();
	private HttpsServer https;
	private ExecutorService pool;
	private FtpServer ftp;
	private int ftpPort;

	private VideoService(Properties s) {
		clientId = s.getProperty("clientId", "ivs-client");
		clientSecret = s.getProperty("clientSecret", "ivs-secret");
		for (String c : s.getProperty("channels", "1001,1002").split(","))
			if (!c.isBlank()) channels.add(c.trim());
		for (String f : s.getProperty("formats", "mp4,mov,avi,webm,mkv").split(","))
			if (!f.isBlank()) formats.add(f.trim().toLowerCase());
		dataDir = Paths.get(s.getProperty("dataDir", "target/video-service-data")).toAbsolutePath();
	}

	/** Starts the HTTPS and FTP servers; ports (and passivePorts) may be "0" for free ones. */
	public static VideoService start(Properties settings) throws Exception {
		VideoService service = new VideoService(settings);
		try {
			service.startServers(settings);
		} catch (Exception e) {
			service.stop();
			throw e;
		}
		return service;
	}

	private void startServers(Properties s) throws Exception {
		Files.createDirectories(dataDir);

		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(Integer.parseInt(s.getProperty("ftpPort", "2121").trim()));
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress("127.0.0.1");
		data.setPassiveExternalAddress("127.0.0.1");
		data.setPassivePorts(s.getProperty("passivePorts", "0").trim());
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		serverFactory.addListener("default", listener.createListener());
		NativeFileSystemFactory fileSystem = new NativeFileSystemFactory();
		fileSystem.setCreateHome(true);
		serverFactory.setFileSystem(fileSystem);
		serverFactory.setUserManager(accounts);
		ftp = serverFactory.createServer();
		ftp.start();
		ftpPort = serverFactory.getListener("default").getPort();

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		char[] password = s.getProperty("keystorePassword", "").toCharArray();
		try (InputStream in = open(s.getProperty("keystore", "video-service.p12"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1",
				Integer.parseInt(s.getProperty("httpsPort", "8443").trim())), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "video-service-https");
			t.setDaemon(true);
			return t;
		});
		https.setExecutor(pool);
		https.createContext("/", this::handle);
		https.start();
	}

	/** Stops both servers; the uploaded files stay in dataDir. */
	public void stop() {
		if (https != null) https.stop(0);
		if (pool != null) pool.shutdownNow();
		if (ftp != null) ftp.stop();
	}

	public int httpsPort() { return https.getAddress().getPort(); }

	public int ftpPort() { return ftpPort; }

	/** Folder that holds one sub-folder (named by video id) per upload. */
	public Path dataDir() { return dataDir; }

	/** The base of evsUrl and apiUrl, e.g. https://localhost:8443. */
	public String url() { return "https://localhost:" + httpsPort(); }

	/** What the service holds for a video (id, channel, title, description, protect, status,
	 *  captions, file), or null if it has none with that id. */
	public Map<String, String> video(String id) {
		Video v = id == null ? null : videos.get(id);
		if (v == null) return null;
		synchronized (v) {
			Map<String, String> m = new LinkedHashMap<>();
			m.put("id", v.id);
			m.put("channel", v.channel);
			m.put("title", v.title);
			m.put("description", v.description);
			m.put("protect", v.protect);
			m.put("status", v.status);
			m.put("captions", v.captions == null ? "none" : v.captions);
			m.put("file", v.file == null ? null : v.file.toString());
			return m;
		}
	}

	/** Reads settings from a file, or from the classpath resource video-service.properties. */
	public static Properties settings(String file) throws IOException {
		Properties p = new Properties();
		try (InputStream in = open(file != null ? file : "video-service.properties")) {
			p.load(in);
		}
		return p;
	}

	private static InputStream open(String name) throws IOException {
		if (Files.isRegularFile(Paths.get(name))) return new FileInputStream(name);
		InputStream in = VideoService.class.getClassLoader().getResourceAsStream(name);
		if (in == null) throw new IOException("not found as file or on the classpath: " + name);
		return in;
	}

	public static void main(String[] args) throws Exception {
		String file = args.length > 0 ? args[0] : Files.isRegularFile(Paths.get(DEFAULT_SETTINGS)) ? DEFAULT_SETTINGS : null;
		VideoService s = start(settings(file));
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("video service stand-in: " + s.url() + ", ftp://127.0.0.1:" + s.ftpPort()
				+ ", data in " + s.dataDir);
		new CountDownLatch(1).await();
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
		int status;
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			status = route(ex, method, path, body);
		} catch (Exception e) {
			status = send(ex, 500, error("internal error: " + e));
		}
		System.out.println("video service: " + method + " " + path + " " + status);
		ex.close();
	}

	private int route(HttpExchange ex, String method, String path, String body) throws IOException {
		if (path.equals("/oauth2/token"))
			return method.equals("POST") ? token(ex, body) : send(ex, 405, error("method not allowed"));
		if (!authorized(ex))
			return send(ex, 401, error("missing, unknown or expired bearer token"));
		Matcher m;
		if (path.equals("/users/self/channels.json") && method.equals("GET")) {
			List<Object> list = new ArrayList<>();
			for (String c : channels)
				list.add(map("id", c, "title", "Channel " + c,
						"video_count", videos.values().stream().filter(v -> v.channel.equals(c)).count()));
			return send(ex, 200, json("channels", list));
		}
		if ((m = UPLOADS.matcher(path)).matches() && method.equals("POST"))
			return initUpload(ex, m.group(1), ex.getRequestURI().getQuery(), form(body));
		if ((m = UPLOAD.matcher(path)).matches()) {
			Video v = videos.get(m.group(2));
			if (v == null || !v.channel.equals(m.group(1))) return send(ex, 404, error("no such upload"));
			synchronized (v) {
				if (method.equals("GET")) return send(ex, 200, json("status", pollUpload(v)));
				if (method.equals("PUT")) return ready(ex, v, form(body));
			}
		}
		if ((m = VIDEO.matcher(path)).matches()) {
			Video v = videos.get(m.group(1));
			if (v == null) return send(ex, 404, error("no such video"));
			if (method.equals("GET")) return send(ex, 200, details(v));
			if (method.equals("PUT")) return update(ex, v, form(body));
			if (method.equals("DELETE")) return delete(ex, v);
		}
		if ((m = CAPTIONS.matcher(path)).matches() && method.equals("GET")) {
			Video v = videos.get(m.group(1));
			if (v == null) return send(ex, 404, error("no such video"));
			List<Object> tracks = new ArrayList<>();
			synchronized (v) {
				if (v.captions != null) {
					tracks.add(map("video_id", Long.parseLong(v.id), "language", "en", "status", v.captions,
							"is_default", true, "is_visible", true));
					// Captions turn active on the first listing after they appear, with no
					// processing time, so the next GET of this list already reports active.
					v.captions = "active"; // ready by the next poll
				}
			}
			return send(ex, 200, json("captions", tracks));
		}
		if ((m = VTT.matcher(path)).matches() && method.equals("GET")) {
			Video v = videos.get(m.group(1));
			if (v == null) return send(ex, 404, error("no such video"));
			synchronized (v) {
				if (v.captions == null || !m.group(2).equals("en"))
					return send(ex, 404, error("no captions in language " + m.group(2)));
				// The two five-second cues are built from the title and the description, not from
				// the video's audio as real captions would be.
				String vtt = "WEBVTT\n\n00:00:00.000 --> 00:00:05.000\n" + cue(v.title)
						+ "\n\n00:00:05.000 --> 00:00:10.000\n" + cue(v.description) + "\n";
				return send(ex, 200, "text/vtt; charset=utf-8", vtt);
			}
		}
		boolean known = path.equals("/users/self/channels.json") || UPLOADS.matcher(path).matches()
				|| UPLOAD.matcher(path).matches() || VIDEO.matcher(path).matches()
				|| CAPTIONS.matcher(path).matches() || VTT.matcher(path).matches();
		return known ? send(ex, 405, error("method not allowed")) : send(ex, 404, error("no such resource"));
	}

	private int token(HttpExchange ex, String body) throws IOException {
		Map<String, String> f = form(body);
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String secret = auth != null && auth.startsWith("Basic ") ? auth.substring(6).trim() : null;
		// The client sends its secret as the Basic credential as it is.
		if (!clientId.equals(f.get("client_id")) || !clientSecret.equals(secret)) return send(ex, 401, json("error", "invalid_client", "error_description", "unknown client id or secret"));
		if (!"client_credentials".equals(f.get("grant_type")))
			return send(ex, 400, json("error", "unsupported_grant_type"));
		String token = randomText(24);
		tokens.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
		return send(ex, 200, json("access_token", token, "token_type", "bearer", "expires_in", TOKEN_SECONDS));
	}

	private boolean authorized(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ")) return false;
		Long expiry = tokens.get(auth.substring(7).trim());
		return expiry != null && expiry > System.currentTimeMillis();
	}

	private int initUpload(HttpExchange ex, String channel, String query, Map<String, String> f) throws IOException {
		if (!channels.contains(channel)) return send(ex, 400, error("no such channel: " + channel));
		if (query == null || !query.matches("(.*&)?type=videoupload-ftp(&.*)?"))
			return send(ex, 400, error("unsupported upload type, expected type=videoupload-ftp"));
		String title = f.get("title");
		if (title == null || title.isBlank()) return send(ex, 400, error("title is required"));
		String id;
		Path home;
		while (true) { // ids are unique in this JVM; skip folders left by earlier runs
			id = Long.toString(NEXT_ID.getAndIncrement());
			home = dataDir.resolve(id);
			try {
				Files.createDirectory(home);
				break;
			} catch (FileAlreadyExistsException taken) {
				// try the next id
			}
		}
		String user = "upload-" + id, password = randomText(12);
		accounts.add(user, password, home.toString());
		videos.put(id, new Video(id, channel, title, home, user));
		return send(ex, 201, json("protocol", "ftp", "host", "127.0.0.1", "port", ftpPort, "path", "/" + id,
				"user", user, "password", password, "videoId", id, "url", "ftp://127.0.0.1:" + ftpPort + "/" + id));
	}

	/** status=ready: the uploaded file must be in the upload's folder. */
	private int ready(HttpExchange ex, Video v, Map<String, String> f) throws IOException {
		if (!"ready".equals(f.get("status"))) return send(ex, 400, error("expected status=ready"));
		if (!v.status.equals("initiated")) return send(ex, 202, json("status", v.status));
		Path file;
		try (Stream<Path> files = Files.list(v.home)) {
			file = files.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().startsWith(v.id + "."))
					.max(Comparator.comparingLong(p -> p.toFile().lastModified())).orElse(null);
		}
		if (file == null) return send(ex, 400, error("no file has been uploaded for video " + v.id));
		v.file = file;
		v.status = "transferred";
		accounts.delete(v.ftpUser); // the upload is over
		return send(ex, 202, json("status", v.status));
	}

	/** Each poll moves a transferred video on: transcoding, then complete (or error). */
	private String pollUpload(Video v) {
		if (v.status.equals("transferred")) {
			v.status = "transcoding";
		} else if (v.status.equals("transcoding")) {
			String name = v.file.getFileName().toString();
			String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
			// The outcome rests only on the file's extension being in formats and on the file
			// still existing, and the contents are never read: a text file named 100000.mp4 ends
			// as complete, where the real service would have to decode the media.
			v.status = formats.contains(ext) && Files.isRegularFile(v.file) ? "complete" : "error";
		}
		return v.status;
	}

	private int update(HttpExchange ex, Video v, Map<String, String> f) throws IOException {
		synchronized (v) {
			String protect = f.get("protect");
			if (protect != null && !protect.equals("public") && !protect.equals("private"))
				return send(ex, 400, error("protect must be public or private"));
			Set<String> unknown = new HashSet<>(f.keySet());
			unknown.removeAll(Set.of("protect", "description", "title"));
			if (f.isEmpty() || !unknown.isEmpty()) return send(ex, 400, error("cannot update " + unknown));
			if (f.containsKey("title")) v.title = f.get("title");
			if (f.containsKey("description")) v.description = f.get("description");
			if (protect != null) v.protect = protect;
			if (v.protect.equals("public") && v.captions == null) v.captions = "processing";
			return send(ex, 200, details(v));
		}
	}

	private int delete(HttpExchange ex, Video v) throws IOException {
		videos.remove(v.id);
		accounts.delete(v.ftpUser);
		try (Stream<Path> files = Files.walk(v.home)) {
			for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator)
				Files.deleteIfExists(p);
		}
		return send(ex, 200, json("id", v.id, "deleted", true));
	}

	private String details(Video v) {
		synchronized (v) {
			return json("id", v.id, "channel_id", v.channel, "title", v.title, "description", v.description,
					"protect", v.protect, "status", v.status);
		}
	}

	// ---- helpers ----

	/** Form body (application/x-www-form-urlencoded): name=value pairs joined by '&'. */
	static Map<String, String> form(String body) {
		Map<String, String> f = new LinkedHashMap<>();
		for (String piece : body.split("&")) {
			int eq = piece.indexOf('=');
			if (eq > 0)
				f.put(URLDecoder.decode(piece.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(piece.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return f;
	}

	/** One cue's text: a blank line or an arrow would end or break the cue. */
	private static String cue(String text) {
		String t = text == null ? "" : text.replaceAll("\\s*\\R\\s*", " ").replace("-->", "->").trim();
		return t.isEmpty() ? "-" : t;
	}

	private static String randomText(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	private static String json(Object... keysAndValues) {
		return JSONValue.toJSONString(map(keysAndValues));
	}

	private static String error(String message) {
		return json("error", message);
	}

	private static int send(HttpExchange ex, int status, String json) throws IOException {
		return send(ex, status, "application/json; charset=utf-8", json);
	}

	private static int send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
		return status;
	}
}

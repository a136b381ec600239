/*
 * Tests the video service client against one VideoService started for the class, both through the
 * installer's test.connection and test.upload commands and through VideoAPI directly. startService
 * and configJson are also used by HostedTest. The first starts the service inside the given
 * TestSupport's directory, and the second builds a configuration JSON that points at it for one
 * channel. Tests check the uploaded bytes, status and description on the service side. They also
 * check the messages for a wrong secret, an unknown channel and an untrusted certificate, and the
 * parsing of two JSON responses.
 */
package com.ibm.internal.cpe.ivs;

import static org.junit.Assert.*;

import com.ibm.json.java.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.video.VideoService;

public class VideoServiceTest
{
	static VideoService service;
	static TestSupport t;
	static File config;

	/** Starts the video service stand-in on free ports, with a configuration file pointing at it. */
	public static VideoService startService(TestSupport t) throws Exception
	{
		// Port value "0" lets the system choose free ports, so parallel runs don't clash; service
		// data goes under the TestSupport directory.
		Properties settings = VideoService.settings(null);
		settings.setProperty("httpsPort", "0");
		settings.setProperty("ftpPort", "0");
		settings.setProperty("passivePorts", "0");
		settings.setProperty("dataDir", new File(t.dir, "video-data").getPath());
		return VideoService.start(settings);
	}

	public static String configJson(VideoService service, String channel, String more)
	{
		// more is appended after supportedVideoFormat inside the top-level object; video/x-unknown
		// is mapped to xyz so tests can provoke a status error.
		return "{\"global\":{\"evsUrl\":\"" + service.url() + "\",\"apiUrl\":\"" + service.url() + "\",\"clientId\":\"ivs-client\",\"channelId\":\""
				+ channel + "\"},\"supportedVideoFormat\":{\"video/mp4\":\"mp4\",\"video/x-unknown\":\"xyz\"}" + more + "}";
	}

	@BeforeClass
	public static void start() throws Exception
	{
		t = new TestSupport();
		service = startService(t);
		config = t.write("config.json", configJson(service, "1001", ""));
	}

	@AfterClass
	public static void stop()
	{
		service.stop();
	}

	private VideoAPI logon()
	{
		VideoAPI api = new VideoAPI();
		api.setConfig(IVSConfiguration.jsonToInstance(Trace.getInstance(), configJson(service, "1001", ""), "ivs-secret"));
		api.logonEVS();
		return api;
	}

	@Test
	public void testConnection()
	{
		String out = TestSupport.run("-cmd", "test.connection", "-configfile", config.getPath(), "-clientsecret", "ivs-secret");
		assertTrue(out.contains("successful connection to video service"));
	}

	@Test
	public void testUploadSendsTheFileAndSignalsReady() throws Exception
	{
		// Random(1) is seeded, so the same bytes are written on every run.
		byte[] video = new byte[150000];
		new Random(1).nextBytes(video);
		File f = new File(t.dir, "clip.mp4");
		Files.write(f.toPath(), video);
		String out = TestSupport.run("-cmd", "test.upload", "-configfile", config.getPath(), "-clientsecret", "ivs-secret", "-testvideo", f.getPath());
		// Keeps only the digits after "video uploaded: "; if that phrase is missing, the whole
		// output stays and the lookup by id fails.
		String id = out.replaceAll("(?s).*video uploaded: (\\d+).*", "$1");
		assertArrayEquals(video, Files.readAllBytes(Paths.get(service.video(id).get("file"))));
		assertEquals("transferred", service.video(id).get("status"));
		logon().publishVideo(id, "Q&A + 100%");
		assertEquals("Q&A + 100%", service.video(id).get("description"));

		out = TestSupport.run("-cmd", "test.upload", "-configfile", config.getPath(), "-clientsecret", "ivs-secret");
		// Without -testvideo the command still connects first and only then reports the missing
		// parameter.
		assertTrue(out.matches("(?s).*successful connection to video service\\s+missing testvideo parameter.*"));
	}

	@Test
	public void wrongSecretAndUnknownChannelAreReportedAsTheCodeSays() throws Exception
	{
		String out = TestSupport.run("-cmd", "test.connection", "-configfile", config.getPath(), "-clientsecret", "wrong");
		assertTrue(out.contains("VideoAPI.failed to authenticate, rc: 401") && out.contains("Process aborted."));
		// Channel 9999 is configured so that upload initiation reports that channel as missing.
		File other = t.write("other.json", configJson(service, "9999", ""));
		File f = t.write("clip2.mp4", "frames");
		out = TestSupport.run("-cmd", "test.upload", "-configfile", other.getPath(), "-clientsecret", "ivs-secret", "-testvideo", f.getPath());
		assertTrue(out.contains("Initiation failed. The given channel (9999) does not exist.") && out.contains("Process aborted."));
	}

	@Test
	public void aCertificateThatIsNotTrustedIsRefused()
	{
		// With the trust store properties cleared, the service's certificate fails path building;
		// finally puts the old values back.
		String trustStore = System.clearProperty("javax.net.ssl.trustStore");
		String password = System.clearProperty("javax.net.ssl.trustStorePassword");
		try
		{
			String out = TestSupport.run("-cmd", "test.connection", "-configfile", config.getPath(), "-clientsecret", "ivs-secret");
			assertTrue(out.contains("PKIX path building failed") && out.contains("Process aborted."));
		}
		finally
		{
			System.setProperty("javax.net.ssl.trustStore", trustStore);
			System.setProperty("javax.net.ssl.trustStorePassword", password);
		}
	}

	@Test
	public void anUploadResponseThatFailsToParseKeepsItsPasswordOutOfTheMessage()
	{
		try
		{
			// The JSON is cut off before its closing brace; the parse must fail with a message
			// that does not contain the password value.
			IVSInitUploadResponse.fromJson("{\"user\":\"u1\",\"password\":\"pw-1234\"");
			fail("parsed a cut-off response");
		}
		catch (RuntimeException e)
		{
			assertFalse(e.getMessage().contains("pw-1234"));
		}
	}

	@Test
	public void showChannelsAfterSetConfigFromJsonObject()
	{
		JSONObject json = new JSONObject();
		json.put("evsUrl", service.url());
		json.put("apiUrl", service.url());
		json.put("clientId", "ivs-client");
		json.put("clientSecret", "ivs-secret");
		json.put("channelId", "1002");
		// A verbose log is installed as the Trace instance so the response line is printed and
		// captured; it is turned off afterwards.
		ConsoleLog log = new ConsoleLog();
		log.verbose();
		Trace.setInstance(log);
		VideoAPI api = new VideoAPI();
		api.setConfig(json);
		api.logonEVS();
		String out;
		try
		{
			out = TestSupport.capture(api::showChannels);
		}
		finally
		{
			log.none();
		}
		assertTrue(out.matches("(?s).*VideoAPI.response: 200 : .*\"1001\".*\"1002\".*"));
	}

	@Test
	public void deletingAnUnknownVideoSucceedsButPollingItFails()
	{
		VideoAPI api = logon();
		// Deleting an unknown id raises nothing, while polling the same id raises with rc 404 in
		// the message.
		api.deleteVideo("999999");
		try
		{
			api.getUploadStatus("1001", "999999");
			fail("status of an unknown video");
		}
		catch (RuntimeException e)
		{
			assertTrue(e.getMessage().contains("getUploadStatus failed [channelId: 1001, videoId: 999999] rc = 404"));
		}
	}

	@Test
	public void instanceFromJsonReadsAnAnalyzerResponse()
	{
		// Both Total entries are gathered into one list in order, and the first element of the
		// Title array becomes title.
		String json = "{\"data\":{\"analyzerId\":\"a1\",\"Classification\":{\"DocumentLanguage\":\"en\","
				+ "\"DocumentClass\":{\"Actual\":\"Invoice\"},\"PageTitle\":{\"Title\":[\"First\",\"Second\"]}},"
				+ "\"pages\":[{\"KVPTable\":[{\"Key\":\"Total\",\"Value\":\"10\"},{\"Key\":\"Total\",\"Value\":\"12\"},{\"Key\":\"Date\",\"Value\":\"today\"}]}]},"
				+ "\"status\":{\"code\":200,\"message\":\"ok\",\"messageId\":\"M1\"}}";
		IVSJson j = IVSJson.instanceFromJson(Trace.getInstance(), json);
		assertEquals("a1", j.data.analyzerId);
		assertEquals("en", j.data.language);
		assertEquals("Invoice", j.data.documentClass);
		assertEquals("First", j.data.title);
		assertEquals(java.util.List.of("10", "12"), j.keyvalueTable.get("Total"));
		assertEquals(java.util.List.of("today"), j.keyvalueTable.get("Date"));
		assertEquals(200, j.status.code);
		assertEquals("ok", j.status.message);
		assertEquals("M1", j.status.messageId);

		// A KVPTable placed directly under data, without pages, is read as well.
		j = IVSJson.instanceFromJson(Trace.getInstance(), "{\"data\":{\"KVPTable\":[{\"Key\":\"Total\",\"Value\":\"10\"}]}}");
		assertEquals(java.util.List.of("10"), j.keyvalueTable.get("Total"));
	}
}

/*
 * Integration tests that deploy into a fresh content domain, check in Documents and drive the
 * upload, delete and job sweeps through Host, while one shared VideoService receives the videos.
 * The service starts once for the class and stops at the end. Each test gets its own TestSupport,
 * and so its own temporary domain, and deploy then connects os to it. Helpers read video info, the
 * upload queue and caption annotations, so tests can assert on status strings, sweep outcome
 * counts and what the service stored.
 */
package com.ibm.internal.cpe.ivs;

import static org.junit.Assert.*;

import com.filenet.api.admin.CmAbstractQueueEntry;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Annotation;
import com.filenet.api.core.CmAbstractPersistable;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.engine.SweepItemOutcome;
import com.ibm.internal.cpe.ivs.util.P8Util;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.engine.Host;
import standin.video.VideoService;

public class HostedTest
{
	/**
	 * Set once in start and shared by all tests; its data directory lies in the TestSupport
	 * created there, not in the per-test one.
	 */
	static VideoService service;
	private TestSupport t;
	private ObjectStore os;

	@BeforeClass
	public static void start() throws Exception
	{
		service = VideoServiceTest.startService(new TestSupport());
	}

	@AfterClass
	public static void stop()
	{
		service.stop();
	}

	@Before
	public void setUp() throws Exception
	{
		// A new TestSupport per test means a new temporary directory and domain file, so no
		// Documents or queue entries carry over between tests.
		t = new TestSupport();
	}

	/** Deploys with a configuration pointing at the video service and connects to the store. */
	private void deploy(String more) throws Exception
	{
		// more is inserted verbatim inside the top-level configuration object, so it must start
		// with a comma, e.g. ",\"maximumDeferrals\":1"; an empty string adds nothing. The channel
		// is always 1001.
		t.deploy(t.write("config.json", VideoServiceTest.configJson(service, "1001", more)).getPath());
		os = t.objectStore();
	}

	private Document checkin(String name, String contentType) throws Exception
	{
		File f = t.write(name, "frames of " + name);
		JSONObject props = new JSONObject();
		props.put("DocumentTitle", name);
		// The content is "frames of " plus the name, which tests later compare with the file the
		// service stored.
		return P8Util.createDocument(os, "Document", "/videos", props, f.getPath(), contentType);
	}

	private CmAbstractPersistable videoInfo(Document doc) throws Exception
	{
		VideoInfoHandler h = new VideoInfoHandler();
		h.setObjectStore(os);
		return h.retrieveVideoInfoObj(doc.get_Id().toString());
	}

	private List<IndependentObject> uploadQueue()
	{
		return TestSupport.query(os, "SELECT * FROM IVSUploadQueueEntry");
	}

	private Map<SweepItemOutcome, Integer> uploadSweep()
	{
		return Host.runQueueSweep(os, IVSConstants.UploadSweepId);
	}

	private void sweepUntilEmpty()
	{
		// At most 10 passes; the assertion afterwards fails the test if entries are still queued,
		// instead of looping on.
		for (int i = 0; i < 10 && !uploadQueue().isEmpty(); i++)
			uploadSweep();
		assertTrue(uploadQueue().isEmpty());
	}

	private static String text(InputStream in) throws Exception
	{
		// try on an existing variable closes the stream passed in, once it has been read.
		try (in)
		{
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	private String captions(Document doc) throws Exception
	{
		doc.refresh();
		Iterator<?> it = doc.get_Annotations().iterator();
		// Null when the Document has no annotation; otherwise only the first annotation's first
		// content element is read.
		if (!it.hasNext())
			return null;
		Annotation a = (Annotation) it.next();
		return text(((ContentTransfer) a.get_ContentElements().get(0)).accessContentStream());
	}

	@Test
	public void checkinOfASupportedTypeQueuesAnUpload() throws Exception
	{
		deploy("");
		Document doc = checkin("clip.mp4", "video/mp4");
		CmAbstractPersistable info = videoInfo(doc);
		assertEquals("waiting", info.getProperties().getStringValue("IVSVideoStatus"));
		assertEquals(1, uploadQueue().size());
		// The single queue entry refers back to the same video info object the checkin created.
		assertEquals(info, uploadQueue().get(0).getProperties().getObjectValue("IVSVideoInfoObject"));

		// A text/plain checkin gets no video info and leaves the queue at one entry.
		Document notes = checkin("notes.txt", "text/plain");
		assertNull(videoInfo(notes));
		assertEquals(1, uploadQueue().size());
	}

	@Test
	public void uploadSweepTakesAVideoToItsCaptionAnnotation() throws Exception
	{
		deploy(",\"enableAnnotationCreation\":true");
		// The name mixes &, + and %, so the test checks that these reach the service's title, the
		// stored file and the caption text unchanged.
		Document doc = checkin("Q&A + 100%.mp4", "video/mp4");
		sweepUntilEmpty();
		CmAbstractPersistable info = videoInfo(doc);
		assertEquals("complete", info.getProperties().getStringValue("IVSVideoStatus"));
		assertEquals("1001", info.getProperties().getStringValue("IVSChannelID"));
		Map<String, String> video = service.video(info.getProperties().getStringValue("IVSVideoID"));
		assertEquals("Q&A + 100%.mp4", video.get("title"));
		assertEquals("frames of Q&A + 100%.mp4", new String(Files.readAllBytes(Paths.get(video.get("file")))));
		assertEquals("public", video.get("protect"));
		// The description is built as "OSID:" plus the store id and ", DOCID:" plus the Document
		// id; the caption check below expects this same text.
		assertEquals("OSID:" + os.get_Id() + ", DOCID:" + doc.get_Id(), video.get("description"));
		String vtt = captions(doc);
		assertTrue(vtt.startsWith("WEBVTT") && vtt.contains("Q&A + 100%.mp4") && vtt.contains(video.get("description")));
	}

	@Test
	public void withoutAnnotationCreationTheVideoCompletesWithoutCaptions() throws Exception
	{
		deploy(",\"enableAnnotationCreation\":false");
		Document doc = checkin("clip.mp4", "video/mp4");
		sweepUntilEmpty();
		assertEquals("complete", videoInfo(doc).getProperties().getStringValue("IVSVideoStatus"));
		assertNull(captions(doc));
	}

	@Test
	public void deletingTheDocumentRemovesItsVideoFromTheService() throws Exception
	{
		deploy("");
		Document doc = checkin("clip.mp4", "video/mp4");
		sweepUntilEmpty();
		String videoId = videoInfo(doc).getProperties().getStringValue("IVSVideoID");
		doc.delete();
		doc.save(RefreshMode.NO_REFRESH);
		assertEquals(0, TestSupport.query(os, "SELECT * FROM IBMVideoInfo").size());
		List<IndependentObject> entries = TestSupport.query(os, "SELECT * FROM IVSDeleteQueueEntry");
		assertEquals(videoId, entries.get(0).getProperties().getStringValue("IVSVideoID"));
		// Map.of equality compares content, so the sweep must report exactly one PROCESSED item
		// and no other outcome.
		assertEquals(Map.of(SweepItemOutcome.PROCESSED, 1), Host.runQueueSweep(os, IVSConstants.DeleteSweepId));
		assertNull(service.video(videoId));
		assertEquals(0, TestSupport.query(os, "SELECT * FROM IVSDeleteQueueEntry").size());
	}

	@Test
	public void pruneSweepDeletesVideoInfoAndUploadJobQueuesEligibleDocumentsAgain() throws Exception
	{
		deploy("");
		Document clip = checkin("clip.mp4", "video/mp4");
		checkin("notes.txt", "text/plain");
		// Exactly one item is processed and two are ignored; only the clip had video info to
		// prune.
		assertEquals(Map.of(SweepItemOutcome.PROCESSED, 1, SweepItemOutcome.IGNORED, 2), Host.runJobSweep(os, IVSConstants.PruneJobActionId, "Document"));
		assertNull(videoInfo(clip));

		// A sweep after the prune leaves the upload queue empty, so any entry seen below comes
		// from the upload job sweep.
		uploadSweep();
		assertTrue(uploadQueue().isEmpty());
		assertEquals(Map.of(SweepItemOutcome.PROCESSED, 1, SweepItemOutcome.IGNORED, 2), Host.runJobSweep(os, IVSConstants.JobActionId, "Document"));
		assertEquals("waiting", videoInfo(clip).getProperties().getStringValue("IVSVideoStatus"));
		assertEquals(1, uploadQueue().size());
		// A second job sweep ignores all three items, so a Document already waiting is not queued
		// twice.
		assertEquals(Map.of(SweepItemOutcome.IGNORED, 3), Host.runJobSweep(os, IVSConstants.JobActionId, "Document"));
	}

	@Test
	public void documentAndFolderHelpers() throws Exception
	{
		deploy("");
		// getFolder returns null for a path that does not exist; createFolder returns the new
		// folder with its full path name.
		assertNull(P8Util.getFolder(os, "/archive"));
		assertEquals("/archive", P8Util.createFolder(os, "/archive").get_PathName());
		assertNotNull(P8Util.getFolder(os, "/archive", true));
		assertEquals("/archive/2026", P8Util.createFolder(os, "/archive/2026").get_PathName());
		Document doc = checkin("clip.mp4", "video/mp4");
		assertEquals(doc, P8Util.getObject(os, "Document", "/videos/clip.mp4"));
		assertNull(P8Util.getObject(os, "Document", "/videos/none.mp4"));
		assertEquals("frames of clip.mp4", text(P8Util.getFirstContentElement(doc)));
		assertEquals("video/mp4", P8Util.getFirstContentElementType(doc));
		assertTrue(P8Util.isValidContentType("video/mp4"));
		assertFalse(P8Util.isValidContentType("text/plain"));

		JSONObject props = new JSONObject();
		props.put("DocumentTitle", "it's renamed");
		// The title contains an apostrophe, and retrieveDocument must still find the Document by
		// it; a title no Document has yields null.
		assertTrue(P8Util.updateDocProperties(doc, props));
		assertEquals(doc, P8Util.retrieveDocument(os, "Document", props));
		props.put("DocumentTitle", "other");
		assertNull(P8Util.retrieveDocument(os, "Document", props));
	}

	@Test
	public void failedLogonIgnoresEveryItem() throws Exception
	{
		deploy("");
		// Replaces the stored client secret after deploy, so the sweep's logon to the service
		// fails.
		TestSupport.run(t.connection("-cmd", "update.clientsecret", "-clientsecret", "wrong"));
		checkin("clip.mp4", "video/mp4");
		// After the failed logon the entry is ignored rather than deferred: it stays queued with
		// no deferral data.
		assertEquals(Map.of(SweepItemOutcome.IGNORED, 1), uploadSweep());
		assertNull(((CmAbstractQueueEntry) uploadQueue().get(0)).get_DeferralData());
	}

	@Test
	public void serviceStatusErrorFailsTheEntryWithoutRetry() throws Exception
	{
		deploy("");
		// video/x-unknown maps to xyz in the test configuration, so an upload is attempted; the
		// third sweep reports FAILED_NO_RETRY and the status becomes error.
		Document doc = checkin("clip.xyz", "video/x-unknown");
		uploadSweep();
		uploadSweep();
		assertEquals(Map.of(SweepItemOutcome.FAILED_NO_RETRY, 1), uploadSweep());
		assertEquals("error", videoInfo(doc).getProperties().getStringValue("IVSVideoStatus"));
		assertEquals("FAILED_NO_RETRY", uploadQueue().get(0).getProperties().getStringValue("QueueEntryStatus"));
	}

	@Test
	public void reachingMaximumDeferralsFailsTheEntryWithoutRetry() throws Exception
	{
		// With maximumDeferrals 1 the first sweep defers once, giving count 1, and the second
		// exceeds the limit and fails the entry without retry.
		deploy(",\"maximumDeferrals\":1");
		checkin("clip.mp4", "video/mp4");
		uploadSweep();
		assertEquals(Integer.valueOf(1), ((CmAbstractQueueEntry) uploadQueue().get(0)).get_DeferralCount());
		assertEquals(Map.of(SweepItemOutcome.FAILED_NO_RETRY, 1), uploadSweep());
		assertTrue(uploadQueue().get(0).getProperties().getStringValue("LastFailureReason").contains("exceeded maximum deferral count [1]"));
	}

	@Test
	public void entryWhoseVideoInfoIsGoneIsProcessed() throws Exception
	{
		deploy("");
		Document doc = checkin("clip.mp4", "video/mp4");
		CmAbstractPersistable info = videoInfo(doc);
		// Deleting the video info before any sweep leaves the entry without its object; the sweep
		// still reports it processed and removes it.
		info.delete();
		info.save(RefreshMode.NO_REFRESH);
		assertEquals(Map.of(SweepItemOutcome.PROCESSED, 1), uploadSweep());
		assertTrue(uploadQueue().isEmpty());
	}
}

/*
 * Runs the whole video lifecycle against a content store from the command line. It connects,
 * checks each file in as a Document in one folder, and repeats the Host's upload queue sweep until
 * that queue is empty. It then prints each Document's video info and caption annotations. Next it
 * runs the prune job sweep and the delete sweep, queues the Documents again with the upload job
 * sweep and sweeps again. Finally it deletes the Documents and drains the delete queue. Queue
 * counts from full-class queries are printed between the steps, and the order matters, since
 * pruning and queuing again only have something to act on after the first uploads.
 */
package com.ibm.internal.cpe.ivs.example;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Annotation;
import com.filenet.api.core.CmAbstractPersistable;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.ibm.internal.cpe.ivs.IVSConstants;
import com.ibm.internal.cpe.ivs.P8Api;
import com.ibm.internal.cpe.ivs.VideoInfoHandler;
import com.ibm.internal.cpe.ivs.util.P8Util;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import standin.engine.Host;

/**
 * What the content engine's users and administrators do, run against the engine stand-in after
 * deploy: check in videos, let the sweeps send them to the video service and bring back their
 * captions, then prune, queue again with the upload job and delete.
 *
 * Usage: VideoExample url user password objectstore video-file...
 */
public class VideoExample
{
	private static final String folderName = "/IVS Example";
	/**
	 * Upper bound on upload sweep passes, so an entry that never leaves the queue cannot keep the
	 * program looping; sweepUntilEmpty just stops and the run goes on.
	 */
	private static final int maximumPasses = 20;

	public static void main(String[] args) throws Exception
	{
		// Arguments 0 to 3 are url, user, password and object store name; every later argument is
		// a video file, and with none the sweeps run over an empty list.
		ObjectStore os = new P8Api().connect(args[0], args[1], args[2], args[3]);
		out("connected to object store " + os.get_Name());
		// Every Document checked in below is filed in this folder.
		P8Util.createFolder(os, folderName);

		List<Document> docs = new ArrayList<Document>();
		for (int i = 4; i < args.length; i++)
		{
			File f = new File(args[i]);
			JSONObject props = new JSONObject();
			props.put("DocumentTitle", f.getName());
			// The content type comes from the file extension alone, so a video with an unlisted
			// extension is checked in as application/octet-stream; the upload queue count printed
			// next shows whether the checkin queued an entry.
			Document doc = P8Util.createDocument(os, "Document", folderName, props, f.getPath(), contentType(f.getName()));
			out("checked in " + f.getName() + " as Document " + doc.get_Id() + ", upload queue entries: " + count(os, "IVSUploadQueueEntry"));
			docs.add(doc);
		}

		out("== upload sweep until the upload queue is empty");
		sweepUntilEmpty(os);
		for (Document doc : docs)
		{
			printVideoInfo(os, doc);
			printCaptions(doc);
		}

		out("== prune job sweep over Documents");
		// The delete queue count is printed before and after the delete sweep, so the two numbers
		// show what that sweep consumed.
		Host.runJobSweep(os, IVSConstants.PruneJobActionId, "Document");
		out("delete queue entries: " + count(os, "IVSDeleteQueueEntry"));
		out("== delete sweep");
		Host.runQueueSweep(os, IVSConstants.DeleteSweepId);
		out("delete queue entries: " + count(os, "IVSDeleteQueueEntry"));

		out("== upload job sweep over Documents");
		Host.runJobSweep(os, IVSConstants.JobActionId, "Document");
		out("upload queue entries: " + count(os, "IVSUploadQueueEntry"));
		sweepUntilEmpty(os);
		for (Document doc : docs)
			printVideoInfo(os, doc);

		out("== delete the Documents");
		for (Document doc : docs)
		{
			// delete only marks the Document; save persists it, so the delete queue count below is
			// read after the deletions are stored.
			doc.delete();
			doc.save(RefreshMode.NO_REFRESH);
			out("deleted Document " + doc.get_Id());
		}
		out("delete queue entries: " + count(os, "IVSDeleteQueueEntry"));
		Host.runQueueSweep(os, IVSConstants.DeleteSweepId);
		out("delete queue entries: " + count(os, "IVSDeleteQueueEntry"));
	}

	private static void sweepUntilEmpty(ObjectStore os)
	{
		// The queue is counted before each pass, so an already empty queue runs no sweep at all;
		// otherwise at most maximumPasses, e.g. 20, sweeps run.
		for (int pass = 1; pass <= maximumPasses && count(os, "IVSUploadQueueEntry") > 0; pass++)
		{
			Host.runQueueSweep(os, IVSConstants.UploadSweepId);
			out("after pass " + pass + ", upload queue entries: " + count(os, "IVSUploadQueueEntry"));
		}
	}

	private static int count(ObjectStore os, String className)
	{
		int n = 0;
		// Counts by stepping through the whole result set without reading any row; the three nulls
		// leave page size, property filter and continuable unset.
		Iterator<?> it = new SearchScope(os).fetchObjects(new SearchSQL("SELECT * FROM " + className), null, null, null).iterator();
		for (; it.hasNext(); it.next())
			n++;
		return n;
	}

	private static void printVideoInfo(ObjectStore os, Document doc) throws Exception
	{
		VideoInfoHandler h = new VideoInfoHandler();
		h.setObjectStore(os);
		// The lookup is by the Document id string, and null means no video info object exists for
		// that Document.
		CmAbstractPersistable info = h.retrieveVideoInfoObj(doc.get_Id().toString());
		if (info == null)
		{
			out("Document " + doc.get_Id() + ": no IBMVideoInfo");
			return;
		}
		out("Document " + doc.get_Id() + ": IBMVideoInfo status=" + info.getProperties().getStringValue("IVSVideoStatus")
				+ ", channel=" + info.getProperties().getStringValue("IVSChannelID")
				+ ", video id=" + info.getProperties().getStringValue("IVSVideoID"));
	}

	private static void printCaptions(Document doc) throws Exception
	{
		// refresh reloads the Document so annotations added by the sweeps since checkin are
		// visible.
		doc.refresh();
		Iterator<?> it = doc.get_Annotations().iterator();
		while (it.hasNext())
		{
			Annotation a = (Annotation) it.next();
			ContentElementList elements = a.get_ContentElements();
			// Only the first content element of each annotation is read and decoded as UTF-8;
			// try-with-resources closes the stream.
			try (InputStream in = ((ContentTransfer) elements.get(0)).accessContentStream())
			{
				out("caption Annotation " + a.get_Id() + ":\n" + new String(in.readAllBytes(), "UTF-8"));
			}
		}
	}

	private static String contentType(String name)
	{
		// Lowercased first, so "CLIP.MP4" matches ".mp4" and yields video/mp4.
		String n = name.toLowerCase();
		if (n.endsWith(".mp4"))
			return "video/mp4";
		if (n.endsWith(".mov"))
			return "video/quicktime";
		if (n.endsWith(".avi"))
			return "video/x-msvideo";
		if (n.endsWith(".webm"))
			return "video/webm";
		return "application/octet-stream";
	}

	private static void out(String text)
	{
		System.out.println(text);
	}
}

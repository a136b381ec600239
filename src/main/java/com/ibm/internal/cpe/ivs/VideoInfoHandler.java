/*
 * Keeps one IBMVideoInfo object per source Document in an object store, holding that document's
 * ID, channel ID, video ID and status. createVideoInfoObj first looks the object up through
 * retrieveVideoInfoObj by its IVSSourceDocument link, and creates one only when the search finds
 * none. The updateVideoInfoObj overloads then overwrite the status and IDs and save.
 * setObjectStore must run before create or retrieve, since both use the stored ObjectStore.
 */
package com.ibm.internal.cpe.ivs;

import com.filenet.api.collection.DocumentSet;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.CmAbstractPersistable;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;

import java.util.Iterator;

public class VideoInfoHandler {

	private static final String clsnm = "VideoInfoHandler.";

	private Trace hcc = null;

	/**
	 * Read once at construction, so a later change of the detail trace level does not turn these
	 * messages on or off.
	 */
	boolean log = false;

	String PERMISSION_MARKER = "PERMISSION";
	String GUID_MARKER = "GUID";

	ObjectStore _os = null;

	String queryString = "";

	public VideoInfoHandler(Trace hcc) {
		this.hcc = hcc;
		log = this.hcc.isDetailTraceEnabled();
	}

	public VideoInfoHandler() {
		hcc = Trace.getInstance();
		log = hcc.isDetailTraceEnabled();
	}

	public void updateVideoInfoObj(
			CmAbstractPersistable videoInfoObj,
			String videoStatus) throws Exception {

		if (log) hcc.traceDetail(clsnm +"updateVideoInfoObj: " +videoInfoObj.get_Id() +", status="+videoStatus);

		// Saving with REFRESH writes the pending value and reloads the object's properties from
		// the server.
		videoInfoObj.getProperties().putValue("IVSVideoStatus", videoStatus);
		videoInfoObj.save(RefreshMode.REFRESH);
	}

	/**
	 * Updates only the IVSVideoID and IVSVideoStatus.
	 */
	public boolean updateVideoInfoObj(
			CmAbstractPersistable videoInfoObj,
			String videoID,
			String videoStatus) throws Exception {

		// Unlike the other overloads, this one writes no trace, and it returns true whenever save
		// does not throw.
		videoInfoObj.getProperties().putValue("IVSVideoID", videoID);
		videoInfoObj.getProperties().putValue("IVSVideoStatus", videoStatus);

		videoInfoObj.save(RefreshMode.REFRESH);

		return true;
	}

	public void updateVideoInfoObj(
			CmAbstractPersistable videoInfoObj,
			String channelID,
			String videoID,
			String videoStatus) throws Exception {

		if (log) hcc.traceDetail(clsnm +"updateVideoInfoObj: " +videoInfoObj.get_Id() +", channelID="+channelID+", videoID="+videoID+", status="+videoStatus);

		// Writes all three values and saves them in one round trip.
		videoInfoObj.getProperties().putValue("IVSChannelID", channelID);
		videoInfoObj.getProperties().putValue("IVSVideoID", videoID);
		videoInfoObj.getProperties().putValue("IVSVideoStatus", videoStatus);

		videoInfoObj.save(RefreshMode.REFRESH);
	}

	public CmAbstractPersistable createVideoInfoObj(Document sourceDoc) throws Exception {

		if (log) hcc.traceDetail(clsnm +"createVideoInfoObj, sourceDoc: " +sourceDoc.get_Id());

		CmAbstractPersistable videoInfoObj = null;
		String docID = sourceDoc.get_Id().toString();
		// Reuses the object found for this document, so a second call for the same document
		// updates it instead of creating another.
		videoInfoObj = retrieveVideoInfoObj(docID);
		boolean created = false;

		if (videoInfoObj == null) {
			if (log) hcc.traceDetail(clsnm +"create Video Info Object for DocID: " + docID);

			videoInfoObj = Factory.CmAbstractPersistable.createInstance(_os, "IBMVideoInfo");
			// The new object is saved once before any value is set; its properties are set
			// afterwards and written by the filtered save below.
			videoInfoObj.save(RefreshMode.REFRESH);

			videoInfoObj.getProperties().putValue("IVSDocumentID", docID);
			videoInfoObj.getProperties().putValue("IVSChannelID", "");
			videoInfoObj.getProperties().putValue("IVSVideoID", "");
			// A new object starts with empty channel and video IDs and the status waiting.
			videoInfoObj.getProperties().putValue("IVSVideoStatus", "waiting");

			created = true;
		}

		// every time we put/set the source document
		videoInfoObj.getProperties().putObjectValue("IVSSourceDocument", sourceDoc);

		// The filter limits the refresh after save to Id and the five IVS properties, the same set
		// that the search fetches.
		PropertyFilter pf = new PropertyFilter();

		pf.addIncludeProperty(new FilterElement(null, null, null, "Id", null));
		pf.addIncludeProperty(new FilterElement(null, null, null, "IVSSourceDocument", null));
		pf.addIncludeProperty(new FilterElement(null, null, null, "IVSDocumentID", null));
		pf.addIncludeProperty(new FilterElement(null, null, null, "IVSChannelID", null));
		pf.addIncludeProperty(new FilterElement(null, null, null, "IVSVideoID", null));
		pf.addIncludeProperty(new FilterElement(null, null, null, "IVSVideoStatus", null));

		videoInfoObj.save(RefreshMode.REFRESH,pf);

		if (created) {
			if (log) hcc.traceDetail(clsnm +"Video Info object created. Object ID = " +videoInfoObj.get_Id() +", for DocId: " + docID);
		} else {
			if (log) hcc.traceDetail(clsnm +"Video Info object retrieved and updated. Object ID = " +videoInfoObj.get_Id() +", for DocId: " + docID);
		}

		return videoInfoObj;
	}

	public void setObjectStore(ObjectStore os) {
		_os = os;
	}

	public CmAbstractPersistable retrieveVideoInfoObj(String docID) throws Exception {

		CmAbstractPersistable obj = null;

		if (log) hcc.traceDetail(clsnm +"retrieving Video Info object, docID: " + docID);

		// we will query the video info object based on the source document ID
		SearchScope search = new SearchScope(_os);
		// createVideoInfoObj passes the source document's ID string here inside the Object(...)
		// reference; TIMELIMIT 180 bounds how long the server runs the search.
		String searchQuery =
				"SELECT * FROM IBMVideoInfo WHERE IVSSourceDocument = Object("
				+ docID
				+ ") OPTIONS(TIMELIMIT 180)";

		if (log) hcc.traceDetail(clsnm +"searchQuery="+searchQuery);
		SearchSQL searchSQL = new SearchSQL(searchQuery);

		PropertyFilter pf = new PropertyFilter();

		pf.addIncludeProperty(new FilterElement(null, null, null, "Id", null));
		pf.addIncludeProperty(new FilterElement(null, null, null, "IVSSourceDocument", null));
		pf.addIncludeProperty(new FilterElement(null, null, null, "IVSDocumentID", null));
		pf.addIncludeProperty(new FilterElement(null, null, null, "IVSChannelID", null));
		pf.addIncludeProperty(new FilterElement(null, null, null, "IVSVideoID", null));
		pf.addIncludeProperty(new FilterElement(null, null, null, "IVSVideoStatus", null));

		// Fetches pages of up to 50 objects without continuation, each holding only the filtered
		// properties.
		@SuppressWarnings("unchecked")
		DocumentSet objSet = (DocumentSet) search.fetchObjects(searchSQL, 50, pf, false);

		if (log) hcc.traceDetail(clsnm +"search result is empty? " + objSet.isEmpty());

		// if the search result is empty, return null; otherwise, return the first object
		if (objSet.isEmpty()) {
			return null;
		}

		@SuppressWarnings("unchecked")
		Iterator<CmAbstractPersistable> objIterator = objSet.iterator();
		// Only the first match is returned; any other object linked to the same document is
		// ignored.
		if (objIterator.hasNext()) {
			obj = objIterator.next();

			if (log) hcc.traceDetail(clsnm +"found an existing Video Info object from the search: " + obj.get_Id());
		}

		return obj;
	}
}

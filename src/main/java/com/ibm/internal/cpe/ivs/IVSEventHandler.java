/*
 * Reacts to content engine events by keeping IBMVideoInfo records and their work queues in step
 * with video Documents. onEvent dispatches on the event class and the source object: a Document
 * checkin with a supported MIME type gets a new video-info object and an IVSUploadQueueEntry, a
 * Document deletion removes its video-info object, and deleting an IBMVideoInfo object queues an
 * IVSDeleteQueueEntry. onEvent sets the trace, log flag and object store fields that every helper
 * reads, so the helpers may only run after it. Helper failures are rethrown as RuntimeException
 * naming the Id of the object involved.
 */
package com.ibm.internal.cpe.ivs;

import com.filenet.api.admin.CmAbstractQueueEntry;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.CmAbstractPersistable;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.engine.EventActionHandler;
import com.filenet.api.events.CheckinEvent;
import com.filenet.api.events.DeletionEvent;
import com.filenet.api.events.ObjectChangeEvent;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.util.Id;

public class IVSEventHandler 
	implements EventActionHandler {	
	/**
	 * Prefix put before each trace and error message so entries from this class can be told apart.
	 */
	private static final String clsnm = "IVSEventHandler.";
	
	/**
	 * These fields are overwritten at the start of each onEvent call and then read by the private
	 * helpers, which take only the object they act on.
	 */
	private Trace hcc = null;
	private boolean log = false;
	private ObjectStore os = null;
	
	public IVSEventHandler() {
		
	}
	
	public void onEvent(ObjectChangeEvent event, Id subscriptionId)
			throws EngineRuntimeException {

		hcc = Trace.getInstance();
		// Cached once per event so that the string building for each detail trace is skipped when
		// detail tracing is off.
		log = hcc.isDetailTraceEnabled();
		
		IndependentObject obj = event.get_SourceObject();
		// Kept in a field because the helpers pass it on to VideoInfoHandler, MimeTypeCache and
		// the queue entry factory.
		os = event.getObjectStore();
		
		if(log) hcc.traceDetail(clsnm+"onEvent, event="+event.getClassName()+", eventId="+event.get_Id()+
				", SourceObject="+obj.getProperties().getIdValue("Id"));
		
		if(event instanceof CheckinEvent) {
			if(log) hcc.traceDetail(clsnm+"CheckinEvent");
			if(obj instanceof Document) {
				handleDocumentCheckin((Document)obj);
			}
			else {
				hcc.logError(clsnm+"Unexpected object type ["+obj.getClassName()+"] for CheckinEvent, eventId: "+event.get_Id());
			}
		}
		else if(event instanceof DeletionEvent) {
			if(log) hcc.traceDetail(clsnm+"DeletionEvent");
			if(obj instanceof Document) {
				handleDocumentDeletion((Document)obj);
			}
			else if(obj instanceof CmAbstractPersistable && obj.getClassName().compareToIgnoreCase("IBMVideoInfo")==0) {
				handleVideoInfoDeletion((CmAbstractPersistable)obj);
			}
			else {
				hcc.logError(clsnm+"Unexpected object type ["+obj.getClassName()+"] for DeletionEvent, eventId: "+event.get_Id());
			}
		}
		else {
			// Any other event type is only traced and does nothing, so subscribing this handler to
			// more events has no effect.
			if(log) hcc.traceDetail(clsnm+"Unsupported event: "+event.getClassName());
		}
	}
	
	private void handleDocumentCheckin(Document doc) {
		if(log) hcc.traceDetail(clsnm+"handleDocumentCheckin, docId="+doc.get_Id());
		
		try {
			// A document without a supported MIME type ends here with nothing created; only an
			// exception from the check is turned into a failure.
			if(!isSupportedMimeType(doc)) return;
		}
		catch(Exception e) {
			throw new RuntimeException(clsnm+"handleDocumentCheckin call to isSupportedMimeType failed for Document: "+doc.get_Id()+
					" : "+e.getLocalizedMessage(), e);
		}
												
		VideoInfoHandler videoInfoHandler = new VideoInfoHandler();
		videoInfoHandler.setObjectStore(os);
		
		CmAbstractPersistable videoInfoObj = null;
		
		try {
			// The returned object's Id and its IVSDocumentID property are copied into the queue
			// entry below, so both must be readable on it.
			videoInfoObj = videoInfoHandler.createVideoInfoObj(doc);
			if(log) hcc.traceDetail(clsnm+"handleDocumentCheckin created IBMVideoInfo object: "+videoInfoObj.get_Id()+", for Document "+doc.get_Id());
		}
		catch(Exception e) {
			throw new RuntimeException(clsnm+"handleDocumentCheckin failed to create IBMVideoInfo object for Document: "+doc.get_Id()+" : "+e.getLocalizedMessage(), e);
		}
		
		try {
			// The entry links the video-info object both as an object reference and as an Id
			// string, and starts with status waiting; REFRESH makes e.get_Id available for the
			// trace that follows.
			CmAbstractQueueEntry e = Factory.CmAbstractQueueEntry.createInstance(os, "IVSUploadQueueEntry");
			e.getProperties().putObjectValue("IVSVideoInfoObject", videoInfoObj);
			e.getProperties().putObjectValue("IVSVideoInfoObjectID", videoInfoObj.get_Id().toString());
			e.getProperties().putObjectValue("IVSDocumentID", videoInfoObj.getProperties().getStringValue("IVSDocumentID"));
			e.getProperties().putObjectValue("IVSVideoStatus", "waiting");
			e.save(RefreshMode.REFRESH);
			
			if(log) hcc.traceDetail(clsnm+"handleDocumentCheckin created upload queue entry: "+e.get_Id()+", for IBMVideoInfo: "+videoInfoObj.get_Id());
		}
		catch(Exception e) {
			throw new RuntimeException(clsnm+"handleDocumentCheckin failed to create upload queue entry for Document: "+doc.get_Id()+
					" : "+e.getLocalizedMessage(), e);		
		}
	}
	
	private void handleDocumentDeletion(Document doc) {
		if(log) hcc.traceDetail(clsnm+"handleDocumentDeletion, docId="+doc.get_Id());
		
		try {
			if(!isSupportedMimeType(doc)) return;
		}
		catch(Exception e) {
			throw new RuntimeException(clsnm+"handleDocumentDeletion call to isSupportedMimeType failed for Document: "+doc.get_Id()+
					" : "+e.getLocalizedMessage(), e);
		}
												
		VideoInfoHandler videoInfoHandler = new VideoInfoHandler();
		videoInfoHandler.setObjectStore(os);
		
		CmAbstractPersistable videoInfoObj = null;
		
		try {
			// Looked up by the document Id string; a null result means the document never had
			// video info, which is not an error.
			videoInfoObj = videoInfoHandler.retrieveVideoInfoObj(doc.get_Id().toString());
			if(videoInfoObj == null) {
				if(log) hcc.traceDetail(clsnm+"handleDocumentDeletion no IBMVideoInfo object for document: "+doc.get_Id());
				return;
			}
		}
		catch(Exception e) {
			throw new RuntimeException(clsnm+"handleDocumentDeletion failed to load IBMVideoInfo object for Document: "+doc.get_Id()+" : "+e.getLocalizedMessage(), e);
		}
		
		try {
			// delete only marks the object, and the save commits the removal; NO_REFRESH is used
			// because nothing is left to read back.
			videoInfoObj.delete();
			videoInfoObj.save(RefreshMode.NO_REFRESH);
			
			if(log) hcc.traceDetail(clsnm+"handleDocumentDeletion deleted IBMVideoInfo object ["+videoInfoObj.get_Id()+"] for document: "+doc.get_Id());
		}
		catch(Exception e) {
			throw new RuntimeException(clsnm+"handleDocumentDeletion deleted IBMVideoInfo object ["+videoInfoObj.get_Id()+"] for document: "+doc.get_Id()+
					" : "+e.getLocalizedMessage(), e);
		}
	}
	
	private void handleVideoInfoDeletion(CmAbstractPersistable videoInfoObj) {
		if(log) hcc.traceDetail(clsnm+"handleVideoInfoDeletion, video info objectId="+videoInfoObj.get_Id());
		
		try {
			// The entry copies the Id, document, channel, video and status values as plain
			// strings, so it does not depend on the object that is being deleted.
			CmAbstractQueueEntry e = Factory.CmAbstractQueueEntry.createInstance(os, "IVSDeleteQueueEntry");
			e.getProperties().putValue("IVSVideoInfoObjectID", videoInfoObj.get_Id().toString());
			e.getProperties().putValue("IVSDocumentID", videoInfoObj.getProperties().getStringValue("IVSDocumentID"));
			e.getProperties().putValue("IVSChannelID", videoInfoObj.getProperties().getStringValue("IVSChannelID"));
			e.getProperties().putValue("IVSVideoID", videoInfoObj.getProperties().getStringValue("IVSVideoID"));
			e.getProperties().putValue("IVSVideoStatus", videoInfoObj.getProperties().getStringValue("IVSVideoStatus"));
			e.save(RefreshMode.REFRESH);
			
			if(log) hcc.traceDetail(clsnm+"handleVideoInfoDeletion created deletion queue entry: "+e.get_Id()+" for video info object: "+videoInfoObj.get_Id());
		}
		catch(Exception e) {
			throw new RuntimeException(clsnm+"handleVideoInfoDeletion failed to create deletion queue entry "+
					" for video info object: "+videoInfoObj.get_Id()+" : "+e.getLocalizedMessage(), e);	
		}
	}
	
	private boolean isSupportedMimeType(Document doc) {
		
		// Checked first because reading a property that was not fetched through get_MimeType
		// throws instead of returning null.
		if(!doc.getProperties().isPropertyPresent("MimeType")) {
			if(log) hcc.traceDetail(clsnm+"Document ["+doc.get_Id()+"] mimetye not present");
			return false;
		}
		
		String mimetype = doc.get_MimeType();
		if(mimetype == null) {
			if(log) hcc.traceDetail(clsnm+"Document ["+doc.get_Id()+"] mimetye is null");
			return false;
		}
				
		// Any non-null result from the cache counts as supported; a null result means the type is
		// not a video type this store handles.
		if(MimeTypeCache.isMimeTypeSupported(os, hcc, mimetype) != null) {
			if(log) hcc.traceDetail(clsnm+"Document ["+doc.get_Id()+"] mimetye is supported: "+mimetype);
			return true;
		}
		else {
			if(hcc.isDetailTraceEnabled()) hcc.traceDetail(clsnm+"Document ["+doc.get_Id()+"] mimetye ["+mimetype+"] not supported");
			return false;
		}
	}
}

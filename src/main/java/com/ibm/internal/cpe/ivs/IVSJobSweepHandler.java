/*
 * Runs as a sweep action over Documents, creating for each eligible document an IBMVideoInfo
 * object and an IVSUploadQueueEntry in one batch. onSweep resolves the object store from the
 * sweep, loads the configuration once per batch, then marks each sweep item PROCESSED, IGNORED or
 * FAILED and traces the totals. processDocument ignores documents that are reserved, that have no
 * eligible content according to IVSVideoUploadRequestHandler.containsContent, or that already have
 * a video-info object. The trace, log flag, store, domain and configuration fields are set by
 * onSweep and read by the helpers, so the helpers need onSweep to run first.
 */
package com.ibm.internal.cpe.ivs;

import com.filenet.api.admin.CmAbstractQueueEntry;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.CmAbstractPersistable;
import com.filenet.api.core.Document;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectReference;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.engine.HandlerCallContext;
import com.filenet.api.engine.SweepActionHandler;
import com.filenet.api.engine.SweepItemOutcome;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.sweep.CmSweep;
import com.filenet.api.sweep.CmSweepPolicy;
import com.filenet.api.util.Id;

public class IVSJobSweepHandler implements SweepActionHandler {
	
	private static final String clsnm = "IVSJobSweepHandler.";
	private Trace hcc = null;
	private boolean log = false;
	private ObjectStore os = null;
	private Domain domain = null;
	private IVSConfiguration configuration = null;
	
	public IVSJobSweepHandler() {}

	@Override
	public void onPolicySweep(CmSweep sweep, CmSweepPolicy policy, SweepItem[] sweepItems) {
		// Policy sweeps are rejected outright; only a plain sweep job calling onSweep is handled.
		throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED);
	}
	
	public void onSweep(CmSweep sweep, SweepItem[] sweepItems) {
		
		hcc = Trace.getInstance();
		log = hcc.isDetailTraceEnabled();
		
		if(log) hcc.traceDetail(clsnm+"onSweep, sweepItems[]="+sweepItems.length+IVSConstants.version);
		long startTm = System.currentTimeMillis();
		
		// The object store is found from the sweep object's own reference, so the handler always
		// works in the store the sweep runs against.
		ObjectReference objref = ((IndependentObject)sweep).getObjectReference();
		String osId = objref.getObjectStoreIdentity();
		Id objectStoreId = new Id(osId);
		
		domain = Factory.Domain.getInstance(sweep.getConnection(), null);
		os = Factory.ObjectStore.fetchInstance(domain, objectStoreId, null);
		
		// Must come before the loop, since containsContent and truncateFailureReason both read the
		// configuration.
		loadConfiguration();
		
		int processedCnt = 0;
		int ignoredCnt = 0;
		int failedCnt = 0;
		
		for(int i=0; i<sweepItems.length; i++) {
			
			// Checked before each item, so a server shutdown stops the batch between documents
			// rather than in the middle of one.
			if (HandlerCallContext.getInstance().isShuttingDown()) {
				throw new EngineRuntimeException(ExceptionCode.E_BACKGROUND_TASK_TERMINATED, this.getClass().getSimpleName()+" terminate due to server shutdown");
			}
			
			IndependentlyPersistableObject obj = sweepItems[i].getTarget();
			
			// A target that is not a Document is marked FAILED and counted, and the loop moves on
			// to the next item.
			if(!(obj instanceof Document)) {
				hcc.logError(clsnm+"the target of the sweep is not a Document: "+obj.getClassName());
				sweepItems[i].setOutcome(SweepItemOutcome.FAILED, "Document class required");
				failedCnt++;
				continue;
			}	
			
			// Read before the try so the Id is still available for the error message in the catch.
			Id docId = obj.getProperties().getIdValue("Id");
			
			try {
				boolean processed = processDocument((Document)obj, os);
				if(processed) {
					sweepItems[i].setOutcome(SweepItemOutcome.PROCESSED, null);
					processedCnt++;
				}
				else {
					sweepItems[i].setOutcome(SweepItemOutcome.IGNORED, null);
					ignoredCnt++;
				}
			}
			catch(Exception e) {
				hcc.logError(clsnm+"Failed to process document: "+docId+" : "+e.getLocalizedMessage()+" : "+CommonOE.extractStack(hcc, e));
				
				// getLocalizedMessage can be null, so Failed is used instead before the text is
				// cut to the configured length.
				String error = (e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "Failed");
				sweepItems[i].setOutcome(SweepItemOutcome.FAILED, truncateFailureReason(error));
				failedCnt++;
			}
		}
		
		long elpTm = System.currentTimeMillis()-startTm;
		hcc.traceSummary(clsnm+"Completed batch in "+elpTm+" milliseconds, processed: "+processedCnt+", ignored: "+ignoredCnt+", failed: "+failedCnt);
	}
	
	/**
	 * Lists the properties fetched with each sweep target; processDocument reads Id and IsReserved
	 * itself, and the content check receives the same document.
	 */
	public String[] getRequiredProperties() {
		return new String[] {"Id","IsReserved","MimeType","ContentElements"};
	}
	
	private boolean processDocument(Document doc, ObjectStore os) {
		
		boolean log = hcc.isDetailTraceEnabled();
		
		if(log) hcc.traceDetail(clsnm+"processDocument");
		
		Id docId = doc.get_Id();
		
		if(log) hcc.traceDetail(clsnm+"processing document.id="+docId);
		
		// A reserved document is ignored rather than failed, so it gets no video-info object in
		// this pass.
		if(doc.get_IsReserved()) {
			if(log) hcc.traceDetail(clsnm+"document is reserved, ignore: "+docId);
			return false;
		}
		
		// Only the null test matters here; the returned array itself is not used in this method.
		String[] response = IVSVideoUploadRequestHandler.containsContent(hcc, doc, configuration);
		
		if(response == null) {
			if(log) hcc.traceDetail(clsnm+"document doesn't contain eligible content, ignore: "+docId);
			return false;
		} 
		
		VideoInfoHandler h = new VideoInfoHandler(hcc);
		h.setObjectStore(os);
		
		try {
			// A document that already has a video-info object is ignored, so running the sweep
			// again does not create duplicates.
			CmAbstractPersistable videoInfo = h.retrieveVideoInfoObj(docId.toString());
			if(videoInfo != null) {
				if(log) hcc.traceDetail(clsnm+"document already has an associated IBMVideoInfo object ["+
						videoInfo.get_Id()+"], ignore: "+docId);
				return false;
			}
		}
		catch(Exception e) {
			throw new RuntimeException(clsnm+"Failed to determine the existance of the IBMVideoInfo object for Document "+
					docId+" : "+e.getLocalizedMessage(), e);
		}
		
		try {
			// Both new objects go into one batch, so updateBatch commits them together or not at
			// all.
			UpdatingBatch batch = UpdatingBatch.createUpdatingBatchInstance(domain, RefreshMode.REFRESH);
	
			// The Id is made on the client so the queue entry can store it as a string before
			// anything is saved.
			Id videoInfoObjId = Id.createId();
			CmAbstractPersistable videoInfoObj = Factory.CmAbstractPersistable.createInstance(os, "IBMVideoInfo", videoInfoObjId);
			videoInfoObj.getProperties().putValue("IVSDocumentID", docId.toString());
			videoInfoObj.getProperties().putValue("IVSChannelID", "");
			videoInfoObj.getProperties().putValue("IVSVideoID", "");
			videoInfoObj.getProperties().putValue("IVSVideoStatus", "waiting");
			videoInfoObj.getProperties().putObjectValue("IVSSourceDocument", doc);
			
			batch.add(videoInfoObj, null);
			
			CmAbstractQueueEntry e = Factory.CmAbstractQueueEntry.createInstance(os, "IVSUploadQueueEntry");
			e.getProperties().putObjectValue("IVSVideoInfoObject", videoInfoObj);
			e.getProperties().putObjectValue("IVSVideoInfoObjectID", videoInfoObjId.toString());
			e.getProperties().putObjectValue("IVSDocumentID", docId.toString());
			e.getProperties().putObjectValue("IVSVideoStatus", "waiting");
			
			batch.add(e, null);
			
			batch.updateBatch();
			
			if(log) hcc.traceDetail(clsnm+"created IBMVideoInfo ["+videoInfoObjId+"] and upload queue entry for Document: "+docId);
			
			return true;
		}
		catch(Exception e) {
			throw new RuntimeException(clsnm+"Failed to create IBMVideoInfo object and upload queue entry for Document "+
					docId+" : "+e.getLocalizedMessage(), e);
		}
	}

	private void loadConfiguration() {
	
		if(log) hcc.traceDetail(clsnm+"loadConfiguration, objectStoreId="+os.get_Id());
		
		configuration = IVSConfiguration.getInstance(hcc, os);
		
		if(log) hcc.traceDetail(clsnm+"configuration="+configuration.toString());
	}

	private String truncateFailureReason(String reason) {
		// For example, with a maximum of 255 and a 300-character message, the stored reason is the
		// first 255 characters, while a 40-character message is kept whole.
		int mx = configuration.getMaximumFailureReasonLength();
		return (reason.length() > mx ? reason.substring(0,mx) : reason);
	}
}

/*
 * Runs a queue sweep that moves each video request through upload, upload-status polling,
 * publishing and caption attachment. It keeps each item's progress between sweeps in the queue
 * entry's deferral data as JSON. onSweep first resolves the object store, loads its configuration
 * and logs on to the video service. It then routes each item by its deferral: no deferral starts
 * an upload, the status "published" retries the completion update, "generate.captions" waits for
 * captions, and any other status polls the upload. The fields hcc, os and configuration are set at
 * the start of onSweep and read by the helper methods, so those helpers depend on onSweep having
 * run first.
 */
package com.ibm.internal.cpe.ivs;

import com.filenet.api.admin.CmAbstractQueueEntry;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.core.CmAbstractPersistable;
import com.filenet.api.core.ContentElement;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectReference;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.engine.HandlerCallContext;
import com.filenet.api.engine.SweepActionHandler;
import com.filenet.api.engine.SweepItemOutcome;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.sweep.CmSweep;
import com.filenet.api.sweep.CmSweepPolicy;
import com.filenet.api.util.Id;

import java.io.InputStream;

public class IVSVideoUploadRequestHandler implements SweepActionHandler {

	/**
	 * Prefix for every trace and log message, such as "IVSVideoUploadRequestHandler.".
	 */
	private static final String clsnm = IVSVideoUploadRequestHandler.class.getSimpleName()+".";
	/**
	 * Assigned at the start of each onSweep and shared by all helper methods for tracing and error
	 * logging.
	 */
	private Trace hcc = null;
	private ObjectStore os = null;
	private Domain domain = null;
	/**
	 * Loaded per sweep for the current object store. It supplies the deferral timings, size
	 * limits, the maximum deferral count and the failure-reason length.
	 */
	private IVSConfiguration configuration = null;
	String securityPrincipal = null;
	String sweepOwner = null;

    /**
     * Only per-item queue sweeps are handled, so a policy sweep call always throws
     * E_NOT_SUPPORTED.
     */
    @Override
    public void onPolicySweep(CmSweep sweepObject, CmSweepPolicy policyObject,
            SweepItem[] sweepItems) {
        // not used
        throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED);
    }
        
    @Override
    public void onSweep(CmSweep sweepObject, SweepItem[] sweepItems) {

		hcc = Trace.getInstance();
    	boolean log = hcc.isDetailTraceEnabled();
    	if(log) hcc.traceDetail(clsnm+"onSweep, sweepItems.length"+sweepItems.length+IVSConstants.version);
		long startTm = System.currentTimeMillis();

        // The object store is derived from the sweep object's own reference, so each batch works
        // against the store that owns the sweep.
        ObjectReference objref = ((IndependentObject) sweepObject).getObjectReference();
        String osId = objref.getObjectStoreIdentity();
        Id objectStoreId = new Id(osId);
        domain = Factory.Domain.getInstance(sweepObject.getConnection(), null);
        os = Factory.ObjectStore.fetchInstance(domain, objectStoreId, null);
        if(log) hcc.traceDetail(clsnm+"ObjectStore: "+os.toString());
		// This must follow the fetch of os, because loadConfiguration reads os to find the
		// configuration.
		loadConfiguration();

        VideoAPI api = new VideoAPI();
        api.setConfig(configuration);
        // These counters feed only the summary trace line at the end of the batch; an item whose
        // source was deleted or whose upload was not needed counts as ignored even though its
        // outcome is PROCESSED.
        int processedCnt = 0,ignoredCnt = 0,failedCnt = 0,deferralCnt = 0;

        try {
            // A single logon serves the whole batch. If it throws, every item is marked IGNORED,
            // no item is processed, and the method returns without writing the summary line.
            api.logonEVS();
        }
        catch(Exception e) {
            String error = "Logon to video service ["+api.getAPIURL()+"]"+" failed ["+e.getLocalizedMessage()+"]";
        	hcc.logError(clsnm+error+" set outcome to ignore on "+sweepItems.length+" queue items");
            for(int i = 0;i < sweepItems.length;i++) sweepItems[i].setOutcome(SweepItemOutcome.IGNORED,null);
	        return;
        }

  		for(int i = 0;i < sweepItems.length;i++) {

          // The server shutdown check runs before each item, and the exception ends the batch.
          // Items not yet reached get no outcome from this method.
          if(HandlerCallContext.getInstance().isShuttingDown()) {
                       throw new EngineRuntimeException(ExceptionCode.E_BACKGROUND_TASK_TERMINATED,this.getClass().getSimpleName() + " terminate due to server shutdown");
          }

		  // logEntry casts the target to a queue entry before the instanceof check below; its own
		  // catch absorbs a failed cast, so tracing cannot stop the item.
		  if(log) this.logEntry(sweepItems[i]);
		  IndependentlyPersistableObject obj = sweepItems[i].getTarget();
		  if(!(obj instanceof CmAbstractQueueEntry)) {
		     hcc.logError(clsnm+"the target of the sweep is not a queue entry: "+obj.getClassName());
		     sweepItems[i].setOutcome(SweepItemOutcome.FAILED,"CmAbstractQueueEntry class required");
		  }
		  else {

		    CmAbstractQueueEntry qitem  = (CmAbstractQueueEntry) obj;
		    Id qitemId = qitem.get_Id();
			// Deferral data is null on the first pass, so the item goes to the upload branch. On
			// later passes it holds the JSON written by setDeferral in an earlier sweep.
			byte[] deferralRaw = qitem.get_DeferralData();
			IVSDeferral deferral = null;
			if(deferralRaw != null) {

            deferral = IVSDeferral.instanceFromJson(new String(deferralRaw));
            if(log) hcc.traceDetail(clsnm+"current deferral: "+deferral.toJSON());
            hcc.traceDetail(clsnm+"current deferral: "+deferral.toJSON());
			}

			CmAbstractPersistable videoInfoObj =
			(CmAbstractPersistable) qitem.getProperties().getObjectValue("IVSVideoInfoObject");

			// A missing video info object means the request no longer applies, so the item is
			// closed as PROCESSED rather than failed.
			if(videoInfoObj == null) {
	            sweepItems[i].setOutcome(SweepItemOutcome.PROCESSED,null);
			    if(log) hcc.traceDetail(clsnm+"processing not needed, Source IBMVideoInfo instance deleted: "+qitemId);
			    ignoredCnt++;
			}
			else {

			// The refresh loads only the listed properties; later code reads IVSDocumentID and
			// IVSSourceDocument from this object.
			PropertyFilter pf = new PropertyFilter();
	        pf.addIncludeProperty(new FilterElement(null,null,null,"Id",null));
	        pf.addIncludeProperty(new FilterElement(null,null,null,"IVSSourceDocument", null));
	        pf.addIncludeProperty(new FilterElement(null,null,null,"IVSDocumentID", null));
	        pf.addIncludeProperty(new FilterElement(null,null,null,"IVSChannelID", null));
	        pf.addIncludeProperty(new FilterElement(null,null,null,"IVSVideoID", null));
	        pf.addIncludeProperty(new FilterElement(null,null,null,"IVSVideoStatus", null));
	        videoInfoObj.refresh(pf);
		    if(log) hcc.traceDetail(clsnm+"videoInfo: "+videoInfoObj.toString());

		    if(deferral == null) {

			    String loginfo = "[qitemId="+qitem.get_Id()+
			    ", docId="+videoInfoObj.getProperties().getStringValue("IVSDocumentID")+"]";
			    if(log) hcc.traceDetail(clsnm+"process "+loginfo);

			    try {
			    // A null result means no upload took place, either because the source document is
			    // gone or because its content fails the checks in containsContent.
			    IVSDeferral newDeferral = sendVideo(api,videoInfoObj,qitemId);
			    if(newDeferral == null) {
		            sweepItems[i].setOutcome(SweepItemOutcome.PROCESSED,null);
		            ignoredCnt++;
		            if(log) hcc.traceDetail(clsnm+"video upload not needed, set outcome to processed: "+loginfo);
			    }
			    else if(!setUploaded(videoInfoObj,newDeferral.channelId,newDeferral.videoId)) {
				    String error = "Video [channelId: "+newDeferral.channelId+", videoId: "+newDeferral.videoId+
				    "] was uploaded, but updating the IBMVideoInfo object ["+videoInfoObj.get_Id()+"] failed";
			        hcc.logError(clsnm+error);
		            sweepItems[i].setOutcome(SweepItemOutcome.FAILED,truncateFailureReason(error));
		            failedCnt++;
			    }
			    else {
		            // The new deferral carries the status "uploaded" together with the channel and
		            // video IDs, which the next sweep uses to poll the upload status.
		            sweepItems[i].setDeferral(configuration.getDeferralSeconds(),newDeferral.toJSON().getBytes());
		            deferralCnt++;
		            if(log) hcc.traceDetail(clsnm+"video upload started, set deferral ("+
		            configuration.getDeferralSeconds()+" seconds) "+loginfo+ " : "+newDeferral.toString());
			    }
			    }
			    catch(Exception e) {

				   // The failure reason falls back to a fixed text when the exception has no
				   // message, and it is cut to the configured maximum length.
				   String error = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "SendVideo Failed";
		           sweepItems[i].setOutcome(SweepItemOutcome.FAILED,truncateFailureReason(error));
				   hcc.logError(clsnm+"SendVideo failed "+loginfo+" : "+e.getLocalizedMessage()+CommonOE.extractStack(hcc,e));
				   failedCnt++;
			    }
		    }
		    else {

			    String loginfo = "[qitemId="+qitem.get_Id()+
			    ", docId="+videoInfoObj.getProperties().getStringValue("IVSDocumentID")+
			    ", videoId="+deferral.videoId+", channelId="+deferral.channelId+"]";
			    if(log) hcc.traceDetail(clsnm+"process "+loginfo);
			    // The status comparisons are exact and case-sensitive, so only the literal strings
			    // "generate.captions" and "published" choose these branches.
			    if(deferral.status.compareTo("generate.captions") == 0) {

				if(log) hcc.traceDetail(clsnm+"video is complete, waiting for captions to be generated "+loginfo);
				AnnotationHelper ah = new AnnotationHelper(configuration);
				// When annotation is disabled, the video is treated as finished once it is
				// complete, and the item closes without fetching captions.
				if(!ah.isEnabled()) {

					sweepItems[i].setOutcome(SweepItemOutcome.PROCESSED,null);
					if(log) hcc.traceDetail(clsnm+"annotation generation is not enabled "+loginfo);
					processedCnt++;
				}
				else {

				String[] captions = getCaptions(api,deferral.videoId);
				if(captions == null) {
					// A null result means the captions are not all ready yet, so the item waits
					// again using the caption interval, limited by the maximum deferral count.
					if(this.updateDeferral(sweepItems[i],qitem,deferral,true,loginfo)) deferralCnt++;else failedCnt++;
				}
				else {

				// The outcome is PROCESSED whatever attach returns; that result only appears in
				// the trace.
				boolean attached = ah.attach(videoInfoObj,captions[0],captions[1]);
				sweepItems[i].setOutcome(SweepItemOutcome.PROCESSED,null);
				if(log) hcc.traceDetail(clsnm+"annotation generated ("+attached+") "+loginfo);
				processedCnt++;
				}
				}
			   }
			   else if(deferral.status.compareTo("published") == 0) {

				if(log) hcc.traceDetail(clsnm+"video has already been published, set completed status "+loginfo);
				if(this.setCompleted(videoInfoObj)) {
					deferral.status = "generate.captions";
			        sweepItems[i].setDeferral(configuration.getCaptionDeferralSeconds(),deferral.toJSON().getBytes());
		            if(log) hcc.traceDetail(clsnm+"video has been completed, set deferral to wait for captions "+loginfo);
		            deferralCnt++;
				}
				else {
					if(this.updateDeferral(sweepItems[i],qitem,deferral,false,loginfo)) deferralCnt++;else failedCnt++;
				}
			   }
			   else {

			    // Records which remote call was in progress, so the fallback failure reason names
			    // it when the exception carries no message.
			    String method = "";			    
			    try {
				   method = "getUploadStatus";
				   IVSUploadStatus status = getUploadStatus(api,deferral.channelId,deferral.videoId);
				   if(status.status.compareTo("complete") == 0) {

					method = "publishVideo";
					Id sourceDocumentId =
					new Id(videoInfoObj.getProperties().getStringValue("IVSDocumentID"));
					// The published description embeds the object store ID and the source document
					// ID.
					publishVideo(api,objectStoreId,sourceDocumentId,deferral.videoId);
					if(this.setCompleted(videoInfoObj)) {
						 deferral.status = "generate.captions";
				         sweepItems[i].setDeferral(configuration.getCaptionDeferralSeconds(),deferral.toJSON().getBytes());
				         if(log) hcc.traceDetail(clsnm+"video has been completed, set deferral to wait for captions "+loginfo);
				         deferralCnt++;
					}
					else {
						// Storing "published" makes the next sweep skip the upload-status check
						// and the second publish, and go straight to the setCompleted retry.
						deferral.status = "published";
						sweepItems[i].setDeferral(configuration.getDeferralSeconds(),deferral.toJSON().getBytes());
						if(log) hcc.traceDetail(clsnm+"video has been published, set deferral "+loginfo);
						deferralCnt++;
					}
				   }
				   else if(status.status.compareTo("error") == 0) {
			           // A remote "error" status ends the item with no retry; the deferral JSON
			           // becomes the failure reason, and the info object is marked error.
			           this.setError(videoInfoObj);
			           sweepItems[i].setOutcome(SweepItemOutcome.FAILED_NO_RETRY,deferral.toJSON());
			           if(log) hcc.traceDetail(clsnm+"processing failed, set outcome to no retry "+loginfo);
			           failedCnt++;
				   }
				   else {

		                if(log) hcc.traceDetail(clsnm+"cuirrent video upload status: "+status.status+" handle deferral: "+loginfo);
		                // Any other status, for example one reporting upload progress, is saved
		                // into the deferral and the item is polled again after the normal
		                // interval.
		                deferral.status = status.status;
				        if(this.updateDeferral(sweepItems[i],qitem,deferral,false,loginfo)) deferralCnt++;else failedCnt++;
				   }
			    }
			    catch(Exception e) {

			       String error = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : method+" failed";
	               sweepItems[i].setOutcome(SweepItemOutcome.FAILED,truncateFailureReason(error));
			       hcc.logError(clsnm+"getUploadStatus failed: "+loginfo+" : "+e.getLocalizedMessage()+CommonOE.extractStack(hcc,e));
			       failedCnt++;
			    }
			   }
	    	}
		   }
		 }
  	    }

		// The summary is written at summary trace level, whatever the detail trace setting.
		long elpTm = System.currentTimeMillis() - startTm;
		hcc.traceSummary(clsnm+"completed batch in "+elpTm+" milliseconds, processed: "+processedCnt+
		", ignored: "+ignoredCnt+", deferred: "+deferralCnt + ", failed: "+failedCnt);
	}

	public String[] getRequiredProperties() {
	    return new String[] {};
	}

    /**
     * Checks only the first content element and returns {mimetype, file extension}, or null if any
     * check fails. The element must be a ContentTransfer, non-empty, have a mimetype that the
     * configuration maps to an extension, and be no larger than the configured maximum. For
     * example, a first element of size 0 returns null before its mimetype is examined.
     */
    public static String[] containsContent(Trace hcc, Document d,IVSConfiguration config) {

		boolean log = hcc.isDetailTraceEnabled();
		boolean mod = hcc.isModerateTraceEnabled();
		Id docId = d.get_Id();
		if(log) hcc.traceDetail(clsnm+"containsContent, documentId="+docId);

		ContentElementList list = d.get_ContentElements();
		if((list == null) || (list.size() == 0)) {

			if(log) hcc.traceModerate(clsnm+"the ContentElementList is empty for Document: "+docId);
			return null;
		}

		ContentElement ce = (ContentElement) list.get(0);
		if(!(ce instanceof ContentTransfer)) {

			if(log) hcc.traceModerate(clsnm+"first content element is not ContentTransfer for Document: "+docId);
			return null;
		}

		ContentTransfer ct = (ContentTransfer) ce;
		if(ct.get_ContentSize().doubleValue() == 0) {

			if(log) hcc.traceModerate(clsnm+"first content element is zero length for Document: "+docId);
			return null;
		}

		String mimetype = ct.get_ContentType();
		if((mimetype == null) || (mimetype.length() == 0)) {

			if(mod) hcc.traceModerate(clsnm+"first content element has no mimetype for Document: "+docId);
			return null;
		}

		// supportedMimetype returns the file extension used for the upload, or null when the
		// mimetype is not supported.
		String fileextn = config.supportedMimetype(mimetype);
		if(fileextn == null) {

			if(log) hcc.traceModerate(clsnm+"first content element has unsupported mimetype ["+mimetype+"] for Document: "+docId);
			return null;
		}

		if(ct.get_ContentSize() > config.getMaximumContentSize()) {

			if(mod) hcc.traceModerate(clsnm+"first content element exceeds maximum size of "+
			config.getMaximumContentSize()+", element size: "+ct.get_ContentSize()+" for Document: "+docId);
			return null;
		}

		if(log) hcc.traceModerate(clsnm+"document contains valid content for ivs processing, docid: "+docId);
		return new String[]{mimetype,fileextn};
		
	}

    /**
     * This relies on containsContent having already confirmed that the first element is a
     * ContentTransfer. The caller owns the returned stream and must close it, which sendVideo does
     * in its finally block.
     */
    private InputStream getInputStream(Document d) {

		boolean log = hcc.isDetailTraceEnabled();
		if(log) hcc.traceDetail(clsnm+"getInputStream, documentId="+d.get_Id());
		ContentElementList list = d.get_ContentElements();
		ContentTransfer ct = (ContentTransfer) list.get(0);
		return ct.accessContentStream();
    }

	/**
	 * Returns true after re-deferring the item, or false after setting FAILED_NO_RETRY once the
	 * deferral count has reached the maximum. For example, with a maximum of 10, a count of 10
	 * fails the item while a count of 9 defers it again. A null count, as on an entry never
	 * deferred, always defers.
	 */
	private boolean updateDeferral(SweepItem sweepItem,
	CmAbstractQueueEntry qitem,IVSDeferral deferral,boolean useCaptionSeconds,String loginfo) {

		Integer deferralCount = qitem.get_DeferralCount();
	    if((deferralCount != null) && (deferralCount.intValue() >= configuration.getMaximumDeferrals())) {

	           sweepItem.setOutcome(SweepItemOutcome.FAILED_NO_RETRY,"exceeded maximum deferral count ["+configuration.getMaximumDeferrals()+"]");
	           hcc.logError(clsnm+"exceeded maximum deferral count, set outcome to no retry: "+loginfo);
	           return false;
	    }

		// The caption interval is used while waiting for captions; every other wait uses the
		// normal interval.
		int deferralSeconds = (useCaptionSeconds ? configuration.getCaptionDeferralSeconds(): configuration.getDeferralSeconds());
		sweepItem.setDeferral(deferralSeconds,deferral.toJSON().getBytes());
		if(hcc.isDetailTraceEnabled()) hcc.traceDetail(clsnm+"set deferral "+loginfo+" : "+deferral.toJSON()+" : seconds="+deferralSeconds);
		return true;	        
	}

	/**
	 * Tracing only. Any exception, including a failed cast for a target that is not a queue entry,
	 * is logged and swallowed so that it cannot change the item's outcome.
	 */
	private void logEntry(SweepItem item) {

    	try {
    	CmAbstractQueueEntry qe = (CmAbstractQueueEntry) item.getTarget();
        Id qeId = qe.get_Id();
        String videoInfoObjectId = qe.getProperties().getStringValue("IVSVideoInfoObjectID");
        String documentId = qe.getProperties().getStringValue("IVSDocumentID");
        String status = qe.getProperties().getStringValue("IVSVideoStatus");
        String info = "QueueEntry.Id="+qeId+", videoInfoObjectId="+videoInfoObjectId+", documentId="+documentId+", status="+status;
		if(hcc.isDetailTraceEnabled()) hcc.traceDetail(clsnm+info);
    	}
    	catch(Exception e) {
    	   hcc.logError(clsnm+"logEntry failed: "+e.getLocalizedMessage());
    	}
	}

	private void loadConfiguration() {
		
		boolean log = hcc.isDetailTraceEnabled();
		if(log) hcc.traceDetail(clsnm+"loadConfiguration, objectStoreId="+os.get_Id());
		// The configuration is looked up per object store, which is why os must be fetched before
		// this call.
		configuration = IVSConfiguration.getInstance(hcc,os);
		if(log) hcc.traceDetail(clsnm+"configuration="+configuration.toString());
	}

	/**
	 * Limits failure reasons to the configured length; for example, with a maximum of 5,
	 * "abcdefgh" becomes "abcde".
	 */
	private String truncateFailureReason(String reason) {

		int mx = configuration.getMaximumFailureReasonLength();
		return reason.length() > mx ? reason.substring(0,mx) : reason;
	}

	/**
	 * Uploads the source document's first content element and returns a deferral with the status
	 * "uploaded" and the service's channel and video IDs. It returns null when the source document
	 * is gone or its content fails containsContent. Upload errors are rethrown as
	 * RuntimeException, which onSweep turns into a FAILED outcome.
	 */
	private IVSDeferral sendVideo(VideoAPI api, CmAbstractPersistable videoInfoObj, Id qitemId) {

		boolean log = hcc.isDetailTraceEnabled();
		if(log) hcc.traceDetail(clsnm+"sendVideo, videoInfoObj="+videoInfoObj.get_Id()+", qitemId="+qitemId);

		Id sourceDocumentId = new Id(videoInfoObj.getProperties().getStringValue("IVSDocumentID"));
		hcc.traceDetail(clsnm+"retrieving source doc");
	    Document sourceDocument = (Document) videoInfoObj.getProperties().getObjectValue("IVSSourceDocument");
	    
		if(sourceDocument == null) {

				if(log) hcc.traceDetail(clsnm+"processing not needed, Source document deleted: "+
				sourceDocumentId+" : "+qitemId);
				return null;
		}

		   hcc.traceDetail(clsnm+"retrieved source document from Video Info doc: "+sourceDocumentId);
		   PropertyFilter pfdoc = new PropertyFilter();
		   pfdoc.addIncludeProperty(new FilterElement(null,null,null,"ContentElements", null));
		   pfdoc.addIncludeProperty(new FilterElement(null,null,null,"Id",null));
		   pfdoc.addIncludeProperty(new FilterElement(null,null,null,"DocumentTitle",null));
		   sourceDocument.refresh();
		   if(log) hcc.traceDetail(clsnm+"sourceDocument: "+sourceDocument.toString());

		   String[] cntinfo = IVSVideoUploadRequestHandler.containsContent(hcc,sourceDocument,configuration);
		   if(cntinfo == null) {
				return null;			   
		   }

		   if(log) hcc.traceDetail(clsnm+"found valid content file from the source document: "+
		   sourceDocumentId+", mimetype="+cntinfo[0]+", fileextn="+cntinfo[1]);
		
		String title = sourceDocument.getProperties().getStringValue("DocumentTitle");
		// Documents without a title are uploaded under "FN" followed by the source document ID.
		if((title == null) || (title.length() == 0)) title = "FN"+sourceDocumentId.toString();
		InputStream in = this.getInputStream(sourceDocument);

		try {
		    // The service response holds the channel ID at index 0 and the video ID at index 1.
		    String[] rsvp = api.streamingUpload(in,title,cntinfo[1]);
		    String channelId = rsvp[0];
		    String videoId = rsvp[1];
		    if(log) hcc.traceDetail(clsnm+"sendVideo success, channelId="+
		    channelId+", videoId="+videoId+", docid="+sourceDocumentId);
	        return IVSDeferral.createInstance("uploaded",channelId,videoId);
		}
		catch(Exception e) {
		   throw new RuntimeException(clsnm+"video upload failed, document: "+sourceDocumentId+" : "+e.getLocalizedMessage(),e);
		}
		finally {
			// The stream is closed on success and on failure, and any error from close is ignored.
			if(in != null) {
				try {in.close();} catch(Exception e) {}
			}
		}
	}

	/**
	 * Exceptions from the service are not caught here; they reach the catch in onSweep that fails
	 * the item.
	 */
	private IVSUploadStatus getUploadStatus(VideoAPI api, String channelId, String videoId) {

		boolean log = hcc.isDetailTraceEnabled();
		String vid = "[channelId="+channelId+", videoId="+videoId+"]";
		if(log) hcc.traceDetail(clsnm+"getUploadStatus "+vid);
		IVSUploadStatus status = api.getUploadStatus(channelId,videoId);
		if(log) hcc.traceDetail(clsnm+"getUploadStatus "+vid+", status="+status);
		return status;
	}

	/**
	 * Wraps any service failure in a RuntimeException that names the video and document, which
	 * onSweep reports as the failure reason.
	 */
	private void publishVideo(VideoAPI api, Id objectStoreId, Id documentId, String videoId) {

		boolean log = hcc.isDetailTraceEnabled();
		if(log) hcc.traceDetail(clsnm+"publishVideo, documentId="+documentId+", videoId="+videoId);
		String description = "OSID:"+objectStoreId+", DOCID:"+documentId;
		try {
		   api.publishVideo(videoId,description);
		}
		catch(Exception e) {
			throw new RuntimeException("publishVideo failed, videoId="+videoId+", documentId="+documentId+" : "+e.getLocalizedMessage(),e);
		}
	}

    /**
     * Reports failure through its return value instead of throwing. onSweep uses a false result to
     * save "published" and retry later rather than fail the item.
     */
    public boolean setCompleted(CmAbstractPersistable videoInfoObj) {

       boolean log = hcc.isDetailTraceEnabled();
	   if(log) hcc.traceDetail(clsnm+"setCompleted: "+videoInfoObj.get_Id());

	   VideoInfoHandler videoInfoHandler = new VideoInfoHandler();
       try {
    	   videoInfoHandler.updateVideoInfoObj(videoInfoObj,"complete");
    	   return true;
       }
       catch(Exception e) {
            hcc.logError(clsnm+"setCompleted failed: "+videoInfoObj.get_Id()+" : "+e.getLocalizedMessage());
    	    return false;
       }
    }

    /**
     * Stores the channel and video IDs with the status "uploaded" on the info object; a false
     * result makes onSweep fail the item.
     */
    public boolean setUploaded(CmAbstractPersistable videoInfoObj,String channelId,String videoId) {

       boolean log = hcc.isDetailTraceEnabled();
	   if(log) hcc.traceDetail(clsnm+"setUploaded: "+videoInfoObj.get_Id());
	   VideoInfoHandler videoInfoHandler = new VideoInfoHandler();
       try {
    	   videoInfoHandler.updateVideoInfoObj(videoInfoObj,channelId,videoId,"uploaded");
    	   return true;
       }
       catch(Exception e) {
            hcc.logError(clsnm+"setUploaded failed: "+videoInfoObj.get_Id()+" : "+e.getLocalizedMessage());
    	    return false;
       }
    }    

    /**
     * Marks the info object with the status "error"; a failure is logged and returned as false.
     */
    public boolean setError(CmAbstractPersistable videoInfoObj) {

       boolean log = hcc.isDetailTraceEnabled();
	   if(log) hcc.traceDetail(clsnm+"setError: "+videoInfoObj.get_Id());
	   VideoInfoHandler videoInfoHandler = new VideoInfoHandler();
       try {
    	   videoInfoHandler.updateVideoInfoObj(videoInfoObj,"error");
    	   return true;
       }
       catch(Exception e) {
            hcc.logError(clsnm+"setError failed: "+videoInfoObj.get_Id()+" : "+e.getLocalizedMessage());
    	    return false;
       }
    }

	/**
	 * Returns {concatenated caption text, language of the first entry}, or null unless there is at
	 * least one caption entry and every entry's status is "active", ignoring case. For example,
	 * three entries with one "pending" give notready = 1 and a null result.
	 */
	private String[] getCaptions(VideoAPI api, String videoId) {

		boolean log = hcc.isDetailTraceEnabled();
		if(log) hcc.traceDetail(clsnm+"getCaptions, videoId="+videoId);

		IVSCaptionsStatus cstatus = api.getCaptionsStatus(videoId);
		if((cstatus == null) || (cstatus.captions == null) || (cstatus.captions.isEmpty())) {

			if(log) hcc.traceDetail(clsnm+"captions not ready for videoId: "+videoId);
			return null;
		}

		int notready = 0;
		for(int i = 0; i < cstatus.captions.size(); i++) {

			IVSCaptionsStatus.CaptionsStatus cs = cstatus.captions.get(i);
			if(cs.status.compareToIgnoreCase("active") != 0) notready++;
		}

		if(notready > 0) {

			if(log) hcc.traceDetail(clsnm+"not all captions are ready ("+notready+") for videoId: "+videoId);
			return null;
		}

		if(log) hcc.traceDetail(clsnm+"collecting and returning captions for videoId "+videoId);

		StringBuffer details = new StringBuffer();
		StringBuffer captions = new StringBuffer();
		String language = null;
		// Caption text for each language is fetched separately and appended in list order. For
		// example, entries "en" then "fr" yield the English text followed by the French text, with
		// the language "en".
		for(int i = 0; i < cstatus.captions.size(); i++) {

			IVSCaptionsStatus.CaptionsStatus cs = cstatus.captions.get(i);
			String caption = api.getCaptionsDetail(videoId,cs.language);
			captions.append(caption);
			details.append("language: "+cs.language+", caption length: "+caption.length()+"; ");
			if(language == null) language = cs.language;
		}

		if(log) hcc.traceDetail(clsnm+"returning captions for videoId: "+videoId+" : "+details.toString());
		return new String[]{captions.toString(),language};
	}

}

/*
 * Sweep action that deletes videos from the external video service, driven by queue entries that
 * name each video. onSweep resolves the object store from the sweep, loads the IVS configuration,
 * and logs on to the service once per batch. It then calls deleteVideo for each queue entry's
 * IVSVideoID, marking the item PROCESSED on success and FAILED with a truncated reason otherwise.
 * Policy sweeps are rejected outright, and truncateFailureReason depends on the configuration
 * loaded earlier in onSweep.
 */
package com.ibm.internal.cpe.ivs;

import com.filenet.api.admin.CmAbstractQueueEntry;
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
import com.filenet.api.sweep.CmSweep;
import com.filenet.api.sweep.CmSweepPolicy;
import com.filenet.api.util.Id;

/*
 * The DeleteRequest Sweep Handler.
 * 
 * This sweep handler processes queue entries describing videos to delete
 * from the video service.
 */
public class IVSVideoDeleteRequestHandler implements SweepActionHandler {
	private final static String clsnm = "IVSVideoDeleteRequestHandler.";
	private Trace hcc = null;
	private ObjectStore os = null;
	private Domain domain = null;
	private IVSConfiguration configuration = null;
	String securityPrincipal = null;
	String sweepOwner = null;
	
	/**
	 * Policy sweeps are not supported by this handler.
	 */
	public void onPolicySweep(CmSweep sweepObject, CmSweepPolicy policyObject,	SweepActionHandler.SweepItem[] sweepItems) {
		// Any policy-driven sweep bound to this handler fails with E_NOT_SUPPORTED; only plain
		// sweeps over queue entries reach onSweep.
		throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED);
	}
	public void onSweep(CmSweep sweepObject, SweepActionHandler.SweepItem[] sweepItems) {
		hcc = Trace.getInstance();
		boolean log = hcc.isDetailTraceEnabled();
		
		if (log) hcc.traceDetail(clsnm + "onSweep, sweepItems.length" + sweepItems.length + IVSConstants.version);
		long startTm = System.currentTimeMillis();
		
		// Once loaded we can determine which ObjectStore and Domain we are in
		ObjectReference objref = ((IndependentObject) sweepObject).getObjectReference();
		String osId = objref.getObjectStoreIdentity();
		Id objectStoreId = new Id(osId);
		domain = Factory.Domain.getInstance(sweepObject.getConnection(), null);
		os = Factory.ObjectStore.fetchInstance(domain, objectStoreId, null);
		if (log) hcc.traceDetail(clsnm + "ObjectStore: " + os.toString());
		// Loaded before logon, because setConfig below and truncateFailureReason both read this
		// configuration.
		loadConfiguration();
		
		// Logon to the video service
		VideoAPI api = new VideoAPI();
		api.setConfig(configuration);
		try {
			// One logon serves every item in the batch, so a failure here affects all of them at
			// once.
			api.logonEVS();
		} catch (Exception e) {
			// Mark all the sweep items as ignored
			String error = "Logon to video service [" + api.getAPIURL() + "] failed [" + e.getLocalizedMessage() + "]";
			hcc.logError(clsnm + error + " set outcome to ignore on " + sweepItems.length + " queue items");
			for (int i=0; i < sweepItems.length; i++) {
				// Every item gets IGNORED rather than FAILED when the service cannot be reached,
				// and no deletion is attempted.
				sweepItems[i].setOutcome(SweepItemOutcome.IGNORED, null);
			}
			return;
		}
		
		// Stats, error, etc...
		int processedCnt = 0;
		int ignoredCnt = 0;
		int failedCnt = 0;
		
		// Process the sweep items
		String info;
		for (int i = 0; i < sweepItems.length; i++) {
			// Checked per item, so a shutdown can stop the batch partway and the remaining items
			// get no outcome from this call.
			if (HandlerCallContext.getInstance().isShuttingDown()) {
				// Gracefully exit the sweep operation
				throw new EngineRuntimeException(ExceptionCode.E_BACKGROUND_TASK_TERMINATED, this.getClass().getSimpleName() + " terminate due to server shutdown");
			}
			IndependentlyPersistableObject obj = sweepItems[i].getTarget();			
			if (!(obj instanceof CmAbstractQueueEntry)) {
				hcc.logError(clsnm + "the target of the sweep is not a queue entry: " + obj.getClassName());
				// Such items are marked FAILED but are not counted in failedCnt, so the summary
				// can show fewer failures than outcomes set.
				sweepItems[i].setOutcome(SweepItemOutcome.FAILED, "CmAbstractQueueEntry class required");
	
			} else {
				// Process the queue item
				CmAbstractQueueEntry qe = (CmAbstractQueueEntry) obj;
				Id qeId = qe.get_Id();
				// Of the values read here, only videoId drives the delete; the rest appear only in
				// the trace text assembled below.
				String videoInfoObjectId = qe.getProperties().getStringValue("IVSVideoInfoObjectID");
				String documentId        = qe.getProperties().getStringValue("IVSDocumentID");
				String channelId         = qe.getProperties().getStringValue("IVSChannelID");
				String videoId           = qe.getProperties().getStringValue("IVSVideoID");
				String status            = qe.getProperties().getStringValue("IVSVideoStatus");
				info = "QueueEntry.Id=" + qeId + ", videoInfoObjectId=" + videoInfoObjectId + ", documentId=" + documentId + ", channelId=" + channelId + ", videoId=" + videoId + ", status=" + status;
				if (log) hcc.traceDetail(clsnm + info);
				
				// Delete the video from EVS
				try {
					// A null or unknown videoId is passed through as is; whatever the API throws
					// ends in the FAILED branch.
					api.deleteVideo(videoId);
					sweepItems[i].setOutcome(SweepItemOutcome.PROCESSED, null);
					if (log) hcc.traceDetail(clsnm + "video deleted, set outcome to processed: " + info);
					processedCnt++;
					
				} catch (Exception e) {
					// The delete failed, mark the sweep item as failed
					hcc.traceDetail(clsnm + "deleteVideo failed: " + info + " : " + e.getLocalizedMessage());
					String error = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "Failed";
					// With a configured limit of 8, the reason "Timed out waiting" is stored as
					// "Timed ou".
					sweepItems[i].setOutcome(SweepItemOutcome.FAILED, truncateFailureReason(error));
					hcc.logError(clsnm + "deleteVideo failed, set outcome failed: " + info + " : " + e.getLocalizedMessage() + " : " + CommonOE.extractStack(hcc, e));
					failedCnt++;
				}
			}
		}
		long elpTm = System.currentTimeMillis() - startTm;
		hcc.traceSummary(clsnm + "Completed batch in " + elpTm + " milliseconds, processed: " + processedCnt + ", ignored: " + ignoredCnt + ", failed: " + failedCnt);
	}
	
	/*
	 * No specific properties are required
	 */
	public String[] getRequiredProperties() {
		// An empty array, because the handler reads queue entry properties by name itself.
		return new String[] {};
	}
	
	/*
	 * Load the current IVS Configuration
	 */
	private void loadConfiguration() {
		boolean log = hcc.isDetailTraceEnabled();
		if (log) hcc.traceDetail(clsnm + "loadConfiguration, objectStoreId=" + os.get_Id());
		configuration = IVSConfiguration.getInstance(hcc,os);
		if (log) hcc.traceDetail(clsnm + "configuration=" + configuration.toString());
	}

	private String truncateFailureReason(String reason) {
		int mx = configuration.getMaximumFailureReasonLength();
		// Shorter reasons pass through unchanged; only those longer than the limit are cut.
		return reason.length() > mx ? reason.substring(0, mx) : reason;
	}
}

/*
 * Sweep action that, for each swept Document, looks up its IBMVideoInfo record through
 * VideoInfoHandler and deletes it if one exists. Both sweep entry points refresh the trace flags
 * and delegate to process. process resolves the object store from the sweep object, loads the IVS
 * configuration into a field, and assigns each item an outcome: PROCESSED when a record was
 * deleted, IGNORED when none existed, FAILED otherwise. The trace, object store and configuration
 * fields are reassigned on every call, and truncateFailureReason relies on the configuration
 * already loaded by process.
 */
package com.ibm.internal.cpe.ivs;

import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.CmAbstractPersistable;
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
import com.filenet.api.sweep.CmSweep;
import com.filenet.api.sweep.CmSweepPolicy;
import com.filenet.api.util.Id;

/*
 * The Prune Sweep Handler.
 * 
 * This sweep handler processes Document sweep items and looks to see if they
 * have an associated IBMVideoInfo object. If yes, it is deleted.
 */
public class IVSPruneSweepHandler implements SweepActionHandler {
	private final static String clsnm = "IVSPruneSweepHandler.";
	private Trace hcc = null;
	private boolean log = false;
	private ObjectStore os = null;
	private Domain domain = null;
	private IVSConfiguration configuration = null;
	
	public void onPolicySweep(CmSweep sweepObject, CmSweepPolicy policyObject,	SweepActionHandler.SweepItem[] sweepItems) {
		hcc = Trace.getInstance();
		log = hcc.isDetailTraceEnabled();
		if (log) hcc.traceDetail(clsnm + "onPolicySweep, sweepItems[]=" + sweepItems.length + IVSConstants.version);
		process(sweepObject,sweepItems);	
	}

	public void onSweep(CmSweep sweepObject, SweepActionHandler.SweepItem[] sweepItems) {
		hcc = Trace.getInstance();
		log = hcc.isDetailTraceEnabled();
		if (log) hcc.traceDetail(clsnm + "onSweep, sweepItems[]=" + sweepItems.length + IVSConstants.version);
		process(sweepObject,sweepItems);	
	}
	
	/**
	 * The sweep framework fetches these properties on each target before handing the items to the
	 * handler.
	 */
	public String[] getRequiredProperties() {
		return new String[] { "Id", "MimeType" };
	}
	
	/*
	 * This is when the sweep item (Documents) are processed to determine if they
	 * are associated with a transcoded video, if yes then it is removed.
	 */
	private void process(CmSweep sweepObject, SweepActionHandler.SweepItem[] sweepItems) {
		if (log) hcc.traceDetail(clsnm + "process");
		long startTm = System.currentTimeMillis();
		// The sweep's own reference supplies the object store identity, so targets are processed
		// in the store that owns the sweep.
		ObjectReference objref = ((IndependentObject) sweepObject).getObjectReference();
		String osId = objref.getObjectStoreIdentity();
		Id objectStoreId = new Id(osId);
		domain = Factory.Domain.getInstance(sweepObject.getConnection(), null);
		os = Factory.ObjectStore.fetchInstance(domain, objectStoreId, null);
		// Must run before the loop, because truncateFailureReason reads the configuration it
		// loads.
		loadConfiguration();
		
		// Stats, error, etc...
		int processedCnt = 0;
		int ignoredCnt = 0;
		int failedCnt = 0;

		// Process the sweep items
		for (int i = 0; i < sweepItems.length; i++) {
			// Checked before every item, so a shutdown stops the batch immediately and the
			// remaining items get no outcome from this call.
			if (HandlerCallContext.getInstance().isShuttingDown()) {
				// Gracefully exit the sweep operation
				throw new EngineRuntimeException(ExceptionCode.E_BACKGROUND_TASK_TERMINATED, this.getClass().getSimpleName() + " terminate due to server shutdown");
			}
			IndependentlyPersistableObject obj = sweepItems[i].getTarget();

			if (!(obj instanceof Document)) {
				hcc.logError(clsnm + "the target of the sweep is not a Document: " + obj.getClassName());
				// This branch only logs and marks the item; the loop continues with the next item.
				sweepItems[i].setOutcome(SweepItemOutcome.FAILED, "Document class required");
				failedCnt++;
				
			} else {
				Document doc = (Document) obj;
				// Read before the try so the catch below can name the document in its log line.
				Id docId = obj.getProperties().getIdValue("Id");
				try {
					boolean processed = processDocument(doc,os);
					if (processed) {
						sweepItems[i].setOutcome(SweepItemOutcome.PROCESSED, null);
						processedCnt++;
					} else {
						sweepItems[i].setOutcome(SweepItemOutcome.IGNORED, null);
						ignoredCnt++;
					}
				} catch (Exception e) {
					hcc.logError(clsnm + "Failed to process document: " + docId + " : " + e.getLocalizedMessage() + " : " + CommonOE.extractStack(hcc, e));
					String error = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "Failed";
					// The reason is truncated to the configured maximum; for example, with a limit
					// of 10, "Connection refused" becomes "Connection".
					sweepItems[i].setOutcome(SweepItemOutcome.FAILED, truncateFailureReason(error));
					failedCnt++;
				}
			}
		}
		long elpTm = System.currentTimeMillis() - startTm;
		hcc.traceSummary(clsnm + "Completed batch in " + elpTm + " milliseconds, processed: " + processedCnt + ", ignored: " + ignoredCnt + ", failed: " + failedCnt);
	}
	
	/*
	 * Delete the IBMVideoInfo object associated with the document, if any.
	 * Returns true when one was deleted.
	 */
	private boolean processDocument(Document doc, ObjectStore os) {
		boolean log = hcc.isDetailTraceEnabled();
		if (log) hcc.traceDetail(clsnm + "processDocument");

		Id docId = doc.get_Id();
		if (log) hcc.traceDetail(clsnm + "processing document.id=" + docId);

		// Attempt to locate the transcoding information for this document
		VideoInfoHandler h = new VideoInfoHandler(hcc);
		h.setObjectStore(os);
		try {
			// A null result means the document has no video information and leads to the IGNORED
			// outcome.
			CmAbstractPersistable videoInfo = h.retrieveVideoInfoObj(docId.toString());
			if (videoInfo != null) {
				// The document has video information, attempt to remove
				Id videoInfoId = videoInfo.get_Id();
				if (log) {
					hcc.traceDetail(clsnm + "document has an associated IBMVideoInfo object [" + videoInfoId + "] document: " + docId);
				}
				// delete only marks the object; the save that follows commits the removal, and
				// NO_REFRESH skips re-fetching an object that is gone.
				videoInfo.delete();
				videoInfo.save(RefreshMode.NO_REFRESH);
				if (log) {
					hcc.traceDetail(clsnm + "deleted IBMVideoInfo object [" + videoInfoId + "] for document: " + docId);
				}
				return true;  // processed
			} else {
				// no video object, ignore
				if (log) {
					hcc.traceDetail(clsnm + "document does not have an associated IBMVideoInfo object, ignore: " + docId);
				}
				return false;
			}
		} catch (Exception e) {
			// The cause is wrapped with the document id, and process records the message as the
			// FAILED reason.
			throw new RuntimeException(clsnm + "Failed to determine the existance of the IBMVideoInfo object for Document " + docId + " : " + e.getLocalizedMessage(),e);
		}
	}
	
	/*
	 * Load the current IVS Configuration
	 */
	private void loadConfiguration() {
		if (log) hcc.traceDetail(clsnm + "loadConfiguration, objectStoreId=" + os.get_Id());
		configuration = IVSConfiguration.getInstance(hcc,os);
		if (log) hcc.traceDetail(clsnm + "configuration=" + configuration.toString());
	}

	private String truncateFailureReason(String reason) {
		int mx = configuration.getMaximumFailureReasonLength();
		// If the reason is no longer than the limit, it is returned unchanged.
		return reason.length() > mx ? reason.substring(0, mx) : reason;
	}

}

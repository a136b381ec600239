package com.ibm.internal.cpe.ivs;

import com.ibm.json.java.JSONObject;

/*
 * This POJO is used when the status of an uploaded video is requested
 * 
 */
public class IVSUploadStatus {

	/*
	 * Status values reported for an uploaded video
	 */
	protected final static String _Initiated  = "initiated";
	protected final static String _Transfered = "transferred";
	protected final static String _Queued     = "queued";
	protected final static String _Pending    = "pending";
	protected final static String _Transcoding = "transcoding";
	protected final static String _Complete   = "complete";
	protected final static String _Error      = "error";
	protected final static String _Published  = "published";
	protected final static String _Uploaded   = "uploaded";
	protected final static String _Waiting    = "waiting";
	protected final static String _GenerateCaptions = "generate.captions";
	
	// Internal data
	protected String status = null;
	
	/*
	 * Contains the values or the object
	 */
	@Override
	public String toString() {
		return "IVSUploadStatus: status=" + status;
	}
	
	/**
	 * Create an instance from the JSON status response
	 */
	public static IVSUploadStatus fromJson(String json) {
		IVSUploadStatus response = new IVSUploadStatus();
		try {
			JSONObject obj = JSONObject.parse(json);
			response.status = JsonHelper.getString(obj,"status");
			return response;
		} catch (Exception e) {
			// The raw JSON goes into the message, but the cause is not chained.
			throw new RuntimeException("IVSUploadStatus failed to parse JSON: " + e.getLocalizedMessage() + " [" + json + "]" );
		}		
	}
}

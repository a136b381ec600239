package com.ibm.internal.cpe.ivs;

import com.ibm.json.java.JSONObject;

/**
 * Holds the upload target and credentials returned when an upload is initialised, parsed from
 * JSON.
 */
public class IVSInitUploadResponse {

	protected String protocol = null;
	protected String host = null;
	protected int port = 0;
	protected String path = null;
	protected String user = null;
	protected String password = null;

	protected String videoId = null;
	protected String url = null;
	
	@Override
	public String toString() {
		// only the password length is shown, never the password itself
		return "IVSInitUploadResponse: protocol="+protocol+";host="+host+";port="+port+";path="+path+
				";user="+user+";password="+(password == null ? "null" : password.length())+
				";videoId="+videoId+";url="+url;
	}

	/**
	 * Any parse failure, including a missing or mistyped field, becomes a RuntimeException that
	 * names the failure but not the JSON text, which holds the upload password.
	 */
	public static IVSInitUploadResponse fromJson(String json) {

		IVSInitUploadResponse response = new IVSInitUploadResponse();

		try {
			JSONObject obj = JSONObject.parse(json);
			response.protocol = JsonHelper.getString(obj, "protocol");
			response.host = JsonHelper.getString(obj, "host");
			response.port = JsonHelper.getInteger(obj, "port");
			response.path = JsonHelper.getString(obj, "path");
			response.user = JsonHelper.getString(obj, "user");
			response.password = JsonHelper.getString(obj, "password");
			response.videoId = JsonHelper.getString(obj, "videoId");
			response.url = JsonHelper.getString(obj, "url");
			return response;
		}
		catch(Exception e) {
			throw new RuntimeException("IVSInitUploadResponse failed to parse JSON: "+e.getLocalizedMessage());
		}
	}
}

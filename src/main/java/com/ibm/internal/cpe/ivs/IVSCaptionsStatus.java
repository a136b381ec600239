package com.ibm.internal.cpe.ivs;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;

/**
 * The captions status returned from the captions status service.
 * This is the full contents of the captions status JSON response object.  Inner classes provide access to each
 * of the fields contained in the message.
 * Notes:
 * 1) The captions field is an array with one entry per caption
 * 
 */
public class IVSCaptionsStatus
{	    
	/** Captions status entries
	 */
	public ArrayList<CaptionsStatus> captions = null;
	
	/** 
	 * Returns a tracable string containing all of the IVSCaptionsStatus values
	 * 
	 */
	public String toString()
	{
		StringBuffer b = new StringBuffer();
		
		b.append("IVSCaptionsStatus::");

		// When captions is null, only the prefix "IVSCaptionsStatus::" is returned.
		if (captions != null)
		{
			for(int i = 0; i < captions.size(); i++)
			{
				CaptionsStatus s = captions.get(i);
				
				b.append(" ["+i+"] ");
				b.append("video_id="+s.video_id+"; language="+s.language+"; status="+s.status+
						        "; is_default="+s.is_default+"; is_visible="+s.is_visible);
			}
		}
		return b.toString();
	}
	
	/**
	 * Add a new captions status entry to the captions array
	 * @return
	 */
	private CaptionsStatus addCaptionsStatus()
	{
		// The list is created lazily, so captions stays null when the JSON contains no entries.
		if (captions == null)
		{
			captions = new ArrayList<CaptionsStatus>();
		}

		CaptionsStatus s = new CaptionsStatus();
		captions.add(s);
		
		return s;
	}
	
	/**
	 * Create an instance from a IVS captions status JSON string
	 * 
	 * @param json	String containing a list of properties in JSON format
	 * @return	instance of IVS Captions status
	 */
	public static IVSCaptionsStatus instanceFromJson(String json) 
	{
		IVSCaptionsStatus captionsStatus = new IVSCaptionsStatus();
		
		// A null or empty input returns an instance whose captions is null, without raising an
		// error.
		if ((json != null) && (json.length() >= 1))
		{
			try 
			{
				// Parse the string into an object
				JSONObject obj = JSONObject.parse(json);
	            
				// Get captions field
				JSONArray captionsArray = (JSONArray) obj.get("captions");
				
				for(int i = 0; i < captionsArray.size(); i ++)
				{
					CaptionsStatus status = captionsStatus.addCaptionsStatus();	
					JSONObject caption = (JSONObject) captionsArray.get(i);

					status.status = JsonHelper.getString(caption, "status");
					status.language = JsonHelper.getString(caption, "language");
					// The id is read as a number and stored as text; for example, 42 becomes "42".
					long videoId = JsonHelper.getLong(caption, "video_id");
					status.video_id = Long.toString( videoId);
					status.is_default = JsonHelper.getBoolean(caption, "is_default");
					status.is_visible = JsonHelper.getBoolean(caption, "is_visible");
				}
			} 
			catch (Exception e) 
			{
				// Every parse or cast failure is rethrown with the full input JSON in the message.
				throw new RuntimeException("IVSCaptionsStatus Failed to parse JSON: " + json, e);
			}
		}
		return captionsStatus;
	}

	/**
	 * Container for caption
	 * 
	 */
	public static class CaptionsStatus
	{
		/** The video ID
		 */
		public String video_id = null;
		
		/** Caption language
		 */
		public String language = null;
		
		/** Caption status
		 */
		public String status = null;

		/** Whether this is the default caption
		 */
		public boolean is_default = false;
		
		/** Whether the caption is visible
		 */
		public boolean is_visible = false;
	}
}

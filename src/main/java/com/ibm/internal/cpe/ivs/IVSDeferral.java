/*
 * Holds a deferral's status, channel id and video id in public fields and converts them to and
 * from a small JSON string. toJSON writes the keys that instanceFromJson reads, so a round trip
 * restores all three fields.
 */
package com.ibm.internal.cpe.ivs;

import com.ibm.json.java.JSONObject;

public class IVSDeferral {
	
	public String status = null;
	public String channelId = null;
	public String videoId = null;

	
	public String toString()
	{
		StringBuffer b = new StringBuffer();
		b.append("IVSDeferral::");
		b.append("status=" +this.status);
		b.append("; channelId=" + this.channelId);
		b.append("; videoId=" + this.videoId);
		return b.toString();
	}
	
	/**
	 * Writes the fields in the same key names that instanceFromJson reads back. A null value is
	 * written as null, and quotes and backslashes in a value are escaped.
	 */
	public String toJSON()
	{
		StringBuffer b = new StringBuffer();
		b.append("{");
		addKeyValue(b, "status", this.status);
		b.append(",");
		addKeyValue(b, "channelId", this.channelId);
		b.append(",");
		addKeyValue(b, "videoId", this.videoId);
		b.append("}");
		return b.toString();
	}
	
	/**
	 * Appends one "key":value pair with no separator; toJSON adds the commas between pairs.
	 */
	private void addKeyValue(StringBuffer b, String key, String value)
	{
		b.append("\"");
		b.append(key);
		b.append("\":");
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again; the value a"b is written as "a\"b".
		b.append(value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
	}
	
	public static IVSDeferral createInstance(String status, String channelId, String videoId)
	{
		IVSDeferral deferral = new IVSDeferral();
		deferral.status = status;
		deferral.channelId = channelId;
		deferral.videoId = videoId;
		return deferral;
	}
	
	/**
	 * Any failure, such as malformed JSON, is rethrown as a RuntimeException whose message
	 * includes the whole input string.
	 */
	public static IVSDeferral instanceFromJson(String json)
	{
		try {
			JSONObject obj = JSONObject.parse(json);
			String status = JsonHelper.getString(obj, "status");
			String channelId = JsonHelper.getString(obj, "channelId");
			String videoId = JsonHelper.getString(obj, "videoId");
			return IVSDeferral.createInstance(status, channelId, videoId); 
		}
		catch(Exception e) 
		{
			throw new RuntimeException("IVSDeferral Failed to parse JSON: "+ json, e);
		}
	}


}

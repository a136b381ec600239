/*
 * Static helpers read typed values out of JSONObject maps, and load a whole file or stream into
 * memory as UTF-8 text. Each getter checks for null and for the expected boxed type, then falls
 * back to null, false or 0, so a missing key and a value of the wrong type look the same to
 * callers. The file and stream readers trace through the supplied Trace and report failures as
 * RuntimeException.
 */
package com.ibm.internal.cpe.ivs;

import com.ibm.json.java.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class JsonHelper 
{
	private final static String clsnm = "JsonHelper.";

	/**
	 * return a String property if available, otherwise return null
	 */
	public static String getString(JSONObject o, String key)
	{
		if (o != null)
		{
			Object ox = o.get(key);
			if ((ox != null) && (ox instanceof String))
			{
				String rs = (String) ox;
				// Leading and trailing whitespace is removed, so a value made only of spaces comes
				// back as an empty string, not null.
				return rs.trim();
			}
		}
		return null;
	}
	
	/**
	 * return a String if available, otherwise return null
	 */
	public static String getString(Object value)
	{
		if ((value != null) && (value instanceof String))
		{
			String rs = (String) value;
			return rs.trim();
		}
		return null;
	}

	/**
	 * return a boolean property if available, otherwise return false
	 */
	public static boolean getBoolean(JSONObject o, String key)
	{
		if (o != null)
		{
			Object ox = o.get(key);
			if ((ox != null) && (ox instanceof Boolean))
				return getBoolean(ox);
		}
		return false;
	}

	/**
	 * return a boolean if available, otherwise return false
	 */
	public static boolean getBoolean(Object value)
	{
		if ((value != null) && (value instanceof Boolean))
		{
			Boolean v = (Boolean) value;
			return v.booleanValue();
		}
		return false;
	}
	
	/**
	 * return a long if available, otherwise return 0
	 */
	public static long getLong(Object value)
	{
		if ((value != null) && (value instanceof Long))
		{
			Long l = (Long) value;
			return l.longValue();
		}
		return 0;
	}
	
	/**
	 * return an long property if available, otherwise return 0
	 */
	public static long getLong(JSONObject o, String key)
	{
		if (o != null)
		{
			Object ox = o.get(key);
			if (ox != null)
			{
				if (ox instanceof Long)
				{
					Long l = (Long) ox;
					return l.longValue();
				}
				// Integer values are widened here too; the single-argument getLong accepts only
				// Long and returns 0 for an Integer.
				if (ox instanceof Integer)
				{
					Integer i = (Integer) ox;
					return i.intValue();
				}
			}
		}
		return 0;
	}

	/**
	 * return an integer property if available, otherwise return 0
	 */
	public static int getInteger(JSONObject o, String key)
	{
		if (o != null)
		{
			Object ox = o.get(key);
			if (ox != null)
			{
				if (ox instanceof Long)
				{
					Long l = (Long) ox;
					// A Long outside int range is narrowed by keeping only its low 32 bits, for
					// example 4294967297 becomes 1.
					return l.intValue();
				}
				if (ox instanceof Integer)
				{
					Integer i = (Integer) ox;
					return i.intValue();
				}
			}
		}
		return 0;
	}

	/**
	 * convert a file to a string
	 */
	public static String fileToString(Trace hcc, String filename)
	{
		boolean log = hcc.isDetailTraceEnabled();
		if (log)
			hcc.traceDetail(clsnm + "fileToString, filename=" + filename);
		File f = new File(filename);
		FileInputStream in = null;
		try
		{
			in = new FileInputStream(f);
			// Any failure here, including a RuntimeException from streamToString, is caught below,
			// logged with the file name and rethrown wrapped.
			return streamToString(hcc, in);
		}
		catch (Exception e)
		{
			hcc.logError(clsnm + "fileToString [" + filename + "] error: " + e.getLocalizedMessage());
			throw new RuntimeException(clsnm + "fileToString", e);
		}
		finally 
		{
			// The stream is closed on every path, and a failure to close is ignored so it cannot
			// replace the result or the original exception.
			if (in != null)
				try
				{
					in.close();
				}
				catch (Exception ex)
				{
				}
		}
	}

	/**
	 * convert an input stream to a string
	 */
	public static String streamToString(Trace hcc, InputStream in)
	{
		boolean log = hcc.isDetailTraceEnabled();
		if (log)
			hcc.traceDetail(clsnm + "streamToString");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[IVSConstants.defaultBufferSize];
		int bytesR;
		long totalRead = 0;
		try
		{
			// read returns -1 only at end of stream; a count of 0 writes nothing and the loop goes
			// on.
			while ((bytesR = in.read(buf)) >= 0)
			{
				totalRead += bytesR;
				out.write(buf, 0, bytesR);
			}
		}
		catch(Exception e)
		{
			throw new RuntimeException(clsnm + "Failed to read InputStream: " + e.getLocalizedMessage(), e);
		}
		if (log)
			hcc.traceDetail(clsnm + "read " + totalRead + " bytes from the InputStream");
		
		try
		{
			// Bytes are decoded only after the whole stream is buffered, so a multi-byte UTF-8
			// character split across two reads still decodes correctly.
			return out.toString("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(clsnm + "Failed to encode InputStream" + e.getLocalizedMessage(), e);
		}
	}
}

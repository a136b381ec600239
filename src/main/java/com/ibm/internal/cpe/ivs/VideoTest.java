package com.ibm.internal.cpe.ivs;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Installer checks against the video service: logs on with a configuration file's settings and
 * uploads a test video.
 */
public class VideoTest
{
	/**
	 * Prefix of every trace message from this class.
	 */
	private static final String clsnm = "VideoTest.";

	private Trace hcc = null;
	private VideoAPI api = null;

	/**
	 * setup must run before logon or upload, which use api.
	 */
	public VideoTest()
	{
		hcc = Trace.getInstance();
		hcc.traceDetail(clsnm + "construction");
	}

	/**
	 * Builds the configuration from the JSON text and the client secret and hands it to a new
	 * VideoAPI.
	 */
	public void setup(String configJson, String clientSecret)
	{
		IVSConfiguration config = IVSConfiguration.jsonToInstance(hcc, configJson, clientSecret);
		hcc.traceDetail(clsnm + "setup, " + config.toString());
		api = new VideoAPI(hcc);
		api.setConfig(config);
	}

	public void logon()
	{
		hcc.traceDetail(clsnm + "logon");
		api.logonEVS();
	}

	/**
	 * Streams the file to the configured channel and returns the new video id.
	 */
	public String upload(String filename, String title, String videoType)
	{
		hcc.traceDetail(clsnm + "upload, filename=" + filename + ", title=" + title + ", videoType=" + videoType);
		try (InputStream in = new FileInputStream(filename))
		{
			// Element 1 of the streamingUpload result is taken as the new video id. The input
			// stream is closed whether or not the upload throws.
			return api.streamingUpload(in, title, videoType)[1];
		}
		catch (java.io.IOException e)
		{
			// A read failure becomes unchecked, keeping the file name and the cause.
			throw new RuntimeException(clsnm + "upload failed to read " + filename + " : " + e.getLocalizedMessage(), e);
		}
	}
}

package com.ibm.internal.cpe.ivs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FtpUpload
{
	private static final String clsnm = "FtpUpload.";
	/**
	 * In milliseconds; used by logCounters to space out counter reports.
	 */
	private static final long reportInterval = 60000; // Once per minute
	
	private Trace hcc = null;
	private boolean log = false;
	private int timeout = 0;
	private long controlKeepAliveTimeoutSeconds = 0;
	private int ftpBufferSize = 0;
	private IVSInitUploadResponse ftpResponse = null;
	
    // Counters
	private static AtomicLong nextReportTime = new AtomicLong(0);
	private static AtomicLong connectDuration = new AtomicLong(0);
	private static AtomicLong disconnectDuration= new AtomicLong(0);
	private static AtomicLong loginDuration = new AtomicLong(0);
	private static AtomicLong logoutDuration = new AtomicLong(0);
	private static AtomicLong storeDuration = new AtomicLong(0);
	private static AtomicLong uploadRequests = new AtomicLong(0);
	private static AtomicLong ftpErrors = new AtomicLong(0);
	
	/**
	 * Constructor
	 * 
	 * @param hcc            High level context
	 * @param timeout        Used to set the default data connection timeout (in ms)
	 * @param controlKeepAliveTimeoutSeconds This is the number of seconds a control connection
	 *                       is idle before a NOOP is sent to keep the
	 *                       connection alive  (0 = dont send NOOP)
	 * @param ftpBufferSize  Size of buffer use to store blocks during file transfer
	 * @param ftpResponse    Upload transfer information returned from IVS init-upload service
	 */
	public FtpUpload(Trace hcc, int timeout, long controlKeepAliveTimeoutSeconds, int ftpBufferSize, 
			IVSInitUploadResponse ftpResponse)
	{
		this.hcc = hcc;
		// The detail flag is sampled once here; a later change to the trace level does not affect
		// this instance's detail logging.
		this.log = this.hcc.isDetailTraceEnabled();
		this.timeout = timeout;
		this.controlKeepAliveTimeoutSeconds = controlKeepAliveTimeoutSeconds;
		this.ftpBufferSize = ftpBufferSize;
		this.ftpResponse = ftpResponse;
		
		if (log == true)
		{
			hcc.traceDetail(clsnm+"construction, timeout="+timeout+", ftpBufferSize="+ftpBufferSize+", controlKeepAliveTimeoutSeconds="+controlKeepAliveTimeoutSeconds+" >> "+
		        ftpResponse.toString());
		}
	}
	
	/**
	 * Upload content to the destination defined during construction
	 * 
	 * @param filepath           Fully qualified file system path to the content to be uploaded
	 * @param videoType          The type of video 
	 * @param enableFtpClientTrace  Whether the ftp listener should be enabled (for low level FTP tracing)
	 * @throws RuntimeException
	 */
	public void upload(String filepath, String videoType, boolean enableFtpClientTrace)
	{
		if (log == true)
		{
			hcc.traceDetail(clsnm+"upload, filepath="+filepath+", enableFtpClientTrace="+enableFtpClientTrace);
		}
		
		File f = new File(filepath);
		// Checked first so a missing file produces a clear message before any FTP connection is
		// made.
		if(!f.exists())
		{
			throw new RuntimeException(clsnm+"upload, file doesn't exist: " + filepath);
		}
		
		FileInputStream fn = null;
		try
		{
		   fn = new FileInputStream(f);
		}
		catch(Exception e)
		{
			throw new RuntimeException(clsnm + "upload failed to create stream on: " + filepath + 
					" : "+e.getLocalizedMessage(), e);
		}

		try
		{
		   // Perform the FTP upload
		   upload(fn, videoType, enableFtpClientTrace);
		}
		finally
		{
		   // Clean up input file stream
		   try
		   {
		      // This method opened the stream, so it closes it, even when the upload throws.
		      fn.close();
		   }
		   catch(Exception e)
		   {
			   // Nothing we can do at this point
		   }
		}
	}


	/**
	 * Upload content from an input file stream to the destination defined during construction
	 * 
	 * @param fn                 The input file stream opened on the uploaded object
	 * @param videoType          The type of video 
	 * @param enableFtpClientTrace  Whether the ftp listener should be enabled (for low level FTP tracing)
	 * @throws RuntimeException
	 */
	public void upload(InputStream fn, String videoType, boolean enableFtpClientTrace)
	{
		if (log == true)
		{
			hcc.traceDetail(clsnm+"upload: "+ftpResponse.toString()+", videoType="+videoType+", enableFtpClientTrace="+enableFtpClientTrace);
		}
		
		// Counted before any connection attempt, so requests that fail still increase the count.
		uploadRequests.incrementAndGet();
		
		logCounters();

		long uploadStartTm = System.currentTimeMillis();
		
		long startTm;

		FTPClient ftp = new FTPClient();
		ftp.setDataTimeout(timeout);
		
		// Override default port if provided
		if (ftpResponse.port != 0)
		{
		   ftp.setDefaultPort(ftpResponse.port);
		   if (log == true)
		   {
		      hcc.traceDetail(clsnm+"override default port: "+ftpResponse.port);
		   }
		}
	
		// If enabled, print out commands and responses
		if ((log == true) && (enableFtpClientTrace == true))
		{
			ftpListener listener = new ftpListener(hcc);
			ftp.addProtocolCommandListener(listener);
			hcc.traceDetail(clsnm+"addProtocolCommandListener");
		}
		
		// Now connect to the FTP server
		startTm = System.currentTimeMillis();
		
		try
		{
			ftp.connect(ftpResponse.host);
			long elpTm = System.currentTimeMillis() - startTm;
			connectDuration.addAndGet(elpTm);
		}
		catch(Exception e)
		{
			ftpErrors.incrementAndGet();
			String error = clsnm+"ftp.connect failed, host="+ftpResponse.host+", reply="+getReplyString(ftp)+" : "+e.getLocalizedMessage();
			logoutAndDisconnect(ftp, false);
			throw new RuntimeException(error,e);
		}

		// Get the returned status code and check it
		int code = ftp.getReplyCode();
		// The connect can succeed at the socket level yet return a negative greeting; disconnect
		// without logout because no login has been done.
		if(!FTPReply.isPositiveCompletion(code))
		{
			String error = clsnm+"ftp.connect failed, host="+ftpResponse.host+", reply code="+code+", reply="+getReplyString(ftp);
			logoutAndDisconnect(ftp, false);
			ftpErrors.incrementAndGet();
			
			throw new RuntimeException(error);
		}

		if (log == true)
		{
			hcc.traceDetail(clsnm+"upload connect to "+ftpResponse.host+" in "+(System.currentTimeMillis() - startTm)+" ms");
		}
			
		// Now perform the login
		startTm = System.currentTimeMillis();
		
		boolean loginStatus = false;
		try
		{
			loginStatus = ftp.login(ftpResponse.user, ftpResponse.password);		
			long elpTm = System.currentTimeMillis() - startTm;
			loginDuration.addAndGet(elpTm);			
		}
		catch(Exception e)
		{
			String error = clsnm+"ftp.login failed, host="+ftpResponse.host+", user="+ftpResponse.user+", reply="+getReplyString(ftp)+" : "+e.getLocalizedMessage();
			logoutAndDisconnect(ftp, false);	
			ftpErrors.incrementAndGet();
			
			throw new RuntimeException(error,e);
		}
		
		// login returns false for rejected credentials rather than throwing, so this case is
		// checked separately.
		if(loginStatus == false)
		{
			String error = clsnm+"ftp.login failed, host="+ftpResponse.host+", user="+ftpResponse.user+", reply="+getReplyString(ftp);
			logoutAndDisconnect(ftp,false);
			ftpErrors.incrementAndGet();

			throw new RuntimeException(error);
		}
		
		if (log == true)
		{
			hcc.traceDetail(clsnm+"upload login in "+(System.currentTimeMillis() - startTm)+" ms");
		}
		
		// Construct the destination file path with the video type as extension
		String ftppath = ftpResponse.path + "." + videoType;

	   	// Start storing the file		
		boolean storeStatus = false;
		String storeReply = null;
		startTm = System.currentTimeMillis();
		
		// Upload the content
		try
		{
		   // The transfer settings are applied after login and before storeFile. Binary type keeps
		   // the video bytes from line-ending conversion.
		   ftp.setFileType(FTP.BINARY_FILE_TYPE);
		   ftp.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
		   // Passive mode makes the client open the data connection, which lets it cross a
		   // client-side firewall or NAT.
		   ftp.enterLocalPassiveMode();
		   
		   //  Set the control connection KeepAlive
		   if (controlKeepAliveTimeoutSeconds > 0)
		   {
		       ftp.setControlKeepAliveTimeout(controlKeepAliveTimeoutSeconds);
		   }

		   //  Set the FTP buffer size
		   if (ftpBufferSize > 0)
		   {
		       ftp.setBufferSize(ftpBufferSize);
		   }

		   if (log == true)
		   {
		       hcc.traceDetail(clsnm+"ftp.storeFile, ftppath="+ftppath+", bufferSize="+ftp.getBufferSize());
		   }
		   
		   storeStatus = ftp.storeFile(ftppath, fn);
		   storeReply = getReplyString(ftp);
		   long elpTm = System.currentTimeMillis() - startTm;
		   
		   if (log == true)
		   {
		      hcc.traceDetail(clsnm+"ftp.storeFile, ftppath="+ftppath+" completed in "+elpTm+" ms, storeStatus="+storeStatus);
		   }
		   
		   storeDuration.addAndGet(elpTm);
		}
		catch(Exception e)
		{			
		   ftpErrors.incrementAndGet();
			throw new RuntimeException(clsnm+"ftp.storeFile failed, host="+ftpResponse.host+", ftppath="+ftppath+", reply="+getReplyString(ftp)+" : "+e.getLocalizedMessage(),e);
		}
		finally
		{
			// Perform the logout on the FTP connection
			logoutAndDisconnect(ftp,true);
		}
		
		// Did the store work?
		if (storeStatus == false)
		{
			ftpErrors.incrementAndGet();

			throw new RuntimeException(clsnm+"ftp.storeFile failed, host="+ftpResponse.host+", ftppath="+ftppath+", reply="+storeReply);
		}
		
		if (log == true)
		{
			hcc.traceDetail(clsnm+"upload completed in "+(System.currentTimeMillis() - uploadStartTm)+" ms");
		}	
	}	
	
	/**
	 * This method performs the logout and disconnect on the FTP client.  The 
	 * method never throws an exception.
	 * 
	 * @param ftp                  Previously connected FTP client
	 * @param loggedIn             Whether login request was made
	 */
	private void logoutAndDisconnect(FTPClient ftp, boolean loggedIn)
	{
		if (log == true)
		{
			hcc.traceDetail(clsnm+"logoutAndDisconnect, loggedIn="+loggedIn);
		}

		// If we logged in, logout now
		if (loggedIn == true)
		{
			long startTm = System.currentTimeMillis();
			
			try
			{
				ftp.logout();
				long elpTm = System.currentTimeMillis() - startTm;
				logoutDuration.addAndGet(elpTm);
			}
			catch(Exception e2)
			{
				hcc.logWarning(clsnm+"ftp client logout exception: "+e2.getLocalizedMessage());
				ftpErrors.incrementAndGet();
			}
		}		
		
		// Now disconnect the client
		long startTm = System.currentTimeMillis();
		
		try
		{
			ftp.disconnect();
			long elpTm = System.currentTimeMillis() - startTm;
			disconnectDuration.addAndGet(elpTm);
		}
		catch(Exception e3)
		{
			hcc.logWarning(clsnm+"ftp client disconnect exception: "+e3.getLocalizedMessage());
			ftpErrors.incrementAndGet();
		}
		

	}
	
	/**
	 * Return the current FTP reply string in a tracable format.  Used to return valuable information
	 * when errors occur.
	 *
	 * @param ftp             Current FTP client context
	 * @return String representation of reply
	 */
	private String getReplyString(FTPClient ftp)
	{
		StringBuffer reply = new StringBuffer();
		
		try
		{
			String r = ftp.getReplyString();
			
			if (r != null)
			{
				reply.append(r.trim());
			}
		}
		catch(Exception e)
		{
			if (log == true)
			{
				hcc.traceDetail(clsnm+"getReplyString threw exception: "+e.getLocalizedMessage());
			}
		}
	
		// Adds the upload target details to the reply so error messages identify the destination.
		if (ftpResponse != null)
		{
			reply.append(" >> "+ftpResponse.toString());
		}
		
		return reply.toString();
	}
	
	/**
	 * Log counters
	 */
	private void logCounters()
	{
		if (hcc.isModerateTraceEnabled() == true)
		{
			long now = System.currentTimeMillis();
			
			long nrt = nextReportTime.get();
			
			// The report time starts at 0, so the first call at moderate level always reports.
			if (now > nrt)
			{
				long next = now + reportInterval;
				
				// This prevents multiple simultaneous threads from logging at same time
				if (nextReportTime.compareAndSet(nrt, next))
				{
					// The order is requests, connect, disconnect, login, logout, store durations
					// in ms, then errors.
					hcc.traceModerate(clsnm+"IVSCounters: "+uploadRequests.get()+","+connectDuration.get()+","+disconnectDuration.get()+","+
			                              loginDuration.get()+","+logoutDuration.get()+","+storeDuration.get()+","+ftpErrors.get());
				}
			}
		}
	}
	
	/**
	* Inner class used to extract commands from the FTP client and trace them for debugging purposes.
	*/
	private static class ftpListener implements ProtocolCommandListener
	{
		private static final String lclsnm = "ftpListener.";
		private Trace trc = null;
	
		/**
		 * Constructor
		 * 
		 * @param hcc  Trace context
		 */
		public ftpListener(Trace hcc)
		{
			trc = hcc;
			
			trc.traceDetail(lclsnm+"construction");
		}
	
		/**
		 * A protocol command command has been sent, display it
		 * 
		 * @param event The event triggered by a command issued from the client.
		 */
		public void protocolCommandSent(ProtocolCommandEvent event) 
		{
			// The level is checked on every event, so changes to the trace level take effect while
			// the transfer is running.
			if (trc.isDetailTraceEnabled() == true)
			{
				traceEvent("protocolCommandSent", event);
			}
		}
	
		/**
		* This method gets executed after a response to an FTP protocol command is
		* received. The event object passed in to the method contains all the
		* information generated by the command.
		* 
		* @param event The ProtocolCommandEvent that triggered the response.
		*/
		public void protocolReplyReceived(ProtocolCommandEvent event) 
		{
			if (trc.isDetailTraceEnabled() == true)
			{
				traceEvent("protocolReplyReceived", event);
			}
		}
	
		/**
		 * Trace the event
		 * 
		 * @param tag
		 * @param event
		 */
		private void traceEvent(String tag, ProtocolCommandEvent event)
		{
			try
			{
				String source = null;
				
				if (event.getSource() != null)
				{
					source = event.getSource().toString();
				}
				trc.traceDetail(lclsnm+tag+": , command="+event.getCommand()+", message="+event.getMessage()+
						        ", replyCode="+event.getReplyCode()+", source="+source);
			}
			catch(Exception e)
			{
				// Should never happen, but make sure we trace if it does
				trc.logError(lclsnm+"failed to trace ProtocolCommandEvent");
			}
		}
	}
}

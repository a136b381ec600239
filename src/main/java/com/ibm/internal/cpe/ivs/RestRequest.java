/*
 * Sends one HTTP request per call through HttpURLConnection and returns the status code with the
 * response body, or with the error body when the status is 300 or above. When host name validation
 * is off, the constructor builds a RestSSLContext. That context then configures each connection
 * and decides whether to ask the server to close it. Request, error, timing and byte counters are
 * static, so they add up across all instances and threads, and they are written to the moderate
 * trace at most once per report interval. A failure to connect, send or read is rethrown as a
 * RuntimeException carrying whatever the server put on the error stream.
 */
package com.ibm.internal.cpe.ivs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * manage a REST request
 *
 */
public class RestRequest 
{
	private final static String clsnm = "RestRequest.";
	private Trace hcc = null;
	/**
	 * Captured once in the constructor; changing the trace level later does not affect an existing
	 * instance.
	 */
	private boolean log = false;
	/**
	 * Read buffer of 64 KiB used by streamToString.
	 */
	private final static int tmpBufferSize = 64 * 1024;
	/**
	 * Minimum gap between counter reports, 60000 ms.
	 */
	private final static long reportInterval = 60 * 1000;
	private int connectTimeout = 30000; // 30 sec
	private int readTimeout = 240000;   // 240 sec
	/**
	 * Never changed after initialisation, so setupConnection always takes its SSL branch.
	 */
	private boolean sslEnabled = true;
	private boolean hostNameValidation = true;
	/**
	 * Created only when hostNameValidation is false; null otherwise.
	 */
	private RestSSLContext sslContext = null;
	private boolean closeConnection = false;

	/**
	 * Starts at 0, so the first request with moderate tracing enabled reports at once.
	 */
	private static AtomicLong nextReportTime = new AtomicLong(0);
	private static AtomicLong httpRequests = new AtomicLong(0);
	private static AtomicLong httpErrors = new AtomicLong(0);
	/**
	 * Milliseconds from URL parsing through setting the request headers, summed over all requests.
	 */
	private static AtomicLong openConnectionDuration = new AtomicLong(0);
	private static AtomicLong sendDataDuration = new AtomicLong(0);
	private static AtomicLong sendDataBytes = new AtomicLong(0);
	/**
	 * Milliseconds spent in connect and getResponseCode, which includes waiting for the server's
	 * reply.
	 */
	private static AtomicLong connectDuration = new AtomicLong(0);

	/**
	 * constructor...
	 * @param hostNameValidation false if any server certificate will be accepted
	 * @param connectTimeout connect timeout in ms
	 * @param readTimeout socket read timeout in ms
	 */
	public RestRequest(Trace hcc, boolean hostNameValidation, int connectTimeout, int readTimeout, 
			boolean weblogic, boolean closeConnection)
	{
		this.hcc = hcc;
		this.hostNameValidation = hostNameValidation;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.closeConnection = closeConnection;
		log = this.hcc.isDetailTraceEnabled();
		if (log)
			this.hcc.traceDetail(clsnm + "construction, hostNameValidation=" + hostNameValidation 
					+ ", connectTimeout=" + connectTimeout
					+ ", readTimeout=" + readTimeout
					+ ", weblogic=" + weblogic
					+ ", closeConnection=" + closeConnection);
		// The weblogic flag is used only here, where it is passed to RestSSLContext.
		if (!this.hostNameValidation)
		{
			sslContext = new RestSSLContext(this.hcc, weblogic);
			sslContext.setupSSLContext();
			if (log)
				this.hcc.traceDetail(clsnm + "setup trust any host SSL context");
		}
	}

	/**
	 * creates headers on a POST or a PUT
	 * 
	 * @param url
	 * @return returnCode and response [returnCode(int), response(String)]
	 */
	public Object[] httpPut(String url, HashMap<String, String> headers, String method, String data) 
	{
		byte[] bidata = null;
		if (data != null)
		{
			try
			{
				// A null string means no request body; otherwise the text is sent as UTF-8 bytes.
				bidata = data.getBytes("UTF-8");
			}
			catch(Exception ex)
			{
				throw new RuntimeException(clsnm + "httpPut failed to convert string data: " + data + " : " + ex.getLocalizedMessage());
			}
		}
		return httpPut(url, headers, method, bidata);
	}
	
	/**
	 * creates headers on a POST or a PUT
	 * 
	 * @param url
	 * @return returnCode and response [returnCode(int), response(String)]
	 */
	public Object[] httpPut(String url, HashMap<String, String> headers, String method, byte[] data) 
	{
		// Counters are reported before this request is counted, so a report reflects only requests
		// already started.
		logCounters();
		httpRequests.incrementAndGet();
		if (log)
		{
		    hcc.traceDetail(clsnm + "httpPut, url=" + url 
		    		+ ", data.length=" + (data == null ? 0 : data.length)
		    		+ ", method=" + method);
		}
		OutputStream out = null;
		InputStream in = null;
		HttpURLConnection c = null;
		try
		{
			long stTm = System.currentTimeMillis();
			URL uri = new URL(url);
			c = (HttpURLConnection)uri.openConnection();
			if (log)
				hcc.traceDetail(clsnm + "opened HttpURLConnection in " + (System.currentTimeMillis() - stTm) + " ms");
            setupConnection(c);
			c.setDoInput(true);
			// Output is enabled only when there is a body, so a request without data sends none.
			if (data != null)
				c.setDoOutput(true);
			c.setRequestMethod(method);
            c.setConnectTimeout(connectTimeout);
            c.setReadTimeout(readTimeout);
            // The close header is added only when closeConnection was requested, validation is off
            // so an SSL context exists, and that context says a close is needed.
            if (closeConnection && sslContext != null && sslContext.connectionCloseRequired())
            {
			    c.setRequestProperty("Connection", "close");
			    if (log)
				    hcc.traceDetail(clsnm + "set connection close for method: " + method);
            }
			// headers must not be null; a null map throws here, and the generic handler below
			// rethrows it wrapped.
			Iterator<String> it = headers.keySet().iterator();
			while (it.hasNext())
			{
				String key = it.next();
				String value = headers.get(key);
			    c.setRequestProperty(key, value);
			}
			long elpTm = System.currentTimeMillis() - stTm;
			openConnectionDuration.addAndGet(elpTm);
			stTm = System.currentTimeMillis();
			if (data != null)
			{
				if (log)
					hcc.traceDetail(clsnm + "about to send " + data.length + " bytes of data");
				// Getting the output stream opens the connection, so the later connect call has
				// nothing left to do; without a body, connect opens it instead.
				out = c.getOutputStream();
				out.write(data);
				elpTm = System.currentTimeMillis() - stTm;
				sendDataDuration.addAndGet(elpTm);
				sendDataBytes.addAndGet(data.length);
				if (log)
					hcc.traceDetail(clsnm + "wrote " + data.length + " bytes to output stream in " + elpTm + "ms");
			}
			stTm = System.currentTimeMillis();
			c.connect();
			int rc = c.getResponseCode();
			elpTm = System.currentTimeMillis() - stTm;
			connectDuration.addAndGet(elpTm);
			if (log)
				hcc.traceDetail(clsnm + "connect returned " + rc + " in " + elpTm + " ms");
            
			if (log)
				traceHeaders(c.getHeaderFields());
			
			// Any status of 300 or more, redirects included, is counted as an error and its body
			// is taken from the error stream, which may be null and then gives a null response.
			if (rc >= 300)
			{
				httpErrors.incrementAndGet();
				in = c.getErrorStream();
				String error = streamToString(in);
				hcc.logError(clsnm + "Failed, HTTP method [" + method + "], url [" + url + "] error response: " + error);
				return new Object[] {rc, error};
			}
			else
			{
				in = c.getInputStream();
				// The returned array holds the status as an Integer at index 0 and the body
				// String, possibly null, at index 1.
				return new Object[] {rc, streamToString(in)};
			}
		}
		catch(MalformedURLException e)
		{
			// Each handler adds the server's error-stream text, when there is any, to the wrapped
			// exception.
			String exMessage = getExceptionString(c);
			throw new RuntimeException (clsnm + "httpPut threw MalformedURLException, url=" + url 
					+ ", error=" + e.getLocalizedMessage() + ", message=" + exMessage, e);
		}
		catch(IOException e)
		{
			String exMessage = getExceptionString(c);
			throw new RuntimeException (clsnm + "httpPut threw IOException, url=" + url 
					+ ", error=" + e.getLocalizedMessage() + ", message=" + exMessage, e);
		}
		catch(Exception e)
		{
			String exMessage = getExceptionString(c);
			throw new RuntimeException (clsnm + "httpPut threw Exception, url=" + url 
					+ ", error=" + e.getLocalizedMessage() + ", message=" + exMessage, e);
		}
		finally 
		{
			// Both streams are closed on every path; close failures are only logged, so they
			// cannot hide the result or the exception.
			safeClose(in);
			safeClose(out);
		}
	}

	/**
	 * attempt to read an error message from the connection 
	 */
	private String getExceptionString(HttpURLConnection c)
	{
		InputStream in = null;
		try
		{
			// It always returns text and never throws, so the catch blocks above can call it while
			// they build their exception.
			if (c == null)
				return "connection is null";
			in = c.getErrorStream();
			if (in == null)
				return "error stream is null";
			return streamToString(in);
		}
		catch(Exception ex)
		{
			return "exception trying to get error stream: " + ex.getLocalizedMessage();
		}
		finally
		{
			safeClose(in);
		}
	}
	
	/**
	 * read an input stream and return its content as a UTF-8 string
	 */
	private String streamToString(InputStream in)
	{
		// A null stream, such as a missing error stream, yields null rather than an empty string.
		if (in == null)
			return null;
		
		byte[] b = new byte[tmpBufferSize];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int bytesR;
		try 
		{
		    while ((bytesR = in.read(b)) >= 0 )
			    out.write(b, 0, bytesR);
		}
		catch(Exception e)
		{
			String error = clsnm + "streamToString threw exception: " + e.getLocalizedMessage();
			hcc.logError(error);
			// Read failures are rethrown, but a decoding failure below only logs and returns null.
			throw new RuntimeException(error, e);
		}
		try
		{
		    return out.toString("UTF-8");
		}
		catch(Exception e)
		{
			hcc.logError(clsnm + "streamToString threw encoding exception: " + e.getLocalizedMessage());
			return null;
		}
	}
	
	/**
	 * close the input stream
	 */
	private void safeClose(InputStream in)
	{
		if (in != null)
			try
			{
				in.close();
			}
			catch(Exception e)
			{
				hcc.logError(clsnm + "safeClose of InputStream failed: " + e.getLocalizedMessage());
			}
	}
	
	/**
	 * close the output stream
	 */
	private void safeClose(OutputStream out)
	{
		if (out != null)
			try
			{
				out.close();
			}
			catch(Exception e)
			{
				hcc.logError(clsnm + "safeClose of OutputStream failed: " + e.getLocalizedMessage());
			}
	}

	/**
	 * trace the content of the headers
	 */
	private void traceHeaders(Map<String, List<String>> headers)
	{
		if (headers != null)
		{
			hcc.traceDetail(clsnm + headers.size() + " headers");
			Iterator<String> it = headers.keySet().iterator();
			while (it.hasNext())
			{
				String key = it.next();
				StringBuffer b = new StringBuffer();
				b.append(key + " : ");
				List<String> values = headers.get(key);
				for (int k=0;k<values.size();k++)
				{
					b.append(values.get(k) + " ");
				}
				hcc.traceDetail(clsnm + "header: " + b.toString());
			}
		}
	}
	
	/**
	 * output http request counts
	 */
	private void logCounters()
	{
		if (hcc.isModerateTraceEnabled())
		{
			long now = System.currentTimeMillis();
			long nrt = nextReportTime.get();
			// With nextReportTime at 1000 and two threads both reading now as 1500, both pass this
			// test and try to move it to 61500.
			if (now > nrt)
			{
				long next = now + reportInterval;
				// Only the thread whose compareAndSet succeeds writes the report; the values are,
				// in order, requests, errors, open ms, send ms, bytes sent and connect ms.
				if (nextReportTime.compareAndSet(nrt, next))
				{
					// write the counters
					hcc.traceModerate(clsnm + "IVSCounters: "
							+ httpRequests.get() + ","
							+ httpErrors.get() + ","
							+ openConnectionDuration.get() + ","
							+ sendDataDuration.get() + ","
							+ sendDataBytes.get() + ","
							+ connectDuration.get()
							);
				}
			}
		}
	}
	
	/**
	 * setup a https connection
	 */
	private void setupConnection(HttpURLConnection c)
	{
		if (log)
			hcc.traceDetail(clsnm + "setupConnection, sslEnabled=" + sslEnabled 
					+ ", hostNameValidation=" + hostNameValidation);
		if (sslEnabled)
		{
			// Only when validation is off does RestSSLContext adjust the connection; otherwise the
			// connection keeps its defaults.
			if (!hostNameValidation)
				sslContext.setupConnection(c);
		}
	}
	
    /** 
     * Trust manager that bypasses certificate validation.
     */
	private static TrustManager trustAllCerts[] = new TrustManager[] {
			new X509TrustManager() 
			{
				public X509Certificate[] getAcceptedIssuers() 
				{
					return null;
				}

				public void checkClientTrusted(X509Certificate[] certs,
						String authType) 
				{
				}

				public void checkServerTrusted(X509Certificate[] certs,
						String authType) 
				{
				}
			}
	};

	/** 
	 * When there is no certificate trust, ignore hostname mismatch as well
	 */
	private static HostnameVerifier trustAllHosts = new HostnameVerifier() 
	{
		public boolean verify(String hostname, SSLSession session) 
		{
			return true;
		}
	};
}

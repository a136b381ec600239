/*
 * Builds the integration's settings from a JSON string stored on one configuration object in the
 * object store, plus a read-protected binary secret on that same object. getInstance fetches the
 * object, reads the JSON and the secret property, decodes the secret, and passes both to
 * jsonToInstance. jsonToInstance starts from the field defaults and overwrites only the keys it
 * recognises. After that the instance is only read through getters, some of which narrow longs to
 * int or supply fallback values, and toString gives a one-line dump for tracing.
 */
package com.ibm.internal.cpe.ivs;

import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.engine.HandlerCallContext;
import com.filenet.api.property.Property;
import com.ibm.json.java.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

public class IVSConfiguration
{
	private final static String clsnm = "IVSConfiguration.";
	
	/**
	 * Static switch with no setter here; while false, the per-key and per-MIME-type trace lines
	 * are suppressed even when detail tracing is on.
	 */
	private static boolean verbose = false;
	
	/**
	 * Trace captured by the constructor; the static builders trace through the Trace they are
	 * given instead.
	 */
	private Trace hcc = null;
	
	private boolean certificateValidationEnabled = false;
	private boolean disableRedirects = false;
	/**
	 * The initial values below are the defaults kept whenever the JSON omits the matching key.
	 */
	private long connectionTimeout = 30000;
	private long readTimeout = 30000;
	private long writeTimeout = 30000;
	private long ftpUploadTimeout = 30000;
	private String functionalId = null;
	private long deferralSeconds = 60;
	private long captionDeferralSeconds = 300;
	private long maximumDeferrals = 20;
	/**
	 * 1024000000 is 1,024,000,000, a little under 2^30 (1,073,741,824).
	 */
	private long maximumContentSize = 1024000000;
	private boolean includeApiKeyInTrace = false;
	/**
	 * Stays null until a supportedVideoFormat key is parsed; it then maps a trimmed, lowercased
	 * MIME type to a trimmed extension.
	 */
	private HashMap<String, String> mimeTypes = null;
	private boolean enableAnnotationCreation = false;
	private boolean useDefaultAnnotationPermissions = true;
	private String annotationDescriptiveText = null;
	private String annotationClassName = null;
	private boolean weblogic = false;
	private boolean connectionCloseRequired = true;
	
	/**
	 * Replaced only when the global object has a non-null evsUrl; also the source for deriving
	 * apiUrl when global gives none.
	 */
	private String evsUrl = "https://www.ustream.tv";
	/**
	 * Set only inside the global block, so it stays null if the JSON has no global key.
	 */
	private String apiUrl = null;
	private String clientId = null;
	private String clientSecret = null;
	private String channelId = null;
	private boolean enableFtpClientTrace = true;
	private long controlKeepAliveTimeoutSeconds = 60;
	private int ftpBufferSize = 0;

	
	/**
	 * Wraps the handler context in a Trace and delegates, so both entry points share one path.
	 */
	public static IVSConfiguration getInstance(HandlerCallContext hcc, ObjectStore os)
	{
		Trace trace = new Trace(hcc);
		return getInstance(trace,os);
	}
	
	public static IVSConfiguration getInstance(Trace hcc, ObjectStore os)
	{
		boolean log = hcc.isDetailTraceEnabled();
		if (log)
		{
			hcc.traceDetail(clsnm+"getInstance, objectId="+IVSConstants.ConfigurationInstanceId);
		}
		IndependentObject obj = null;
		try
		{
			// A null property filter is passed; any failure, including a missing object, is
			// rethrown unchecked with the class name and instance id in the message.
			obj = os.fetchObject(IVSConstants.ConfigurationClassName, IVSConstants.ConfigurationInstanceId, null);			
		}
		catch (Exception e)
		{
			throw new RuntimeException("IVSConfiguration."+ "Configuration object doesnt exists ["+IVSConstants.ConfigurationClassName+"] " + "[" +IVSConstants.ConfigurationInstanceId+"] " + e.getLocalizedMessage(), e);
		}

		String json = obj.getProperties().getStringValue(IVSConstants.ConfigurationPropName);
		if (log)
		{
			hcc.traceDetail(clsnm+"obtained configuration object: "+json);
		}
		// The secret is fetched through the static HandlerCallContext.getInstance(), not through
		// the Trace argument.
		Property secret = HandlerCallContext.getInstance().getReadProtectedProperty(obj,IVSConstants.ClientSecretPropName);
		byte[] enckey = secret.getBinaryValue();
		if (log)
		{
			// Only the byte count of the secret is traced, never its content.
			String cs = (enckey == null)? "null" : "length="+String.valueOf(enckey.length);
			hcc.traceDetail(clsnm+"client secret: " +cs);
		}
		// The decoded secret travels separately because jsonToInstance reads no clientSecret key
		// from the JSON.
		String clientSecret = CommonOE.decode(enckey);
		return jsonToInstance(hcc, json, clientSecret);
	}
	
	
	/**
	 * Copies recognised top-level keys onto a new instance whose fields start at their defaults.
	 * Keys match case-insensitively and unknown keys are ignored. If two keys differ only in case,
	 * the one visited last wins. Any exception while applying values, such as a nested value that
	 * is not a JSON object, is rethrown as a RuntimeException.
	 */
	public static IVSConfiguration jsonToInstance(Trace hcc, String json, String clientSecret)
	{
		boolean log = hcc.isDetailTraceEnabled();
		if (log)
		{
			hcc.traceDetail(clsnm+"jsonToInstance");
		}
		IVSConfiguration c = new IVSConfiguration();
		c.clientSecret = clientSecret;
		JSONObject obj = null;
		try
		{
			obj = JSONObject.parse(json);
			if (log)
			{
				hcc.traceDetail(clsnm+"parsed JSON: " +obj.toString());
			}
		}
		catch(Exception e) 
		{
			// Parse errors are both logged and thrown, whereas errors in the value loop below are
			// only thrown.
			hcc.logError(clsnm + "jsonToInstance parse exception: " + e.getLocalizedMessage());
			throw new RuntimeException("Failed to parse configuration JSON: " + e.getLocalizedMessage(), e);
		}
		try
		{
			Iterator<String> it = obj.keySet().iterator();
			while(it.hasNext())
			{
				String key = it.next();
				Object value = obj.get(key);
				// Per-key tracing needs both detail tracing and the static verbose flag.
				if (log && verbose)
				{
					hcc.traceDetail(clsnm + "key="+key+", value="+value);
				}
				// Separate ifs rather than else-if, so every key is compared against every name;
				// the names are distinct, so at most one branch runs per key.
				if (key.compareToIgnoreCase("certificateValidationEnabled")==0)
				{
					c.certificateValidationEnabled = JsonHelper.getBoolean(value);
				}
				if (key.compareToIgnoreCase("disableRedirects")==0)
				{
					c.disableRedirects = JsonHelper.getBoolean(value);
				}
				if (key.compareToIgnoreCase("connectionTimeout")==0)
				{
					c.connectionTimeout = JsonHelper.getLong(value);
				}
				if (key.compareToIgnoreCase("readTimeout")==0)
				{
					c.readTimeout = JsonHelper.getLong(value);
				}
				if (key.compareToIgnoreCase("writeTimeout")==0)
				{
					c.writeTimeout = JsonHelper.getLong(value);
				}
				if (key.compareToIgnoreCase("ftpUploadTimeout")==0)
				{
					c.ftpUploadTimeout = JsonHelper.getLong(value);
				}
				if (key.compareToIgnoreCase("functionalId")==0)
				{
					c.functionalId = JsonHelper.getString(value);
				}
				if (key.compareToIgnoreCase("deferralSeconds")==0)
				{
					c.deferralSeconds = JsonHelper.getLong(value);
				}
				if (key.compareToIgnoreCase("captionDeferralSeconds")==0)
				{
					c.captionDeferralSeconds = JsonHelper.getLong(value);
				}
				if (key.compareToIgnoreCase("maximumDeferrals")==0)
				{
					c.maximumDeferrals = JsonHelper.getLong(value);
				}
				if (key.compareToIgnoreCase("maximumContentSize")==0)
				{
					c.maximumContentSize = JsonHelper.getLong(value);
				}
				if (key.compareToIgnoreCase("includeApiKeyInTrace")==0)
				{
					c.includeApiKeyInTrace = JsonHelper.getBoolean(value);
				}
				if (key.compareToIgnoreCase("enableAnnotationCreation")==0)
				{
					c.enableAnnotationCreation = JsonHelper.getBoolean(value);
				}
				if (key.compareToIgnoreCase("useDefaultAnnotationPermissions")==0)
				{
					c.useDefaultAnnotationPermissions = JsonHelper.getBoolean(value);
				}
				if (key.compareToIgnoreCase("annotationDescriptiveText")==0)
				{
					c.annotationDescriptiveText = JsonHelper.getString(value);
				}
				if (key.compareToIgnoreCase("annotationClassName")==0)
				{
					c.annotationClassName = JsonHelper.getString(value);
				}
				if (key.compareToIgnoreCase("weblogic")==0)
				{
					c.weblogic = JsonHelper.getBoolean(value);
				}
				if (key.compareToIgnoreCase("connectionCloseRequired")==0)
				{
					c.connectionCloseRequired = JsonHelper.getBoolean(value);
				}
				if (key.compareToIgnoreCase("enableFtpClientTrace")==0)
				{
					c.enableFtpClientTrace = JsonHelper.getBoolean(value);
				}
				if (key.compareToIgnoreCase("controlKeepAliveTimeoutSeconds")==0)
				{
					c.controlKeepAliveTimeoutSeconds = JsonHelper.getLong(value);
				}
				if (key.compareToIgnoreCase("ftpBufferSize")==0)
				{
					// The long is narrowed to int, so a value above 2147483647 wraps, e.g.
					// 2147483648 becomes -2147483648.
					c.ftpBufferSize = (int) JsonHelper.getLong(value);
				}
				
				if (key.compareToIgnoreCase("supportedVideoFormat")==0)
				{
					// A new map replaces any earlier one, and entries whose key or value is not a
					// string are skipped without a message.
					c.mimeTypes = new HashMap<String, String>();
					JSONObject v = (JSONObject)value;
					Iterator mtit = v.keySet().iterator();
					while (mtit.hasNext())
					{
						Object mimetype = mtit.next();
						if ((mimetype instanceof String))
						{						
							Object extn = v.get(mimetype);
							if ((extn instanceof String))
							{
								String mt = (String)mimetype;
								String ex = (String)extn;
								// Keys use the same trim and lowercase as supportedMimetype, so "
								// Video/MP4" is stored and later found as "video/mp4".
								c.mimeTypes.put(mt.trim().toLowerCase(), ex.trim());
								if (verbose)
								{
									hcc.traceDetail("MIMETYPE: " + mt +" : " + ex);
								}
							}
						}
					}
				}
				
				if (key.compareToIgnoreCase("global")==0)
				{
					JSONObject global = (JSONObject)value;
					// evsUrl keeps its default unless present and non-null, while apiUrl, clientId
					// and channelId take whatever JsonHelper.getString returns even when the key
					// is missing.
					if (global.get("evsUrl") != null) c.evsUrl = JsonHelper.getString(global.get("evsUrl"));
					c.apiUrl = JsonHelper.getString(global.get("apiUrl"));
					if (c.apiUrl == null)
					{
						// derive the API host from the EVS host
						if (c.evsUrl.contains("video.ibm.com"))
						{
							// String.replace swaps every occurrence of the host text, not just the
							// first.
							c.apiUrl = c.evsUrl.replace("video.ibm.com", "api.video.ibm.com");
						}
						else
						{
							// replace the first host label with "api"
							int x = c.evsUrl.indexOf("//");
							int y = c.evsUrl.indexOf(".");
							c.apiUrl = c.evsUrl.substring(0, x+2) + "api" + c.evsUrl.substring(y);
						}
						if (log)
						{
							hcc.traceDetail("Derived apiUrl=" + c.apiUrl + " based on evsUrl="+c.evsUrl);
						}
					}
					c.clientId = JsonHelper.getString(global.get("clientId"));
					c.channelId = JsonHelper.getString(global.get("channelId"));
				}
			}
			
		}
		catch(Exception e) 
		{
			throw new RuntimeException("Failed processing configuration JSON: " + e.getLocalizedMessage(), e);
		}
		return c;
	}
	
	/**
	 * Leaves every field at its default; there are no setters, so only jsonToInstance fills in
	 * values.
	 */
	public IVSConfiguration()
	{
		hcc = Trace.getInstance();
		if (hcc.isDetailTraceEnabled())
		{
			hcc.traceDetail(clsnm+"construction");
		}
	}
	
	/**
	 * The client secret is appended only when includeApiKeyInTrace is true; MIME entries follow in
	 * the map's iteration order.
	 */
	public String toString()
	{
		StringBuffer b = new StringBuffer();
		b.append("IVSConfiguration ");
		b.append("; certificateValidationEnabled="+this.certificateValidationEnabled);
		b.append("; disableRedirects="+this.disableRedirects);
		b.append("; connectionTimeout="+this.connectionTimeout);
		b.append("; readTimeout="+this.readTimeout);
		b.append("; writeTimeout="+this.writeTimeout);
		b.append("; ftpUploadTimeout="+this.ftpUploadTimeout);
		b.append("; functionalId="+this.functionalId);
		b.append("; deferralSeconds="+this.deferralSeconds);
		b.append("; captionDeferralSeconds="+this.captionDeferralSeconds);
		b.append("; maximumDeferrals="+this.maximumDeferrals);
		b.append("; maximumContentSize="+this.maximumContentSize);
		b.append("; enableAnnotationCreation="+this.enableAnnotationCreation);
		b.append("; useDefaultAnnotationPermissions="+this.useDefaultAnnotationPermissions);
		b.append("; annotationDescriptiveText="+this.annotationDescriptiveText);
		b.append("; annotationClassName="+this.annotationClassName);
		b.append("; weblogic="+this.weblogic);
		b.append("; connectionCloseRequired="+this.connectionCloseRequired);
		b.append("; evsUrl="+this.evsUrl);
		b.append("; apiUrl="+this.apiUrl);
		b.append("; clientId="+this.clientId);
		b.append("; channelId="+this.channelId);
		b.append("; enableFtpClientTrace="+this.enableFtpClientTrace);
		b.append("; controlKeepAliveTimeoutSeconds="+this.controlKeepAliveTimeoutSeconds);
		b.append("; ftpBufferSize="+this.ftpBufferSize);

		if (this.includeApiKeyInTrace)
		{
			b.append("; clientSecret="+this.clientSecret);
		}
		if (this.mimeTypes != null)
		{
			b.append("; mimeTypes");
			Iterator<String> it = this.mimeTypes.keySet().iterator();
			while (it.hasNext())
			{
				String mimetype = it.next();
				String extn = this.mimeTypes.get(mimetype);
				b.append("; "+mimetype+":"+extn);
			}
		}
		return b.toString();
	}
	
	public boolean getCertValidationEnabled()
	{
		return this.certificateValidationEnabled;
	}
	
	public boolean getDisableRedirects()
	{
		return this.disableRedirects;
	}
	
	/**
	 * This getter and the other int getters below narrow the stored long, so values beyond int
	 * range wrap.
	 */
	public int getConnectionTimeout()
	{
		return (int)this.connectionTimeout;
	}
	
	public int getReadTimeout()
	{
		return (int)this.readTimeout;
	}
	
	public int getWriteTimeout()
	{
		return (int)this.writeTimeout;
	}

	public int getFtpUploadTimeout()
	{
		return (int)this.ftpUploadTimeout;
	}
	
	public String getFunctionalId()
	{
		return this.functionalId;
	}
	
	/**
	 * Applies the same trim and lowercase used when storing. Returns null when no
	 * supportedVideoFormat was configured or the type is not mapped. A null argument throws once a
	 * map exists.
	 */
	public String supportedMimetype(String mimetype)
	{
		if (this.mimeTypes != null)
		{
			return this.mimeTypes.get(mimetype.trim().toLowerCase());
		}
		return null;
	}
	
	/**
	 * Returns the internal map itself, not a copy, or null if none was configured, so changes by a
	 * caller alter this configuration.
	 */
	public HashMap<String, String> getMimeTypes()
	{
		return this.mimeTypes;
	}
	
	public int getDeferralSeconds()
	{
		return (int)this.deferralSeconds;
	}

	public int getCaptionDeferralSeconds()
	{
		return (int)this.captionDeferralSeconds;
	}


	public int getMaximumDeferrals()
	{
		return (int)this.maximumDeferrals;
	}



	public long getMaximumContentSize()
	{
		return this.maximumContentSize;
	}

	/**
	 * Fixed at 1024 * 1024 = 1,048,576 and not read from the JSON.
	 */
	public int getResponseBufferSize()
	{
		return 1024 * 1024;
	}


	public boolean getEnableAnnotationCreation()
	{
		return this.enableAnnotationCreation;
	}


	public boolean getUseDefaultAnnotationPermissions()
	{
		return this.useDefaultAnnotationPermissions;
	}


	/**
	 * Only null falls back to the default; an empty string from the JSON is returned as is, unlike
	 * in getAnnotationClassName.
	 */
	public String getAnnotationDescriptiveText()
	{
		if (this.annotationDescriptiveText == null)
		{
			// use IBM default value if not specified
			return "IBM Video Captions";
		}
		return this.annotationDescriptiveText;
	}


	public String getAnnotationClassName()
	{
		if (this.annotationClassName == null || this.annotationClassName.length() == 0)
		{
			// use FileNet default value if not specified
			return "Annotation";
		}
		return this.annotationClassName;
	}
	
	/**
	 * A fixed value; no JSON key changes it.
	 */
	public int getMaximumFailureReasonLength()
	{
		return 2048;
	}
	
	public boolean getWeblogic()
	{
		return this.weblogic;
	}

	public boolean getConnectionCloseRequired()
	{
		return this.connectionCloseRequired;
	}
	
	public String getEvsUrl()
	{
		return this.evsUrl;
	}
	
	public String getApiUrl()
	{
		return this.apiUrl;
	}
	
	public String getClientId()
	{
		return this.clientId;
	}
	
	public String getClientSecret()
	{
		return this.clientSecret;
	}
	
	public String getChannelId()
	{
		return this.channelId;
	}
	
	public boolean getEnableFtpClientTrace()
	{
		return this.enableFtpClientTrace;
	}
	
	/**
	 * Returned as long, unlike the other numeric getters that narrow to int.
	 */
	public long getControlKeepAliveTimeoutSeconds()
	{
		return this.controlKeepAliveTimeoutSeconds;
	}
	
	
	
	
	public int getFtpBufferSize()
	{
		return this.ftpBufferSize;
	}

	

}

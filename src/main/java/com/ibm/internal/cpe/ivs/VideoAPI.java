/*
 * Wraps a video service's REST calls for logon, upload, publishing, status and caption queries,
 * and deletion, plus an FTP upload step. Settings come from a JSON object, an object store or an
 * IVSConfiguration through the setConfig overloads, and must be set before logonEVS. logonEVS
 * fills in the base URLs and stores the bearer token that every later call sends. streamingUpload
 * runs startVideoUpload, an FtpUpload of the stream and sendFileInPlaceSignal in that order, and
 * publishVideo sends two form updates. Call counts, elapsed times and errors live in static
 * counters shared by all instances and are traced at most once per report interval.
 */
package com.ibm.internal.cpe.ivs;

import com.filenet.api.core.ObjectStore;
import com.ibm.json.java.JSONObject;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

public class VideoAPI
{
    private static final String clsnm = "VideoAPI.";
    private static final String version = " :v28";
    /**
     * Used for all tracing and error logging by every method, including the constructors, so it
     * must never be null.
     */
    private Trace hcc = null;
    /**
     * Defaults that stay in force when settings come from the JSON overload, since only the
     * IVSConfiguration overload overwrites the timeouts, FTP tuning, weblogic and closeConnection
     * flags.
     */
    private int connectTimeout = 30000;
    private int readTimeout = 30000;
    private int ftpUploadTimeout = 30000;
    private long ftpControlKeepAliveTimeoutSeconds = 0;
    private int ftpBufferSize = 0;
    private boolean hostNameValidation = false;
    private boolean weblogic = false;
    private boolean closeConnection = false;
    private boolean enableFtpClientTrace = false;
    /**
     * Replaced by each successful logonEVS; setAuthnHeader reads its access_token, so any API call
     * made before a logon fails with a NullPointerException.
     */
    private Token token = null;
    private String evsUrl = null;
    private String apiUrl = null;
    private String clientId = null;
    private String clientSecret = null;
    private String channelId = null;
    /**
     * Filled per logon: client id abc gives the body grant_type=client_credentials&client_id=abc,
     * and the configured secret is placed after "Basic " exactly as stored, with no encoding here.
     */
    private String logonBody = "grant_type=client_credentials&client_id=<CLIENT_ID>";
    private String logonAuth = "Basic <CLIENT_SECRET>";
    /**
     * These two form the pair protect=public that publishVideo sends through updateVideoDetails.
     */
    private String publishVideoBodyProtect = "protect";
    private String publishVideoBodyPublic = "public";
    /**
     * setupURLs replaces EVS_URL and API_URL in these fields themselves, while each request method
     * replaces CHANNEL_ID and VIDEO_ID on a local copy. Once the base placeholders are gone a
     * later setupURLs finds nothing to replace, so the base URLs are fixed by the first logon on
     * this instance.
     */
    private String logonURL = "<EVS_URL>/oauth2/token";
    private String uploadURL = "<API_URL>/channels/<CHANNEL_ID>/uploads.json?type=videoupload-ftp";
    private String deleteURL = "<API_URL>/videos/<VIDEO_ID>.json";
    private String statusURL = "<API_URL>/channels/<CHANNEL_ID>/uploads/<VIDEO_ID>.json";
    private String videoDetailURL = "<API_URL>/videos/<VIDEO_ID>.json";
    private String updateVideoDataURL = "<API_URL>/videos/<VIDEO_ID>.json";
    private String showChannelURL = "<API_URL>/users/self/channels.json";
    private String captionsStatusURL = "<API_URL>/videos/<VIDEO_ID>/captions.json";
    private String captionsDetailURL = "<API_URL>/videos/<VIDEO_ID>/captions/";
    /**
     * Interval in milliseconds, since logCounters adds it to System.currentTimeMillis.
     */
    private static final long reportInterval = 60 * 1000L;
    /**
     * Static, so totals cover every instance in the JVM. Counts rise when a call starts, but
     * durations are only added on paths that finish without error, so a duration divided by its
     * count is not a plain average.
     */
    private static AtomicLong nextReportTime = new AtomicLong( 0L );
    private static AtomicLong errorCount = new AtomicLong( 0L );
    private static AtomicLong loginCount = new AtomicLong( 0L );
    private static AtomicLong loginDuration = new AtomicLong( 0L );
    private static AtomicLong updateVideoCount = new AtomicLong( 0L );
    private static AtomicLong updateVideoDuration = new AtomicLong( 0L );
    private static AtomicLong getUploadStatusCount = new AtomicLong( 0L );
    private static AtomicLong getUploadStatusDuration = new AtomicLong( 0L );
    private static AtomicLong startUploadCount = new AtomicLong( 0L );
    private static AtomicLong startUploadDuration = new AtomicLong( 0L );
    private static AtomicLong sendFileInPlaceCount = new AtomicLong( 0L );
    private static AtomicLong sendFileInPlaceDuration = new AtomicLong( 0L );
    private static AtomicLong deleteVideoCount = new AtomicLong( 0L );
    private static AtomicLong deleteVideoDuration = new AtomicLong( 0L );
    private static AtomicLong getCaptionStatusCount = new AtomicLong( 0L );
    private static AtomicLong getCaptionStatusDuration = new AtomicLong( 0L );
    private static AtomicLong getCaptionCount = new AtomicLong( 0L );
    private static AtomicLong getCaptionDuration = new AtomicLong( 0L );
    
    /**
     * A null Trace fails at once here, on the first trace call.
     */
    public VideoAPI(Trace hcc) 
    {
        this.hcc = hcc;
    	hcc.traceDetail(clsnm + "construction");
    }
 
    /**
     * Uses the shared Trace returned by getInstance.
     */
    public VideoAPI()
    {
        hcc = Trace.getInstance();
        hcc.traceDetail(clsnm + "construction");
    }

    /**
     * Reads only the endpoints, client identity, channel and certificate validation flag, each
     * converted by JsonHelper; every other setting keeps its current value.
     */
    public void setConfig( JSONObject config) 
    {
        if ( hcc.isDetailTraceEnabled() )
        {
            hcc.traceDetail(clsnm + "Set configuration from input JSONObject");
        }
       
        evsUrl = JsonHelper.getString(config.get ("evsUrl")) ;
		apiUrl = JsonHelper.getString(config.get ("apiUrl")) ;
		clientId = JsonHelper.getString(config.get ("clientId")) ;
		clientSecret = JsonHelper.getString(config.get ("clientSecret")) ;
		channelId = JsonHelper.getString(config.get ("channelId")) ;
		hostNameValidation = JsonHelper.getBoolean(config.get ("certificateValidationEnabled")) ;
        enableFtpClientTrace = true;  // enabled by default
    } 

    /**
     * Loads the IVSConfiguration for the store and hands it to the object overload, so both paths
     * set the same fields.
     */
    public void setConfig( ObjectStore os ) 
    {
    	// read the configuration from the object store
    	IVSConfiguration configuration = IVSConfiguration.getInstance ( hcc, os );
        if ( hcc.isDetailTraceEnabled() )
        {
            hcc.traceDetail(clsnm + "Set configuration from object store object: " + configuration.toString());
        }
    	setConfig ( configuration );
    }
    
    /**
     * Copies every setting, including the timeouts and FTP tuning later passed to RestRequest and
     * FtpUpload on each call.
     */
    public void setConfig( IVSConfiguration configuration ) 
    {
    	if ( hcc.isDetailTraceEnabled() )
    	{
    	    hcc.traceDetail(clsnm + "Set configuration from object: " + configuration.toString());
    	}
        
	    //set the configuraton values
        evsUrl = configuration.getEvsUrl ();
        apiUrl = configuration.getApiUrl ();
        clientId = configuration.getClientId ();
        clientSecret = configuration.getClientSecret ();
        channelId = configuration.getChannelId ();
        connectTimeout = configuration.getConnectionTimeout ();
        readTimeout = configuration.getReadTimeout ();
        ftpUploadTimeout = configuration.getFtpUploadTimeout ();
        hostNameValidation = configuration.getCertValidationEnabled();
        weblogic = configuration.getWeblogic();
        closeConnection = configuration.getConnectionCloseRequired();
        enableFtpClientTrace = configuration.getEnableFtpClientTrace();
        ftpControlKeepAliveTimeoutSeconds = configuration.getControlKeepAliveTimeoutSeconds();
        ftpBufferSize = configuration.getFtpBufferSize();
    }

    private void printSetup()
    {
        // Traces the client id and endpoints but not the client secret.
        if ( hcc.isDetailTraceEnabled() )
        {
            hcc.traceDetail ("clientId=" + clientId + ", evsUrl=" + evsUrl + ", apiUrl=" + apiUrl + ", version=" + version );
        }
    }

    public String getAPIURL()
    {
        return apiUrl;
    }
    
    /**
     * Must run before any other API call, because it resolves the URL templates and sets the
     * token. It posts the client-credentials form, throws for a status of 300 or more, and
     * otherwise parses the token from the response body.
     */
    public void logonEVS() 
    {
        if ( hcc.isDetailTraceEnabled() )
        {
        	hcc.traceDetail (clsnm + "logonEVS");
            printSetup();
        }
        long startTm = System.currentTimeMillis();
        loginCount.incrementAndGet();
        logCounters();
        
        setupURLs ();
        
    	String url = logonURL;
    	String body = logonBody.replace("<CLIENT_ID>", clientId);
    	HashMap <String, String> headers = new HashMap <String, String>(); 
    	headers.put("Content-Type", "application/x-www-form-urlencoded");
    	headers.put("Authorization", logonAuth.replace("<CLIENT_SECRET>", clientSecret));
    	headers.put("accept", "application/json");
        if ( hcc.isDetailTraceEnabled() )
        {
        	hcc.traceDetail (clsnm + "logonEVS initialized headers and body");
        }
    	RestRequest rr = getRestRequest();
    	// httpPut serves every verb, chosen by its method argument; the result holds the status as
    	// an Integer at index 0 and the body as a String at index 1.
    	Object [] rsvp = rr.httpPut(url, headers, "POST", body);
    	Integer rc = (Integer) rsvp[0];
    	String msg = (String) rsvp[1];
        if ( hcc.isDetailTraceEnabled() )
        {
        	// the response body carries the access token, so it is not traced
        	hcc.traceDetail (clsnm + "logonEVS response=" + rc);
        }
    	// Any status below 300 is taken as success, so only redirects and errors abort the logon
    	// and count as errors.
    	if ( rc >= 300 )
    	{
            errorCount.incrementAndGet();
    		String err = clsnm + "failed to authenticate, rc: " + rc + ", msg: " + msg;
            hcc.logError(err);
    		throw new RuntimeException(err);
    	}
    	// Only a logon that reaches this point adds its elapsed time.
    	token = Token.fromJson(msg);
        if ( hcc.isDetailTraceEnabled() )
        {
        	hcc.traceDetail (clsnm + "logonEVS: " + token.toString());
        }
        long elpTm = System.currentTimeMillis() - startTm;
        loginDuration.addAndGet(elpTm);
    }

    /**
     * Lists the logged-in user's channels and only traces the answer; the call is neither counted
     * nor timed.
     */
    public void showChannels() 
    {
    	hcc.traceDetail(clsnm + "showChannels");
    	
    	String method = "GET";
        String url = showChannelURL;
        HashMap <String, String> headers = setAuthnHeader();
        String body = null;
     
        RestRequest rr = getRestRequest();
        Object [] rsvp = rr.httpPut(url, headers, method, body);
        Integer rc = (Integer) rsvp[0];
        String msg = (String) rsvp[1];
        if ( hcc.isDetailTraceEnabled() )
        {
        	hcc.traceDetail (clsnm + "logonEVS response=" + rc + ", msg=" + msg);
        }
        if ( rc >= 300 )
        {
            String err = clsnm + "failed to GET, rc: " + rc + ", msg: " + msg;
            hcc.logError(err);
            throw new RuntimeException(err);
        }

        hcc.traceDetail(clsnm + "response: " + rc + " : " + msg);
    }
    
    public void publishVideo( String videoID, String description) 
    {
        if ( hcc.isDetailTraceEnabled() )
        {
        	hcc.traceDetail(clsnm + "publishVideo, videoID="+videoID+", description="+description);
        }
        logCounters();

        // Visibility is set first: a failure here throws and the description is never sent.
        updateVideoDetails(videoID, publishVideoBodyProtect, publishVideoBodyPublic);

        // A failed description update is only logged, so the method returns normally with the
        // video public and its description unchanged.
        try
        {
            updateVideoDetails(videoID, "description", description);
        }
        catch (Exception e)
        {
            hcc.logError(clsnm + "publishVideo failed to set description, videoId=" + videoID +
                ", description=" + description + " : " + e.getLocalizedMessage());
        }
        if ( hcc.isDetailTraceEnabled() )
        {
        	hcc.traceDetail(clsnm + "publishVideo success, videoID="+videoID);
        }
    }

    /**
     * Sends a single form pair as the PUT body, e.g. key "description" and value "intro" give
     * "description=intro". The value is form-encoded. Statuses from 300 up throw; other
     * non-200 statuses are only logged and still counted as successful time.
     */
    private void updateVideoDetails( String videoId, String key, String value ) 
    {
        if ( hcc.isDetailTraceEnabled() )
        {
        	hcc.traceDetail(clsnm + "updateVideoDetails, videoId="+videoId+", key="+key+", value="+value);
        }
        logCounters();
        long startTm = System.currentTimeMillis();
        updateVideoCount.incrementAndGet();

    	String method = "PUT";
        // Only VIDEO_ID is filled here; API_URL must already have been replaced by setupURLs.
        String url = updateVideoDataURL.replace("<VIDEO_ID>", videoId);
        HashMap <String, String> headers = setAuthnHeader();
        // Only the value is form-encoded, not the key: value a&b gives a%26b, so an ampersand
        // cannot split the pair.
        String body = key+"="+URLEncoder.encode(value, StandardCharsets.UTF_8);
     
        RestRequest rr = getRestRequest();
        Object [] rsvp = rr.httpPut(url, headers, method, body);
        Integer rc = (Integer) rsvp[0];
        String msg = (String) rsvp[1];
        if ( hcc.isDetailTraceEnabled() )
        {
        	hcc.traceDetail(clsnm + "updateVideoDetails [" + videoId + "] response=" + rc + ", msg=" + msg);
        }
        if ( rc >= 300 )
        {
            errorCount.incrementAndGet();
            String err = clsnm + "videoId [" + videoId + "] failed " + method + ", rc: " + rc + ", msg: " + msg;
            hcc.logError(err);
            throw new RuntimeException(err);
        }
        if ( rc != 200 )
        {
            hcc.logError(clsnm + "updateVideoDetails unexpected response: " + rc + ", expected 200, videoId=" + videoId);
        }
        long elpTm = System.currentTimeMillis() - startTm;
        updateVideoDuration.addAndGet(elpTm);
    }

    /**
     * Uses the channel id passed in rather than the configured one, so status can be read for any
     * channel. Transport failures and statuses of 300 or more throw RuntimeException; otherwise
     * the body is parsed into an IVSUploadStatus.
     */
    public IVSUploadStatus getUploadStatus( String channelId, String videoId ) 
    {    
        // Tag that ties every trace and error line to the channel and video.
        String vid = "[channelId: " + channelId + ", videoId: " + videoId + "]";
        
        boolean lg = hcc.isDetailTraceEnabled();
        if ( lg )
        	hcc.traceDetail(clsnm + "getUploadStatus: " + vid );
        logCounters();
        long startTm = System.currentTimeMillis();
        getUploadStatusCount.incrementAndGet();
        
        String method = "GET";
        String url = statusURL.replace ("<CHANNEL_ID>", channelId);
        url = url.replace ("<VIDEO_ID>", videoId);
        HashMap <String, String> headers = setAuthnHeader();
        String body = null;
     
        RestRequest rr = getRestRequest();
        // Set inside the try; the catch always rethrows, so the array is assigned whenever the
        // code below runs.
        Object [] rsvp = null;
        try
        {
            rsvp = rr.httpPut(url, headers, method, body);
        }
        catch (Exception e)
        {
            hcc.logError(clsnm + "getUploadStatus " + vid + " threw exception: " + e.getLocalizedMessage() );
            // The cause is kept so callers can inspect the original transport exception.
            throw new RuntimeException(clsnm + "getUploadStatus failed " + vid, e);
        }
        Integer rc = (Integer) rsvp[0];
        String msg = (String) rsvp[1];
        
        if ( hcc.isDetailTraceEnabled() )
        {
        	hcc.traceDetail(clsnm + "getUploadStatus " + vid + " response=" + rc + ", msg=" + msg );
        }
        if ( rc >= 300 )
        {
            errorCount.incrementAndGet();
            hcc.logError(clsnm + "Failed to GET video status "+ vid +" rc = " + rc + ", error = " + msg );
            throw new RuntimeException(clsnm + "getUploadStatus failed "+ vid +" rc = " + rc + ", error = " + msg );
        }
        
        // Time is added only after a parse that does not throw.
        IVSUploadStatus status  = IVSUploadStatus.fromJson(msg);
        if ( hcc.isDetailTraceEnabled() )
        {
        	hcc.traceDetail(clsnm + "checkVideoStatus " + vid + " " + status.toString() );
        }
        long elpTm = System.currentTimeMillis() - startTm;
        getUploadStatusDuration.addAndGet(elpTm);

        return status;
    }
    
    /**
     * Returns a two-element array holding the configured channel id and the new video id. Each
     * step throws on failure, so the later steps are skipped; the FTP upload only runs once the
     * service has handed back connection data, and the ready signal only after the upload returns.
     */
    public String[] streamingUpload(InputStream in, String title, String videoType) 
    {   
        boolean lg = hcc.isDetailTraceEnabled();
        if ( lg )
        	hcc.traceDetail(clsnm + "streamingUpload, title=" + title + ", videoType=" + videoType);
        logCounters();
        
    	//initiate video upload
    	IVSInitUploadResponse ftpData = startVideoUpload ( title, null);
        
    	//upload the stream content
    	FtpUpload upload = new FtpUpload ( hcc, ftpUploadTimeout, ftpControlKeepAliveTimeoutSeconds, ftpBufferSize, ftpData );
    	upload.upload (in, videoType, enableFtpClientTrace);
        
    	//inform API that upload is done
    	sendFileInPlaceSignal ( ftpData.videoId );
    	
        return new String[] {channelId, ftpData.videoId};
    }

    //
    // start upload of video to IVS
    //
    // Returns: FTP connection data for the video that will be uploaded
    //
    private IVSInitUploadResponse startVideoUpload ( String title, String description )
    {
    	boolean lg = hcc.isDetailTraceEnabled();
    	if ( lg )
    		hcc.traceDetail(clsnm + "startVideoUpload Initializing upload, title=" + title );
        long startTm = System.currentTimeMillis();
        startUploadCount.incrementAndGet();
     
        String method = "POST";
        // Uses the configured channel id; the title is the only form field sent.
        String url = uploadURL.replace ("<CHANNEL_ID>", channelId);
        HashMap <String, String> headers = setAuthnHeader();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        // Encoded as a form value, so title My clip is sent as title=My+clip.
        String body = "title=" + URLEncoder.encode(title, StandardCharsets.UTF_8);
        
        RestRequest rr = getRestRequest();
        Object [] rsvp = rr.httpPut(url, headers, method, body);
        Integer rc = (Integer) rsvp[0];
        String msg = (String) rsvp[1];

        if ( hcc.isDetailTraceEnabled() )
        {
        	hcc.traceDetail(clsnm + "startVideoUpload response=" + rc + ", msg=" + msg);
        }
        // Errors are counted and successful time added before the status checks below, so 400 and
        // 404 also raise the error count.
        if ( rc >= 300 )
        {
            errorCount.incrementAndGet();
        }
        else
        {
            long elpTm = System.currentTimeMillis() - startTm;
            startUploadDuration.addAndGet(elpTm);
        }
        // The log text names the channel for 400 and the protect level for 404; any other status
        // from 300 up gets a generic message, and all three throw.
        if ( rc == 400 )
        {
            hcc.logError(clsnm + "Initiation failed. The given channel (" + channelId + ") does not exist.");
            throw new RuntimeException(clsnm + "startVideoUpload failed, channelId=" + channelId + ", rc=" + rc + " : " + msg);
        }
        if ( rc == 404 )
        {
            hcc.logError(clsnm + "Initiation failed. Invalid protect level has been sent");
            throw new RuntimeException(clsnm + "startVideoUpload failed (protect level), rc=" + rc + " : " + msg);
        }
        if ( rc >= 300 )
            {
            hcc.logError(clsnm + "Initiation failed.");
            throw new RuntimeException(clsnm + "startVideoUpload failed, rc=" + rc + " : " + msg);
        }
        // Its videoId is what streamingUpload later sends in the ready signal and returns to the
        // caller.
        IVSInitUploadResponse response = IVSInitUploadResponse.fromJson(msg);
        if ( lg )
        {
        	hcc.traceDetail(clsnm + "Video upload started. FTP connection data = " + response.toString() );
        }
        return response;
    }

    //
    // inform IVS that file has been uploaded
    //
    private void sendFileInPlaceSignal ( String videoId )
    {
        // The PUT goes to the same status URL that getUploadStatus reads, with the body
        // status=ready.
        String vid = "[channelId: " + channelId + ", videoId: " + videoId + "]";
    	boolean lg = hcc.isDetailTraceEnabled();
    	if ( lg )
    		hcc.traceDetail(clsnm + "sendFileInPlaceSignal " + vid );
        long startTm = System.currentTimeMillis();
        sendFileInPlaceCount.incrementAndGet();
     
        String method = "PUT";
        String url = statusURL.replace ("<CHANNEL_ID>", channelId);
        url = url.replace ("<VIDEO_ID>", videoId);
        HashMap <String, String> headers = setAuthnHeader();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        String body = "status=ready";
     
        RestRequest rr = getRestRequest();
        Object [] rsvp = rr.httpPut(url, headers, method, body);
        Integer rc = (Integer) rsvp[0];
        String msg = (String) rsvp[1];
        if ( lg )
        {
        	hcc.traceDetail(clsnm + "sendFileInPlaceSignal response " + vid + " rc=" + rc + ", msg=" + msg);
        }
        // Statuses of 300 or more throw; 202 is the expected answer.
        if ( rc >= 300 )
        {
            errorCount.incrementAndGet();
            String err = clsnm + "sendFileInPlaceSignal failed " + vid + " rc=" + rc + ", msg=" + msg;
            hcc.logError( err );
            throw new RuntimeException( err );
        }
        // Any other status below 300 is only traced, not logged as an error, and its time is still
        // added.
        if ( rc == 202 )
        {
        	if ( lg )
        		hcc.traceDetail(clsnm + "File in place signal send successful " + vid);
        }
        else
        {
        	if ( lg )
        		hcc.traceDetail(clsnm + "unexpected response from file in place signal (" + rc + ") msg=" + msg + " " + vid);
        }
        long elpTm = System.currentTimeMillis() - startTm;
        sendFileInPlaceDuration.addAndGet(elpTm);
    }

    /**
     * A 404 is treated like 200, so deleting a video that is already gone does not throw and is
     * timed as a success.
     */
    public void deleteVideo(  String videoID ) 
    { 
        boolean lg = hcc.isDetailTraceEnabled();
        if ( lg )
        	hcc.traceDetail(clsnm + "deleteVideo, videoID=" + videoID );
        logCounters();
        long startTm = System.currentTimeMillis();
        deleteVideoCount.incrementAndGet();
     
        String method = "DELETE";
        String url = deleteURL.replace ("<VIDEO_ID>", videoID);
        HashMap <String, String> headers = setAuthnHeader();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        String body = null;
     
        // Declared outside the try so the handler can report them; both stay null when the request
        // itself throws.
        Integer rc = null;
        String msg = null;
        
        try
        {
            RestRequest rr = getRestRequest();
            Object [] rsvp = rr.httpPut(url, headers, method, body);
            rc = (Integer) rsvp[0];
            msg = (String) rsvp[1];
            if ( hcc.isDetailTraceEnabled() )
            {
            	hcc.traceDetail(clsnm + "deleteVideo response=" + rc + ", msg=" + msg + ", videoID=" + videoID );
            }
            // Status 200 or 404 counts as deleted; other statuses below 300 are only traced, and
            // neither of those adds to the error count.
            if ( rc == 200 || rc == 404 )
            {
                long elpTm = System.currentTimeMillis() - startTm;
                deleteVideoDuration.addAndGet(elpTm);
                if ( hcc.isDetailTraceEnabled() )
                {
                	hcc.traceDetail(clsnm + "Deletion successful, videoID=" + videoID);
                }
            }
            else if ( rc >= 300 )
            {
                errorCount.incrementAndGet();
                String err = clsnm +"delete video failed " + videoID + " rc=" + rc + ", msg=" + msg;
                hcc.logError(err);
                throw new RuntimeException(err);
            }
            else
            {
                if ( hcc.isDetailTraceEnabled() )
                {
                	hcc.traceDetail(clsnm + "Deletion returned unexpected success code: " + rc + ", videoID=" + videoID);
                }
            }
        }
        catch (Exception e )
        {
            String error = clsnm + "deleteVideo [" + videoID + " failed, rc=" + rc + ", msg=" + msg + " : " + e.getLocalizedMessage();
            hcc.logError(error);
            throw new RuntimeException(error, e);
            
        }
    }

    /**
     * Same flow as getUploadStatus, for the video's caption list: transport failures and statuses
     * of 300 or more throw, and the body is parsed by IVSCaptionsStatus.instanceFromJson.
     */
    public IVSCaptionsStatus getCaptionsStatus(  String videoId ) 
    {    
        
        boolean lg = hcc.isDetailTraceEnabled();
        if ( lg )
        	hcc.traceDetail(clsnm + "getCaptionsStatus: " + videoId );
        logCounters();
        long startTm = System.currentTimeMillis();
        getCaptionStatusCount.incrementAndGet();
        
        String method = "GET";
        String url = captionsStatusURL.replace ("<VIDEO_ID>", videoId);
        HashMap <String, String> headers = setAuthnHeader();
        String body = null;
     
        RestRequest rr = getRestRequest();
        Object [] rsvp = null;
        try
        {
            rsvp = rr.httpPut(url, headers, method, body);
        }
        catch (Exception e)
        {
            hcc.logError(clsnm + "getCaptionsStatus " + videoId + " threw exception: " + e.getLocalizedMessage() );
            throw new RuntimeException(clsnm + "getCaptionsStatus failed " + videoId, e);
        }
        Integer rc = (Integer) rsvp[0];
        String msg = (String) rsvp[1];
        
        if ( lg )
        	hcc.traceDetail(clsnm + "getCaptionsStatus, videoId: "+ videoId +" response=" + rc + ", msg=" + msg );
        
        if ( rc >= 300 )
        {
            errorCount.incrementAndGet();
            hcc.logError(clsnm + "Failed to GET video captions status "+ videoId +" rc = " + rc + ", error = " + msg );
            throw new RuntimeException(clsnm + "getCaptionsStatus failed "+ videoId +" rc = " + rc + ", error = " + msg );
        }
        
        IVSCaptionsStatus status  = IVSCaptionsStatus.instanceFromJson(msg);
        if ( lg )
        	hcc.traceDetail(clsnm + "getCaptionsStatus "  + status.toString() );
        long elpTm = System.currentTimeMillis() - startTm;
        getCaptionStatusDuration.addAndGet(elpTm);

        return status;
    }

    /**
     * Returns the raw response body rather than a parsed object. Transport failures and statuses
     * of 300 or more throw, as in getCaptionsStatus.
     */
    public String getCaptionsDetail(  String videoId, String language ) 
    {    
        boolean lg = hcc.isDetailTraceEnabled();
        if ( lg )
        	hcc.traceDetail(clsnm + "getCaptionsDetail: " + videoId + ", language=" + language );
        logCounters();
        long startTm = System.currentTimeMillis();
        getCaptionCount.incrementAndGet();
        
        String method = "GET";
        String url = captionsDetailURL.replace ("<VIDEO_ID>", videoId);
        // The template ends in /captions/, so video 42 with language en gives
        // .../videos/42/captions/en/vtt; the language is appended without encoding.
        url = url + language + "/vtt";
        HashMap <String, String> headers = setAuthnHeader();
        String body = null;
     
        RestRequest rr = getRestRequest();
        Object [] rsvp = null;
        try
        {
            rsvp = rr.httpPut(url, headers, method, body);
        }
        catch (Exception e)
        {
            hcc.logError(clsnm + "getCaptionsDetail " + videoId + " threw exception: " + e.getLocalizedMessage() );
            throw new RuntimeException(clsnm + "getCaptionsDetail failed " + videoId, e);
        }
        
        Integer rc = (Integer) rsvp[0];
        String msg = (String) rsvp[1];
        
        if ( lg )
        	hcc.traceDetail(clsnm + "getCaptionsDetail, videoId: "+ videoId +" response=" + rc + ", msg=" + msg );
        
        if ( rc >= 300 )
        {
            errorCount.incrementAndGet();
            hcc.logError(clsnm + "Failed to GET video captions detail "+ videoId +" rc = " + rc + ", error = " + msg );
            throw new RuntimeException(clsnm + "getCaptionsDetail failed "+ videoId +" rc = " + rc + ", error = " + msg );
        }
        
        long elpTm = System.currentTimeMillis() - startTm;
        getCaptionDuration.addAndGet(elpTm);

        return msg;
    }

    //
    // utility methods
    //
    
    private HashMap <String, String> setAuthnHeader()
    {
        // A new map on every call, so a caller can add Content-Type without touching headers built
        // for other requests.
        HashMap <String, String> headers = new HashMap <String, String> () ;
    	headers.put("Authorization", "Bearer " + token.access_token  );
    	headers.put("accept",  "application/json") ;
    	return headers;
    }
    
    private RestRequest getRestRequest()
    {
        // A new client per request, built from the current fields, so a setConfig call affects the
        // next request made.
        return new RestRequest(hcc, hostNameValidation, connectTimeout, readTimeout, weblogic, closeConnection );
    }
    
    /**
     * Traces all counters on one line when moderate trace is on, at most once per reportInterval
     * across all threads and instances.
     */
    private void logCounters()
    {
        if ( hcc.isModerateTraceEnabled() )
        {
            long now = System.currentTimeMillis() ;
            // The first call sees 0 and reports; at now=1000 the next report time becomes 61000,
            // and calls before that skip.
            long nrt = nextReportTime.get();
            if (now > nrt)
            {
                long next = now + reportInterval;
                // Only the thread whose compareAndSet succeeds prints; a thread that read the same
                // old value finds it changed and skips.
                if (nextReportTime.compareAndSet(nrt, next))
                {
                    // Seventeen values: count then duration for logon, update, upload status,
                    // start upload, ready signal, delete, caption status and caption detail, then
                    // the error count.
                    hcc.traceModerate(clsnm + "IVSCounters: " +
                        loginCount.get() + "," + loginDuration.get() + "," +
                        updateVideoCount.get() + "," + updateVideoDuration.get() + "," +
                        getUploadStatusCount.get() + "," + getUploadStatusDuration.get() + "," +
                        startUploadCount.get() + "," + startUploadDuration.get() + "," +
                        sendFileInPlaceCount.get() + "," + sendFileInPlaceDuration.get() + "," +
                        deleteVideoCount.get() + "," + deleteVideoDuration.get() + "," +
                        getCaptionStatusCount.get() + "," + getCaptionStatusDuration.get() + "," +
                        getCaptionCount.get() + "," + getCaptionDuration.get() + "," +
                        errorCount.get() );
                }
            }
        }
    }

    /**
     * Called by logonEVS; it must run before any request method, because until then the URL fields
     * still hold the EVS_URL or API_URL placeholder.
     */
    private void setupURLs()
    {
        if ( hcc.isDetailTraceEnabled() )
        {
            hcc.traceDetail(clsnm + "setupURLs");
        }
        
        // Rewrites the fields themselves, so after the first call these replaces find no
        // placeholder and leave the URLs as they are.
        logonURL = logonURL.replace("<EVS_URL>", evsUrl);
        uploadURL = uploadURL.replace("<API_URL>", apiUrl);
        deleteURL = deleteURL.replace("<API_URL>", apiUrl);
        statusURL = statusURL.replace("<API_URL>", apiUrl);
        videoDetailURL = videoDetailURL.replace("<API_URL>", apiUrl);
        updateVideoDataURL = updateVideoDataURL.replace("<API_URL>", apiUrl);
        showChannelURL = showChannelURL.replace("<API_URL>", apiUrl);
        captionsStatusURL = captionsStatusURL.replace("<API_URL>", apiUrl);
        captionsDetailURL = captionsDetailURL.replace("<API_URL>", apiUrl);
        
        if ( hcc.isDetailTraceEnabled() )
        {
            hcc.traceDetail(clsnm + "logonURL="+ logonURL + ", uploadURL=" + uploadURL + ", deleteURL=" + deleteURL +
                    ", statusURL=" + statusURL + ", videoDetailURL=" + videoDetailURL + ", updateVideoDataURL=" + updateVideoDataURL +
                    ", showChannelURL=" + showChannelURL +
                    ", captionsStatusURL=" + captionsStatusURL + ", captionsDetailURL=" + captionsDetailURL);
        }
    }
    
}

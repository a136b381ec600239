package com.ibm.internal.cpe.ivs;

import com.filenet.apiimpl.wsi.WSIContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Handle SSL for the REST api. 
 */
public class RestSSLContext implements WSIContext {

	/**
	 * Prefix for every trace and error message, so each line names this class.
	 */
	private static final String clsnm = "RestSSLContext.";

	private Trace logger = null;
    /**
     * Detail-trace state is read once at construction; setupConnection reads it again on every
     * call.
     */
    private boolean lg = false;

    private boolean useWeblogicSSL = false;
    /**
     * Set only by the non-WebLogic branch of setupSSLContext, which must run before
     * setupConnection uses it.
     */
    private SSLContext sslcontext = null;

    /**
     * Holds the WebLogic context only after both setters below succeeded; until then it stays
     * null, and setupConnection fails under WebLogic.
     */
    private Object sslcontextWL = null;

    /**
	 * Host name verifier of the JDK, which refuses a host that its certificate doesn't name
	 */
	private static HostnameVerifier defaultHosts = HttpsURLConnection.getDefaultHostnameVerifier();

	/**
	 * Labels passed to each proxy handler; they appear only in its trace and warning text, telling
	 * which proxy received a call.
	 */
	private static final String WL_TRUST_MANAGER = "TrustManager";
	private static final String WL_HOSTNAME_VERIFIER = "HostnameVerifier";
	private static final String WL_HOSTNAME_VERIFIER_CONNECTION = "ConnectionHostnameVerifier";

    /**
     * Standard constructor.
     */
    public RestSSLContext(Trace hcc, boolean weblogic) {
        // hcc must not be null: it is used straight away.
        logger = hcc;
    	lg = logger.isDetailTraceEnabled();
    	if (lg) logger.traceDetail(clsnm+"construction");

        useWeblogicSSL = weblogic;
    }

	/**
	 * Setup our custom SSL context
	 */
	public void setupSSLContext() {

		if (useWeblogicSSL) {
			// The WebLogic classes are only reached through reflection, so they
			// are not needed at compile time.
			if (lg) logger.traceDetail(clsnm+"running under WebLogic SSL context");

	        Object[] giarg = new Object[] {"TLS"};
	        // callMethod first builds an instance through a declared constructor taking a single
	        // String, then calls getInstance(String) on it, so the class needs both or a
	        // RuntimeException follows.
	        Object wlcontext = callMethod("weblogic.security.SSL.SSLContext", "getInstance", giarg);
			if (lg) logger.traceDetail(clsnm+"obtained WebLogic SSLContext: " + wlcontext.toString());
	        
			try
			{
				// set a proxy TrustManager on the WebLogic context with reflection
                Class[] params = new Class[1];
				// Resolved at run time; without WebLogic on the class path the
				// ClassNotFoundException is caught and rethrown below.
				params[0] = Class.forName("weblogic.security.SSL.TrustManager");

                Method m = wlcontext.getClass().getMethod("setTrustManager", params);
				if (lg) logger.traceDetail(clsnm+"obtained setTrustManager method");

				InvocationHandler h = new RestWlNullInterfaceImpl(logger, RestSSLContext.WL_TRUST_MANAGER);
				// The proxy is defined in the interface's own class loader, so WebLogic code can
				// see the interface it implements.
				Object v = Proxy.newProxyInstance(params[0].getClassLoader(), new Class[] {params[0]}, h);

				Object[] args = new Object[1];
				args[0] = v;
				m.invoke(wlcontext, args);

				if (lg) logger.traceDetail(clsnm+"called setTrustManager method");

				// set a proxy HostnameVerifier on the WebLogic context with reflection
				params[0] = Class.forName("weblogic.security.SSL.HostnameVerifier");
                m = wlcontext.getClass().getMethod("setHostnameVerifier", params);
				if (lg) logger.traceDetail(clsnm+"obtained setHostnameVerifier method");

                h = new RestWlNullInterfaceImpl(logger, RestSSLContext.WL_HOSTNAME_VERIFIER);
				v = Proxy.newProxyInstance(params[0].getClassLoader(), new Class[] {params[0]}, h);

				// The array is reused: its single slot now holds the hostname verifier proxy.
				args[0] = v;
				m.invoke(wlcontext, args);

				if (lg) logger.traceDetail(clsnm+"called setHostnameVerifier method");

				// weblogic.security.SSL.SSLContext
                sslcontextWL = wlcontext;

			} catch (Exception e) {

				// Logged before rethrowing, with the original exception kept as the cause.
				String error = clsnm + "RestSSLContext.setupSSLContext failed WebLogic setup: " + e.getLocalizedMessage();
				logger.logError(error);
	        	throw new RuntimeException(error, e);
			}			

			if (lg) logger.traceDetail(clsnm+"setupSSLContext, wlcontext="+wlcontext.toString());
			
		} else {

			if (lg) logger.traceDetail(clsnm+"setup, not running under WebLogic SSL context");

	        try {
	        	sslcontext = SSLContext.getInstance("TLS");
	    		// Null arguments make the JDK use its default key managers, trust managers and
	    		// random source.
	    		sslcontext.init(null, null, null);   
	    		
	        } catch (Exception e) {

	        	String error = clsnm + "RestSSLContext.setupSSLContext failed: " + e.getLocalizedMessage();
				logger.logError(error);
	        	throw new RuntimeException(error, e);
	        }
	        
			if (lg) logger.traceDetail(clsnm+"setupSSLContext, sslcontext="+sslcontext.toString());
		}
	}

	/**
	 * Setup SSL for the connection (between request and send). The parameter must
	 * be variable type (because of the weblogic vs. jdk impacts).
	 */
	public void setupConnection(Object urlConnection) {
		
        // Read per call, so a trace level changed after construction takes effect here.
        boolean lg = this.logger.isDetailTraceEnabled();
        
        if (lg) logger.traceDetail(clsnm +"setupConnection>");

        if (useWeblogicSSL) {
            
            // running under weblogic
            try {
                // set a proxy HostnameVerifier on the connection with reflection
                Class[] params = new Class[1];
				params[0] = Class.forName("weblogic.security.SSL.HostnameVerifier");

                // getMethod matches exact parameter types, so the connection must declare
                // setHostnameVerifier with the WebLogic type.
                Method m = urlConnection.getClass().getMethod("setHostnameVerifier", params);
                if (lg) logger.traceDetail(clsnm+"obtained setHostnameVerifier method");

                InvocationHandler h = new RestWlNullInterfaceImpl(logger, RestSSLContext.WL_HOSTNAME_VERIFIER_CONNECTION);
                Object v = Proxy.newProxyInstance(params[0].getClassLoader(), new Class[] {params[0]}, h);

                Object[] args = new Object[1];
                args[0] = v;
                m.invoke(urlConnection, args);
                if (lg) logger.traceDetail(clsnm+"called setHostnameVerifier method");

                // set the WebLogic context's socket factory on the connection with reflection
                m = sslcontextWL.getClass().getMethod("getSocketFactory");
                if (lg) logger.traceDetail(clsnm+"obtained getSocketFactory method");

                // The args slot is reused again, now for the socket factory passed to
                // setSSLSocketFactory.
                args[0] = m.invoke(sslcontextWL);
                if (lg) logger.traceDetail(clsnm+"called getSocketFactory method");

                params[0] = Class.forName("weblogic.security.SSL.SSLSocketFactory");
                m = urlConnection.getClass().getMethod("setSSLSocketFactory", params);
                if (lg) logger.traceDetail(clsnm+"obtained setSSLSocketFactory method");

                m.invoke(urlConnection, args);
                if (lg) logger.traceDetail(clsnm+"called setSSLSocketFactory method");

            } catch (Exception e) {
                String error = clsnm + "RestSSLContext.setupSSLContext failed WebLogic setup: " + e.getLocalizedMessage();
                logger.logError(error);
                throw new RuntimeException(error, e);
            }

        } else {
            // non-weblogic
            ((HttpsURLConnection) urlConnection).setHostnameVerifier(defaultHosts);
            ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslcontext.getSocketFactory());
            if (lg) logger.traceDetail(clsnm+"setupConnection, setHostnameVerifier/setSSLSocketFactory done");
        }
	}
	
	/**
	 * Given the specified class, method, and list of parameters (types),invoke
	 * that method with reflection and return the response object.
	 */
	private Object callMethod(String className, String method, Object[] params) {

		// Parameter types come from each argument's runtime class, so only a constructor or method
		// declared with exactly those types is found; {"TLS"} looks for String. A null element
		// throws, which is wrapped below.
		if (lg) logger.traceDetail(clsnm +"callMethod, className="+className+", method="+method);
	    try {
	    	
	    	// Load a Class for the class specified by the first argument
	    	Class clazz = Class.forName(className);
	    	if (lg) logger.traceDetail(clsnm +"got the class: " +clazz.getName());

	    	// Build an array of Classes for the parameters passed in
	    	Class[] paramTypes = null;
	    	if (null != params) {
	        	paramTypes = new Class[params.length]; 

	        	for (int idx=0; idx<params.length; idx++) {
	        		paramTypes[idx] = params[idx].getClass();
	        	}
	    	}

	    	Object instance = null;
	    	// With null params the no-arg constructor and a no-arg method are used.
	    	if (null == paramTypes) {
	    		instance = clazz.newInstance();
	        	if (lg) logger.traceDetail(clsnm +"newInstance");

	    	} else {
				
		    	// Get the constructor for the given class
		        Constructor constructor = clazz.getDeclaredConstructor(paramTypes);

		        // Instantiate a new instance
		        instance = constructor.newInstance(params);
	        	if (lg) logger.traceDetail(clsnm +"getDeclaredConstructor");
	    	}

	    	// Get the method for the given class
	    	Method m = clazz.getMethod(method, paramTypes);
        	if (lg) logger.traceDetail(clsnm +"got the method: " +m.getName());

			// Invoke the method for the instance of the class for the parameters passed in
			Object response = m.invoke(instance, params);
        	if (lg) logger.traceDetail(clsnm +"invoke returned respone");

        	return response;

	    } catch (Exception e) {
	    	
	    	// Unlike the other failure paths, this one is not logged here.
	    	throw new RuntimeException("RestSSLContext.callMethod failed, class="+className+", method="+method+" : " + e.getLocalizedMessage(), e);
	    }
	}

	/**
	 * True exactly when the instance was built for WebLogic.
	 */
	public boolean connectionCloseRequired() {
		if (this.useWeblogicSSL)
			return true;
		else
			return false;
	}

	    /**
	     * This is a generice class file to use for all non-implemented methods of interfaces
	     * dynamically implemented by RestSSLContext.
	     */
	    public class RestWlNullInterfaceImpl implements InvocationHandler {
	    	
	    	/**
	    	 * Inner class: each handler needs an enclosing RestSSLContext instance.
	    	 */
	    	private Trace log= null;
	    	private String type= null;
	    	
	    	public RestWlNullInterfaceImpl(Trace log, String type) {
	    		this.log = log;
	    		this.type = type;
	    	}

	    	@Override
	    	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

	    		// Method names are compared ignoring case.
	    		String name = method.getName();
	    		if (log.isDetailTraceEnabled()) {
	    			log.traceDetail(type +
	    					" RestWlNullInterfaceImpl.invoke" +
	    					" method=" + name +
	    					", GenericReturnType=" + method.getGenericReturnType().toString() );
	    		}

	    		// the object's hashcode for "hashcode"...
	    		if (name.compareToIgnoreCase("hashcode") == 0) {
	    			// Returns the handler's hash, so the proxy's hash stays stable across calls.
	    			return this.hashCode();
	    		}

	    		// accept every host and certificate callback
	    		else if ((name.compareToIgnoreCase("verify") == 0) || (name.compareToIgnoreCase("certificateCallback") == 0)) {
	    			return true;
	    		}
	    		else {
	    			// Any method not matched above is logged as a warning and answered with null.
	    			log.logWarning(type +" RestWlNullInterfaceImpl, unexpected method ["+name+"] , GenericReturnType ["+method.getGenericReturnType().toString()+"],  returning null");
	    		}
	    		return null;
	    	}

	    }	
}

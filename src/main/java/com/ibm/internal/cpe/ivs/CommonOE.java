package com.ibm.internal.cpe.ivs;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.ObjectStoreSet;
import com.filenet.api.constants.AccessType;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Domain;
import com.filenet.api.core.EntireNetwork;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.security.AccessPermission;
import com.filenet.api.util.UserContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Iterator;

import javax.security.auth.Subject;

/**
 * This class provides common functionality used by the object engine
 *
 */

public class CommonOE
{
	private static final String clsnm = "CommonOE.";
	
	private Trace hcc = null;
	private String serverURL = null;
	private String username = null;
	private String password = null;
	private String objectStoreName = null;
	public String configObjectFilename = null;
	public String libraryDirectory = null;
	public EntireNetwork en = null;
	private Domain domain = null;
	private ObjectStore objectStore = null;

	/**
	 * Utility for extracting the contents of an exception stack trace into an string
	 * @param hcc
	 * @param e
	 * @return
	 */
	public static String extractStack(Trace hcc,Exception e)
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		PrintStream print = null; 
		try
		{
			// PrintStream with autoflush over an in-memory buffer; UTF-8 is used for both encoding
			// and decoding so the returned text round-trips exactly.
			print = new PrintStream(stream, true, "UTF-8");
			e.printStackTrace(print);
			return new String(stream.toByteArray(),"UTF-8"); 
		}
		catch(Exception exp)
		{
			// On failure the trace shows the original exception's message, not the one raised
			// here, and the caller receives an empty string rather than an exception.
			hcc.traceDetail(clsnm+"extractStack threw exception: "+e.getLocalizedMessage());
			return "";
		}
		finally
		{
			// Attempt to close the streams
			try
			{
				// Closing happens on both the success and the failure path; any error while
				// closing is swallowed so it cannot replace the returned value.
				stream.close();
				if (print != null)
				{
					print.close();
				}
			}
			catch(Exception e1)
			{
				//  We did our best
			}
		}
	}	

	/**
	 * Convert a password string into a byte array (no encryption is applied)
	 * @param pwd password text
	 * @return byte array holding the password bytes
	 */
	public static byte[] encode(String pwd)
	{
		// Uses the platform default charset, so decode must run with the same default charset to
		// get the original text back.
		return pwd.getBytes();
	}
	
	/**
	 * Convert a byte array produced by encode back into a string
	 * @param data encoded array
	 * @return decoded string
	 */
	public static String decode(byte[] data) 
	{
		// Inverse of encode only when both run under the same default charset.
		return new String(data);
	}
    
    /**
     * Create an access permission list containing the single entry
     * @param principal user or group
     * @param accessMask access mask
     * @return
     */
	public static AccessPermissionList createACE(String principal, Integer accessMask)
	{
		// The entry is always ALLOW; this helper never builds a deny entry.
		AccessPermission ace = Factory.AccessPermission.createInstance();
		ace.set_GranteeName(principal);
		ace.set_AccessType(AccessType.ALLOW);
		ace.set_AccessMask(accessMask);
		// Returns a new list holding exactly one entry; use addACE to append more entries to it.
		AccessPermissionList acl = Factory.AccessPermission.createList();
		acl.add(ace);

		return acl;
	}
	
    /**
     * Add an ACE to an existing access permission list
     * @param principal user or group
     * @param accessMask access mask
     * @param acl access permission list to add the entry to
     */
	public static void addACE(String principal, Integer accessMask,AccessPermissionList acl)
	{
		AccessPermission ace = Factory.AccessPermission.createInstance();
		ace.set_GranteeName(principal);
		ace.set_AccessType(AccessType.ALLOW);
		ace.set_AccessMask(accessMask);

		acl.add(ace);
	}
	
    /**
     * Constructor
     * @param hcc
     */
	public CommonOE(Trace hcc)
	{
		this.hcc = hcc;
		
		// hcc must be non-null, because it is dereferenced here during construction.
		this.hcc.traceDetail(clsnm+"construction");
	}

    /**
     * Return the connected object store
     * @return
     */
	public ObjectStore getObjectStore()
	{
		if (objectStore == null)
		{
			// Guards against use before connectToObjectStore has located a store, or after that
			// search failed.
			throw new RuntimeException("ObjectStore not initialized, call connectToObjectStore first");
		}
		
		return objectStore;
	}

    /**
     * Disconnect from the object store
     */
    public void disconnect()
    {
		// Pops the subject pushed by connectToObjectStore; each disconnect should be paired with
		// exactly one successful connect on the same thread.
		UserContext uc = UserContext.get();
		uc.popSubject();
    }
	
   /**
    * Connect to the object store
    */
   public void connectToObjectStore()
   {
	   // setParameters must be called first; the URL, credentials and store name are read from
	   // fields that are null until then.
	   hcc.traceDetail(clsnm+"connectToObjectStore");

	   // Obtain access to target object store
	   Connection connection = null;

	   // First connect to the FileNet P8 server
	   try
	   {
		   connection = Factory.Connection.getConnection(serverURL);
		   // The subject is pushed onto the calling thread's UserContext, so later API calls on
		   // this thread run as this user until disconnect pops it, or a failed lookup below does.
		   Subject sub = UserContext.createSubject(connection, username, password, "FileNetP8WSI"); 
		   UserContext uc = UserContext.get();
		   uc.pushSubject(sub);		   		   
	   }
	   catch(Exception e)
	   {
		   // Only the message text is kept here; the original cause is not chained.
		   throw new RuntimeException(clsnm+"getConnection/createSubject failed: "+e.getLocalizedMessage());
	   }


	   hcc.traceDetail(clsnm+"obtained connection: "+connection.toString());

	   // Now obtain the local domain
	   try
	   {
		   // Passing null fetches the instance without a property filter.
		   en = Factory.EntireNetwork.fetchInstance(connection, null);
		   domain = en.get_LocalDomain();
		   hcc.traceDetail("--- Obtained P8 domain: "+domain.get_Name());		   
	   }
	   catch(Exception e)
	   {
		   disconnect();
		   throw new RuntimeException(clsnm+"EntireNetwork.fetchInstance failed: "+e.getLocalizedMessage());
	   }

	   // Now enumerate all object stores; a store found by an earlier call doesn't count
	   objectStore = null;
	   ObjectStoreSet set = en.get_LocalDomain().get_ObjectStores();

	   Iterator<ObjectStore> it = set.iterator();

	   // Process all of the object stores
	   while(it.hasNext() == true)
	   {
		   ObjectStore os = it.next();

		   // The name is matched without regard to case, and the first match wins. A null
		   // objectStoreName makes compareToIgnoreCase throw.
		   if (os.get_Name().compareToIgnoreCase(objectStoreName) == 0)
		   {
			   objectStore = os;
			   break;
		   }
	   }

	   if (objectStore == null)
	   {
		   disconnect();
		   throw new RuntimeException("Object store doesn't exist: "+objectStoreName);
	   }

	   hcc.traceDetail("--- Obtained object store: "+objectStore.get_SymbolicName());

	   return;
   }
   
   /**
    * Set parameters used to connect to object store
    * @param url server URL
    * @param objectStoreName object store name
    * @param username User
    * @param password Password
    * @param configfile Configuration file in resourceDirectory
    * @param libraryDirectory Directory from which libraries are loaded
    */
   public void setParameters(String url,String objectStoreName, String username,String password,String configfile,String libraryDirectory)
   {
	   this.serverURL = url;
	   this.objectStoreName = objectStoreName;
	   this.username = username;
	   this.password = password;
	   this.configObjectFilename = configfile;
	   this.libraryDirectory = libraryDirectory;
	   
	   return;
   }
   
   /**
    * Return the entire network object obtained during connect
    * @return
    */
   public EntireNetwork getEntireNetwork()
   {
	   return en;
   }
}

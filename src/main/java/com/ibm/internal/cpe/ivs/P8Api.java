/*
 * Opens a Content Engine connection for a user and finds an object store by name, keeping it in
 * the instance. An object store can also be handed in through the constructor instead.
 */
package com.ibm.internal.cpe.ivs;

import com.filenet.api.collection.ObjectStoreSet;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Domain;
import com.filenet.api.core.EntireNetwork;
import com.filenet.api.core.Factory;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.util.UserContext;

import java.util.Iterator;

import javax.security.auth.Subject;

public class P8Api 
{
	private final static String clsnm = "P8Api.";

	private Trace hcc = null;
	private ObjectStore objectStore = null;
	private IndependentlyPersistableObject currentMappingObject = null;
	
	public P8Api() 
	{
		hcc = Trace.getInstance();
		hcc.traceDetail(clsnm + "construction");
	}
	
	/**
	 * constructor
	 */
	public P8Api(ObjectStore objectStore) 
	{
		hcc = Trace.getInstance();
		hcc.traceDetail(clsnm + "construction");
		this.objectStore = objectStore;
	}
	
	/**
	 * connect to the content engine
	 */
	public ObjectStore connect(String cpeurl, String username, String password, String objectStoreName)
	{
		boolean log = hcc.isDetailTraceEnabled();
		if (log)
			hcc.traceDetail(clsnm + "connect, username=" + username + ", objectStoreName=" + objectStoreName 
					+ ", cpeurl=" + cpeurl);
		Connection connection = Factory.Connection.getConnection(cpeurl);
		Subject sub = UserContext.createSubject(connection, username, password, "FileNetP8WSI");
		UserContext uc = UserContext.get();
		// The subject is pushed onto the calling thread's UserContext, so later Content Engine
		// calls on that thread run as this user, and it stays pushed after connect returns.
		uc.pushSubject(sub);
		EntireNetwork en = Factory.EntireNetwork.fetchInstance(connection, null);
		Domain domain = en.get_LocalDomain();
		if (log)
			hcc.traceDetail("obtained P8 domain: " + domain.get_Name());

		// Any store held from an earlier call is cleared first, so a failed lookup leaves the
		// instance without one.
		objectStore = null;
		ObjectStoreSet set = en.get_LocalDomain().get_ObjectStores();
		Iterator<ObjectStore> it = set.iterator();
		while (it.hasNext())
		{
			ObjectStore os = it.next();
			// Names match ignoring case and the first match wins; a null objectStoreName throws
			// NullPointerException from compareToIgnoreCase.
			if (os.get_Name().compareToIgnoreCase(objectStoreName) == 0)
			{
				objectStore = os;
				break;
			}
		}
		if (objectStore == null)
			throw new RuntimeException("Object store doesn't exist: " + objectStoreName);
		if (log)
			hcc.traceDetail("obtained object store: " + objectStore.get_SymbolicName());
		return objectStore;
	}
	
	public String getDocumentSchema()
	{
		return null;
	}
	
	private void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (Exception ex)
		{
		}
	}
}

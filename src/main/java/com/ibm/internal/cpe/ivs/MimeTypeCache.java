/*
 * Maps a MIME type to a configured value held in a process-wide static cache, which is filled once
 * from IVSConfiguration on first use and then shared by every caller.
 */
package com.ibm.internal.cpe.ivs;

import com.filenet.api.core.ObjectStore;

import java.util.HashMap;
import java.util.Iterator;

public class MimeTypeCache 
{
	private final static String clsnm = "MimeTypeCache.";
	private static HashMap<String, String> mimetypes = null;
	private static final String mtlock = "db3abf9b-bfbd-432a-9d39-cab63cb89616";
	
	public static String isMimeTypeSupported(ObjectStore os, Trace hcc, String mimetype)
	{
		if (mimetype == null)
			return null;
		// Lookups use the trimmed, lower-cased type, while keys are copied from the configuration
		// unchanged.
		String _mimetype = mimetype.trim().toLowerCase();
		synchronized(mtlock)
		{
			if (mimetypes != null)
				return mimetypes.get(_mimetype);
		}
		// Configuration is fetched outside the lock, so the map is checked again below in case
		// another thread filled it meanwhile.
		IVSConfiguration configuration = IVSConfiguration.getInstance(hcc, os);
		synchronized(mtlock)
		{
			if (mimetypes != null)
				return mimetypes.get(_mimetype);
			HashMap<String, String> configMT = configuration.getMimeTypes();
			if (configMT != null)
			{
				mimetypes = new HashMap<String, String>();
				Iterator<String> it = configMT.keySet().iterator();
				while (it.hasNext())
				{
					String k = it.next();
					String v = configMT.get(k);
					mimetypes.put(k, v);
				}
				if (hcc.isDetailTraceEnabled())
					hcc.traceDetail(clsnm + "populated mime type cache with " + mimetypes.size() + " items");
				return mimetypes.get(_mimetype);
			}
		}

		// Reached only when the configuration has no mime types; the cache stays null, so the next
		// call tries to load it again.
		hcc.logError(clsnm + "IVSConfiguration has not loaded the mime types");
		return null;
	}
}

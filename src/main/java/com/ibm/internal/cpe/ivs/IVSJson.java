/*
 * Turns the JSON text returned by an IVS analyze call into one object with four fields: the
 * analyzer id, the classification values (language, document class, title), the response status,
 * and a key-to-values table. instanceFromJson parses the text once. It reads the fixed data and
 * status paths directly, then calls walk to search the whole tree for key/value entries. The
 * nested Status and Data holders are inner classes, so they are created through the owning
 * instance by the allocate helpers. Callers get null when the response has no data object;
 * otherwise keyvalueTable is never null, though it may be empty.
 */
package com.ibm.internal.cpe.ivs;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/*
 * Parse the IVS analyze JSON response 
 */
public class IVSJson {
	private final static String clsnm = "IVSJson.";
	private static boolean verbose = false;
	public Status status = null;   // Basic status object
	public Data data = null;       // basic data object
	public HashMap<String, LinkedList<String>> keyvalueTable = null;  // KeyValue table if present
	
	/**
	 * Build an instance from the IVS JSON response, null if there is no data node
	 */
	static public IVSJson instanceFromJson(Trace hcc, String json) {
		boolean log = hcc.isDetailTraceEnabled();
		if (log) hcc.traceDetail(clsnm + "instanceFromJson");
		
		IVSJson j = new IVSJson();
		try {
			// Any parse failure or ClassCastException below, for example "data" being an array, is
			// caught at the end and rethrown as a RuntimeException carrying the cause.
			JSONObject top = JSONObject.parse(json);
			
			JSONObject dataObj = (JSONObject) top.get("data");
			if (dataObj != null) {
				if (log) hcc.traceDetail(clsnm + "data: " + dataObj.toString());
				// Data must exist before the field assignments below; the null check on j.data
				// after the try also depends on this allocation.
				j.allocateData(j);
				
				j.data.analyzerId = JsonHelper.getString(dataObj, "analyzerId");
				
				// Language, title and document class are embedded in a Classification object                
				JSONObject classification = (JSONObject) dataObj.get("Classification");
				if (classification != null) {
					if (log) hcc.traceDetail(clsnm + "-Classification-");	
					
					// Missing members are written as null by the helper, so each Data field left
					// unset simply stays null.
					j.data.language = JsonHelper.getString(classification,"DocumentLanguage");
					
					JSONObject docClass = (JSONObject) classification.get("DocumentClass");
					if (docClass != null) {
						String name = JsonHelper.getString(docClass,"Actual");
						j.data.documentClass = name;  // may be null
					}
					
					// The document's title is an optional element
					JSONObject pagetitle = (JSONObject) classification.get("PageTitle");
					if (pagetitle != null) {
						JSONArray titles = (JSONArray)pagetitle.get("Title");
						if (titles != null) {
							if (titles.size()>0) {
								// Only the first entry of the Title array is used; an empty array
								// leaves title null.
								j.data.title  = JsonHelper.getString(titles.get(0));
							}
						}
					} else {
						// The spaced key "Page Title" is tried only when "PageTitle" is absent, so
						// when both are present the unspaced one wins.
						pagetitle = (JSONObject) classification.get("Page Title");
						if (pagetitle != null) {
							JSONArray titles = (JSONArray)pagetitle.get("Title");
							if (titles != null) {
								if (titles.size()>0) {
									 j.data.title  = JsonHelper.getString(titles.get(0));
								}
							}
						}
					}
				}
				
				// Now locate the KeyValue table
				j.walk(hcc, top,"top",0,j);
			}
			
			// Status is read even when data is missing, but that instance is then discarded by the
			// null return below.
			JSONObject statusObj = (JSONObject) top.get("status");
			if (statusObj != null) {
				if (log) hcc.traceDetail(clsnm + "status: " + statusObj.toString());
				j.allocateStatus(j);			
				j.status.code      = JsonHelper.getInteger(statusObj,"code");
				j.status.message   = JsonHelper.getString(statusObj,"message");
				j.status.messageId = JsonHelper.getString(statusObj,"messageId");
			}
		} catch (Exception e) {
			if (hcc.isModerateTraceEnabled()) hcc.traceModerate(clsnm + "Failed processing IVS JSON: " + json);
			throw new RuntimeException(clsnm + "Failed processing IVS JSON: " + e.getLocalizedMessage(),e);
		}		
		if (j.data==null) {
			if (log) hcc.traceDetail(clsnm + "did not load data node, returning null instance");
			return null;
		}
		if (j.keyvalueTable==null) {
			// The table is empty
			if (log) hcc.traceDetail(clsnm + "NO KeyValue table found, allocate empty list");
			// Callers can iterate keyvalueTable without a null check, because an empty map is
			// created when walk found nothing.
			j.allocateKeyvalue(j);
		}
		return j;
	}
	
	/*
	 * Return the contents of the object
	 */
	@Override
	public String toString() {
		String nl = "\n";
		StringBuffer b = new StringBuffer();

		if (data!=null) {
			b.append("analyzerId     : " + data.analyzerId + nl);
			b.append("Language       : " + data.language + nl);
			b.append("Document Class : " + data.documentClass + nl);
			b.append("Title          : " + data.title + nl);
		}

		if (keyvalueTable!=null) {
			Iterator<String> it = keyvalueTable.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				b.append("--Key: " + key + nl);
				List<String> values = keyvalueTable.get(key);
				// Values print in insertion order per key, but keys follow HashMap iteration
				// order, which is unspecified.
				for (int i=0;i<values.size();i++) {
					b.append("  value: " + values.get(i) + nl);
				}
			}
		}
		
		// Output key value pairs table
		if (verbose && keyvalueTable!=null) {
			b.append("\n");
			Iterator<String> kvit = keyvalueTable.keySet().iterator();
			while (kvit.hasNext()) {
				String k = kvit.next();
				b.append("KVPT:[" + k + "]" + "\n");
			}
		}
		return b.toString();
	}

	
	private void allocateStatus(IVSJson j) {
		j.status = j.new Status();
	}
	private void allocateData(IVSJson j) {
		j.data = j.new Data();
	}
	private void allocateKeyvalue(IVSJson j) {
		// Guarded so that repeated calls from walk keep the existing map instead of resetting it.
		if (j.keyvalueTable == null) {
			j.keyvalueTable = new HashMap<String, LinkedList<String>>();
		}
	}

	/**
	 * Depth-first recursion over every nested object, including objects inside arrays. A node
	 * counts as a table entry when the name it hangs under equals "KVPTable", ignoring case; array
	 * elements inherit the array's name. For example,
	 * "KVPTable":[{"Key":"a","Value":"1"},{"Key":"a","Value":"2"}] yields a -> [1, 2].
	 */
	private void walk(Trace hcc, JSONObject current, String keyname, int depth, IVSJson ivsJson) {
		boolean log = hcc.isDetailTraceEnabled();
		if (log && verbose) hcc.traceDetail(clsnm + "walk:" + keyname + " [" + depth + "]");
		if (keyname.compareToIgnoreCase("KVPTable")==0) {
			if (log && verbose) hcc.traceDetail(clsnm + "-------KVPTable-------");
			// An element of the KeyValue table has a Key and a Value
			String k = JsonHelper.getString(current,"Key");
			// An entry is recorded only when both Key and Value read as non-null strings; partial
			// entries are skipped silently.
			if (k!=null) {
				String v = JsonHelper.getString(current,"Value");
				if (v!=null) {
					if (log && verbose) hcc.traceDetail(clsnm + "---key: " + k + ", value: " + v);
					ivsJson.allocateKeyvalue(ivsJson);
					
					// Keys can be duplicated, if yes then add to the linked list
					LinkedList<String> values = ivsJson.keyvalueTable.get(k);
					if (values==null) {
						values = new LinkedList<String>();
						values.add(v);
						ivsJson.keyvalueTable.put(k, values);
					} else {
						values.add(v);
					}
				}
			}
		}
		// Recursion continues even below a matched entry, so a KVPTable nested inside another
		// entry is also collected. Scalar values are skipped.
		Iterator<String> it = current.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			if (log && verbose) hcc.traceDetail(clsnm + "key=" + key);
			Object obj = current.get(key);
			
			if (obj instanceof JSONObject) {
				walk(hcc, (JSONObject)obj,key,depth+1,ivsJson);
				
			} else if (obj instanceof JSONArray) {
				JSONArray ary = (JSONArray)obj;
				for (int i=0;i<ary.size();i++) {
					Object item = ary.get(i);
					if (item instanceof JSONObject) {
						walk(hcc, (JSONObject) item,key,depth+1,ivsJson);
					}
				}
			}
		}            
	}


	/*
	 * Contains the status information
	 */
	public class Status {
		public int     code      = 0;
		public String  messageId = null;
		public String  message   = null;
		public Status() { }
	}
	
	public class Data {
		public String analyzerId    = null;
		public String language      = null;
		public String title         = null;
		public String documentClass = null;
		public Data() { }		
	}
}

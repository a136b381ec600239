package com.ibm.internal.cpe.ivs.util;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.collection.DocumentSet;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.Properties;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;

@SuppressWarnings("deprecation")
public class P8Util {

	/**
	 * Create a file-less document with the class default values and the present
	 * CE object store
	 * 
	 * @return the IVS document object of the newly created document.
	 */
	public static Document createDocument(ObjectStore os, String docClass,
			String folderName, JSONObject propVals) throws Exception {
		String fileName = null;
		String contentType = null;
		return createDocument(os, docClass, folderName, propVals, fileName,
				contentType);
	}

	/**
	 * Create a document (with or without a file) with the class default values
	 * and the present CE object store
	 * 
	 * @return the IVS document object of the newly created document.
	 */
	public static Document createDocument(ObjectStore os, String docClass,
			String folderName, JSONObject propVals, String fileName,
			String contentType) throws Exception {
		Document doc = null;
		InputStream in = null;

		try {
			// Create a document using class default values
			doc = Factory.Document.createInstance(os, docClass);

			// Get the document properties list
			Properties props = doc.getProperties();

			// Iterate over the given property values
			Set keySet = propVals.keySet();
			Iterator iterator = keySet.iterator();
			int cnt = 0;
			while (iterator.hasNext()) {
				cnt++;
				String name = (String) iterator.next();
				// The cast assumes every value in propVals is a String; a number or boolean value
				// throws ClassCastException, which becomes the wrapped Exception below.
				String val = (String) propVals.get(name);
				P8Util.debug("" + cnt + ": adding property value pair (" + name
						+ ", " + val + ")");
				props.putValue(name, val);
			}

			if (fileName != null) {
				in = new FileInputStream(fileName);
				if (in != null) {
					// set document content from file
					
					P8Util.debug("createDocument: Adding Content Element");
					ContentElementList ceList = Factory.ContentElement
							.createList();
					ContentTransfer ce = Factory.ContentTransfer
							.createInstance(os);
					if (contentType != null)
						ce.set_ContentType(contentType);
					ce.set_RetrievalName(fileName);
					ce.setCaptureSource(in);
					ceList.add(ce);
					doc.set_ContentElements(ceList);
				}
			}

			// Check in and save the document
			doc.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY,
					CheckinType.MAJOR_VERSION);
			doc.save(RefreshMode.REFRESH);

			// Only these four properties are refreshed; DocumentTitle is read below to become the
			// containment name, and the caller can read Id and Name on the returned object without
			// another fetch.
			FilterElement fe1 = new FilterElement(null,null,null,"ContentElements",null);
			FilterElement fe2 = new FilterElement(null,null,null,"Id",null);
			FilterElement fe3 = new FilterElement(null,null,null,"Name",null);
			FilterElement fe4 = new FilterElement(null,null,null,"DocumentTitle",null);
			PropertyFilter pf = new PropertyFilter();
			pf.addIncludeProperty(fe1);
			pf.addIncludeProperty(fe2);
			pf.addIncludeProperty(fe3);
			pf.addIncludeProperty(fe4);
			doc.refresh(pf);
			P8Util.debug("Saved doc " + doc.get_Name());

			// Get documentTitle and Class from the saved document
			String newDocTitle = doc.getProperties().getStringValue(
					"DocumentTitle");
			P8Util.debug("   New DocumentTitle = " + newDocTitle);
			String newDocClass = doc.getClassName();
			P8Util.debug("   New DocClass = " + newDocClass);

			
			// Filing happens after the document is already saved. If getFolder throws or the
			// filing fails, the document still exists in the object store without a folder, and
			// the caller gets an exception, not the document.
			if (null != folderName && !folderName.equals("")) {
				// Retrieve the folder, creating it if needed
				P8Util.debug("Retrieving folder " + folderName);
				Folder folder = P8Util.getFolder(os, folderName, true);
				if (folder == null) {
					P8Util.debug("   Failed to retrieve the folder.");
				} else {
					P8Util.debug("   Retrieved folder.");
					String fid = folder.get_Id().toString();
					P8Util.debug("   Retrieved folder " + folderName + " ("
							+ fid + ")");

					// File the saved document under folder
					ReferentialContainmentRelationship rcr = folder.file(doc,
							AutoUniqueName.AUTO_UNIQUE, newDocTitle,
							DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE);

					rcr.save(RefreshMode.NO_REFRESH);
					P8Util.debug("Filed under folder " + folderName);
				}

			}
			return doc;
		} catch (Exception e) {
			System.out.print("Could not create document with "
					+ propVals.serialize());
			// Every failure, including a missing file, is wrapped in a plain Exception, so callers
			// lose the original exception type. Note that propVals.serialize() runs first and
			// would itself throw on a null propVals.
			throw new Exception(e);
		} finally {
			// The capture stream stays open until the checkin and save above have run, because the
			// content is read during the save. It is closed here on both the success and the
			// failure path.
			if (null != in) {
				try {
					in.close();
					in = null;
				} catch (Exception e2) {
				}
			}
		}

	}

	/**
	 * Update existing document properties with the set of
	 * key/value pair passed in
	 * @param doc: document to be updated
	 * @param propVals: a JSONObject containing the set of attribute/value pairs to
	 *            be added to the document
	 * @return true if update succeeds
	 * @throws Exception if the update fails
	 */
	public static boolean updateDocProperties(Document doc, JSONObject propVals)
			throws Exception {

		try {
			// Get the document properties list
			Properties props = doc.getProperties();

			// Iterate over the given property values
			Set keySet = propVals.keySet();
			Iterator iterator = keySet.iterator();
			int cnt = 0;
			while (iterator.hasNext()) {
				cnt++;
				String name = (String) iterator.next();
				String val = (String) propVals.get(name);
				P8Util.debug("" + cnt + ": updating property value pair (" + name
						+ ", " + val + ")");
				props.putValue(name, val);
			}
			
			// Save the document
			doc.save(RefreshMode.REFRESH);

			P8Util.debug("Updated doc " + doc.get_Name());
			return true;
			

		} catch (Exception e) {
			// The message says create although this method updates.
			System.out.print("Could not create document with "
					+ propVals.serialize());
			throw new Exception(e);
		} 

	}
	
	/**
	 * @param os: object store from which to retrieve the document
	 * @param docClass: class of document to be retrieved from object store
	 * @param searchPropVals: key/value pairs representing the search criteria
	 * @return the document found from the object store with the given search criteria
	 * @throws Exception
	 */
	public static Document retrieveDocument(ObjectStore os, String docClass, JSONObject searchPropVals)
		throws Exception {
		
		Document doc = null;
		P8Util.debug("Retrieving document");
		
		// construct the sql statement for the search
		Set keySet = searchPropVals.keySet();
		Iterator iterator = keySet.iterator();
		String criteria = "";
		int cnt = 0;
		while (iterator.hasNext()) {
			cnt++;
			String name = (String) iterator.next();
			String val = (String) searchPropVals.get(name);
			criteria += (criteria.length() == 0 ? "" : " and ");
			// escape single quotes so the value stays a literal
			criteria += checkSymbolicName(name) + " = '" + String.valueOf(val).replace("'", "''") + "'";
		}
		
		SearchScope search = new SearchScope(os);
		
		// The class name and every property name go through checkSymbolicName, because identifiers
		// cannot be quoted the way values are; anything outside letters, digits and underscores is
		// rejected before the query is built. An empty searchPropVals leaves criteria empty, so
		// the query ends in WHERE with nothing after it.
		String searchQuery = "SELECT * FROM " + checkSymbolicName(docClass) + " WHERE " + criteria
				+ " OPTIONS(TIMELIMIT 180)";
		P8Util.debug("searchQuery =");
		P8Util.debug(searchQuery);

		SearchSQL searchSQL = new SearchSQL(searchQuery);
		// The page size is 50 and the last argument makes the result continuable. Only the first
		// match is ever returned, so when several documents meet the criteria, which one comes
		// back depends on the server's order.
		DocumentSet docs = (DocumentSet) search.fetchObjects(searchSQL, 50,
				null, true);
		
		P8Util.debug("Search result is empty? " + docs.isEmpty());
		
		if (docs.isEmpty())
			return null;
		

		Iterator docIterator = docs.iterator();
		if (docIterator.hasNext()) {

			doc = (Document) docIterator.next();
			P8Util.debug("Found an existing Video Info doc from the search.");
		}
		
		
		
		return doc;
	}

	/**
	 * Verify that the given name is a CE symbolic name (letters, digits and
	 * underscores, not starting with a digit) so it can be used as a class or
	 * property identifier in a query.
	 */
	private static String checkSymbolicName(String name) {
		// Rejects null, empty and names that start with a digit. Character.isLetterOrDigit also
		// accepts non-ASCII letters and digits.
		if (name == null || name.length() == 0
				|| Character.isDigit(name.charAt(0))) {
			throw new IllegalArgumentException("Invalid symbolic name: " + name);
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_') {
				throw new IllegalArgumentException("Invalid symbolic name: " + name);
			}
		}
		return name;
	}
	
	public static void printDocInfo(Document doc, String[] propNames) {
		
		if (null != doc) {
			P8Util.debug("");
			P8Util.debug("Document Info: ");
			P8Util.debug("   Name = " + doc.get_Name() + " (" + doc.get_Id()
					+ ")");
			P8Util.debug("   Properties = ");
			PropertyFilter pf = new PropertyFilter();
			for (int i = 0; i < propNames.length; i++) {
				FilterElement fe = new FilterElement(null, null, null,
						propNames[i], null);
				pf.addIncludeProperty(fe);
			}
			doc.refresh();
			for (int i = 0; i < propNames.length; i++) {
				String name = propNames[i];
				String val = doc.getProperties().getStringValue(name);

				P8Util.debug("      " + name + ": " + val);
			}
		}
	}
	

	/**
	 * The path and the content type are fixed here, and an empty name is used. On a machine
	 * without that file, the six-argument createDocument returns null.
	 */
	public static Document createDocument(ObjectStore os, String className,
			String folderName) {
		String name = "";
		Folder parent = null;
		String contentType = "text/plain";
		String fileName = "c:\\tmp\\test.txt";
		return createDocument(os, className, name, parent, contentType,
				fileName);

	}


	/**
	 * Create a test document and file it in the root folder of the object store
	 * 
	 * @return the IVS document object of the newly created document.
	 */
	public static Document createDocument(ObjectStore os) throws Exception {
		Document doc = null;

		String folderName = "/";
		String docTitle = "Test Doc 001-Alex";
		String mimeType = "text/plain";

		// Create the document object
		doc = Factory.Document.createInstance(os, "Document");

		// Set the name property
		doc.getProperties().putValue("DocumentTitle", docTitle);

		// Set the MIME type
		doc.set_MimeType(mimeType);

		// Save the document data to the database
		doc.save(RefreshMode.NO_REFRESH);
		// In this method the document is saved once before checkin and again after, which costs
		// two round trips for a single document.
		doc.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY,
				CheckinType.MAJOR_VERSION);
		doc.save(RefreshMode.NO_REFRESH);

		// Get the destination folder
		Folder folder = getFolder(os, folderName);

		// Add the new Document to the folder
		ReferentialContainmentRelationship rcr = folder.file(doc,
				AutoUniqueName.AUTO_UNIQUE, docTitle,
				DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE);
		rcr.save(RefreshMode.NO_REFRESH);

		return doc;
	}

	/**
	 * Get the folder at the given path, creating it if requested and missing
	 * 
	 * @param os
	 * @param folderPath
	 * @param shouldCreate
	 * @return
	 * @throws Exception
	 */
	public static Folder getFolder(ObjectStore os, String folderPath,
			boolean shouldCreate) throws Exception {

		// If two callers race, both can see null here and both try to create the folder; the
		// second createSubFolder then fails on the duplicate.
		Folder folder = getFolder(os, folderPath);
		if (null == folder && shouldCreate) {
			folder = createFolder(os, folderPath);
		}
		return folder;
	}

	/**
	 * Get the P8 object store folder from its full path name
	 * 
	 * @param os
	 *            object store object
	 * @param folderPath
	 *            the folder fully qualified path
	 * @return null if the folder does not exist; other errors are rethrown.
	 */
	public static Folder getFolder(ObjectStore os, String folderPath)
			throws Exception {
		Folder folder = null;

		// Set the fetch properties
		PropertyFilter filter = new PropertyFilter();
		filter.addIncludeProperty(new FilterElement(null, null, null, "Id",
				null));
		filter.addIncludeProperty(new FilterElement(null, null, null, "Name",
				null));
		filter.addIncludeProperty(new FilterElement(null, null, null,
				"SubFolders", null));

		// Get the folder
		try {
			folder = Factory.Folder.fetchInstance(os, folderPath, filter);

		} catch (EngineRuntimeException err) {
			// Only a not-found error is turned into a null return. Rights or connection failures
			// still propagate to the caller.
			ExceptionCode code = err.getExceptionCode();
			if (code != ExceptionCode.E_OBJECT_NOT_FOUND) {
				throw err;
			}

		}

		return folder;
	}

	/**
	 * Creates the folder specified in path
	 * 
	 * @param folderPath
	 *            : folder path
	 * @return a folder object
	 * @throws Exception
	 *             thrown by the Factory if a duplicate folder is creates or
	 *             another unknown error
	 */
	public static Folder createFolder(ObjectStore os, String folderPath)
			throws Exception {


		// If the folder exists already, just return the folder
		Folder folder = P8Util.getFolder(os, folderPath);
		if (null != folder) {
			return folder;
		}

		// Try getting the root folder
		Folder rootFolder = getFolder(os, "/");

		// Try to create the folder
		String tempFolderPath = folderPath;

		// Remove the starting "/",
		if (tempFolderPath.startsWith("/")) {
			// The leading slash is stripped so that split does not yield an empty first name. A
			// path like "/a//b" or one ending in a slash still fails the check below.
			tempFolderPath = folderPath.substring(1);
		}

		String[] folderNames = tempFolderPath.split("/");

		Folder parentFolder = rootFolder;
		String subPath = "";
		for (int i = 0; i < folderNames.length; i++) {
			String folderName = folderNames[i];
			// Make sure folderName is valid
			if (null == folderName || folderName.trim().equals("")) {
				throw new Exception("The syntax of folder path ["
						+ folderPath + "] is not valid.");
			}
			// An intermediate folder that already exists is used as it is
			subPath = subPath + "/" + folderName;
			folder = getFolder(os, subPath);
			if (null == folder) {
				folder = parentFolder.createSubFolder(folderName);
				folder.save(RefreshMode.REFRESH);

				parentFolder.save(RefreshMode.REFRESH);
			}
			parentFolder = folder;
		}

		return folder;
	}

	/**
	 * Create a document of the given class and add the file
	 * specified by fileName with the given content type
	 * 
	 * @param os
	 *            object store
	 * @param fileName
	 *            file to be added as content
	 * @param parent
	 *            parent folder. If provided, the document is filed under parent
	 * @return the created and populated document, or null if the file does not exist
	 */
	public static Document createDocument(ObjectStore os, String className,
			String name, Folder parent, String contentType, String fileName) {

		// create a document with the appropriate document class
		Document doc = Factory.Document.createInstance(os, className);

		// add name (title)
		doc.getProperties().putValue("DocumentTitle", name);
		// Everything added to this batch is committed together by updateBatch, so the old
		// document's deletion, the new document and its filing succeed or fail as one unit.
		UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(os
				.get_Domain(), RefreshMode.REFRESH);

		File f = new File(fileName);
		// A missing file returns null before anything is added to the batch, so nothing has been
		// saved at that point.
		if (!f.exists()) {
			P8Util.debug("file " + fileName
					+ " does not exist. Operation aborts");
			return null;
		}

		InputStream in = null;
		try {
			in = new FileInputStream(fileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (null != in) {
			// set document content from file
			{
				P8Util.debug("createDocument: Adding Content Element");
				ContentElementList ceList = Factory.ContentElement.createList();
				ContentTransfer ce = Factory.ContentTransfer
						.createInstance(os);
				ce.set_ContentType(contentType);
				ce.set_RetrievalName(fileName);
				ce.setCaptureSource(in);
				ceList.add(ce);
				doc.set_ContentElements(ceList);
			}
		}

		// Unlike the other create methods, this one asks for auto-classification. The stream
		// opened above is closed once the batch has run.
		doc.checkin(AutoClassify.AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
		ub.add(doc, null);

		// if folder specified, add it
		if (null != parent) {
			P8Util.debug("createDocument: Adding to folder "
					+ parent.get_PathName());
			// delete the document if it exists under the same path
			Document existing = (Document) P8Util.getObject(os,
					"Document", parent.get_PathName() + "/" + name);
			if (null != existing) {
				P8Util.debug("createDocument: cm exists, deleting");
				existing.delete();
				ub.add(existing, null);
			}
			P8Util.debug("createDocument: Creating RCR for "
					+ parent.get_PathName() + "/" + name);
			// use the name as the link name
			ReferentialContainmentRelationship rcr = parent
					.file(
							doc,
							AutoUniqueName.NOT_AUTO_UNIQUE,
							name,
							DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE);
			ub.add(parent, null);
			ub.add(rcr, null);
		}
		// execute batched operations
		try (InputStream content = in) {
			ub.updateBatch();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return doc;
	}

	/**
	 * Retrieve object for given class by path, using default properties
	 * 
	 * @param os
	 * @param classId
	 * @param path
	 * @return
	 */
	public static IndependentObject getObject(ObjectStore os, String classId,
			String path) {
		return P8Util.getObject(os, classId, path, null);
	}

	/**
	 * Retreive an object of a given class by path.
	 * 
	 * @param os
	 * @param classId
	 * @param path
	 * @param pfString
	 *            property filter
	 * @return the object, or null if it does not exist
	 */
	public static IndependentObject getObject(ObjectStore os, String classId,
			String path, String pfString) {
		IndependentObject obj = null;
		P8Util.debug("fetching class=" + classId + " at path " + path);
		try {
			PropertyFilter pf = null;
			if (null != pfString) {
				pf = P8Util.getPropertyFilter(pfString);
				obj = os.fetchObject(classId, path, pf);
			} else {
				obj = os.fetchObject(classId, path, null);
			}
		} catch (EngineRuntimeException e) {
			if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND) {
				P8Util.debug("!! Object " + path
						+ " does not exist in objectstore");
			} else {
				throw e;
			}
		}
		return obj;
	}

	/**
	 * Returns default property filter
	 */
	public static PropertyFilter getPropertyFilter(String properties) {
		PropertyFilter pf = new PropertyFilter();

		// The filter arguments are a maximum recursion of 1, a maximum size of 8192,
		// levelDependents TRUE, the given property names, and a page size of 20.
		pf.addIncludeProperty(1, Long.valueOf("8192"), Boolean.TRUE,
				properties, Integer.valueOf("20"));
		return pf;
	}

	/**
	 * Write message to stdout if debug set to true
	 * 
	 * @param msg
	 */
	public static void debug(String msg) {
		// Debug output is hard-wired on; change this value to silence it.
		boolean debug= true; // valid values: true|false
		if (debug)
			System.out.println(msg);
	}
	
	public static String getFirstContentElementType(Document doc) {
		String contentType = null;
		
		try {
			
			// This filter is built but never applied. get_ContentElements is read from whatever
			// the document already holds, and any failure returns null or the type found so far.
			PropertyFilter pf = new PropertyFilter();
			pf.addIncludeProperty(new FilterElement(null, null, null,
					"ContentElements", null));

			ContentElementList docContentList = doc.get_ContentElements();
			Iterator iter = docContentList.iterator();
			if (iter.hasNext()) {
				ContentTransfer ct = (ContentTransfer) iter.next();
				contentType = ct.get_ContentType();

				P8Util.debug("element sequence number: "
						+ ct.get_ElementSequenceNumber().intValue()
						+ ", content type: " + contentType);

			}
			
			return contentType;
			
		} catch (Exception e) {
			return contentType;
		}
		
	}


	/**
	 * Get the primary content element of a given document and return it as a stream for
	 * user to read.
	 * 
	 * @param doc
	 * @return the content stream, or null if the document has no content element
	 */
	public static InputStream getFirstContentElement(Document doc) throws Exception {

		InputStream stream;

			PropertyFilter pf = new PropertyFilter();
			pf.addIncludeProperty(new FilterElement(null, null, null,
					"ContentSize", null));
			pf.addIncludeProperty(new FilterElement(null, null, null,
					"ContentElements", null));
			pf.addIncludeProperty(new FilterElement(null, null, null,
					"DocumentTitle", null));
			// ContentSize, ContentElements and DocumentTitle are fetched in one refresh before the
			// debug line and the stream access use them.
			doc.refresh(pf);

			debug("no. of document content elements: "
					+ doc.get_ContentElements().size()
					+ "total size of content: " + doc.get_ContentSize());

			ContentElementList docContentList = doc.get_ContentElements();
			Iterator iter = docContentList.iterator();
			if (iter.hasNext()) {
				ContentTransfer ct = (ContentTransfer) iter.next();
				String contentType = ct.get_ContentType();
				
				debug("element Sequence number: "
						+ ct.get_ElementSequenceNumber().intValue()
						+ ","
						+"content type: "
						+  contentType);

				// The caller owns the returned stream and has to close it.
				stream = ct.accessContentStream();

			} else {
				stream = null;
			}

		return stream;
	}
	
	/**
	 * check if given content type is a supported (video) type
	 * @param content_type
	 * @return true if supported, false otherwise
	 */
	public static boolean isValidContentType(String content_type) {
		// A null content type throws NullPointerException here. The check is a case-sensitive
		// prefix match, so "Video/mp4" is rejected while "video/mp4" and "videox" are accepted.
		if (content_type.startsWith("video")) {
			debug("Valid content type (" + content_type + ")");
			return true;
		} else {
			debug("Invalid content type (" + content_type + ")");
			return false;
		}
	}
	

}

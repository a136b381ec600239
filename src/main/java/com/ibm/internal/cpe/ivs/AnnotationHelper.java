package com.ibm.internal.cpe.ivs;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.AnnotationSet;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Annotation;
import com.filenet.api.core.CmAbstractPersistable;
import com.filenet.api.core.ContentElement;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.util.Id;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Attaches one text Annotation of the configured class to a Document, built from a caption string;
 * does nothing when one of that class already exists or the Document has no ContentTransfer
 * element.
 */
public class AnnotationHelper
{
	private static final String className = "AnnotationHelper.";

	private Trace trace = null;
	private boolean detailTrace = false;
	private IVSConfiguration configuration = null;

	public AnnotationHelper( IVSConfiguration configuration )
	{
		trace = Trace.getInstance();
		this.detailTrace = trace.isDetailTraceEnabled();
		if ( this.detailTrace )
			trace.traceDetail( className + "construction" );

		this.configuration = configuration;
	}
	
	/**
	 * Callers check this before attach; attach itself does not consult the flag.
	 */
	public boolean isEnabled()
	{
		return this.configuration.getEnableAnnotationCreation();
	}

	/**
	 * Adds an Annotation of the configured class to the Document referred to by CmAbstractPersistable (passed).
	 * The Annotation will have the specified content.  
	 *
	 * @param videoInfoObj	A CmAbstractPersistable for an IVSVideoInfo class object, used to fetch the Document.
	 * @param content	A string containing the text to be stored as an Annotation associated with the Document.  
	 * @param language The language to be used in the Annotation's descriptive text.
	 * 
	 * @return <boolean> True if an Annotation was created.  False if not.
	 * 
	 * @throws	Any runtime exception encountered.
	 */
	public boolean attach( CmAbstractPersistable videoInfoObj, String content, String language )
	{
		if ( detailTrace )
			trace.traceDetail( className + "attach, videoinfo.id=" + videoInfoObj.get_Id() + ", content.length=" + content.length() );

		// Fetch the document associated with the Video Info Object  
		Document sourceDocument = (Document)videoInfoObj.getProperties().getObjectValue( "IVSSourceDocument" );

		if ( sourceDocument == null ) {	// the document may have been deleted
			if ( detailTrace )
				trace.traceDetail( className + "processing not needed, document deleted for videoinfo.id: " + videoInfoObj.get_Id() );
			return false;
		}

		return attach( sourceDocument, content, language );
	}
	
	/**
	 * Adds an Annotation of the configured class to the Document (passed).
	 * The Annotation will have the specified content.  
	 *
	 * @param doc A Document object on which the Annotation will be saved.
	 * @param content	A string containing the text to be stored as an Annotation associated with the Document.  
	 * @param language The language to be used in the Annotation's descriptive text.
	 * 
	 * @return <boolean> True if an Annotation was created.  False if not.
	 * 
	 * @throws	Any runtime exception encountered.
	 */
	public boolean attach( Document doc, String content, String language )
	{
		if ( detailTrace )
			trace.traceDetail( className + "attach, document.id=" + doc.get_Id() + ", content.length=" + content.length() + ", language=" + language );

		// The duplicate check runs before anything is created, so repeated calls on one Document
		// yield at most one Annotation of the configured class.
		if ( alreadyAttached( doc ) )	// we only create one
			return false;	// bail out

		// The Annotation is tied to the element sequence number of the first ContentTransfer
		// element; -1 means none was found and no Annotation is made.
		int seq = getElementSeqNo( doc );	// It might be possible that the Document lacks content..
		if ( seq < 0 ) {						// Currently we would not create an Annotation in that case.
			return false;			// bail out
		}

		String classname = getAnnotationClassName();
		String description = configuration.getAnnotationDescriptiveText();

		if ( detailTrace )
			trace.traceDetail( className + "creating annotation of class " + classname + " for document " + doc.get_Id() );

		InputStream contentIn = null;
		try
		{
			// Opened before the try body so the finally block can close it on both the success and
			// the failure path.
			contentIn = getStreamOnString( content );

			//Create the ContentTransfer Object
			ContentTransfer transfer = Factory.ContentTransfer.createInstance();
			transfer.setCaptureSource( contentIn );
            transfer.set_ContentType("text/plain");
            transfer.set_RetrievalName("captions.txt");

            //Populate the Content Element List
            ContentElementList celist = Factory.ContentElement.createList();
            celist.add( transfer );

	        Annotation a = doc.createAnnotation( seq, classname );
	        if ( description != null ) {
	        	// The language is appended with a hyphen, e.g. description "Captions" and language
	        	// "en" give "Captions-en".
	        	a.set_DescriptiveText( description + "-" + language );
	        }

	        // When default permissions are off, the Annotation takes the Document's permission
	        // list so it is visible to the same principals.
	        if ( !configuration.getUseDefaultAnnotationPermissions() ) {
	        	// copy permissions from document
	        	AccessPermissionList acl = doc.get_Permissions();
	        	a.set_Permissions( acl );
	        	if ( detailTrace )
	        		trace.traceDetail( className + "copy annotation permissions from document (" + doc.get_Id() + " : " + acl.toString() );
	        }
	        // The content elements must be set before save so the caption text is stored in the
	        // same save call.
	        a.set_ContentElements( celist );
	        a.save( RefreshMode.REFRESH );

			if ( detailTrace )
				trace.traceDetail( className + "created annotation " + a.get_Id() + " on document " + doc.get_Id() );

			return true;
		}
		catch (Exception e)
		{
			// Every failure is logged and rethrown as a RuntimeException with the class name and
			// Document id, so callers see one unchecked type.
			String error = className + "Failed to create Annotation of class [" + classname + "] on Document [" + doc.get_Id() + "] " + e.getLocalizedMessage();
			trace.logError( error );
			throw new RuntimeException( error, e );
		}
		finally
		{
			if ( contentIn != null )
				try { contentIn.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Tests whether the Document already has an Annotation of the configured class.
	 * Used to prevent Documents from having multiple Annotations of the same class.
	 */
	private boolean alreadyAttached(Document doc) 
	{
		Id docId = doc.get_Id();
		String classname = getAnnotationClassName();
		
		if ( detailTrace )
			trace.traceDetail( className + "alreadyAttached, document.id=" + docId + ", classname=" + classname );
		
		try 
		{
			AnnotationSet aset = doc.get_Annotations();
			if ( !aset.isEmpty() ) 
			{
				Iterator<Annotation> it = aset.iterator();
				while ( it.hasNext() ) 
				{
					Annotation a = it.next();
					// The class name match ignores case, and the configured name is stripped of
					// whitespace by getAnnotationClassName, so " My Class" matches "myclass".
					if ( a.getClassName().compareToIgnoreCase( classname ) == 0 ) 
					{
						trace.traceDetail( className + "Document " + docId + " already has Annotation of class " + classname );
						return true;
					}
				}
			}
			return false;
		} 
		catch (Exception e) 
		{
			String error = className + "Failed to determine if Document [" + docId + "] has Annotation of class [" + classname + "] " + e.getLocalizedMessage();
			trace.logError( error );
			throw new RuntimeException( error, e );
		}
		
	}

	/**
	 * Determines the seqno of the first content transfer element of the document
	 */
	private int getElementSeqNo(Document doc) {
		Id docId = doc.get_Id();

		if ( detailTrace )
			trace.traceDetail( className + "getElementSeqNo, document.id=" + docId );

		try {
			ContentElementList celist = doc.get_ContentElements();
			// Both a null list and an empty list are treated as no content and yield -1.
			if ( celist == null || celist.isEmpty() ) {
				// no content, no Annotation
				if ( detailTrace )
					trace.traceDetail( className + "document.id=" + docId + " contains no content elements" );
				return -1;
			}
			for ( int i=0; i<celist.size(); i++ ) {
				ContentElement element = (ContentElement)celist.get(i);
				// Elements that are not ContentTransfer are skipped; only the first
				// ContentTransfer found supplies the sequence number.
				if ( element instanceof ContentTransfer) {
					ContentTransfer transfer = (ContentTransfer)element;
					int seq = transfer.get_ElementSequenceNumber();
					if ( detailTrace )
						trace.traceDetail( className + "returning element seqno " + seq + " for document " + docId );
					return seq;
				}
			}
			if ( detailTrace )
				trace.traceDetail( className + "document.id=" + docId + " does not contain a content transfer element" );
			return -1;
		} catch (Exception e) {
			String error = className + "Failed to determine first content element of Document " + docId + " : " + e.getLocalizedMessage();
			trace.logError( error );
			throw new RuntimeException( error, e );
		}
	}

	/*
	 * Creates an InputStream that contains the text contained in String (passed)
	 */
	private InputStream getStreamOnString( String content )
	{
		try
		{
			// The text is encoded as UTF-8, which matches the text/plain content set on the
			// transfer.
			return new ByteArrayInputStream( content.getBytes( "UTF-8" ) );
		}
		catch (Exception e)
		{
			String error = className + "Failed to create  + ByteArrayInputStream on string: " + e.getLocalizedMessage();
			trace.logError( error );
			throw new RuntimeException( error, e );
		}
	}

	/*
	 * Fetches the class name from the configuration object.
	 * Removes extraneous whitespace chars.
	 */
	private String getAnnotationClassName()
	{
		String classname = configuration.getAnnotationClassName();
		// Removes every whitespace character, including inner ones, not just leading and trailing;
		// a null configured name throws here.
		classname = classname.replaceAll("\\s", "");	// remove all whitespace chars
		return classname;
	}

}

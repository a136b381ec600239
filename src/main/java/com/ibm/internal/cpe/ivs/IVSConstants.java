/*
 * Collects the names, ids and fixed values the integration shares: the configuration class,
 * instance id and property names that IVSConfiguration reads; names and ids of the queue entry
 * classes, sweeps, sweep actions and event actions, with the handler class names they point to;
 * property names that link video info objects and source documents; and access-mask integers.
 * Everything is a public static final constant, so classes in the package refer to these names
 * instead of repeating literals.
 */
package com.ibm.internal.cpe.ivs;

import com.filenet.api.util.Id;

public class IVSConstants
{
	/**
	 * Binary property that IVSConfiguration.getInstance reads through getReadProtectedProperty and
	 * then decodes into the client secret.
	 */
	public static final String ClientSecretPropName = "IVSClientSecret";
	
	/**
	 * This class name and the instance id below identify the single object that getInstance
	 * fetches; if either differs from the stored object, that fetch fails with a RuntimeException.
	 */
	public static final String ConfigurationClassName = "IVSConfiguration";
	public static final Id ConfigurationInstanceId = new  Id("{91993068-0A86-4F25-9369-53BE7C57B24F}"); 
	public static final String CodeModuleName = "IVSIntegration Code Module";
	public static final Id CodeModuleId = new  Id("{0133880F-56C9-4DD7-8C9C-A386EF10450D}"); 

	/**
	 * String property holding the JSON that jsonToInstance parses.
	 */
	public static final String ConfigurationPropName = "IVSConfigurationData";
	public static final String VideoInfoParentClassName = "CmAbstractPersistable" ;
	public static final String VideoInfoClassName = "IBMVideoInfo"; 
	public static final String VideoDocIdPropName = "IVSDocumentID" ; // Id of associated IBMVideo source document
	public static final String VideoChannelIdPropName = "IVSChannelID" ; // Channel Id of UStream API
	public static final String VideoIdPropName = "IVSVideoID";  // VideoId of UStream API
	public static final String VideoStatusPropName = "IVSVideoStatus" ; // Status of UStream API
	public static final String VideoInfoObjIdPropName = "IVSVideoInfoObjID" ; // Id of IVSVideoInfo object related to source Document
	public static final String VideoInfoDocIdIndexName = "ivsdocidindex" ;

	public static final String UploadQueueEntryClassName = "IVSUploadQueueEntry";
	public static final String UploadSweepActionName = "IVS Upload Queue Sweep Action";
	public static final String UploadQueueSweepName = "IVS Upload Queue Sweep";
	/**
	 * Held as a plain string, so renaming or moving the handler class does not update it; the same
	 * holds for the other handler names below.
	 */
	public static final String UploadRequestHandlerName ="com.ibm.internal.cpe.ivs.IVSVideoUploadRequestHandler";
	public static final Id UploadSweepActionId = new  Id("{AB4F154F-1E7A-CF5B-882F-6E3958B00000}"); 
	public static final Id UploadSweepId = new  Id("{5E2C9ABD-3EC4-CDC6-89A8-6E35E0900000}"); 
	
	public static final String DeleteQueueEntryClassName = "IVSDeleteQueueEntry" ;
	public static final String DeleteSweepActionName = "IVS Delete Queue Sweep Action";
	public static final String DeleteQueueSweepName  = "IVS Delete Queue Sweep";
	public static final String DeleteRequestHandlerName ="com.ibm.internal.cpe.ivs.IVSVideoDeleteRequestHandler";
	public static final Id DeleteSweepActionId = new  Id("{8D3CFF74-AF23-C619-8EE5-6E35E0900000}") ; 
	public static final Id DeleteSweepId = new  Id("{16B0E59F-817E-C37E-938F-6E35E0900000}")  ;

	public static final Id JobActionId = new  Id("{DA3555BE-02D3-4E5B-A889-96B48B4F64EB}"); // ObjectID
	public static final String JobSweepActionName = "IVS Upload Job Sweep Action";
	public static final String JobSweepHandlerProgId = "com.ibm.internal.cpe.ivs.IVSJobSweepHandler";


	public static final Id PruneJobActionId = new  Id("{1BED5FFB-4545-4699-BC59-208899743734}"); // ObjectID
	public static final String PruneJobSweepActionName = "IVS Prune Job Sweep Action";
	public static final String PruneJobSweepHandlerProgId = "com.ibm.internal.cpe.ivs.IVSPruneSweepHandler";

	
	public static final String DocumentCheckinEventActionName = "IVS Document Checkin Event Action";
	public static final String DocumentCheckinEventHandlerName = "com.ibm.internal.cpe.ivs.IVSDocumentCheckinEventHandler";
	public static final Id DocumentCheckinEventActionId =  new Id("{D624A8C1-EDC7-C937-94D9-6E35E0900000}") ;

	
	public static final String IVSEventActionName = "IVS Event Action";
	public static final String IVSEventHandlerProgID = "com.ibm.internal.cpe.ivs.IVSEventHandler";
	public static final Id IVSEventActionId = new Id("{CE91F1C2-DBCE-4326-B273-9E600F8C7E3C}");
	
	public static final String DocumentDeleteEventActionName = "IVS Document Delete Event Action";
	public static final String DocumentDeleteEventHandlerName = "com.ibm.internal.cpe.ivs.IVSDocumentDeleteEventHandler";
	public static final Id DocumentDeleteEventActionId =  new Id("{03074CEF-34E9-C36E-984F-6E35E0900000}") ;

	
	/**
	 * Each object-valued property is paired with a property of the same name ending in ID, here
	 * and for the video info object below.
	 */
	public static final String SourceDocumentPropName = "IVSSourceDocument";
	public static final String SourceDocumentIdPropName = "IVSSourceDocumentID";
	
	public static final String VideoInfoObjectPropName = "IVSVideoInfoObject";
	public static final String VideoInfoObjectIdPropName = "IVSVideoInfoObjectID";
	
	public static final String DocTitle = "DocumentTitle";

		
	public static final String newline = "\n";
	public static final String version = " :v28";
	/**
	 * 65536 bytes is 64 KiB.
	 */
	public static final int defaultBufferSize = 65536;
	public static final String charsetUTF8 = "UTF-8";
	
	public static final Integer adminClassDefAccess = new Integer(21431059);   //(01 47 03 13)
	/**
	 * userClassDefAccess and userInstanceAccess hold the same value, while the two admin masks
	 * differ from each other.
	 */
	public static final Integer userClassDefAccess = new Integer(131073);      //(00 02 00 01)
	public static final Integer adminInstanceAccess = new Integer(541523987); //(20 47 00 13)
	public static final Integer userInstanceAccess = new Integer(131073);      //(00 02 00 01)

}

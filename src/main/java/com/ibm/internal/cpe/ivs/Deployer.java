/*
 * Installs the IVS integration into a FileNet Content Engine object store, and removes it again.
 * deploy reads a JSON configuration file and, unless redeploying, creates the configuration,
 * video-info and queue-entry classes. It then uploads every file in the library directory as a
 * code module and creates sweep actions, queue sweeps and an event action that name handler
 * classes in that module. Most create steps first look the object up by fixed Id or symbolic name
 * and reuse it if found, so a rerun skips what already exists. deleteAllMetadata and upgrade
 * remove the actions and sweeps before the code module they reference, and upgrade then calls
 * deploy in redeploy mode to rebuild only the module and its handlers. All helpers work on the
 * objectStore field, which deploy, deployConfig, updateClientSecret, deleteAllMetadata, upgrade
 * and createCodeModule set before any helper runs.
 */
package com.ibm.internal.cpe.ivs;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.CmIndexDefinition;
import com.filenet.api.admin.CmIndexedColumn;
import com.filenet.api.admin.CodeModule;
import com.filenet.api.admin.ColumnDefinition;
import com.filenet.api.admin.LocalizedString;
import com.filenet.api.admin.PropertyDefinitionBinary;
import com.filenet.api.admin.PropertyDefinitionId;
import com.filenet.api.admin.PropertyDefinitionObject;
import com.filenet.api.admin.PropertyDefinitionString;
import com.filenet.api.admin.PropertyTemplate;
import com.filenet.api.admin.PropertyTemplateBinary;
import com.filenet.api.admin.PropertyTemplateId;
import com.filenet.api.admin.PropertyTemplateObject;
import com.filenet.api.admin.PropertyTemplateString;
import com.filenet.api.admin.TableDefinition;
import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.CmIndexDefinitionList;
import com.filenet.api.collection.CmIndexedColumnList;
import com.filenet.api.collection.ColumnDefinitionList;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.collection.EngineCollection;
import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.collection.PropertyDefinitionList;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.SortOrder;
import com.filenet.api.core.CmAbstractPersistable;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.DynamicReferentialContainmentRelationship;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.events.EventAction;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.security.Group;
import com.filenet.api.security.User;
import com.filenet.api.sweep.CmCustomQueueSweep;
import com.filenet.api.sweep.CmSweepAction;
import com.filenet.api.util.Id;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.TreeMap;

public class Deployer
{
	// Log Class name
	private static final String clsnm = "Deployer.";
	/**
	 * When true, deploy skips the configuration class and instance and the three data classes and
	 * builds only the code module and its handler objects; upgrade sets it to true before calling
	 * deploy.
	 */
	private boolean redeploy = false;
	/**
	 * Every query, factory call and locale lookup in the helpers goes through this store, so it
	 * must be assigned by an entry point before any helper is called.
	 */
	private ObjectStore objectStore = null;
	private Trace trace = null;
	private CommonOE common = null;
	/**
	 * Copied from the verbose flag; it decides whether detailOut prints, while out always prints.
	 */
	private boolean detail = false;

	/**
	 * Only stores the flags and the CommonOE that supplies the object store, the configuration
	 * file name and the library directory; no connection is made here.
	 */
	public Deployer(boolean redeploy, boolean verbose, CommonOE commonOE, boolean planA)
	{
		this.trace = Trace.getInstance();
		this.redeploy = redeploy;
		this.common = commonOE;
		this.detail = verbose;
	}

	public void deploy(String clientSecret, String adminsGroup, String usersGroup)
	{
		trace.traceDetail("Deployer.deploy, redeploy="+redeploy+", adminsGroup="+adminsGroup+", usersGroup="+usersGroup);
		// deploy takes the store from common without calling connectToObjectStore, so the caller
		// must already have connected, unlike deployConfig and updateClientSecret which connect
		// themselves.
		this.objectStore = this.common.getObjectStore();
		trace.traceDetail("Deployer.obtained object store: "+this.objectStore.get_SymbolicName());
		// The returned pair holds the parsed configuration first and the raw file text second; the
		// raw JSON text is what gets written onto the configuration instance.
		Object[] cfg = loadConfigFromFile(clientSecret);
		IVSConfiguration config = (IVSConfiguration) cfg[0];
		String configJSON = (String) cfg[1];

		trace.traceDetail("Deployer.get admins and users groups");

		// Both groups are fetched by the given names through the domain's connection and become
		// grantees in the class and instance ACLs built below.
		Group admins = Factory.Group.fetchInstance( this.objectStore.get_Domain().getConnection(), adminsGroup, null);
		Group users = Factory.Group.fetchInstance( this.objectStore.get_Domain().getConnection(), usersGroup, null);
		trace.traceDetail("Deployer.admins=" + admins.get_Name() + ", users=" + users.get_Name());

		// The connected user is placed first in every ACL built here, with the admin access masks,
		// so the deploying account keeps full access to what it creates.
		User cuser = Factory.User.fetchCurrent( this.objectStore.get_Domain().getConnection(), null);
		trace.traceDetail("Deployer.current user="+cuser.get_Name());

		if( this.redeploy == false)
		{
			trace.traceDetail("Deployer.create and populate configuration class");
			createAndPopulateConfiguration(config, configJSON, clientSecret, admins, users, cuser);

			trace.traceDetail("Deployer.create video info class");
			// IBMVideoInfo must exist before the upload queue entry class is built, because that
			// class's IVSVideoInfoObject property looks IBMVideoInfo up by name as its required
			// class.
			createVideoInfoClass(admins, users, cuser);
			out("Created IBM Video Info Object class (IBMVideoInfo)");

			trace.traceDetail("Deployer.create upload queue entry class");
			createUploadQueueEntryClass(admins, users, cuser);
			out("Created Upload Queue Entry class (IVSUploadQueueEntry)");

			trace.traceDetail("Deployer.create deletion queue entry class");
			createDeleteQueueEntryClass(admins, users, cuser);
			out("Creating Deletion Queue Entry class (IVSDeleteQueueEntry)");

		}

		trace.traceDetail("Deployer.create code module");
		// The code module is created without checking for an existing one; the returned module is
		// handed to every action below so they all load their handler classes from it.
		CodeModule cm = _createCodeModule( admins, cuser);
		out("Created code module (IVSIntegration Code Module)");

		trace.traceDetail("Deployer.create upload sweep action");
		// Each sweep action is created before its sweep because the sweep holds a reference to the
		// action; the sweeps target the queue entry classes created above.
		CmSweepAction uploadSweepAction = createUploadSweepAction( cm, admins, cuser);
		out("Created Video Upload Sweep Action (IVS Upload Queue Sweep Action)");

		trace.traceDetail("Deployer.create upload queue sweep");
		createUploadSweep( uploadSweepAction, admins, cuser);
		out("Created Video Upload Queue Sweep (IVS Upload Queue Sweep)");

		trace.traceDetail("Deployer.create deletion sweep action");
		CmSweepAction deleteSweepAction = createDeleteSweepAction( cm, admins, cuser);
		out("Created Video Delete Sweep Action (IVS Delete Queue Sweep Action)");

		trace.traceDetail("Deployer.create deletion queue sweep");
		createDeleteSweep( deleteSweepAction, admins, cuser);
		out("Created Video Delete Queue Sweep (IVS Delete Queue Sweep)");

		trace.traceDetail("Deployer.create IVS event action");
		// Only the event action object is created; no subscription tying it to a class is made in
		// this method.
		createIVSEventHandler( cm, admins, cuser);
		out("Created IVS Event Action (IVS Event Action)");

		trace.traceDetail("Deployer.create IVS upload job sweep action");
		// The job and prune actions are created as sweep actions alone; no sweep referencing them
		// is created here.
		createJobSweepAction( cm, admins, cuser);
		out("Created IVS Upload Job Sweep Action (IVS Upload Job Sweep Action)");

		trace.traceDetail("Deployer.create IVS prune job sweep action");
		createPruneJobSweepAction( cm, admins, cuser);
		out("Created IVS Prune Job Sweep Action (IVS Prune Job Sweep Action)");

		return;
	}

	/**
	 * Reads the whole file named by common.configObjectFilename as text and parses it with
	 * IVSConfiguration.jsonToInstance, passing the secret along; a missing or unreadable file
	 * surfaces as the RuntimeException thrown by fileToString.
	 */
	private Object[] loadConfigFromFile(String clientSecret)
	{
		trace.traceDetail("Deployer.loadConfiguration get configuration json: " + this.common.configObjectFilename);
		String json = fileToString( this.common.configObjectFilename);
		trace.traceDetail("Deployer.json obtained");

		IVSConfiguration config = IVSConfiguration.jsonToInstance(this.trace, json, clientSecret);
		trace.traceDetail("Deployer." + config.toString());
		out("loaded configuration JSON from file: " + this.common.configObjectFilename);
		return new Object[] {config, json};
	}

	/**
	 * Builds the IVSConfiguration class with a long string and a binary property, then creates one
	 * instance under the fixed ConfigurationInstanceId; the class is reused if present, but the
	 * instance is always created new.
	 */
	private CmAbstractPersistable createAndPopulateConfiguration(IVSConfiguration config, String configJSON, String clientSecret, Group admins, Group users, User cuser)
	{
		trace.traceDetail("Deployer.createAndPopulateConfiguration");
		ClassDefinition subclass = createSubclass( "CmAbstractPersistable", "IVSConfiguration", admins, users, cuser);
		trace.traceDetail("Deployer.createConfigurationClass created subclass");
		// The template uses a long column so the JSON text is not held to the short string column
		// size; the class-level property then caps it at 8192 characters.
		PropertyTemplateString configProp = createPropertyTemplateString( "IVSConfigurationData", true);
		trace.traceDetail("Deployer.createConfigurationClass created template: IVSConfigurationData");
		addPropertyToClass( subclass, configProp, Integer.valueOf(8192));
		trace.traceDetail("Deployer.createConfigurationClass added property: " + configProp.get_SymbolicName());
		// The secret template holds at most 512 bytes and is marked read-protected.
		PropertyTemplateBinary keyProp = createPropertyTemplateBinary("IVSClientSecret", 512, true);
		addPropertyToClass( subclass, keyProp);
		out("Created IVSConfiguration class");

		CmAbstractPersistable configObj = Factory.CmAbstractPersistable.createInstance(this.objectStore, "IVSConfiguration", IVSConstants.ConfigurationInstanceId);

		configObj.getProperties().putValue("IVSConfigurationData", configJSON);
		// The secret is stored as the bytes returned by CommonOE.encode, the same form
		// setClientSecret writes, so both paths leave the property in one format.
		byte[] encoded = CommonOE.encode( clientSecret);
		configObj.getProperties().putValue("IVSClientSecret", encoded);

		configObj.save( RefreshMode.REFRESH);
		out("Populated configuration instance: " + IVSConstants.ConfigurationInstanceId);
		return configObj;
	}
	
	/**
	 * Reconnects, then overwrites IVSConfigurationData on the existing configuration instance with
	 * the current file content; it throws if that instance does not exist.
	 */
	public void deployConfig()
	{
		this.common.connectToObjectStore();
		this.objectStore = this.common.getObjectStore();
		loadConfiguration();
	}

	/**
	 * Reconnects and replaces only the stored client secret on the existing configuration
	 * instance, leaving the JSON untouched.
	 */
	public void updateClientSecret( String clientSecret)
	{
		this.common.connectToObjectStore();
		this.objectStore = this.common.getObjectStore();
		setClientSecret( clientSecret);
	}

	/**
	 * Removes everything deploy creates: actions and sweeps first, since they reference the code
	 * module, then the module itself, then classes and property templates; a missing module is
	 * simply skipped.
	 */
	public void deleteAllMetadata() 
	{
		this.common.connectToObjectStore();
		this.objectStore = this.common.getObjectStore();
		out("Cleanup actions and sweeps");
		cleanupActionsAndSweeps();
		detailOut("--- Deleted actions and sweeps");

		// delete existing code module
		IndependentlyPersistableObject cmex = getObjectById( "CodeModule", IVSConstants.CodeModuleId);
		if (cmex != null)
		{
			cmex.delete();
			// delete only marks the object for deletion; the following save is what sends the
			// deletion to the server.
			cmex.save( RefreshMode.NO_REFRESH);
			detailOut("--- Deleted existing code module");
		}
		out("Cleanup metadata");
		cleanupMetadata();

	}

	/**
	 * Refuses to run unless the code module exists, throwing before anything is deleted, so a
	 * store that was never deployed is left unchanged.
	 */
	public void upgrade(String adminsGroup, String usersGroup) 
	{
		trace.traceDetail("Deployer.upgrade");

		// Unlike the other public entry points, upgrade does not connect; it uses whatever store
		// common already holds.
		this.objectStore = this.common.getObjectStore();

		// does the existing code module exist?
		IndependentlyPersistableObject cmex = getObjectById( "CodeModule", IVSConstants.CodeModuleId);
		if (cmex == null)
		{
			throw new RuntimeException("Deployer.The code module doesn't exist: " + IVSConstants.CodeModuleId);
		}

		detailOut("Cleanup actions, sweeps, and delete the existing code module");
		cleanupActionsAndSweeps();
		detailOut("--- Deleted actions and sweeps");
		
		// delete existing code module
		cmex.delete();
		cmex.save( RefreshMode.NO_REFRESH);
		detailOut("--- Deleted existing code module");

		// redeploy code module
		this.redeploy = true;
		// The secret is null on this path; with redeploy set, the configuration instance is not
		// touched, though loadConfigFromFile still reads and parses the file with a null secret.
		deploy(null, adminsGroup, usersGroup);
	}

	/**
	 * Public wrapper that sets the object store and creates a new module without deleting or
	 * checking for an existing one.
	 */
	public void createCodeModule(Group admins, User cuser) 
	{
		out("--create code module--");
		trace.traceDetail("Deployer.deploy");
		this.objectStore = this.common.getObjectStore();
		trace.traceDetail("Deployer.obtained object store: "+this.objectStore.get_SymbolicName());
		_createCodeModule( admins, cuser);
	}
	
	/**
	 * Finds or creates the root-level CodeModules folder, builds a checked-in code module whose
	 * content is every file in the library directory, and files it into that folder.
	 */
	private CodeModule _createCodeModule( Group admins, User cuser) 
	{
		// Retrieve the sub-folder for the code module
		// Make sure the folder exists in the form of this path: /CodeModules
		Folder cmFolder = null;
		Folder root = this.objectStore.get_RootFolder();
		// Only direct children of the root folder are scanned, and the name match ignores case, so
		// a folder named codemodules is reused rather than a second one created.
		Iterator<Folder> subFolders = root.get_SubFolders().iterator();	
		while(subFolders.hasNext())
		{
			Folder sub = subFolders.next();
			if (sub.get_FolderName().compareToIgnoreCase("CodeModules") == 0)
			{
				cmFolder = sub;
				break;
			}
		}

		// The folder is created only when no child matched; it is saved with REFRESH before the
		// module is filed into it.
		if (cmFolder == null)
		{
			cmFolder = Factory.Folder.createInstance( this.objectStore, "Folder");
			cmFolder.set_Parent(root);
			cmFolder.set_FolderName("CodeModules");
			cmFolder.save( RefreshMode.REFRESH);
			out("--- Created sub-folder for code modules: "+cmFolder.get_FolderName());
		}

		CodeModule cm = Factory.CodeModule.createInstance( this.objectStore, "CodeModule", IVSConstants.CodeModuleId);
		cm.getProperties().putObjectValue( "DocumentTitle", "IVSIntegration Code Module");

		// Attach the jar files as ContentElements 
		ContentElementList contentElements = Factory.ContentElement.createList();
		File libraryDir = new File(this.common.libraryDirectory);
		// list returns bare names, not paths, and returns null when the directory does not exist,
		// in which case the loop below throws; every entry is attached as a jar whatever its
		// extension.
		String[] files = libraryDir.list();
		
		// Keys are file names, so the TreeMap attaches content elements in sorted name order, for
		// example a.jar before b.jar, whatever order list returned them in.
		TreeMap<String, String> map = new TreeMap<String, String>();
		for(int i=0, n=files.length ; i<n ; i++)
		{
			// getName reduces the entry to its bare name, which is then joined to libraryDirectory
			// with the platform separator to form the path that is opened.
			File f = new File(files[i]);
			String filepath = this.common.libraryDirectory + File.separator + f.getName();
			map.put( f.getName(), filepath);
		}
		
		Iterator<String> it = map.keySet().iterator();
		while(it.hasNext())
		{
			String filename = it.next();
			String filepath = map.get( filename);
			attachContentElement( contentElements, filepath, "application/java-archive", filename);
		}
		
		cm.set_ContentElements( contentElements);
		// The check-in and the permissions set next are both sent to the server by the single save
		// that follows.
		cm.checkin( AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
		cm.set_Permissions( buildInstanceACL( admins, null, cuser));
		cm.save( RefreshMode.REFRESH);
		detailOut("--- Created code module " + cm.getProperties().getStringValue("DocumentTitle"));

		// File the object in the selected folder
		Folder folder = Factory.Folder.fetchInstance( this.objectStore, "/CodeModules", null);
		// AUTO_UNIQUE lets the server alter the containment name if that name is already taken in
		// the folder, and the folder does not become the module's security parent.
		DynamicReferentialContainmentRelationship drcr = (DynamicReferentialContainmentRelationship) folder.file( cm, AutoUniqueName.AUTO_UNIQUE, "Java Event Handlers", DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE);
		drcr.save( RefreshMode.NO_REFRESH);
		detailOut("--- Filed code module in proper folder");
		
		return cm;
	}

	/**
	 * filename is the full path to open and retrievalName the bare name shown on the content
	 * element; a failure to open the file is rethrown as a RuntimeException that keeps the
	 * original cause.
	 */
	private void attachContentElement(ContentElementList celist, String filename, String mimetype, String retrievalName)
	{
		detailOut("--- Attach ContentElement: " + filename + " [" + mimetype + "]");
		File f = new File( filename);
		ContentTransfer ct = Factory.ContentTransfer.createInstance();
		try
		{
			FileInputStream fis = new FileInputStream( f);
			ct.setCaptureSource( fis);
			ct.set_ContentType( mimetype);
			ct.set_RetrievalName( retrievalName);
		}
		catch(Exception e)
		{
			throw new RuntimeException("--- Failed to open code module source file: " + e.getLocalizedMessage(), e);
		}
		celist.add( ct);
	}
	
	/**
	 * Runs a query for the given class with a matching Id and returns the first object found, or
	 * null when none matches; callers use the null result to decide between reuse and creation or
	 * to skip a deletion.
	 */
	private IndependentlyPersistableObject getObjectById( String className, Id id)
	{
		String sql = "SELECT * From " + className + " WHERE Id = '" + id.toString() + "'";
		SearchScope ss = new SearchScope( this.objectStore);
		IndependentObjectSet objs = ss.fetchObjects( new SearchSQL( sql), null, null, false);
		
		trace.traceDetail("Deployer.getObjectById, className="+className+", id="+id);
		trace.traceDetail("Deployer.SQL: "+sql);
		
		Iterator<IndependentlyPersistableObject> it = objs.iterator();
		if( it.hasNext())
		{
			IndependentlyPersistableObject obj = it.next();
			trace.traceDetail("Deployer.getObjectById obtained object: "+obj.toString());
			return obj;
		}
		else
		{
			trace.traceDetail("Deployer.getObjectById NOT FOUND, className="+className+", id="+id);
			return null;
		}
	}

	/**
	 * Errors while adding its properties are only reported, so the index step below still runs
	 * against the class. A class that could not be created stops the deploy.
	 */
	private void createVideoInfoClass(Group admins, Group users, User cuser)
	{
		trace.traceDetail("Deployer.createVideoInfoClass");
		ClassDefinition subclass = null;
		try
		{		
			subclass = createSubclass( "CmAbstractPersistable", "IBMVideoInfo", admins, users, cuser);
			
			// IVSSourceDocument is an object-valued property restricted, through its required
			// class, to Document objects.
			PropertyTemplateObject sourceDocProp = createPropertyTemplateObject("IVSSourceDocument");
			ClassDefinition reqClass = getClassDefinitionByName( "Document");
			addPropertyToClass( subclass, sourceDocProp, reqClass);
			
			PropertyTemplateString docIDProp = createPropertyTemplateString( "IVSDocumentID", false);
			addPropertyToClass( subclass, docIDProp);

			PropertyTemplateString channelIDProp = createPropertyTemplateString( "IVSChannelID", false);
			addPropertyToClass( subclass, channelIDProp);
			
			PropertyTemplateString videoIDProp = createPropertyTemplateString( "IVSVideoID", false);
			addPropertyToClass( subclass, videoIDProp);

			PropertyTemplateString videoStatusProp = createPropertyTemplateString( "IVSVideoStatus", false);
			addPropertyToClass( subclass, videoStatusProp);
		}
		catch(Exception e)
		{
			
			out("--- Error in creating IBM Video Info Object class (IBMVideoInfo) " + e.getLocalizedMessage());
			if (subclass == null)
				throw new RuntimeException("Deployer.Failed to create IBMVideoInfo class: " + e.getLocalizedMessage(), e);
		}
		
                
		// Add a unique index on the IVSSourceDocument column of the IBMVideoInfo table
		subclass.refresh();

		trace.traceDetail("Deployer.creating index: ivsdocidindex");
		try
		{
                    String columnName = null;
                    // The table definition is read after the class refresh so that the columns
                    // just added for the new properties are visible.
                    TableDefinition table = subclass.get_TableDefinition();
                    ColumnDefinitionList coldefs = table.get_ColumnDefinitions();
                    // Column names are generated by the server, so the column is found by a
                    // case-insensitive suffix match on the property name; the first matching
                    // column is used.
                    for(int i=0 ; i<coldefs.size() ; i++)
                    {
                        ColumnDefinition col = (ColumnDefinition) coldefs.get(i);
                        trace.traceDetail("ColumnDefinition["+i+"] "+col.get_ColumnName());
                        if( col.get_ColumnName().toLowerCase().endsWith("IVSSourceDocument".toLowerCase()))
                        {
                            columnName = col.get_ColumnName();
                            trace.traceDetail("Deployer.columnName: "+columnName);
                            break;
                        }
                    }// for
			
                    // If no column matched, the exception thrown here is caught below and
                    // rewrapped with the index failure message.
                    if( columnName == null)
                    {
                        throw( new RuntimeException( "Deployer.column [IVSSourceDocument] not found on table [" + table.get_Name() + "]"));
                    }
			
                    CmIndexedColumn col = Factory.CmIndexedColumn.createInstance();
                    col.set_ColumnName( columnName);
                    col.set_SortOrder( SortOrder.ASCENDING);

                    CmIndexedColumnList cols = Factory.CmIndexedColumn.createList();
                    cols.add(col);

                    CmIndexDefinition index = Factory.CmIndexDefinition.createInstance();
                    index.set_IndexName("ivsdocidindex");
                    // A unique index means each source document can be referenced by at most one
                    // IBMVideoInfo object.
                    index.set_RequiresUniqueElements( true);
                    index.set_ForCaseInsensitiveSearch(false);
                    index.set_IndexedColumns(cols);

                    // The new index is appended to the table's existing index list and the whole
                    // list is written back before the table is saved.
                    CmIndexDefinitionList indexes = table.get_IndexDefinitions();
                    indexes.add(index);

                    table.set_IndexDefinitions(indexes);
		
                    // Save changes to the object store.
                    table.save(RefreshMode.REFRESH);
			
		}
		catch(Exception e)
		{
                    throw( new RuntimeException("Failed to create index on IBMVideoInfo : "+e.getLocalizedMessage(), e));
                }

	}
	
	/**
	 * Every error is printed and swallowed here, so deploy goes on to create the delete sweep even
	 * when this class could not be built.
	 */
	private void createDeleteQueueEntryClass(Group admins, Group users, User cuser)
	{
		try
		{
			ClassDefinition subclass = createSubclass( "CmAbstractQueueEntry", "IVSDeleteQueueEntry", admins, users, cuser);
			
			// Unlike the upload entry, this class keeps the video info object's identity only as a
			// string property, with no object reference to IBMVideoInfo.
			PropertyTemplateString sourceDocProp = createPropertyTemplateString("IVSVideoInfoObjectID", false);
			addPropertyToClass( subclass, sourceDocProp);
			
			PropertyTemplateString videoDocIdProp = createPropertyTemplateString("IVSDocumentID", false);
			addPropertyToClass( subclass, videoDocIdProp);
			
			PropertyTemplateString channelIDProp = createPropertyTemplateString( "IVSChannelID", false);
			addPropertyToClass( subclass, channelIDProp);
			
			PropertyTemplateString videoIDProp = createPropertyTemplateString( "IVSVideoID", false);
			addPropertyToClass( subclass, videoIDProp);
			
			PropertyTemplateString videoStatusProp = createPropertyTemplateString( "IVSVideoStatus", false);
			addPropertyToClass( subclass, videoStatusProp);
			
		}
		catch (Exception e)
		{
			out("--- Error in creating Delete Queue Entry class (IVSDeleteQueueEntry) " + e.getLocalizedMessage());
		}

	}
	
	/**
	 * Errors are printed and swallowed, as in the delete queue entry class, so deploy continues
	 * with later steps.
	 */
	private void createUploadQueueEntryClass(Group admins, Group users, User cuser)
	{
		try
		{
			ClassDefinition subclass = createSubclass( "CmAbstractQueueEntry", "IVSUploadQueueEntry", admins, users, cuser);
			
			PropertyTemplateObject sourceDocProp = createPropertyTemplateObject("IVSVideoInfoObject");
			// If IBMVideoInfo is not found the lookup returns null, and addPropertyToClass then
			// adds the property without a required class.
			ClassDefinition reqClass = getClassDefinitionByName( "IBMVideoInfo");
			addPropertyToClass( subclass, sourceDocProp, reqClass);
			
			PropertyTemplateString sourceDocIDProp = createPropertyTemplateString("IVSVideoInfoObjectID", false);
			addPropertyToClass( subclass, sourceDocIDProp);
			
			PropertyTemplateString docIDProp = createPropertyTemplateString("IVSDocumentID", false);
			addPropertyToClass( subclass, docIDProp);

			PropertyTemplateString videoStatusProp = createPropertyTemplateString( "IVSVideoStatus", false);
			addPropertyToClass( subclass, videoStatusProp);
			
		}
		catch (Exception e)
		{
			out("--- Error in creating Upload Queue Entry class (IVSUploadQueueEntry) " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Returns an existing class with the same symbolic name unchanged, without updating its
	 * permissions; otherwise subclasses the named base class, gives it a display name in the
	 * store's locale and, when a user is given, sets both class and default instance ACLs.
	 */
	private ClassDefinition createSubclass( String baseClassName, String subclassName, Group admins, Group users, User user)
	{
		// check for existence of subclass
		ClassDefinition exsub = getClassDefinitionByName( subclassName);
		if( exsub != null)
		{
			detailOut("--- Subclass (" + exsub.get_SymbolicName() + ") : " + exsub.get_Id() + " already exists. Skip creating the subclass.");
			return exsub;
		}
		
		try
		{
			ClassDefinition base = getClassDefinitionByName( baseClassName);
			trace.traceDetail("Deployer.createSubclass obtained class definition: "+base.get_SymbolicName());
			ClassDefinition sub = base.createSubclass();
			trace.traceDetail("Deployer.createSubclass created subclass: "+subclassName);

			// Specify the application-friendly class name.
			LocalizedString objLocStr = Factory.LocalizedString.createInstance();
			objLocStr.set_LocalizedText( subclassName);
			trace.traceDetail( "Deployer.objectStore.get_LocaleName()="+objectStore.get_LocaleName());
			objLocStr.set_LocaleName( objectStore.get_LocaleName());
			sub.set_DisplayNames( Factory.LocalizedString.createList());
			sub.get_DisplayNames().add( objLocStr);

			// specify the permissions if necessary
			if(user == null)
			{
				trace.traceDetail("Deployer.createSubclass using default permissions");
			}
			else
			{
				// Two lists are built: acl protects the class definition itself and defacl becomes
				// the default ACL of new instances; the user starts both with admin access masks.
				AccessPermissionList acl = CommonOE.createACE( user.get_DistinguishedName(), IVSConstants.adminClassDefAccess);
				AccessPermissionList defacl = CommonOE.createACE( user.get_DistinguishedName(), IVSConstants.adminInstanceAccess);

				if(admins != null)
				{
					CommonOE.addACE( admins.get_DistinguishedName(), IVSConstants.adminClassDefAccess, acl);
					CommonOE.addACE( admins.get_DistinguishedName(), IVSConstants.adminInstanceAccess, defacl);
				}
				if(users != null)
				{
					CommonOE.addACE( users.get_DistinguishedName(), IVSConstants.userClassDefAccess, acl);
					CommonOE.addACE( users.get_DistinguishedName(), IVSConstants.userInstanceAccess, defacl);
				}
				sub.set_Permissions( acl);

				// CREATOR-OWNER is added only to the instance defaults, so whoever creates an
				// instance gets the admin class-definition mask on it.
				CommonOE.addACE( "#CREATOR-OWNER", IVSConstants.adminClassDefAccess, defacl);
				sub.set_DefaultInstancePermissions( defacl);
			}

			// save the class to object store
			sub.save( RefreshMode.REFRESH);
			detailOut("--- Created  class ("+sub.getClass().getSimpleName()+")");

			return sub;
		}
		catch( Exception e)
		{
			// The failure is logged and rethrown wrapped, so deploy stops here unless a caller
			// catches it, as the queue entry methods do.
			trace.logError("Deployer.Failed to create subclass: "+baseClassName + "/" + subclassName + " <> " + e.getLocalizedMessage());
			throw(new RuntimeException(e));
		}
	}

	/**
	 * Returns the existing action if one has this Id; otherwise creates it with no try block, so a
	 * failed save propagates and stops deploy.
	 */
	private CmSweepAction createJobSweepAction( CodeModule cm, Group admins, User cuser)
	{
		// check for existence of objectstore non-singleton first
		IndependentlyPersistableObject exs = getObjectById( "CmSweepAction", IVSConstants.JobActionId);
		if (exs != null)
			return (CmSweepAction) exs;

		CmSweepAction action = Factory.CmSweepAction.createInstance( this.objectStore, "CmSweepAction", IVSConstants.JobActionId);
		action.set_DisplayName("IVS Upload Job Sweep Action");
		action.set_DescriptiveText("IVS Upload Job Sweep Action");
		action.set_ProgId("com.ibm.internal.cpe.ivs.IVSJobSweepHandler");
		action.set_CodeModule( cm);

		action.set_Permissions( buildInstanceACL( admins, null, cuser));
		action.save( RefreshMode.REFRESH);
		out("Created "+action.get_DisplayName());
		return action;
	}

	private CmSweepAction createPruneJobSweepAction( CodeModule cm, Group admins, User cuser)
	{
		// check for existence of objectstore non-singleton first
		IndependentlyPersistableObject exs = getObjectById( "CmSweepAction", IVSConstants.PruneJobActionId);
		if (exs != null)
			return (CmSweepAction) exs;

		CmSweepAction action = Factory.CmSweepAction.createInstance( this.objectStore, "CmSweepAction", IVSConstants.PruneJobActionId);
		action.set_DisplayName("IVS Prune Job Sweep Action");
		action.set_DescriptiveText("IVS Prune Job Sweep Action");
		action.set_ProgId("com.ibm.internal.cpe.ivs.IVSPruneSweepHandler");
		action.set_CodeModule( cm);

		action.set_Permissions( buildInstanceACL( admins, null, cuser));
		action.save( RefreshMode.REFRESH);
		out("Created "+action.get_DisplayName());
		return action;
	}

	/**
	 * Queries ClassDefinition by symbolic name with a page size of 1 and returns the first result,
	 * or null if no class has that name.
	 */
	private ClassDefinition getClassDefinitionByName( String className)
	{
		ClassDefinition cd = null;
		SearchScope ss = new SearchScope( this.objectStore);
		EngineCollection ec = ss.fetchObjects( new SearchSQL( "SELECT * FROM ClassDefinition WHERE SymbolicName = '" + className + "'"), new Integer( 1), null, null);
		Iterator it = ec.iterator();
		if( it.hasNext())
		{
			cd = (ClassDefinition) it.next();
		}
		return cd;
	}

	/**
	 * A max length of 0 means no maximum is set on the template.
	 */
	private PropertyTemplateString createPropertyTemplateString( String name, boolean useLongColumn)
	{
		return createPropertyTemplateString( name, useLongColumn, 0);
	}
	
	private PropertyTemplateString createPropertyTemplateString( String name, boolean useLongColumn, int maxLength)
	{
		// An existing template is returned as is, even if its long-column or length settings
		// differ; a template of another type with this name makes the cast throw
		// ClassCastException.
		PropertyTemplateString template = (PropertyTemplateString) getPropertyTemplateByName( name);
		if (template != null)
			return template;

		PropertyTemplateString pt = Factory.PropertyTemplateString.createInstance( this.objectStore);

		// Specify the application-friendly property name.
		LocalizedString objLocStr = Factory.LocalizedString.createInstance();
		objLocStr.set_LocalizedText( name);
		objLocStr.set_LocaleName( this.objectStore.get_LocaleName());
		pt.set_DisplayNames( Factory.LocalizedString.createList());
		pt.get_DisplayNames().add( objLocStr);

		// In most cases, set the cardinality to single.
		pt.set_Cardinality( Cardinality.SINGLE);
		if (useLongColumn)
		{
			pt.set_UsesLongColumn( true);
		}
		// Only a positive length is applied; zero or negative leaves the server's default maximum.
		if (maxLength > 0)
		{
			pt.set_MaximumLengthString( maxLength);
		}

		// Save the property template.
		pt.save( RefreshMode.REFRESH);
		out("    Created " + pt.get_SymbolicName() + " property template");
		return (pt);
	}
	
	/**
	 * Same find-or-create pattern as the string template, producing a single-valued object
	 * template with no length settings.
	 */
	public PropertyTemplateObject createPropertyTemplateObject( String name)
	{
		PropertyTemplateObject template = (PropertyTemplateObject) getPropertyTemplateByName( name);
		if (template != null)
			return template;

		PropertyTemplateObject pt = Factory.PropertyTemplateObject.createInstance( this.objectStore);
		
		// Specify the application-friendly property name.
		LocalizedString objLocStr = Factory.LocalizedString.createInstance();
		objLocStr.set_LocalizedText( name);
		objLocStr.set_LocaleName( this.objectStore.get_LocaleName());
		pt.set_DisplayNames( Factory.LocalizedString.createList());
		pt.get_DisplayNames().add( objLocStr);
		
		// In most cases, set the cardinality to single.
		pt.set_Cardinality( Cardinality.SINGLE);
		
		// Save the property template.
		pt.save( RefreshMode.REFRESH);
		out("    Created " + pt.get_SymbolicName() + " property template");
		return (pt);
	}

	/**
	 * Same find-or-create pattern, producing a single-valued Id template.
	 */
	public PropertyTemplateId createPropertyTemplateId( String name)
	{
		PropertyTemplateId template = (PropertyTemplateId) getPropertyTemplateByName( name);
		if (template != null)
			return template;

		PropertyTemplateId pt = Factory.PropertyTemplateId.createInstance( this.objectStore);
		
		// Specify the application-friendly property name.
		LocalizedString objLocStr = Factory.LocalizedString.createInstance();
		objLocStr.set_LocalizedText( name);
		objLocStr.set_LocaleName( this.objectStore.get_LocaleName());
		pt.set_DisplayNames( Factory.LocalizedString.createList());
		pt.get_DisplayNames().add( objLocStr);
		
		// In most cases, set the cardinality to single.
		pt.set_Cardinality( Cardinality.SINGLE);
		
		// Save the property template.
		pt.save( RefreshMode.REFRESH);
		out("    Created " + pt.get_SymbolicName() + " property template");
		return (pt);
	}
	
	/**
	 * Same find-or-create pattern; unlike the string template, the binary maximum length is always
	 * applied, and read protection only when requested.
	 */
	public PropertyTemplateBinary createPropertyTemplateBinary( String name, int maxLength, boolean readProtected)
	{
		PropertyTemplateBinary template = (PropertyTemplateBinary) getPropertyTemplateByName( name);
		if (template != null)
			return template;

		PropertyTemplateBinary pt = Factory.PropertyTemplateBinary.createInstance( this.objectStore);
		
		// Specify the application-friendly property name.
		LocalizedString objLocStr = Factory.LocalizedString.createInstance();
		objLocStr.set_LocalizedText( name);
		objLocStr.set_LocaleName( this.objectStore.get_LocaleName());
		pt.set_DisplayNames( Factory.LocalizedString.createList());
		pt.get_DisplayNames().add( objLocStr);
		
		// In most cases, set the cardinality to single.
		pt.set_Cardinality( Cardinality.SINGLE);
		pt.set_MaximumLengthBinary( maxLength);
		if (readProtected)
		{
			pt.set_IsReadProtected( true);
		}
		
		// Save the property template.
		pt.save( RefreshMode.REFRESH);
		out("    Created " + pt.get_SymbolicName() + " property template");
		return (pt);
	}

	/**
	 * Returns the first PropertyTemplate whose symbolic name matches, or null; callers use the
	 * null result to decide whether to create a template.
	 */
	public PropertyTemplate getPropertyTemplateByName( String name)
	{
		PropertyTemplate pd = null;
		SearchScope ss = new SearchScope( this.objectStore);
		EngineCollection ec = ss.fetchObjects( new SearchSQL( "SELECT * FROM PropertyTemplate WHERE SymbolicName = '" + name + "'"), null, null, null);
		Iterator it = ec.iterator();
		if( it.hasNext())
		{
			pd = (PropertyTemplate) it.next();
		}
		return pd;
	}

	/**
	 * Passing null leaves the class property without its own string length limit.
	 */
	private boolean addPropertyToClass( ClassDefinition cd, PropertyTemplateString pt)
	{
		return addPropertyToClass( cd, pt, null);
	}
	
	/**
	 * Creates a class property definition from the template, appends it to the class's definitions
	 * and saves the whole class; E_NOT_UNIQUE is taken to mean the property is already on the
	 * class and returns false, while any other engine error is rethrown.
	 */
	private boolean addPropertyToClass( ClassDefinition cd, PropertyTemplateString pt, Integer maxStringLength)
	{
		PropertyDefinitionString pd = (PropertyDefinitionString) pt.createClassProperty();
		if (maxStringLength != null)
		{
			pd.set_MaximumLengthString( maxStringLength.intValue());
		}
		PropertyDefinitionList propDefs = cd.get_PropertyDefinitions();
		propDefs.add(pd);
		try
		{
			cd.save( RefreshMode.REFRESH);
			detailOut("--- Added property (" + pt.get_Name() + ") to the class (" + cd.get_Name() + ")");
			return true;
		}
		catch(EngineRuntimeException e)
		{
			if (e.getExceptionCode() == ExceptionCode.E_NOT_UNIQUE)
			{
				detailOut("--- Property (" + pt.get_Name() + ") already exist. Skip adding it to the class (" + cd.get_Name() + ")");
				return false;
			}
			else
			{
				throw e;
			}
		}
	}

	/**
	 * Same add-and-save pattern for object properties; the required class, when given, limits
	 * which class of object the property can reference.
	 */
	public boolean addPropertyToClass( ClassDefinition cd, PropertyTemplateObject pt, ClassDefinition requiredClass)
	{
		PropertyDefinitionObject pd = (PropertyDefinitionObject) pt.createClassProperty();
		if( requiredClass != null)
		{
			pd.set_RequiredClassId( requiredClass.get_Id());
		}
		PropertyDefinitionList propDefs = cd.get_PropertyDefinitions();
		propDefs.add( pd);
		try
		{
			cd.save( RefreshMode.REFRESH);
			detailOut("--- Added property (" + pt.get_Name() + ") to the class (" + cd.get_Name() + ")");
			return false;
		}
		catch(EngineRuntimeException e)
		{
			if (e.getExceptionCode() == ExceptionCode.E_NOT_UNIQUE)
			{
				detailOut("--- Property (" + pt.get_Name() + ") already exist. Skip adding it to the class (" + cd.get_Name() + ")");
				return false;
			}
			else
			{
				throw e;
			}
		}
	}
	
	/**
	 * Same add-and-save pattern for Id properties, with E_NOT_UNIQUE reported as already present
	 * and other engine errors rethrown.
	 */
	public boolean addPropertyToClass( ClassDefinition cd, PropertyTemplateId pt)
	{
		PropertyDefinitionId pd = (PropertyDefinitionId) pt.createClassProperty();

		PropertyDefinitionList propDefs = cd.get_PropertyDefinitions();
		propDefs.add( pd);
		try
		{
			cd.save( RefreshMode.REFRESH);
			detailOut("--- Added property (" + pt.get_Name() + ") to the class (" + cd.get_Name() + ")");
			return false;
		}
		catch(EngineRuntimeException e)
		{
			if (e.getExceptionCode() == ExceptionCode.E_NOT_UNIQUE)
			{
				detailOut("--- Property (" + pt.get_Name() + ") already exist. Skip adding it to the class (" + cd.get_Name() + ")");
				return false;
			}
			else
			{
				throw e;
			}
		}
	}

	/**
	 * Same add-and-save pattern for binary properties, with E_NOT_UNIQUE reported as already
	 * present and other engine errors rethrown.
	 */
	public boolean addPropertyToClass( ClassDefinition cd, PropertyTemplateBinary pt)
	{
		PropertyDefinitionBinary pd = (PropertyDefinitionBinary) pt.createClassProperty();

		PropertyDefinitionList propDefs = cd.get_PropertyDefinitions();
		propDefs.add( pd);
		try
		{
			cd.save( RefreshMode.REFRESH);
			detailOut("--- Added property (" + pt.get_Name() + ") to the class (" + cd.get_Name() + ")");
			return false;
		}
		catch (EngineRuntimeException e)
		{
			if (e.getExceptionCode() == ExceptionCode.E_NOT_UNIQUE)
			{
				detailOut("--- Property (" + pt.get_Name() + ") already exist. Skip adding it to the class (" + cd.get_Name() + ")");
				return false;
			}
			else
			{
				throw e;
			}
		}
	}

	/**
	 * Starts the list with the current user at admin instance access, then adds the groups that
	 * are non-null; every caller here passes null for users, so only the current user and admins
	 * are granted access.
	 */
	private AccessPermissionList buildInstanceACL( Group admins, Group users, User cuser)
	{
		trace.traceDetail("Deployer.buildInstanceACL");
		AccessPermissionList acl = CommonOE.createACE( cuser.get_DistinguishedName(), IVSConstants.adminInstanceAccess);
		if( admins != null)
		{
			CommonOE.addACE( admins.get_DistinguishedName(), IVSConstants.adminInstanceAccess, acl);
		}
		if( users != null)
		{
			CommonOE.addACE( users.get_DistinguishedName(), IVSConstants.userInstanceAccess, acl);
		}
		return acl;
	}

	/**
	 * A failed save is printed and stops the deploy, so no sweep is created without its action.
	 */
	private CmSweepAction createUploadSweepAction( CodeModule cm, Group admins, User cuser)
	{
		// check for existence of objectstore non-singleton first
		IndependentlyPersistableObject exs = getObjectById( "CmSweepAction", IVSConstants.UploadSweepActionId);
		if (exs != null)
			return (CmSweepAction) exs;

		try
		{
			CmSweepAction action = Factory.CmSweepAction.createInstance( this.objectStore, "CmSweepAction", IVSConstants.UploadSweepActionId);
			action.set_DisplayName("IVS Upload Queue Sweep Action");
			action.set_DescriptiveText("IVS Upload Queue Sweep Action");
			action.set_ProgId("com.ibm.internal.cpe.ivs.IVSVideoUploadRequestHandler");
			action.set_CodeModule( cm);

			action.set_Permissions( buildInstanceACL( admins, null, cuser));
			action.save( RefreshMode.REFRESH);
			detailOut("--- Created " + action.get_DisplayName());
			return action;
		}
		catch(Exception e)
		{
			out("--- Failed to create Upload Sweep action (IVS Upload Queue Sweep Action) " + e.getLocalizedMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reuses an existing sweep with this Id; on failure it prints the error and returns null, and
	 * deploy ignores the return value and continues.
	 */
	private CmCustomQueueSweep createUploadSweep( CmSweepAction action, Group admins, User cuser)
	{
		// check for existence of objectstore non-singleton first
		IndependentlyPersistableObject exs = getObjectById( "CmCustomQueueSweep", IVSConstants.UploadSweepId);
		if (exs != null)
			return (CmCustomQueueSweep) exs;
		try
		{
			// The target class is found by name; if the upload queue entry class was not created,
			// null is passed on as the sweep target.
			ClassDefinition cd = getClassDefinitionByName( "IVSUploadQueueEntry");
			CmCustomQueueSweep sweep = Factory.CmCustomQueueSweep.createInstance( this.objectStore, "CmCustomQueueSweep", IVSConstants.UploadSweepId);
			sweep.set_DescriptiveText("IVS Upload Queue Sweep");
			sweep.set_DisplayName("IVS Upload Queue Sweep");
			sweep.set_IsEnabled( Boolean.TRUE);
			sweep.set_SweepAction( action);
			sweep.set_SweepTarget( cd);
			// A limit of one worker means queue entries are processed by a single sweep worker at
			// a time.
			sweep.set_MaxSweepWorkers( 1);

			sweep.set_Permissions( buildInstanceACL( admins, null, cuser));
			sweep.save( RefreshMode.REFRESH);
			detailOut("--- Created " + sweep.get_DisplayName());
			return sweep;
		}
		catch( Exception e)
		{
			out("--- Failed to create Upload sweep (IVS Upload Queue Sweep) " + e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * Reuses an existing event action with this Id; otherwise creates an enabled action with no
	 * try block, so a failed save stops deploy.
	 */
	private EventAction createIVSEventHandler( CodeModule cm, Group admins, User cuser)
	{
		// check for existence of objectstore non-singleton first
		IndependentlyPersistableObject exs = getObjectById( "EventAction", IVSConstants.IVSEventActionId);
		if (exs != null)
			return (EventAction) exs;

		EventAction action = Factory.EventAction.createInstance( this.objectStore, "EventAction", IVSConstants.IVSEventActionId);
		action.set_DisplayName("IVS Event Action");
		action.set_DescriptiveText("IVS Event Action");
		action.set_ProgId("com.ibm.internal.cpe.ivs.IVSEventHandler");
		action.set_CodeModule( cm);
		action.set_IsEnabled( true);

		action.set_Permissions( buildInstanceACL( admins, null, cuser));
		action.save( RefreshMode.REFRESH);
		detailOut("--- Created " + action.get_DisplayName());
		return action;
	}

	/**
	 * Same reuse-or-create pattern as the upload sweep action; a failed save is printed and
	 * rethrown so deploy stops before creating the delete sweep.
	 */
	private CmSweepAction createDeleteSweepAction( CodeModule cm, Group admins, User cuser)
	{
		// check for existence of objectstore non-singleton first
		IndependentlyPersistableObject exs = getObjectById( "CmSweepAction", IVSConstants.DeleteSweepActionId);
		if (exs != null)
			return (CmSweepAction) exs;

		try
		{
			CmSweepAction action = Factory.CmSweepAction.createInstance( this.objectStore, "CmSweepAction", IVSConstants.DeleteSweepActionId);
			action.set_DisplayName("IVS Delete Queue Sweep Action");
			action.set_DescriptiveText("IVS Delete Queue Sweep Action");
			action.set_ProgId("com.ibm.internal.cpe.ivs.IVSVideoDeleteRequestHandler");
			action.set_CodeModule( cm);

			action.set_Permissions( buildInstanceACL( admins, null, cuser));
			action.save( RefreshMode.REFRESH);
			detailOut("--- Created " + action.get_DisplayName());
			return action;
		}
		catch(Exception e)
		{
			out("--- Failed to created Delete Sweep action (IVS Delete Queue Sweep Action) " + e.getLocalizedMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same pattern as the upload sweep, targeting the delete queue entry class; failures are
	 * printed and null is returned.
	 */
	private CmCustomQueueSweep createDeleteSweep( CmSweepAction action, Group admins, User cuser)
	{
		// check for existence of objectstore non-singleton first
		IndependentlyPersistableObject exs = getObjectById( "CmCustomQueueSweep", IVSConstants.DeleteSweepId);
		if (exs != null)
			return (CmCustomQueueSweep) exs;
		try
		{
			ClassDefinition cd = getClassDefinitionByName( "IVSDeleteQueueEntry");
			CmCustomQueueSweep sweep = Factory.CmCustomQueueSweep.createInstance( this.objectStore, "CmCustomQueueSweep", IVSConstants.DeleteSweepId);
			sweep.set_DescriptiveText("IVS Delete Queue Sweep");
			sweep.set_DisplayName("IVS Delete Queue Sweep");
			sweep.set_IsEnabled( Boolean.TRUE);
			sweep.set_SweepAction( action);
			sweep.set_SweepTarget( cd);
			sweep.set_MaxSweepWorkers( 1);

			sweep.set_Permissions( buildInstanceACL( admins, null, cuser));
			sweep.save( RefreshMode.REFRESH);
			detailOut("--- Created " + sweep.get_DisplayName());
			return sweep;
		}
		catch(Exception e)
		{
			out("--- Failed to create Delete sweep (IVS Delete Queue Sweep) " + e.getLocalizedMessage());
			return null;
		}

	}

	/**
	 * Looks the object up by type and Id and deletes it if found; a missing object is only
	 * reported, but a failed delete propagates since there is no try block.
	 */
	private void deletePersistableObject(String objType, Id objId, String objName)
	{
		out("--- Deleting " + objName + " (Id = " + objId + ")");
		IndependentlyPersistableObject exs = getObjectById( objType, objId);
		if (exs != null)
		{
			exs.delete();
			exs.save( RefreshMode.NO_REFRESH);
			detailOut("--- Deleted " + objName);
		}
		else
		{
			detailOut("--- " + objType + " (" + objName + ") does not exist. Skip deleting the object.");
		}
	}
	
	/**
	 * Deletes the seven handler objects by their fixed Ids; missing ones are skipped, and the
	 * first failed deletion stops the rest of the cleanup.
	 */
	private void cleanupActionsAndSweeps()
	{
		deletePersistableObject("CmSweepAction", IVSConstants.UploadSweepActionId, "IVS Upload Queue Sweep Action");
		deletePersistableObject("CmCustomQueueSweep", IVSConstants.UploadSweepId, "IVS Upload Queue Sweep");
		deletePersistableObject("CmSweepAction", IVSConstants.DeleteSweepActionId, "IVS Delete Queue Sweep Action");
		deletePersistableObject("CmCustomQueueSweep", IVSConstants.DeleteSweepId, "IVS Delete Queue Sweep");
		deletePersistableObject("EventAction", IVSConstants.IVSEventActionId, "IVS Event Action");
		deletePersistableObject("CmSweepAction", IVSConstants.JobActionId, "IVS Upload Job Sweep Action");
		deletePersistableObject("CmSweepAction", IVSConstants.PruneJobActionId, "IVS Prune Job Sweep Action");
	}
	
	/**
	 * Any failure, including a class still in use, is printed and swallowed so cleanupMetadata
	 * carries on with the remaining classes.
	 */
	private void deleteClass(String className, String classDesc)
	{
		try
		{
			out("--- Deleting " + classDesc + " (" + className + ")");
			ClassDefinition cd = getClassDefinitionByName( className);
			if (cd != null)
			{
				cd.delete();
				cd.save( RefreshMode.NO_REFRESH);
				out("--- Deleted " + cd.getProperties().getStringValue("DisplayName"));
			}
			else
			{
				out("--- class does not exist, nothing to delete.");
			}
		}
		catch(Exception e)
		{
			out("*** Failed to delete " + className + " : " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * The queue entry classes are removed before IBMVideoInfo, since IVSUploadQueueEntry
	 * references it. The configuration instance is removed before its class. Templates are removed
	 * last, after no class still uses them. Each failure to delete a class or template is printed
	 * and the remaining steps continue.
	 */
	private void cleanupMetadata()
	{
		trace.traceDetail("Deployer.cleanupMetadata");
		deleteClass("IVSUploadQueueEntry", "Video Upload Queue Entry class");
		deleteClass("IVSDeleteQueueEntry", "Video Delete Queue Entry class");
		deleteClass("IBMVideoInfo", "IBM Video Info class");
		
		// delete configuration class
		trace.traceDetail("Deployer.cleanupMetadata delete configuration object");
		// The instance is looked up only when its class exists, since querying an unknown class
		// name would fail.
		if (getClassDefinitionByName( "IVSConfiguration") != null)
			deletePersistableObject("IVSConfiguration", IVSConstants.ConfigurationInstanceId, "IVS Configuration object");
		trace.traceDetail("Deployer.cleanupMetadata delete configuration class");
		deleteClass("IVSConfiguration", "IVS Configuration class");
		trace.traceDetail("Deployer.cleanupMetadata configuration class deleted");

		// Templates that do not exist are skipped without any message.
		deletePropertyTemplate( "IVSDocumentID");
		deletePropertyTemplate( "IVSChannelID");
		deletePropertyTemplate( "IVSVideoID");
		deletePropertyTemplate( "IVSVideoStatus");
		deletePropertyTemplate( "IVSSourceDocument");
		deletePropertyTemplate( "IVSSourceDocumentID");
		deletePropertyTemplate( "IVSVideoInfoObject");
		deletePropertyTemplate( "IVSVideoInfoObjectID");
		deletePropertyTemplate( "IVSConfigurationData");
		deletePropertyTemplate( "IVSClientSecret");
	}
	
	/**
	 * Looks the template up by symbolic name and deletes it if found; errors are printed and
	 * swallowed so later templates are still attempted.
	 */
	private void deletePropertyTemplate( String name)
	{
		try
		{
			PropertyTemplate template = getPropertyTemplateByName( name);
			if (template != null)
			{
				out("--- Delete property template " + template.getProperties().getStringValue("DisplayName"));
				template.delete();
				template.save( RefreshMode.NO_REFRESH);
			}
		}
		catch(Exception e)
		{
			out("*** Failed to delete proprety template " + name + " : " + e.getLocalizedMessage());
		}
	}

	/**
	 * Writes the file text as is onto the existing instance's IVSConfigurationData; unlike the
	 * deploy path, the JSON is not parsed here.
	 */
	private void loadConfiguration()
	{
		IndependentlyPersistableObject config = getObjectById( "IVSConfiguration", IVSConstants.ConfigurationInstanceId);
		if (config == null)
		{
			throw new RuntimeException("Configuration object doesn't exist " );
		}
		
		trace.traceDetail("Deployer.loadConfiguration get configuration json: "+this.common.configObjectFilename);
		String json = fileToString( this.common.configObjectFilename);
		trace.traceDetail("Deployer.json obtained");
		
		config.getProperties().putValue("IVSConfigurationData", json);
		config.save( RefreshMode.REFRESH);
		detailOut("--- Updated configuration object");
	}	
	
	/**
	 * Encodes the key with CommonOE.encode, the same form deploy stores, and assumes the
	 * configuration instance already exists.
	 */
	private void setClientSecret(String key)
	{
		byte[] encoded = CommonOE.encode(key);
		IndependentlyPersistableObject config = getObjectById( "IVSConfiguration", IVSConstants.ConfigurationInstanceId);
		config.getProperties().putValue("IVSClientSecret", encoded);
		config.save( RefreshMode.REFRESH);
		detailOut("--- Updated Client Secret");
	}
	
	/**
	 * Reads the file in chunks of IVSConstants.defaultBufferSize until read returns a negative
	 * count, then decodes the bytes with the platform default charset.
	 */
	private String fileToString( String filename)
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try
		{
			byte[] buf = new byte[IVSConstants.defaultBufferSize];
			File f = new File( filename);
			FileInputStream in = new FileInputStream( f);
			while(true)
			{
				int bytesR = in.read( buf);
				if( bytesR < 0)
					break;
				bout.write( buf, 0, bytesR);
			}
			in.close();
			return new String( bout.toByteArray());
		}
		catch( Exception e)
		{
			throw new RuntimeException("Failed to load file: " + filename + " : " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Prints only when the verbose flag was set; used for per-object progress lines.
	 */
	private void detailOut( String txt)
	{
		if( this.detail)
		{
			out( txt);
		}
	}
	
	/**
	 * Writes to standard output, separate from the Trace log used for diagnostic detail.
	 */
	private void out( String txt)
	{
		System.out.println( txt);
	}

}

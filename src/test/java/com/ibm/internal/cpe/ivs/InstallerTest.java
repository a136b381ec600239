/*
 * Tests the installer's command line by running CmdLine through TestSupport and checking both its
 * printed text and the objects it leaves in a fresh domain. Deploy, upgrade, update and delete
 * commands run with the sample configuration. Queries on class and property definitions, sweep
 * actions, queue sweeps, the event action and the code module then confirm what was created,
 * replaced or removed. Other tests check the usage text, derived settings and the messages for
 * missing parameters, a missing object store, bad credentials and an unknown group.
 */
package com.ibm.internal.cpe.ivs;

import static org.junit.Assert.*;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.CodeModule;
import com.filenet.api.core.EngineObject;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.util.Id;
import com.ibm.internal.cpe.ivs.util.P8Util;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class InstallerTest
{
	/**
	 * A relative path, so these tests expect the project root as the working directory.
	 */
	static final String SAMPLE = "src/main/resources/ivs-sample-config.json";
	private TestSupport t;

	@Before
	public void setUp() throws Exception
	{
		t = new TestSupport();
	}

	/**
	 * Reads one string property from each object in list order, so comparing with List.of checks
	 * the order as well as the names.
	 */
	private static List<String> names(List<?> engineObjects, String property)
	{
		List<String> names = new ArrayList<String>();
		for (Object o : engineObjects)
			names.add(((EngineObject) o).getProperties().getStringValue(property));
		return names;
	}

	private IndependentObject byId(ObjectStore os, String className, Id id)
	{
		// The id is put into the query text in quotes; an empty result gives null rather than an
		// exception.
		List<IndependentObject> rows = TestSupport.query(os, "SELECT * FROM " + className + " WHERE Id = '" + id + "'");
		return rows.isEmpty() ? null : rows.get(0);
	}

	@Test
	public void usageForNoOrUnknownCommand()
	{
		// Running with no arguments prints the usage, which lists the commands.
		assertTrue(TestSupport.run().contains("commands:"));
		String out = TestSupport.run(t.connection("-cmd", "no.such"));
		assertTrue(out.contains("invalid command: no.such"));
		assertTrue(out.contains("commands:"));
	}

	@Test
	public void showTimezones()
	{
		assertTrue(TestSupport.run("-cmd", "show.timezones").contains("Europe/Paris"));
	}

	@Test
	public void testConfigPrintsParsedConfigurationAndDerivesApiUrl() throws Exception
	{
		String out = TestSupport.run("-cmd", "test.config", "-configfile", SAMPLE);
		assertTrue(out.contains("apiUrl=https://localhost:8443; clientId=ivs-client; channelId=1001"));
		assertTrue(out.contains("video/mp4:mp4"));
		File noApi = t.write("c.json", "{\"global\":{\"evsUrl\":\"https://video.example.com\",\"clientId\":\"c\",\"channelId\":\"1\"}}");
		assertTrue(TestSupport.run("-cmd", "test.config", "-configfile", noApi.getPath()).contains("apiUrl=https://api.example.com;"));
	}

	@Test
	public void deployCreatesEveryObjectTheNextRunFinds() throws Exception
	{
		// "Process completed." is the line a successful command prints.
		assertTrue(t.deploy(SAMPLE).contains("Process completed."));
		ObjectStore os = t.objectStore();
		// Exactly one class definition must exist for each of the four classes.
		for (String cls : new String[] { "IVSConfiguration", "IBMVideoInfo", "IVSUploadQueueEntry", "IVSDeleteQueueEntry" })
			assertEquals(cls, 1, TestSupport.query(os, "SELECT * FROM ClassDefinition WHERE SymbolicName = '" + cls + "'").size());
		ClassDefinition info = (ClassDefinition) TestSupport.query(os, "SELECT * FROM ClassDefinition WHERE SymbolicName = 'IBMVideoInfo'").get(0);
		// The property definitions are compared in order, not as a set.
		assertEquals(List.of("IVSSourceDocument", "IVSDocumentID", "IVSChannelID", "IVSVideoID", "IVSVideoStatus"),
				names(info.get_PropertyDefinitions(), "SymbolicName"));
		assertEquals(List.of("ivsdocidindex"), names(info.get_TableDefinition().get_IndexDefinitions(), "IndexName"));
		ClassDefinition upload = (ClassDefinition) TestSupport.query(os, "SELECT * FROM ClassDefinition WHERE SymbolicName = 'IVSUploadQueueEntry'").get(0);
		assertEquals(List.of("IVSVideoInfoObject", "IVSVideoInfoObjectID", "IVSDocumentID", "IVSVideoStatus"),
				names(upload.get_PropertyDefinitions(), "SymbolicName"));

		IndependentObject config = os.fetchObject("IVSConfiguration", IVSConstants.ConfigurationInstanceId, null);
		assertEquals(new String(Files.readAllBytes(new File(SAMPLE).toPath())), config.getProperties().getStringValue("IVSConfigurationData"));
		// The client secret is stored as bytes; decoding them gives back the -clientsecret value
		// that TestSupport.deploy passes.
		assertEquals("ivs-secret", new String((byte[]) config.getProperties().getObjectValue("IVSClientSecret")));

		// The code module sits at a fixed path with a fixed id, and its content elements are the
		// jars TestSupport wrote into the libraries folder.
		CodeModule cm = (CodeModule) P8Util.getObject(os, "CodeModule", "/CodeModules/Java Event Handlers");
		assertEquals(IVSConstants.CodeModuleId, cm.get_Id());
		assertEquals(List.of("a.jar", "b.jar"), names(cm.get_ContentElements(), "RetrievalName"));

		// Each sweep action's ProgId must equal its handler constant in IVSConstants.
		assertEquals(IVSConstants.UploadRequestHandlerName, byId(os, "CmSweepAction", IVSConstants.UploadSweepActionId).getProperties().getStringValue("ProgId"));
		assertEquals(IVSConstants.DeleteRequestHandlerName, byId(os, "CmSweepAction", IVSConstants.DeleteSweepActionId).getProperties().getStringValue("ProgId"));
		assertEquals(IVSConstants.JobSweepHandlerProgId, byId(os, "CmSweepAction", IVSConstants.JobActionId).getProperties().getStringValue("ProgId"));
		assertEquals(IVSConstants.PruneJobSweepHandlerProgId, byId(os, "CmSweepAction", IVSConstants.PruneJobActionId).getProperties().getStringValue("ProgId"));
		// Each custom queue sweep targets its own queue entry class.
		ClassDefinition target = (ClassDefinition) byId(os, "CmCustomQueueSweep", IVSConstants.UploadSweepId).getProperties().getObjectValue("SweepTarget");
		assertEquals("IVSUploadQueueEntry", target.get_SymbolicName());
		target = (ClassDefinition) byId(os, "CmCustomQueueSweep", IVSConstants.DeleteSweepId).getProperties().getObjectValue("SweepTarget");
		assertEquals("IVSDeleteQueueEntry", target.get_SymbolicName());
		IndependentObject event = byId(os, "EventAction", IVSConstants.IVSEventActionId);
		assertEquals(IVSConstants.IVSEventHandlerProgID, event.getProperties().getStringValue("ProgId"));
		assertEquals(Boolean.TRUE, event.getProperties().getObjectValue("IsEnabled"));
	}

	@Test
	public void upgradeReplacesTheCodeModuleAndKeepsTheData() throws Exception
	{
		t.deploy(SAMPLE);
		// A third jar is added before upgrade, so the replaced code module must list a.jar, b.jar
		// and c.jar.
		Files.write(new File(t.libraries, "c.jar").toPath(), "third jar".getBytes());
		String out = TestSupport.run(t.connection("-cmd", "upgrade", "-configfile", SAMPLE, "-libraries", t.libraries.getPath(),
				"-adminsgroup", "IVSAdmins", "-usersgroup", "IVSUsers"));
		assertTrue(out.contains("Process completed."));
		ObjectStore os = t.objectStore();
		CodeModule cm = (CodeModule) byId(os, "CodeModule", IVSConstants.CodeModuleId);
		assertEquals(List.of("a.jar", "b.jar", "c.jar"), names(cm.get_ContentElements(), "RetrievalName"));
		// All four sweep actions must now refer to the replaced code module.
		for (Id id : new Id[] { IVSConstants.UploadSweepActionId, IVSConstants.DeleteSweepActionId, IVSConstants.JobActionId, IVSConstants.PruneJobActionId })
			assertEquals(cm, byId(os, "CmSweepAction", id).getProperties().getObjectValue("CodeModule"));
		// The upload sweep and the configuration instance survive the upgrade.
		assertNotNull(byId(os, "CmCustomQueueSweep", IVSConstants.UploadSweepId));
		assertNotNull(byId(os, "IVSConfiguration", IVSConstants.ConfigurationInstanceId));
	}

	@Test
	public void updateConfigurationAndClientSecretReplaceTheStoredValues() throws Exception
	{
		t.deploy(SAMPLE);
		// The new configuration has only a global section; the stored text is compared with the
		// whole file, so it must be kept exactly as written.
		File changed = t.write("changed.json", "{\"global\":{\"evsUrl\":\"https://localhost:9443\",\"apiUrl\":\"https://localhost:9443\"}}");
		assertTrue(TestSupport.run(t.connection("-cmd", "update.configuration", "-configfile", changed.getPath())).contains("Process completed."));
		assertTrue(TestSupport.run(t.connection("-cmd", "update.clientsecret", "-clientsecret", "new-secret")).contains("Process completed."));
		IndependentObject config = t.objectStore().fetchObject("IVSConfiguration", IVSConstants.ConfigurationInstanceId, null);
		assertEquals(new String(Files.readAllBytes(changed.toPath())), config.getProperties().getStringValue("IVSConfigurationData"));
		assertEquals("new-secret", new String((byte[]) config.getProperties().getObjectValue("IVSClientSecret")));
	}

	@Test
	public void deleteMetadataRemovesEverythingDeployMade()
	{
		t.deploy(SAMPLE);
		assertTrue(TestSupport.run(t.connection("-cmd", "delete.metadata")).contains("Process completed."));
		ObjectStore os = t.objectStore();
		// After delete.metadata no objects of these classes remain in the store.
		for (String cls : new String[] { "CmSweepAction", "CmCustomQueueSweep", "EventAction", "CodeModule" })
			assertEquals(cls, 0, TestSupport.query(os, "SELECT * FROM " + cls).size());
		for (String cls : new String[] { "IVSConfiguration", "IBMVideoInfo", "IVSUploadQueueEntry", "IVSDeleteQueueEntry" })
			assertEquals(cls, 0, TestSupport.query(os, "SELECT * FROM ClassDefinition WHERE SymbolicName = '" + cls + "'").size());
		// The property templates deploy created are removed as well.
		for (String name : new String[] { "IVSDocumentID", "IVSSourceDocument", "IVSVideoInfoObject", "IVSConfigurationData", "IVSClientSecret" })
			assertEquals(name, 0, TestSupport.query(os, "SELECT * FROM PropertyTemplate WHERE SymbolicName = '" + name + "'").size());
	}

	@Test
	public void missingOrWrongParametersAreReported()
	{
		// Each call supplies one more required parameter, so the messages show the order in which
		// deploy checks them: connection settings, libraries directory and its existence,
		// configuration file, then adminsgroup.
		assertTrue(TestSupport.run("-cmd", "deploy").contains("missing url, user, objectstore"));
		assertTrue(TestSupport.run(t.connection("-cmd", "deploy", "-clientsecret", "s")).contains("missing libraries directory"));
		assertTrue(TestSupport.run(t.connection("-cmd", "deploy", "-clientsecret", "s", "-libraries", t.dir + "/none"))
				.contains("libraries directory doesn't exist: " + t.dir + "/none"));
		assertTrue(TestSupport.run(t.connection("-cmd", "deploy", "-clientsecret", "s", "-libraries", t.libraries.getPath()))
				.contains("missing configuration filename"));
		assertTrue(TestSupport.run(t.connection("-cmd", "deploy", "-clientsecret", "s", "-libraries", t.libraries.getPath(),
				"-configfile", SAMPLE)).contains("missing adminsgroup parameter"));
	}

	@Test
	public void refusedConnectionsAndGroupsAbort()
	{
		// A wrong object store name, a wrong password and an unknown admins group must each print
		// their error and abort.
		String out = TestSupport.run("-cmd", "delete.metadata", "-url", t.url, "-user", "p8admin", "-password", "p8admin-pw", "-objectstore", "NOPE");
		assertTrue(out.contains("Object store doesn't exist: NOPE") && out.contains("Process aborted."));
		out = TestSupport.run("-cmd", "delete.metadata", "-url", t.url, "-user", "p8admin", "-password", "wrong", "-objectstore", "OS1");
		assertTrue(out.contains("E_NOT_AUTHENTICATED") && out.contains("Process aborted."));
		out = TestSupport.run(t.connection("-cmd", "deploy", "-configfile", SAMPLE, "-libraries", t.libraries.getPath(),
				"-adminsgroup", "NoSuchGroup", "-usersgroup", "IVSUsers", "-clientsecret", "s"));
		assertTrue(out.contains("E_OBJECT_NOT_FOUND") && out.contains("NoSuchGroup") && out.contains("Process aborted."));
	}
}

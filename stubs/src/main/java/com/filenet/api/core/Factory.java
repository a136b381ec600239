/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.core;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.CmIndexedColumnList;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.collection.LocalizedStringList;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;

import standin.engine.Engine;

public class Factory {

	public static class Connection {
		public static com.filenet.api.core.Connection getConnection(String uri) {
			return Engine.connect(uri);
		}
	}

	public static class EntireNetwork {
		/**
		 * The property filter is never passed on in this stub, so every fetch behaves alike,
		 * unlike the real fetchInstance, which uses the filter to choose which properties it
		 * retrieves.
		 */
		public static com.filenet.api.core.EntireNetwork fetchInstance(com.filenet.api.core.Connection connection, PropertyFilter filter) {
			return Engine.entireNetwork(connection);
		}
	}

	public static class Domain {
		/**
		 * The name argument is never read: this stub always returns the local domain of the
		 * connection's network, unlike the real getInstance, which refers to the domain with the
		 * given name.
		 */
		public static com.filenet.api.core.Domain getInstance(com.filenet.api.core.Connection connection, String name) {
			return Engine.entireNetwork(connection).get_LocalDomain();
		}
	}

	public static class ObjectStore {
		/**
		 * The property filter is dropped here, unlike the real fetchInstance, which uses it to
		 * choose the properties fetched for the store.
		 */
		public static com.filenet.api.core.ObjectStore fetchInstance(com.filenet.api.core.Domain domain, Id id, PropertyFilter filter) {
			return Engine.objectStore(domain, id);
		}
	}

	public static class Group {
		/**
		 * The property filter is ignored in this stub, unlike the real API, which uses it to
		 * choose the group's fetched properties.
		 */
		public static com.filenet.api.security.Group fetchInstance(com.filenet.api.core.Connection connection, String name, PropertyFilter filter) {
			return (com.filenet.api.security.Group) Engine.principal(connection, name, true);
		}
	}

	public static class User {
		/**
		 * The property filter is ignored in this stub, unlike the real fetchCurrent, which uses it
		 * to choose the user's fetched properties.
		 */
		public static com.filenet.api.security.User fetchCurrent(com.filenet.api.core.Connection connection, PropertyFilter filter) {
			return (com.filenet.api.security.User) Engine.principal(connection, null, false);
		}
	}

	public static class Document {
		public static com.filenet.api.core.Document createInstance(com.filenet.api.core.ObjectStore os, String classId) {
			return (com.filenet.api.core.Document) Engine.create(os, classId, null, "Document");
		}
	}

	public static class CodeModule {
		public static com.filenet.api.admin.CodeModule createInstance(com.filenet.api.core.ObjectStore os, String classId, Id id) {
			return (com.filenet.api.admin.CodeModule) Engine.create(os, classId, id, "CodeModule");
		}
	}

	public static class Folder {
		public static com.filenet.api.core.Folder createInstance(com.filenet.api.core.ObjectStore os, String classId) {
			return (com.filenet.api.core.Folder) Engine.create(os, classId, null, "Folder");
		}

		public static com.filenet.api.core.Folder fetchInstance(com.filenet.api.core.ObjectStore os, String path, PropertyFilter filter) {
			return (com.filenet.api.core.Folder) os.fetchObject("Folder", path, filter);
		}
	}

	public static class CmAbstractPersistable {
		public static com.filenet.api.core.CmAbstractPersistable createInstance(com.filenet.api.core.ObjectStore os, String classId) {
			return createInstance(os, classId, null);
		}

		public static com.filenet.api.core.CmAbstractPersistable createInstance(com.filenet.api.core.ObjectStore os, String classId, Id id) {
			return (com.filenet.api.core.CmAbstractPersistable) Engine.create(os, classId, id, "CmAbstractPersistable");
		}
	}

	public static class CmAbstractQueueEntry {
		public static com.filenet.api.admin.CmAbstractQueueEntry createInstance(com.filenet.api.core.ObjectStore os, String classId) {
			return (com.filenet.api.admin.CmAbstractQueueEntry) Engine.create(os, classId, null, "CmAbstractQueueEntry");
		}
	}

	public static class CmSweepAction {
		public static com.filenet.api.sweep.CmSweepAction createInstance(com.filenet.api.core.ObjectStore os, String classId, Id id) {
			return (com.filenet.api.sweep.CmSweepAction) Engine.create(os, classId, id, "CmSweepAction");
		}
	}

	public static class CmCustomQueueSweep {
		public static com.filenet.api.sweep.CmCustomQueueSweep createInstance(com.filenet.api.core.ObjectStore os, String classId, Id id) {
			return (com.filenet.api.sweep.CmCustomQueueSweep) Engine.create(os, classId, id, "CmCustomQueueSweep");
		}
	}

	public static class EventAction {
		public static com.filenet.api.events.EventAction createInstance(com.filenet.api.core.ObjectStore os, String classId, Id id) {
			return (com.filenet.api.events.EventAction) Engine.create(os, classId, id, "EventAction");
		}
	}

	public static class PropertyTemplateString {
		public static com.filenet.api.admin.PropertyTemplateString createInstance(com.filenet.api.core.ObjectStore os) {
			return (com.filenet.api.admin.PropertyTemplateString) Engine.create(os, "PropertyTemplateString", null, "PropertyTemplateString");
		}
	}

	public static class PropertyTemplateBinary {
		public static com.filenet.api.admin.PropertyTemplateBinary createInstance(com.filenet.api.core.ObjectStore os) {
			return (com.filenet.api.admin.PropertyTemplateBinary) Engine.create(os, "PropertyTemplateBinary", null, "PropertyTemplateBinary");
		}
	}

	public static class PropertyTemplateObject {
		public static com.filenet.api.admin.PropertyTemplateObject createInstance(com.filenet.api.core.ObjectStore os) {
			return (com.filenet.api.admin.PropertyTemplateObject) Engine.create(os, "PropertyTemplateObject", null, "PropertyTemplateObject");
		}
	}

	public static class PropertyTemplateId {
		public static com.filenet.api.admin.PropertyTemplateId createInstance(com.filenet.api.core.ObjectStore os) {
			return (com.filenet.api.admin.PropertyTemplateId) Engine.create(os, "PropertyTemplateId", null, "PropertyTemplateId");
		}
	}

	public static class ContentElement {
		public static ContentElementList createList() {
			return new Engine.EngineList();
		}
	}

	public static class ContentTransfer {
		public static com.filenet.api.core.ContentTransfer createInstance() {
			return (com.filenet.api.core.ContentTransfer) Engine.dependent("ContentTransfer");
		}

		/**
		 * The object store argument is ignored and the no-argument creation runs instead, unlike
		 * the real overload, which creates the element in the context of the given store.
		 */
		public static com.filenet.api.core.ContentTransfer createInstance(com.filenet.api.core.ObjectStore os) {
			return createInstance();
		}
	}

	public static class LocalizedString {
		public static com.filenet.api.admin.LocalizedString createInstance() {
			return (com.filenet.api.admin.LocalizedString) Engine.dependent("LocalizedString");
		}

		public static LocalizedStringList createList() {
			return new Engine.EngineList();
		}
	}

	public static class AccessPermission {
		public static com.filenet.api.security.AccessPermission createInstance() {
			return (com.filenet.api.security.AccessPermission) Engine.dependent("AccessPermission");
		}

		public static AccessPermissionList createList() {
			return new Engine.EngineList();
		}
	}

	public static class CmIndexedColumn {
		public static com.filenet.api.admin.CmIndexedColumn createInstance() {
			return (com.filenet.api.admin.CmIndexedColumn) Engine.dependent("CmIndexedColumn");
		}

		public static CmIndexedColumnList createList() {
			return new Engine.EngineList();
		}
	}

	public static class CmIndexDefinition {
		public static com.filenet.api.admin.CmIndexDefinition createInstance() {
			return (com.filenet.api.admin.CmIndexDefinition) Engine.dependent("CmIndexDefinition");
		}
	}
}

/*
 * Stand-in for the content engine (a host program that can't be had here). It keeps a domain of
 * object stores in a local file that the connection URL names, seeded on first use from
 * engine-settings.properties, and serves the API types in com.filenet.api through dynamic proxies
 * over plain property maps. Host (beside it) delivers events and runs sweeps.
 */
package standin.engine;

import com.filenet.api.admin.*;
import com.filenet.api.collection.*;
import com.filenet.api.core.*;
import com.filenet.api.events.CheckinEvent;
import com.filenet.api.events.DeletionEvent;
import com.filenet.api.events.EventAction;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.Properties;
import com.filenet.api.security.AccessPermission;
import com.filenet.api.security.Group;
import com.filenet.api.security.User;
import com.filenet.api.sweep.CmCustomQueueSweep;
import com.filenet.api.sweep.CmSweep;
import com.filenet.api.sweep.CmSweepAction;
import com.filenet.api.util.Id;
import com.filenet.api.util.UserContext;

import java.io.*;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Engine {

	/** The API type served for each system class; a subclass gets the type of its nearest such class. */
	private static final Map<String, Class<?>> TYPES = new HashMap<String, Class<?>>();
	private static final String[][] SYSTEM_CLASSES = {
		{ "Document", null }, { "CodeModule", "Document" }, { "Annotation", null }, { "Folder", null },
		{ "ReferentialContainmentRelationship", null },
		{ "DynamicReferentialContainmentRelationship", "ReferentialContainmentRelationship" },
		{ "CmAbstractPersistable", null }, { "CmAbstractQueueEntry", null }, { "ClassDefinition", null },
		{ "PropertyTemplate", null }, { "PropertyTemplateString", "PropertyTemplate" },
		{ "PropertyTemplateBinary", "PropertyTemplate" }, { "PropertyTemplateObject", "PropertyTemplate" },
		{ "PropertyTemplateId", "PropertyTemplate" }, { "TableDefinition", null }, { "CmSweepAction", null },
		{ "CmSweep", null }, { "CmCustomQueueSweep", "CmSweep" }, { "EventAction", null } };
	private static final Map<String, DomainState> open = new HashMap<String, DomainState>();

	static {
		for (Class<?> c : new Class<?>[] { Document.class, CodeModule.class, Annotation.class, Folder.class,
				ReferentialContainmentRelationship.class, DynamicReferentialContainmentRelationship.class,
				CmAbstractPersistable.class, CmAbstractQueueEntry.class, ClassDefinition.class,
				PropertyTemplateString.class, PropertyTemplateBinary.class, PropertyTemplateObject.class,
				PropertyTemplateId.class, TableDefinition.class, CmSweepAction.class, CmSweep.class,
				CmCustomQueueSweep.class, EventAction.class, LocalizedString.class, AccessPermission.class,
				ContentTransfer.class, PropertyDefinitionString.class, PropertyDefinitionBinary.class,
				PropertyDefinitionObject.class, PropertyDefinitionId.class, ColumnDefinition.class,
				CmIndexDefinition.class, CmIndexedColumn.class, CheckinEvent.class, DeletionEvent.class,
				Connection.class, EntireNetwork.class, com.filenet.api.core.Domain.class, ObjectStore.class,
				Group.class, User.class })
			TYPES.put(c.getSimpleName(), c);
	}

	/** A list or set of the API: every collection type the project casts to. */
	public static class EngineList extends ArrayList<Object> implements AccessPermissionList, ContentElementList,
			PropertyDefinitionList, LocalizedStringList, ColumnDefinitionList, CmIndexedColumnList,
			CmIndexDefinitionList, DocumentSet, AnnotationSet, FolderSet, ObjectStoreSet {
		private static final long serialVersionUID = 1L;
	}

	/** A stored reference to an independent object; it reads back null once the object is gone. */
	record Ref(Id id) implements Serializable {
	}

	static class DomainState implements Serializable {
		private static final long serialVersionUID = 1L;
		String name;
		LinkedHashMap<String, StoreState> stores = new LinkedHashMap<String, StoreState>();
		HashMap<String, String> users = new HashMap<String, String>();
		HashMap<String, List<String>> groups = new HashMap<String, List<String>>();
		transient File file;
		transient long stamp;
		transient Object connection, domain;

		void write() {
			try {
				File tmp = new File(file.getPath() + ".tmp");
				try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
					out.writeObject(this);
				}
				Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				stamp = file.lastModified() + file.length();
			} catch (IOException e) {
				throw new RuntimeException("engine stand-in could not write " + file + ": " + e, e);
			}
		}
	}

	static class StoreState implements Serializable {
		private static final long serialVersionUID = 1L;
		Id id;
		String name;
		Id rootFolder;
		LinkedHashMap<Id, Obj> objects = new LinkedHashMap<Id, Obj>();
		transient DomainState dom;
		transient Object proxy;
	}

	/** One object: its class, Id and properties; the invocation handler behind every API proxy. */
	static class Obj implements InvocationHandler, Serializable {
		private static final long serialVersionUID = 1L;
		String cls;
		Id id;
		HashMap<String, Object> props = new HashMap<String, Object>();
		transient StoreState st;
		transient DomainState dom;
		transient InputStream capture;
		transient boolean isNew, deleted, checkin;

		Obj(String cls, Id id, StoreState st) {
			this.cls = cls;
			this.id = id;
			this.st = st;
			this.dom = st == null ? null : st.dom;
		}

		Object get(String name) {
			Object v = props.get(name);
			return v instanceof Ref ? fetch(st, ((Ref) v).id()) : v;
		}

		void set(String name, Object v) {
			if (v != null && Proxy.isProxyClass(v.getClass())) {
				Obj o = (Obj) Proxy.getInvocationHandler(v);
				if (o.id != null && o.st != null)
					v = new Ref(o.id);
			}
			props.put(name, v);
		}

		/**
		 * Any API method is answered by its name alone: get_X and set_X read and write the
		 * property map, and a name neither handled here nor starting with get_ or set_ throws
		 * UnsupportedOperationException, where the real API would run the method.
		 */
		public Object invoke(Object proxy, Method m, Object[] a) {
			String n = m.getName();
			switch (n) {
			case "equals":
				return a[0] != null && Proxy.isProxyClass(a[0].getClass()) && (Proxy.getInvocationHandler(a[0]) == this
						|| (id != null && id.equals(((Obj) Proxy.getInvocationHandler(a[0])).id)));
			case "hashCode":
				return id != null ? id.hashCode() : System.identityHashCode(this);
			case "toString":
				return cls + (id == null ? "" : " " + id);
			case "getProperties":
				return new Props(this);
			case "getClassName":
				return cls;
			case "getConnection":
				return dom.connection;
			case "getObjectStore":
				return st.proxy;
			case "getObjectReference":
				return (ObjectReference) () -> st.id.toString();
			case "get_Id":
				return id;
			case "save":
				save();
				return null;
			case "delete":
				deleted = true;
				return null;
			case "refresh":
				refresh();
				return null;
			case "checkin":
				checkin = true;
				return null;
			case "setCaptureSource":
				capture = (InputStream) a[0];
				return null;
			case "accessContentStream":
				return new ByteArrayInputStream((byte[]) props.get("Content"));
			case "fetchObject":
				return a[1] instanceof Id ? fetchById(st, (String) a[0], (Id) a[1]) : fetchByPath(st, (String) a[0], (String) a[1]);
			case "createSubclass":
				return createSubclass();
			case "createClassProperty":
				Obj pd = new Obj(cls.replace("Template", "Definition"), null, null);
				pd.props.put("SymbolicName", props.get("SymbolicName"));
				pd.props.put("PrimaryId", id);
				return proxy(pd);
			case "createSubFolder":
				Obj sub = newObject(st, "Folder", null);
				sub.props.put("FolderName", a[0]);
				sub.props.put("Parent", new Ref(id));
				return proxy(sub);
			case "file":
				Obj rcr = newObject(st, "DynamicReferentialContainmentRelationship", null);
				rcr.set("Head", a[0]);
				rcr.props.put("Tail", new Ref(id));
				rcr.props.put("AutoUniqueName", a[1]);
				rcr.props.put("ContainmentName", a[2]);
				return proxy(rcr);
			case "createAnnotation":
				Obj an = newObject(st, canonical(st, (String) a[1], "Annotation"), null);
				an.props.put("AnnotatedObject", new Ref(id));
				an.props.put("AnnotatedContentElement", a[0]);
				return proxy(an);
			case "get_SubFolders":
				return related(st, "Folder", "Parent", id);
			case "get_Annotations":
				return related(st, "Annotation", "AnnotatedObject", id);
			case "get_PathName":
				return path(this);
			}
			if (n.startsWith("get_"))
				return get(n.substring(4));
			if (n.startsWith("set_")) {
				set(n.substring(4), a[0]);
				return null;
			}
			throw new UnsupportedOperationException("engine stand-in: " + n);
		}

		private String path(Obj folder) {
			Ref parent = (Ref) folder.props.get("Parent");
			if (parent == null || !st.objects.containsKey(parent.id()))
				return "/";
			String p = path(st.objects.get(parent.id()));
			return (p.endsWith("/") ? p : p + "/") + folder.props.get("FolderName");
		}

		private Object createSubclass() {
			Obj sub = newObject(st, "ClassDefinition", null);
			sub.props.put("SuperclassName", props.get("SymbolicName"));
			EngineList defs = new EngineList();
			for (Object d : (EngineList) props.get("PropertyDefinitions"))
				defs.add(proxy(copy((Obj) Proxy.getInvocationHandler(d))));
			sub.props.put("PropertyDefinitions", defs);
			return proxy(sub);
		}

		void refresh() {
			Obj stored = st.objects.get(id);
			if (stored == null)
				throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, cls + " " + id);
			// All properties are replaced by a copy of the stored object; any property filter
			// passed to refresh is ignored.
			props = copy(stored).props;
		}

		void save() {
			if (deleted) {
				if (isNew)
					return;
				if (cls.equals("ClassDefinition"))
					for (Obj i : st.objects.values())
						if (i.cls.equalsIgnoreCase((String) props.get("SymbolicName")))
							throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, "class " + props.get("SymbolicName") + " has instances");
				remove(st, id);
				st.dom.write();
				// Event delivery happens inside save, on the calling thread, and only after the
				// file has been written.
				Host.fire(st, "DeletionEvent", proxy(this));
				return;
			}
			try {
				check();
			} catch (RuntimeException e) {
				if (!isNew)
					refresh();
				throw e;
			}
			st.objects.put(id, copy(this));
			st.dom.write();
			isNew = false;
			if (checkin) {
				checkin = false;
				Host.fire(st, "CheckinEvent", fetch(st, id));
			}
		}

		/** The engine's rules for this class, applied before the object is stored. */
		private void check() {
			// Only these rules are enforced: unique Ids, unique class and property template names,
			// unique folder names under a parent, unique containment names in a folder and unique
			// property names on a class.
			if (isNew && st.objects.containsKey(id))
				throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, cls + " " + id);
			if (isA(st, cls, "ClassDefinition") || isA(st, cls, "PropertyTemplate")) {
				if (props.get("SymbolicName") == null) {
					EngineList names = (EngineList) props.get("DisplayNames");
					props.put("SymbolicName", ((Obj) Proxy.getInvocationHandler(names.get(0))).props.get("LocalizedText"));
				}
				String name = (String) props.get("SymbolicName");
				props.put("Name", name);
				props.put("DisplayName", name);
				String kind = isA(st, cls, "ClassDefinition") ? "ClassDefinition" : "PropertyTemplate";
				if (isNew && !select(st, kind, "SymbolicName", name).isEmpty())
					throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, kind + " " + name);
			}
			if (isA(st, cls, "ClassDefinition"))
				checkClass();
			if (isA(st, cls, "Document") || isA(st, cls, "Annotation"))
				captureContent();
			if (isA(st, cls, "Folder") && isNew) {
				for (Obj f : select(st, "Folder", "Parent", ((Ref) props.get("Parent")).id()))
					if (((String) f.props.get("FolderName")).equalsIgnoreCase((String) props.get("FolderName")))
						throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, "folder " + props.get("FolderName"));
			}
			if (isA(st, cls, "ReferentialContainmentRelationship") && isNew) {
				String name = (String) props.get("ContainmentName");
				Set<String> taken = new HashSet<String>();
				for (Obj r : select(st, "ReferentialContainmentRelationship", "Tail", ((Ref) props.get("Tail")).id()))
					taken.add(((String) r.props.get("ContainmentName")).toLowerCase());
				if (taken.contains(name.toLowerCase()) && props.get("AutoUniqueName") != com.filenet.api.constants.AutoUniqueName.AUTO_UNIQUE)
					throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, "containment name " + name);
				for (int i = 1; taken.contains(props.get("ContainmentName").toString().toLowerCase()); i++)
					props.put("ContainmentName", name + " (" + i + ")");
			}
		}

		/** Property definitions are unique by name; the table gets a column per property. */
		private void checkClass() {
			Set<String> names = new HashSet<String>();
			EngineList columns = new EngineList();
			for (Object d : (EngineList) props.get("PropertyDefinitions")) {
				String name = (String) ((Obj) Proxy.getInvocationHandler(d)).props.get("SymbolicName");
				if (!names.add(name.toLowerCase()))
					throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, "property " + name + " on class " + props.get("SymbolicName"));
				Obj col = new Obj("ColumnDefinition", null, null);
				// Table columns are made up here from the property name; no real table exists
				// behind them.
				col.props.put("ColumnName", "u" + Integer.toHexString(name.hashCode() & 0xff) + "_" + name.toLowerCase());
				columns.add(proxy(col));
			}
			Ref tableRef = (Ref) props.get("TableDefinition");
			Obj table = tableRef == null ? null : st.objects.get(tableRef.id());
			if (table == null) {
				table = new Obj("TableDefinition", Id.createId(), st);
				table.props.put("Name", "T_" + props.get("SymbolicName"));
				table.props.put("IndexDefinitions", new EngineList());
				props.put("TableDefinition", new Ref(table.id));
			}
			table.props.put("ColumnDefinitions", columns);
			st.objects.put(table.id, table);
		}

		/** Capture streams are read at save; MimeType comes from the first element at check-in. */
		private void captureContent() {
			EngineList elements = (EngineList) props.get("ContentElements");
			double total = 0;
			for (int i = 0; elements != null && i < elements.size(); i++) {
				Obj ce = (Obj) Proxy.getInvocationHandler(elements.get(i));
				if (ce.capture != null) {
					try {
						byte[] bytes = ce.capture.readAllBytes();
						ce.props.put("Content", bytes);
						ce.props.put("ContentSize", Double.valueOf(bytes.length));
					} catch (IOException e) {
						throw new RuntimeException("engine stand-in could not read content: " + e, e);
					}
					ce.capture = null;
				}
				if (ce.props.get("ElementSequenceNumber") == null)
					ce.props.put("ElementSequenceNumber", Integer.valueOf(i));
				total += (Double) ce.props.get("ContentSize");
			}
			if (!isA(st, cls, "Document"))
				return;
			props.put("ContentSize", total);
			if (props.get("DocumentTitle") != null)
				props.put("Name", props.get("DocumentTitle"));
			if (checkin && props.get("MimeType") == null && elements != null && !elements.isEmpty())
				props.put("MimeType", ((Obj) Proxy.getInvocationHandler(elements.get(0))).props.get("ContentType"));
		}
	}

	static class Props implements Properties {
		private final Obj o;

		Props(Obj o) {
			this.o = o;
		}

		public String getStringValue(String name) {
			return (String) o.get(name);
		}

		public Id getIdValue(String name) {
			return name.equals("Id") ? o.id : (Id) o.get(name);
		}

		public Object getObjectValue(String name) {
			return o.get(name);
		}

		public boolean isPropertyPresent(String name) {
			return o.props.containsKey(name);
		}

		public void putValue(String name, String value) {
			o.set(name, value);
		}

		public void putValue(String name, byte[] value) {
			o.set(name, value);
		}

		public void putObjectValue(String name, Object value) {
			o.set(name, value);
		}
	}

	// ---- the domain file ----

	public static Connection connect(String uri) {
		File file = new File(uri.replaceFirst("^file:(//)?", ""));
		String key = file.getAbsolutePath();
		DomainState dom = open.get(key);
		// A domain is reread when the file's modification time plus length differs from what the
		// last read or write saw, so writes by another process show up at the next connect.
		if (dom == null || dom.stamp != file.lastModified() + file.length()) {
			dom = file.exists() ? load(file) : seed(file);
			open.put(key, dom);
		}
		return (Connection) dom.connection;
	}

	private static DomainState load(File file) {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			DomainState dom = (DomainState) in.readObject();
			dom.file = file;
			dom.stamp = file.lastModified() + file.length();
			attach(dom);
			return dom;
		} catch (Exception e) {
			throw new RuntimeException("engine stand-in could not read " + file + ": " + e, e);
		}
	}

	/** A new domain from the settings file: object stores with their system classes and root folder. */
	private static DomainState seed(File file) {
		java.util.Properties settings = new java.util.Properties();
		String path = System.getProperty("engine.settings");
		try (InputStream in = path != null ? new FileInputStream(path) : Engine.class.getResourceAsStream("/engine-settings.properties")) {
			settings.load(in);
		} catch (Exception e) {
			throw new RuntimeException("engine stand-in could not read its settings: " + e, e);
		}
		DomainState dom = new DomainState();
		dom.name = settings.getProperty("domain");
		for (String name : settings.stringPropertyNames()) {
			if (name.startsWith("user."))
				dom.users.put(name.substring(5), settings.getProperty(name));
			if (name.startsWith("group."))
				dom.groups.put(name.substring(6), Arrays.asList(settings.getProperty(name).split("\\s*,\\s*")));
		}
		for (String name : settings.getProperty("objectstores").split("\\s*,\\s*")) {
			StoreState st = new StoreState();
			st.id = Id.createId();
			st.name = name;
			st.dom = dom;
			dom.stores.put(name, st);
			for (String[] c : SYSTEM_CLASSES) {
				Obj cd = new Obj("ClassDefinition", Id.createId(), st);
				cd.props.put("SymbolicName", c[0]);
				cd.props.put("Name", c[0]);
				cd.props.put("DisplayName", c[0]);
				cd.props.put("SuperclassName", c[1]);
				cd.props.put("PropertyDefinitions", new EngineList());
				st.objects.put(cd.id, cd);
			}
			Obj root = new Obj("Folder", Id.createId(), st);
			root.props.put("FolderName", "");
			st.objects.put(root.id, root);
			st.rootFolder = root.id;
		}
		dom.file = file;
		if (file.getAbsoluteFile().getParentFile() != null)
			file.getAbsoluteFile().getParentFile().mkdirs();
		attach(dom);
		dom.write();
		return dom;
	}

	/** Builds the connection, domain and object store objects that are served but not stored. */
	private static void attach(DomainState dom) {
		Obj conn = new Obj("Connection", null, null);
		conn.dom = dom;
		conn.props.put("URI", dom.file.getPath());
		dom.connection = proxy(conn);
		Obj domain = new Obj("Domain", null, null);
		domain.dom = dom;
		domain.props.put("Name", dom.name);
		EngineList stores = new EngineList();
		domain.props.put("ObjectStores", stores);
		dom.domain = proxy(domain);
		for (StoreState st : dom.stores.values()) {
			st.dom = dom;
			for (Obj o : st.objects.values()) {
				o.st = st;
				o.dom = dom;
			}
			Obj os = new Obj("ObjectStore", st.id, st);
			os.props.put("Name", st.name);
			os.props.put("SymbolicName", st.name);
			os.props.put("LocaleName", "en-US");
			os.props.put("RootFolder", new Ref(st.rootFolder));
			os.props.put("Domain", dom.domain);
			st.proxy = proxy(os);
			stores.add(st.proxy);
		}
	}

	private static DomainState domainOf(Object apiObject) {
		return ((Obj) Proxy.getInvocationHandler(apiObject)).dom;
	}

	static StoreState storeOf(ObjectStore os) {
		return ((Obj) Proxy.getInvocationHandler(os)).st;
	}

	/** The first server call: the user of the subject in force must give its right password. */
	public static EntireNetwork entireNetwork(Connection connection) {
		DomainState dom = domainOf(connection);
		String[] user = UserContext.get().credentials();
		// The password is checked once, here, against the user. entries of the settings file;
		// later calls look only at the subject in force, not at a directory service.
		if (user == null || !user[1].equals(dom.users.get(user[0])))
			throw new EngineRuntimeException(ExceptionCode.E_NOT_AUTHENTICATED, user == null ? "no subject" : user[0]);
		Obj en = new Obj("EntireNetwork", null, null);
		en.dom = dom;
		en.props.put("LocalDomain", dom.domain);
		return (EntireNetwork) proxy(en);
	}

	public static ObjectStore objectStore(com.filenet.api.core.Domain domain, Id id) {
		for (StoreState st : domainOf(domain).stores.values())
			if (st.id.equals(id))
				return (ObjectStore) st.proxy;
		throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, "object store " + id);
	}

	/** A group by name, or the current user when name is null. */
	public static Object principal(Connection connection, String name, boolean group) {
		DomainState dom = domainOf(connection);
		if (!group)
			name = UserContext.get().credentials()[0];
		if (group ? !dom.groups.containsKey(name) : !dom.users.containsKey(name))
			throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, (group ? "group " : "user ") + name);
		Obj p = new Obj(group ? "Group" : "User", null, null);
		p.dom = dom;
		p.props.put("Name", name);
		// The distinguished name is built from the user or group name and the domain name, not
		// read from a directory.
		p.props.put("DistinguishedName", "cn=" + name + ",dc=" + dom.name);
		return proxy(p);
	}

	// ---- objects ----

	static Object proxy(Obj o) {
		Class<?> type = null;
		for (String c = o.cls; type == null && c != null; c = superclass(o.st, c))
			type = TYPES.get(c);
		return Proxy.newProxyInstance(Engine.class.getClassLoader(), new Class<?>[] { type }, o);
	}

	private static Obj copy(Obj o) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(o);
			}
			Obj c = (Obj) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
			c.st = o.st;
			c.dom = o.dom;
			return c;
		} catch (Exception e) {
			throw new RuntimeException("engine stand-in could not copy " + o.cls + ": " + e, e);
		}
	}

	private static Obj newObject(StoreState st, String cls, Id id) {
		Obj o = new Obj(cls, id == null ? Id.createId() : id, st);
		o.isNew = true;
		if (isA(st, cls, "Document"))
			o.props.put("IsReserved", Boolean.FALSE);
		return o;
	}

	/** A new, unsaved object of a known class that is (or descends from) base. */
	public static Object create(ObjectStore os, String cls, Id id, String base) {
		StoreState st = storeOf(os);
		return proxy(newObject(st, canonical(st, cls, base), id));
	}

	public static Object dependent(String cls) {
		return proxy(new Obj(cls, null, null));
	}

	private static String canonical(StoreState st, String cls, String base) {
		Obj cd = classDefinition(st, cls);
		if (cd == null || !isA(st, cls, base))
			throw new EngineRuntimeException(ExceptionCode.E_BAD_CLASSID, cls);
		return (String) cd.props.get("SymbolicName");
	}

	static Object fetch(StoreState st, Id id) {
		Obj o = st.objects.get(id);
		return o == null ? null : proxy(copy(o));
	}

	private static Object fetchById(StoreState st, String cls, Id id) {
		Obj o = st.objects.get(id);
		if (o == null || !isA(st, o.cls, cls))
			throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, cls + " " + id);
		return fetch(st, id);
	}

	/** A folder path, or a folder path and the containment name of an object filed there. */
	private static Object fetchByPath(StoreState st, String cls, String path) {
		Id at = st.rootFolder;
		String[] names = path.replaceAll("^/+|/+$", "").split("/+");
		for (int i = 0; at != null && i < names.length && names[i].length() > 0; i++) {
			Id next = null;
			for (Obj f : select(st, "Folder", "Parent", at))
				if (names[i].equalsIgnoreCase((String) f.props.get("FolderName")))
					next = f.id;
			if (next == null && i == names.length - 1)
				for (Obj r : select(st, "ReferentialContainmentRelationship", "Tail", at))
					if (names[i].equalsIgnoreCase((String) r.props.get("ContainmentName")))
						next = ((Ref) r.props.get("Head")).id();
			at = next;
		}
		if (at == null || !st.objects.containsKey(at) || !isA(st, st.objects.get(at).cls, cls))
			throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, cls + " " + path);
		return fetch(st, at);
	}

	/** Removes an object with the containment relationships and annotations that hang on it. */
	private static void remove(StoreState st, Id id) {
		Obj o = st.objects.remove(id);
		if (o == null)
			return;
		for (String[] link : new String[][] { { "ReferentialContainmentRelationship", "Head" },
				{ "ReferentialContainmentRelationship", "Tail" }, { "Annotation", "AnnotatedObject" } })
			for (Obj r : select(st, link[0], link[1], id))
				st.objects.remove(r.id);
		if (o.cls.equals("ClassDefinition") && o.props.get("TableDefinition") != null)
			st.objects.remove(((Ref) o.props.get("TableDefinition")).id());
	}

	// ---- classes ----

	private static Obj classDefinition(StoreState st, String name) {
		for (Obj o : st.objects.values())
			if (o.cls.equals("ClassDefinition") && name.equalsIgnoreCase((String) o.props.get("SymbolicName")))
				return o;
		return null;
	}

	private static String superclass(StoreState st, String cls) {
		Obj cd = st == null ? null : classDefinition(st, cls);
		return cd == null ? null : (String) cd.props.get("SuperclassName");
	}

	static boolean isA(StoreState st, String cls, String base) {
		for (String c = cls; c != null; c = superclass(st, c))
			if (c.equalsIgnoreCase(base))
				return true;
		return false;
	}

	// ---- queries ----

	private static final Pattern QUERY = Pattern.compile("(?is)\\s*SELECT\\s+\\*\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.*?))?(?:\\s+OPTIONS\\s*\\(.*\\))?\\s*");
	private static final Pattern CONDITION = Pattern.compile("(?is)\\G\\s*(\\w+)\\s*=\\s*(?:'((?:[^']|'')*)'|Object\\s*\\(\\s*'?([^)']*?)'?\\s*\\))\\s*(?:AND\\b|$)");

	/** SELECT * FROM class [WHERE prop = 'value' | prop = Object(id) [AND ...]] [OPTIONS(...)] */
	public static EngineList query(ObjectStore os, String sql, Integer limit) {
		StoreState st = storeOf(os);
		Matcher q = QUERY.matcher(sql);
		if (!q.matches())
			throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, sql);
		if (classDefinition(st, q.group(1)) == null)
			throw new EngineRuntimeException(ExceptionCode.E_BAD_CLASSID, q.group(1));
		List<String[]> conditions = new ArrayList<String[]>();
		if (q.group(2) != null) {
			Matcher c = CONDITION.matcher(q.group(2));
			int end = 0;
			while (c.find()) {
				conditions.add(new String[] { c.group(1), c.group(2) != null ? c.group(2).replace("''", "'") : c.group(3) });
				end = c.end();
			}
			if (end != q.group(2).length())
				throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, sql);
		}
		EngineList rows = new EngineList();
		for (Obj o : new ArrayList<Obj>(st.objects.values())) {
			boolean match = isA(st, o.cls, q.group(1));
			for (String[] c : conditions)
				match = match && matches(o, c[0], c[1]);
			// The limit caps the total number of rows returned, whereas a page size in the real
			// API only splits the results into pages.
			if (match && (limit == null || rows.size() < limit))
				rows.add(fetch(st, o.id));
		}
		return rows;
	}

	private static boolean matches(Obj o, String prop, String value) {
		// Every comparison is an equality: Ids and references are compared as Ids, and other
		// values as strings ignoring case. A value that does not parse as an Id gives no match
		// instead of an error.
		Object v = prop.equalsIgnoreCase("Id") ? o.id : o.props.get(prop);
		if (v instanceof Ref)
			v = ((Ref) v).id();
		if (v instanceof Id) {
			try {
				return v.equals(new Id(value));
			} catch (RuntimeException e) {
				return false;
			}
		}
		return v != null && String.valueOf(v).equalsIgnoreCase(value);
	}

	/** Stored objects of a class (subclasses included) whose property refers to or equals the value. */
	static List<Obj> select(StoreState st, String cls, String prop, Object value) {
		List<Obj> found = new ArrayList<Obj>();
		for (Obj o : st.objects.values()) {
			Object v = o.props.get(prop);
			if (isA(st, o.cls, cls) && (prop == null || Objects.equals(v instanceof Ref ? ((Ref) v).id() : v, value)
					|| (v instanceof String && value instanceof String && ((String) v).equalsIgnoreCase((String) value))))
				found.add(o);
		}
		return found;
	}

	private static EngineList related(StoreState st, String cls, String prop, Id id) {
		EngineList list = new EngineList();
		for (Obj o : select(st, cls, prop, id))
			list.add(fetch(st, o.id));
		return list;
	}
}

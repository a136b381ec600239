/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.core;

import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;

public interface ObjectStore extends IndependentObject {
	String get_Name();
	String get_SymbolicName();
	String get_LocaleName();
	Domain get_Domain();
	Folder get_RootFolder();
	IndependentObject fetchObject(String classId, Id id, PropertyFilter filter);
	IndependentObject fetchObject(String classId, String path, PropertyFilter filter);
}

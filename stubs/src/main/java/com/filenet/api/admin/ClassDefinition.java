/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.admin;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.LocalizedStringList;
import com.filenet.api.collection.PropertyDefinitionList;
import com.filenet.api.core.IndependentlyPersistableObject;

public interface ClassDefinition extends IndependentlyPersistableObject {
	String get_Name();
	String get_SymbolicName();
	ClassDefinition createSubclass();
	LocalizedStringList get_DisplayNames();
	void set_DisplayNames(LocalizedStringList value);
	void set_Permissions(AccessPermissionList value);
	void set_DefaultInstancePermissions(AccessPermissionList value);
	PropertyDefinitionList get_PropertyDefinitions();
	TableDefinition get_TableDefinition();
}

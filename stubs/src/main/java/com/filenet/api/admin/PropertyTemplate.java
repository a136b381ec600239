/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.admin;

import com.filenet.api.collection.LocalizedStringList;
import com.filenet.api.constants.Cardinality;
import com.filenet.api.core.IndependentlyPersistableObject;

public interface PropertyTemplate extends IndependentlyPersistableObject {
	String get_Name();
	String get_SymbolicName();
	PropertyDefinition createClassProperty();
	LocalizedStringList get_DisplayNames();
	void set_DisplayNames(LocalizedStringList value);
	void set_Cardinality(Cardinality value);
}

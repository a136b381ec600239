/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.admin;

import com.filenet.api.collection.CmIndexDefinitionList;
import com.filenet.api.collection.ColumnDefinitionList;
import com.filenet.api.core.IndependentlyPersistableObject;

public interface TableDefinition extends IndependentlyPersistableObject {
	String get_Name();
	ColumnDefinitionList get_ColumnDefinitions();
	CmIndexDefinitionList get_IndexDefinitions();
	void set_IndexDefinitions(CmIndexDefinitionList value);
}

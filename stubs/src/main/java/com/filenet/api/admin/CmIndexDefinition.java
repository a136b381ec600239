/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.admin;

import com.filenet.api.collection.CmIndexedColumnList;
import com.filenet.api.core.EngineObject;

public interface CmIndexDefinition extends EngineObject {
	void set_IndexName(String value);
	void set_RequiresUniqueElements(Boolean value);
	void set_ForCaseInsensitiveSearch(Boolean value);
	void set_IndexedColumns(CmIndexedColumnList value);
}

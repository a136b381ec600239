/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.admin;

import com.filenet.api.constants.SortOrder;
import com.filenet.api.core.EngineObject;

public interface CmIndexedColumn extends EngineObject {
	void set_ColumnName(String value);
	void set_SortOrder(SortOrder value);
}

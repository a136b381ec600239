/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.admin;

import com.filenet.api.util.Id;

public interface PropertyDefinitionObject extends PropertyDefinition {
	void set_RequiredClassId(Id value);
}

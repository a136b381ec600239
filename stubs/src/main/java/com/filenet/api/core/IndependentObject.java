/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.core;

import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;

public interface IndependentObject extends EngineObject {
	Id get_Id();
	ObjectReference getObjectReference();
	void refresh();
	void refresh(PropertyFilter filter);
}

/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.core;

import com.filenet.api.constants.RefreshMode;
import com.filenet.api.property.PropertyFilter;

public interface IndependentlyPersistableObject extends IndependentObject {
	void save(RefreshMode refresh);
	void save(RefreshMode refresh, PropertyFilter filter);
	void delete();
}

/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.events;

import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ObjectStore;

public interface ObjectChangeEvent extends IndependentObject {
	IndependentObject get_SourceObject();
	ObjectStore getObjectStore();
}

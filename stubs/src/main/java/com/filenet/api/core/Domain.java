/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.core;

import com.filenet.api.collection.ObjectStoreSet;

public interface Domain extends IndependentObject {
	String get_Name();
	ObjectStoreSet get_ObjectStores();
}

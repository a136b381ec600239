/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.query;

import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.property.PropertyFilter;

import standin.engine.Engine;

public class SearchScope {
	private final ObjectStore os;

	public SearchScope(ObjectStore os) {
		this.os = os;
	}

	/** Runs the query over the stored objects; pageSize, when given, limits the rows returned. */
	public IndependentObjectSet fetchObjects(SearchSQL sql, Integer pageSize, PropertyFilter filter, Boolean continuable) {
		// The filter and the continuable flag are ignored here; the real search scope honours
		// both.
		return Engine.query(os, sql.toString(), pageSize);
	}
}

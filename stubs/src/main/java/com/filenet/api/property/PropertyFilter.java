/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.property;

/** The engine stand-in always fetches every property, so a filter only records the request. */
public class PropertyFilter {
	public void addIncludeProperty(FilterElement element) {
	}

	public void addIncludeProperty(Integer maxRecursion, Long maxSize, Boolean levelDependents, String value, Integer pageSize) {
	}
}

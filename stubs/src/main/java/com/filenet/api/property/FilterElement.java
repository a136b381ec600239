/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.property;

/** Names the properties to fetch; the engine stand-in always fetches all of them. */
public class FilterElement {
	public FilterElement(Integer maxRecursion, Long maxSize, Boolean levelDependents, String value, Integer pageSize) {
	}
}

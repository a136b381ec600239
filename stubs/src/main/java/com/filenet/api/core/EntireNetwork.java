/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.core;

public interface EntireNetwork extends IndependentObject {
	Domain get_LocalDomain();
}

/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.constants;

public enum AutoUniqueName {
	AUTO_UNIQUE, NOT_AUTO_UNIQUE
}

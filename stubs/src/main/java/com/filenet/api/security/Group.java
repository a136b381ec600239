/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.security;

import com.filenet.api.core.IndependentObject;

public interface Group extends IndependentObject {
	String get_Name();
	String get_DistinguishedName();
}

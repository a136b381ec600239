/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.security;

import com.filenet.api.constants.AccessType;
import com.filenet.api.core.EngineObject;

public interface AccessPermission extends EngineObject {
	void set_GranteeName(String value);
	void set_AccessType(AccessType value);
	void set_AccessMask(Integer value);
}

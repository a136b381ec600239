/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.admin;

import com.filenet.api.core.EngineObject;

public interface LocalizedString extends EngineObject {
	void set_LocalizedText(String value);
	void set_LocaleName(String value);
}

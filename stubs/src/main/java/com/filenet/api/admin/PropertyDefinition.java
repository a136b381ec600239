/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.admin;

import com.filenet.api.core.EngineObject;

public interface PropertyDefinition extends EngineObject {
}

/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.engine;

import com.filenet.api.events.ObjectChangeEvent;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.util.Id;

public interface EventActionHandler {
	void onEvent(ObjectChangeEvent event, Id subscriptionId) throws EngineRuntimeException;
}

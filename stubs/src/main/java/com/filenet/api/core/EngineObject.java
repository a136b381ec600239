/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.core;

import com.filenet.api.property.Properties;

public interface EngineObject {
	Properties getProperties();
	String getClassName();
	Connection getConnection();
}

/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.property;

import com.filenet.api.util.Id;

public interface Properties {
	String getStringValue(String name);
	Id getIdValue(String name);
	Object getObjectValue(String name);
	boolean isPropertyPresent(String name);
	void putValue(String name, String value);
	void putValue(String name, byte[] value);
	void putObjectValue(String name, Object value);
}

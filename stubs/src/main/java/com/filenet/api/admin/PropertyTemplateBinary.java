/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.admin;

public interface PropertyTemplateBinary extends PropertyTemplate {
	void set_MaximumLengthBinary(Integer value);
	void set_IsReadProtected(Boolean value);
}

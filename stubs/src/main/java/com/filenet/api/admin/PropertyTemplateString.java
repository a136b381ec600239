/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.admin;

public interface PropertyTemplateString extends PropertyTemplate {
	void set_UsesLongColumn(Boolean value);
	void set_MaximumLengthString(Integer value);
}

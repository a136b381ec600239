/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.events;

import com.filenet.api.admin.CodeModule;
import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.core.IndependentlyPersistableObject;

public interface EventAction extends IndependentlyPersistableObject {
	String get_DisplayName();
	void set_DisplayName(String value);
	void set_DescriptiveText(String value);
	void set_ProgId(String value);
	void set_CodeModule(CodeModule value);
	void set_IsEnabled(Boolean value);
	void set_Permissions(AccessPermissionList value);
}

/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.sweep;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.collection.AccessPermissionList;

public interface CmCustomQueueSweep extends CmSweep {
	String get_DisplayName();
	void set_DisplayName(String value);
	void set_DescriptiveText(String value);
	void set_IsEnabled(Boolean value);
	void set_SweepAction(CmSweepAction value);
	void set_SweepTarget(ClassDefinition value);
	void set_MaxSweepWorkers(Integer value);
	void set_Permissions(AccessPermissionList value);
}

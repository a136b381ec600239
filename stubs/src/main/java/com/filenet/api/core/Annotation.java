/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.core;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.ContentElementList;

public interface Annotation extends IndependentlyPersistableObject {
	void set_DescriptiveText(String value);
	ContentElementList get_ContentElements();
	void set_ContentElements(ContentElementList value);
	void set_Permissions(AccessPermissionList value);
}

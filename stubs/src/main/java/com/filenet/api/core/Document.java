/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.core;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.AnnotationSet;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.CheckinType;

public interface Document extends IndependentlyPersistableObject {
	String get_Name();
	String get_MimeType();
	void set_MimeType(String value);
	Double get_ContentSize();
	Boolean get_IsReserved();
	ContentElementList get_ContentElements();
	void set_ContentElements(ContentElementList value);
	AccessPermissionList get_Permissions();
	void set_Permissions(AccessPermissionList value);
	AnnotationSet get_Annotations();
	void checkin(AutoClassify autoClassify, CheckinType checkinType);
	Annotation createAnnotation(Integer annotatedContentElement, String classId);
}

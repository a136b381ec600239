/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.core;

import com.filenet.api.collection.FolderSet;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.DefineSecurityParentage;

public interface Folder extends IndependentlyPersistableObject {
	String get_FolderName();
	void set_FolderName(String value);
	void set_Parent(Folder value);
	String get_PathName();
	FolderSet get_SubFolders();
	Folder createSubFolder(String name);
	ReferentialContainmentRelationship file(IndependentlyPersistableObject containee, AutoUniqueName autoUniqueName,
			String containmentName, DefineSecurityParentage defineSecurityParentage);
}

/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.core;

import java.io.InputStream;

public interface ContentTransfer extends ContentElement {
	void setCaptureSource(InputStream stream);
	InputStream accessContentStream();
	String get_ContentType();
	void set_ContentType(String value);
	void set_RetrievalName(String value);
	Double get_ContentSize();
	Integer get_ElementSequenceNumber();
}

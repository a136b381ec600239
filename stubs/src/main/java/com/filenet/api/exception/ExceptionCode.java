/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.exception;

public enum ExceptionCode {
	E_NOT_UNIQUE("The object already exists."),
	E_OBJECT_NOT_FOUND("The requested item was not found."),
	E_BAD_CLASSID("The class does not exist."),
	E_NOT_AUTHENTICATED("The user could not be authenticated."),
	E_NOT_SUPPORTED("The operation is not supported."),
	E_BAD_VALUE("The query or value is not valid."),
	E_BACKGROUND_TASK_TERMINATED("The background task was terminated.");

	private final String text;

	ExceptionCode(String text) {
		this.text = text;
	}

	public String getMessage() {
		return text;
	}
}

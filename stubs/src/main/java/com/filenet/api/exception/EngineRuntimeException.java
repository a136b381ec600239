/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.exception;

public class EngineRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final ExceptionCode code;

	public EngineRuntimeException(ExceptionCode code) {
		this(code, null);
	}

	public EngineRuntimeException(ExceptionCode code, String detail) {
		super(code.name() + ": " + code.getMessage() + (detail == null ? "" : " " + detail));
		this.code = code;
	}

	public ExceptionCode getExceptionCode() {
		return code;
	}
}

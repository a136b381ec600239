/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.engine;

public enum SweepItemOutcome {
	PROCESSED, FAILED, FAILED_NO_RETRY, IGNORED
}

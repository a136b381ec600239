/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.engine;

import com.filenet.api.core.IndependentObject;
import com.filenet.api.property.Property;

/**
 * Trace of hosted code, printed to standard output at the level the system property engine.trace
 * names: none, summary (the default), moderate or detail.
 */
public class HandlerCallContext {
	private static final HandlerCallContext instance = new HandlerCallContext();

	public static HandlerCallContext getInstance() {
		return instance;
	}

	private int level() {
		String s = System.getProperty("engine.trace", "summary");
		return java.util.Arrays.asList("none", "summary", "moderate", "detail").indexOf(s.toLowerCase());
	}

	public boolean isSummaryTraceEnabled() {
		return level() >= 1;
	}

	public boolean isModerateTraceEnabled() {
		return level() >= 2;
	}

	public boolean isDetailTraceEnabled() {
		return level() >= 3;
	}

	public void traceSummary(String text) {
		System.out.println(text);
	}

	public void traceModerate(String text) {
		System.out.println(text);
	}

	public void traceDetail(String text) {
		System.out.println(text);
	}

	public void logError(String text) {
		System.out.println("ERROR " + text);
	}

	public void logWarning(String text) {
		System.out.println("WARNING " + text);
	}

	public Property getReadProtectedProperty(IndependentObject object, String name) {
		return () -> (byte[]) object.getProperties().getObjectValue(name);
	}

	/**
	 * Always false here; in the server it turns true during shutdown.
	 */
	public boolean isShuttingDown() {
		return false;
	}
}

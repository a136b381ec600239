/*
 * Declares the sink that Trace forwards to once it is installed. Trace calls its level queries and
 * its trace, error and warning writers, but never log or setDetailTrace.
 */
package com.ibm.internal.cpe.ivs;

public interface TraceIntf {

	public boolean isDetailTraceEnabled();
	public boolean isModerateTraceEnabled();
	public boolean isSummaryTraceEnabled();

	public void traceDetail(String txt);
	public void traceSummary(String txt);
	public void traceModerate(String txt);

	public void logError(String txt);
	public void logWarning(String txt);

	public void log(String txt);
	
	public void setDetailTrace(boolean enabled);
}

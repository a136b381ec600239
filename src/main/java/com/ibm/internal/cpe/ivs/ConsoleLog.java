/*
 * Writes trace and log text to standard output, printing each trace level only when its flag is
 * set, either by the presets or by setDetailTrace. The log, logError and logWarning methods print
 * every time, whatever the flags.
 */
package com.ibm.internal.cpe.ivs;

public class ConsoleLog implements TraceIntf
{
    // Depth of trace
    private boolean detailedTrace = false;
    /**
     * All three flags start false, so no trace text prints until a preset or setDetailTrace is
     * called.
     */
    private boolean moderateTrace = false;
    private boolean summaryTrace = false;	

    public void verbose()
    {	
		detailedTrace = true;
		moderateTrace = true;
		summaryTrace = true;		
    }	
	
    public void moderate()
    {
		detailedTrace = false;
		moderateTrace = true;
		summaryTrace = true;				
    }	
	

    public void summary()
    {
	    detailedTrace = false;
		moderateTrace = false;		
		summaryTrace = true;
    }	
	
    public void none()
    {
		detailedTrace = false;
		moderateTrace = false;	
    	summaryTrace = false;
    }	
    
    /**
     * Changes only the detail flag, so summary() followed by setDetailTrace(true) prints detail
     * and summary text but not moderate.
     */
    public void setDetailTrace(boolean flag)
    {
    	detailedTrace = flag;
    }
    
    public boolean isDetailTraceEnabled()
    {
    	return detailedTrace;
    }
	
    public boolean isModerateTraceEnabled()
    {
    	return moderateTrace;
    }
	
    public boolean isSummaryTraceEnabled()
    {
    	return summaryTrace;
    }

    public void traceDetail(String txt)
    {
    	if (isDetailTraceEnabled() == true)
    	{
    		out(txt);
    	}
    	
    	return;
    }
    

    public void traceSummary(String txt)
    {
    	if (isSummaryTraceEnabled() == true)
    	{
    		out(txt);
    	}
    	
    	return;
    }
    
    public void traceModerate(String txt)
    {
    	if (isModerateTraceEnabled() == true)
    	{
    		out(txt);
    	}
    	
    	return;
    }


    public void log(String txt)
    {
    	out(txt);
    	
    	return;
    }

    public void logError(String txt)
    {
    	out(txt);
    	
    	return;
    }

    public void logWarning(String txt)
    {
    	out(txt);
    	
    	return;
    }
    
    /**
     * Every output path ends here, printing one line per call.
     */
    private void out(String txt)
    {
    	System.out.println(txt);
    	return;
    }
}

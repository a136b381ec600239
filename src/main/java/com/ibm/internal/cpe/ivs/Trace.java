/*
 * Sends trace and log text to one of two places: a TraceIntf held in a static field shared by
 * every Trace, or the HandlerCallContext this instance was built with. Whenever the static sink is
 * set, each method uses it first. Installing one through setInstance or the TraceIntf constructor
 * therefore redirects all existing instances too. When neither is set, each method throws.
 */
package com.ibm.internal.cpe.ivs;

import com.filenet.api.engine.HandlerCallContext;

public class Trace {
		
	/**
	 * Null when the TraceIntf constructor is used; then only the static sink can serve this
	 * instance.
	 */
	private HandlerCallContext hcc= null;
	private static TraceIntf nonDefaultInstance= null;

	/**
	 * Normal constructor - trace instance standard HandlerCallContext.
	 */
	public Trace(HandlerCallContext hcc) {	this.hcc= hcc;	}

	/**
	 * Constructor - TraceIntf implemented by the caller for trace output.
	 */
	public Trace(TraceIntf intf) {	nonDefaultInstance= intf;	}

		public boolean isDetailTraceEnabled() {
			if (nonDefaultInstance != null) {
				return nonDefaultInstance.isDetailTraceEnabled();
			} else if (hcc != null) {
				return hcc.isDetailTraceEnabled();
			}
			// Reached when the context is null and no static sink exists, for example after new
			// Trace((HandlerCallContext) null) with no prior setInstance call.
			throw (new RuntimeException("Invalid trace construction"));
		}
	
		public boolean isModerateTraceEnabled() {
			if (nonDefaultInstance != null) {
				return nonDefaultInstance.isModerateTraceEnabled();
			} else if (hcc != null) {
				return hcc.isModerateTraceEnabled();
			}
			throw (new RuntimeException("Invalid trace construction"));
		}
	
		public boolean isSummaryTraceEnabled() {
			if (nonDefaultInstance != null) {
				return nonDefaultInstance.isSummaryTraceEnabled();
			} else if (hcc != null) {
				return hcc.isSummaryTraceEnabled();
			}
			throw (new RuntimeException("Invalid trace construction"));
		}
	
		public void traceDetail(String txt) {
			if (nonDefaultInstance != null) {
				nonDefaultInstance.traceDetail(txt);
			} else if (hcc != null) {
				// The context path checks its own level before writing; the TraceIntf path passes
				// the text on and leaves filtering to the sink.
				if (hcc.isDetailTraceEnabled()) {
					hcc.traceDetail(txt);
				}
			} else {
				throw (new RuntimeException("Invalid trace construction"));
			}
		}
	
		public void traceSummary(String txt) {
			if (nonDefaultInstance != null) {
				nonDefaultInstance.traceSummary(txt);
			} else if (hcc != null) {
				if (hcc.isSummaryTraceEnabled()) {
					hcc.traceSummary(txt);
				}
			} else {
				throw (new RuntimeException("Invalid trace construction"));
			}
		}
	
		public void traceModerate(String txt) {
			if (nonDefaultInstance != null) {
				nonDefaultInstance.traceModerate(txt);
			} else if (hcc != null) {
				if (hcc.isModerateTraceEnabled()) {
					hcc.traceModerate(txt);
				}
			} else {
				throw (new RuntimeException("Invalid trace construction"));
			}
		}

		/**
		 * Errors and warnings are written on either path without any level check.
		 */
		public void logError(String txt) {
			if (nonDefaultInstance != null) {
				nonDefaultInstance.logError(txt);
			} else if (hcc != null) {
				hcc.logError(txt);
			} else {
				throw (new RuntimeException("Invalid trace construction"));
			}
		}

		public void logWarning(String txt) {
			if (nonDefaultInstance != null) {
				nonDefaultInstance.logWarning(txt);
			} else if (hcc != null) {
				hcc.logWarning(txt);
			} else {
				throw (new RuntimeException("Invalid trace construction"));
			}
		}

		/**
		 * A factory method used to instance the appropriate trace destination (DEFAULT
		 * HandlerCallContext or CUSTOM TraceIntf class).
		 */
		public static Trace getInstance() {

			Trace trace= null;
			// The sink is picked when this is called, but since the field is static, a later
			// setInstance still changes where the returned Trace writes.
			if (nonDefaultInstance != null) {
				trace= new Trace(nonDefaultInstance);

			} else {
				trace= new Trace(HandlerCallContext.getInstance());

			}

			return trace;
		}

		/**
		 * Sets the CUSTOM TraceIntf trace destination used instead of the DEFAULT
		 * HandlerCallContext.
		 */
		public static void setInstance(TraceIntf instance) {

			Trace.nonDefaultInstance= instance;
		}
}

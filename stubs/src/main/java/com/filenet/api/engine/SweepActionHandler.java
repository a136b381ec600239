/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.engine;

import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.sweep.CmSweep;
import com.filenet.api.sweep.CmSweepPolicy;

public interface SweepActionHandler {
	void onSweep(CmSweep sweepObject, SweepItem[] sweepItems);
	void onPolicySweep(CmSweep sweepObject, CmSweepPolicy policyObject, SweepItem[] sweepItems);
	String[] getRequiredProperties();

	interface SweepItem {
		IndependentlyPersistableObject getTarget();
		void setOutcome(SweepItemOutcome outcome, String failureReason);
		void setDeferral(int seconds, byte[] deferralData);
	}
}

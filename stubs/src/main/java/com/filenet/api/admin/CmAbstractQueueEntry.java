/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.admin;

import com.filenet.api.core.IndependentlyPersistableObject;

public interface CmAbstractQueueEntry extends IndependentlyPersistableObject {
	byte[] get_DeferralData();
	Integer get_DeferralCount();
}

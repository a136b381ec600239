/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.sweep;

import com.filenet.api.core.IndependentlyPersistableObject;

public interface CmSweep extends IndependentlyPersistableObject {
}

/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.core;

import com.filenet.api.constants.RefreshMode;
import com.filenet.api.property.PropertyFilter;

import java.util.ArrayList;
import java.util.List;

/** Saves the added objects in the order they were added. */
public class UpdatingBatch {
	private final RefreshMode refresh;
	private final List<IndependentlyPersistableObject> pending = new ArrayList<IndependentlyPersistableObject>();

	private UpdatingBatch(RefreshMode refresh) {
		this.refresh = refresh;
	}

	public static UpdatingBatch createUpdatingBatchInstance(Domain domain, RefreshMode refresh) {
		return new UpdatingBatch(refresh);
	}

	public void add(IndependentlyPersistableObject object, PropertyFilter filter) {
		pending.add(object);
	}

	public void updateBatch() {
		// Saves separately; the real batch commits all atomically.
		for (IndependentlyPersistableObject o : pending)
			o.save(refresh);
		pending.clear();
	}
}

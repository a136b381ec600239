/*
 * Stand-in for the content engine's host part: it hands saved check-ins and deletions to the
 * enabled event actions of the object store, and runs sweep passes (a queue sweep, or a job of an
 * action over a target class) through the handler that the action's ProgId names, applying the
 * outcomes. A pass runs at once: deferrals are stored but not waited for.
 */
package standin.engine;

import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.engine.EventActionHandler;
import com.filenet.api.engine.SweepActionHandler;
import com.filenet.api.engine.SweepItemOutcome;
import com.filenet.api.events.ObjectChangeEvent;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.sweep.CmSweep;
import com.filenet.api.util.Id;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import standin.engine.Engine.Obj;
import standin.engine.Engine.Ref;
import standin.engine.Engine.StoreState;

public class Host {

	static void fire(StoreState st, String eventClass, Object source) {
		// Every enabled event action here receives every event passed to fire, with no
		// subscription, class or event filter; the content engine runs an event action only
		// through a subscription that names that event and target.
		for (Obj action : Engine.select(st, "EventAction", null, null)) {
			if (!Boolean.TRUE.equals(action.props.get("IsEnabled")))
				continue;
			Obj event = new Obj(eventClass, Id.createId(), st);
			event.props.put("SourceObject", source);
			try {
				EventActionHandler handler = (EventActionHandler) load((String) action.props.get("ProgId"));
				handler.onEvent((ObjectChangeEvent) Engine.proxy(event), action.id);
			} catch (Throwable t) {
				System.out.println("event action [" + action.props.get("DisplayName") + "] failed on " + eventClass + " of "
						+ source + ": " + t);
			}
		}
	}

	private static Object load(String progId) throws Exception {
		return Class.forName(progId).getDeclaredConstructor().newInstance();
	}

	/** One pass of an enabled queue sweep over the entries of its target class that are still queued. */
	public static Map<SweepItemOutcome, Integer> runQueueSweep(ObjectStore os, Id sweepId) {
		StoreState st = Engine.storeOf(os);
		Obj sweep = st.objects.get(sweepId);
		if (sweep == null)
			throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, "sweep " + sweepId);
		if (!Boolean.TRUE.equals(sweep.props.get("IsEnabled")))
			return new EnumMap<SweepItemOutcome, Integer>(SweepItemOutcome.class);
		Obj target = st.objects.get(((Ref) sweep.props.get("SweepTarget")).id());
		List<Obj> entries = new ArrayList<Obj>();
		for (Obj o : Engine.select(st, (String) target.props.get("SymbolicName"), null, null))
			if (o.props.get("QueueEntryStatus") == null)
				entries.add(o);
		return run(st, (String) sweep.props.get("DisplayName"), (CmSweep) Engine.fetch(st, sweepId),
				((Ref) sweep.props.get("SweepAction")).id(), entries);
	}

	/** One pass of a job: the action's handler over every instance of the target class. */
	public static Map<SweepItemOutcome, Integer> runJobSweep(ObjectStore os, Id actionId, String targetClass) {
		StoreState st = Engine.storeOf(os);
		Obj job = new Obj("CmSweep", Id.createId(), st);
		return run(st, st.objects.get(actionId).props.get("DisplayName") + " job", (CmSweep) Engine.proxy(job), actionId,
				Engine.select(st, targetClass, null, null));
	}

	private static Map<SweepItemOutcome, Integer> run(StoreState st, String name, CmSweep sweep, Id actionId, List<Obj> targets) {
		Map<SweepItemOutcome, Integer> counts = new EnumMap<SweepItemOutcome, Integer>(SweepItemOutcome.class);
		int deferred = 0;
		Item[] items = new Item[targets.size()];
		for (int i = 0; i < items.length; i++)
			items[i] = new Item((IndependentlyPersistableObject) Engine.fetch(st, targets.get(i).id));
		if (items.length > 0) {
			try {
				((SweepActionHandler) load((String) st.objects.get(actionId).props.get("ProgId"))).onSweep(sweep, items);
			} catch (Throwable t) {
				System.out.println("sweep [" + name + "] handler failed: " + t);
			}
		}
		for (Item item : items) {
			Obj o = st.objects.get(item.target.get_Id());
			boolean entry = o != null && Engine.isA(st, o.cls, "CmAbstractQueueEntry");
			if (item.deferralData != null) {
				deferred++;
				if (entry) {
					o.props.put("DeferralData", item.deferralData);
					Integer count = (Integer) o.props.get("DeferralCount");
					o.props.put("DeferralCount", count == null ? 1 : count + 1);
				}
			} else if (item.outcome != null) {
				counts.merge(item.outcome, 1, Integer::sum);
				if (entry && item.outcome == SweepItemOutcome.PROCESSED)
					st.objects.remove(o.id);
				if (entry && item.outcome == SweepItemOutcome.FAILED) {
					Integer count = (Integer) o.props.get("FailureCount");
					o.props.put("FailureCount", count == null ? 1 : count + 1);
				}
				if (entry && item.outcome == SweepItemOutcome.FAILED_NO_RETRY)
					o.props.put("QueueEntryStatus", item.outcome.name());
				if (entry && item.reason != null)
					o.props.put("LastFailureReason", item.reason);
			}
		}
		st.dom.write();
		System.out.println("sweep [" + name + "]: " + items.length + " items, " + counts + ", deferred=" + deferred);
		return counts;
	}

	static class Item implements SweepActionHandler.SweepItem {
		final IndependentlyPersistableObject target;
		SweepItemOutcome outcome;
		String reason;
		byte[] deferralData;

		Item(IndependentlyPersistableObject target) {
			this.target = target;
		}

		public IndependentlyPersistableObject getTarget() {
			return target;
		}

		public void setOutcome(SweepItemOutcome outcome, String failureReason) {
			this.outcome = outcome;
			this.reason = failureReason;
		}

		/**
		 * The seconds argument is ignored: the item is only counted as deferred and its data kept,
		 * while the content engine would offer it again after that delay.
		 */
		public void setDeferral(int seconds, byte[] deferralData) {
			this.deferralData = deferralData;
		}
	}
}

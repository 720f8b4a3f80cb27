/*
 * Tracks a front boundary (head) and an end boundary (backend) component for one blame stack and
 * counts errors against whichever boundary applies. Pushes and pops pass through counting logic:
 * components pushed while the backend is active are counted, and when the backend unwinds,
 * fInBackend is cleared and the tail is marked unset so a later backend can replace it. Boundary
 * changes go to every feature in the features array and are signalled to the per-thread helper set
 * up in initialize. Error counting resolves the boundary with vetoes applied and fetches interval
 * counters lazily by component name plus the errors suffix. It also counts against the nodes kept
 * in fPropagateErrorNodes.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.blamestackfeature.AgentEventReceiver;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.blamestackfeature.IBoundaryBlameStackFeature;
import com.dorratra.introscope.agent.blamestackfeature.IEventReceiver;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.cas.IBoundaryBlameStackHelper;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class BoundaryBlameStack extends BlameStackFeatureBlameStack implements IBoundaryBlameStack,
		IBlameStack {
	/**
	 * Current front boundary, seeded from the thread helper; null when there is none or after the
	 * head component has been popped.
	 */
	private String fHeadNode;
	/**
	 * Frontend whose errors are skipped; it starts equal to the initial head, so errors on an
	 * inherited frontend are not counted until the head changes or the veto is removed.
	 */
	private java.lang.String fVetoedFrontend;
	/**
	 * Names that also get an error counted whenever the head does: earlier heads replaced in
	 * setFrontBoundary, plus components flagged in setComponentMetricPropagateFlag; contains()
	 * checks keep it free of duplicates.
	 */
	private List fPropagateErrorNodes;

	/**
	 * Current end boundary; setEndBoundary replaces it only when none is set, when it is the
	 * default backend, or when the tail was unset.
	 */
	private String fBackend;
	private String fVetoedBackend;
	private String fTailNodeName;
	/**
	 * Pair of [component replaced, backend name] recorded by setDefaultBackendComponent; null
	 * until then, and index 1 is what lets setEndBoundary later override a default backend.
	 */
	private String[] fDefaultBackendData;

	// counter to track the number of components past the end boundary that never
	// got noted.
	private int fComponentsPastTail;

	// Looked up lazily by metric name.
	private ILongIntervalCounterDataAccumulator fHeadErrorAccumulator;

	/**
	 * Accumulators read by propagated node name in incrementOrInstantiateBoundaryError; on a miss
	 * the accumulator is looked up by metric name.
	 */
	private Map fPropagatedErrorAccumulators;

	/**
	 * Cleared whenever the backend is replaced, so the next error looks up the counter for the new
	 * backend's name.
	 */
	private ILongIntervalCounterDataAccumulator fTailErrorAccumulator;

	/**
	 * Set when the backend unwinds; it lets setEndBoundary and setDefaultBackendComponent replace
	 * a backend that would otherwise be kept.
	 */
	private boolean fUnsetTail;

	/**
	 * True from setEndBoundary until the backend is popped; while true, pushes add to
	 * fComponentsPastTail and the boundary resolves to the backend.
	 */
	private boolean fInBackend;

	/**
	 * Helper for the current thread; it receives this stack and is told about each new or popped
	 * boundary.
	 */
	private IBoundaryBlameStackHelper fHelper;

	// constructor
	public BoundaryBlameStack(List featureFactories) {
		// Uses the shared agent event receiver.
		this(featureFactories, AgentEventReceiver.INSTANCE);
	}

	public BoundaryBlameStack(List featureFactories, IEventReceiver receiver) {
		super(featureFactories, receiver);
		// Runs after the superclass constructor, so boundary state is read from the current
		// thread's helper only once the base stack exists.
		initialize();
	}

	/**
	 * Registers this stack with the thread's helper and seeds head, backend and in-backend state
	 * from it. The seeded head and backend also become the vetoed ones, so errors on inherited
	 * boundaries are not counted. Rerun by tearDown, which drops vetoes, propagated nodes and
	 * cached accumulators.
	 */
	private void initialize() {
		fHelper = ComponentTracer.getDefaultBoundaryBlameStackHelperProvider()
				.getCurrentThreadHelper();
		fHelper.setBoundaryBlameStack(this);
		fHeadNode = fHelper.getFrontend();
		fVetoedFrontend = fHeadNode;
		fPropagateErrorNodes = new ArrayList();
		fBackend = fHelper.getBackend();
		fVetoedBackend = fBackend;
		fTailNodeName = null;
		fDefaultBackendData = null;
		fComponentsPastTail = 0;
		fUnsetTail = false;
		fInBackend = fHelper.isInBackend();
		fHeadErrorAccumulator = null;
		fTailErrorAccumulator = null;
		fPropagatedErrorAccumulators = new HashMap();
	}

	/**
	 * Counts each push made while the backend is active, so removals can tell when the backend
	 * itself comes off the stack.
	 */
	private void ensureBounds(String component) {
		if (fInBackend) {
			fComponentsPastTail++;
		}
	}

	/**
	 * Returns null after reporting through AgentShim.handleError when no agent is available; every
	 * caller skips counting on null.
	 */
	private ILongIntervalCounterDataAccumulator getAccumulator(String name) {
		try {
			ILongIntervalCounterDataAccumulator accumulator = AgentShim
					.getAgent().IAgent_getDataAccumulatorFactory()
					.safeGetLongIntervalCounterDataAccumulator(name);
			return accumulator;
		} catch (AgentNotAvailableException e) {

			AgentShim
					.handleError("Help, I've fallen and I can't get up!", e);
			return null;
		}
	}

	/**
	 * Resolves the head while not in the backend and the backend otherwise, or the backend when
	 * there is no head. Example: head "A", backend "B", fInBackend true gives "B".
	 */
	public String getBoundaryComponent() {
		synchronized (getLock()) {
			String result = null;
			if (fHeadNode != null) {
				if (!fInBackend) {
					result = fHeadNode;
				} else {
					result = fBackend;
				}
			} else if (fBackend != null) {
				result = fBackend;
			}
			return result;
		}

	}

	/**
	 * Same choice as getBoundaryComponent, but yields null when the chosen component equals the
	 * vetoed frontend or backend, which suppresses error counting.
	 */
	private String getBoundaryComponentForErrorsWithVetoes() {
		synchronized (getLock()) {
			String result = null;
			if (fHeadNode != null) {
				if (!fInBackend) {
					result = fHeadNode.equals(fVetoedFrontend) ? null
							: fHeadNode;
				} else {
					result = fBackend.equals(fVetoedBackend) ? null : fBackend;
				}
			} else if (fBackend != null) {
				result = fBackend.equals(fVetoedBackend) ? null : fBackend;
			}
			return result;
		}

	}

	public String[] getDefaultBackendData() {
		synchronized (getLock()) {
			return fDefaultBackendData;
		}
	}

	/**
	 * Snapshot built from the head alone, or the empty snapshot when there is no head.
	 */
	public BlameStackSnapshot getDefaultBackendSnapshot() {
		synchronized (getLock()) {
			BlameStackSnapshot snap = BlameStackSnapshot.kEmptyBlameStackSnapshot;
			if (fHeadNode != null) {
				snap = BlameStackSnapshot.getBlameStackSnapshot(
						BlameStackSnapshot.kEmptyBlameStackSnapshot, fHeadNode);
			}
			return snap;
		}
	}

	public String getHeadComponentName() {
		synchronized (getLock()) {
			return fHeadNode;
		}
	}

	/**
	 * ensureBounds runs before push, so the count includes the new entry.
	 */
	public void IBlameStack_addComponent(String component) {
		synchronized (getLock()) {
			ensureBounds(component);
			push(component);
		}
	}

	public void IBlameStack_addComponent(String component,
			IComponentParameterCallback callback) {
		synchronized (getLock()) {
			ensureBounds(component);
			BlameStackFeatureStackEntry newStackEntry = push(component);
			newStackEntry.decorate(callback);
		}
	}

	public void IBlameStack_addComponent(String component, String paramName,
			String paramValue) {
		synchronized (getLock()) {
			ensureBounds(component);
			BlameStackFeatureStackEntry newStackEntry = push(component);
			newStackEntry.decorate(paramName, paramValue);
		}
	}

	/**
	 * Only a request for the backend's name returns the head's snapshot. Example: head "A",
	 * backend "B": "B" gives A's snapshot, while "A" or null gives the empty one.
	 */
	public BlameStackSnapshot IBlameStack_getSnapshot(String component) {
		synchronized (getLock()) {
			BlameStackSnapshot snap = BlameStackSnapshot.kEmptyBlameStackSnapshot;
			if ((component != null) && (fBackend != null)
					&& (component.equals(fBackend))) {
				if (fHeadNode != null) {
					snap = BlameStackSnapshot.getBlameStackSnapshot(fHeadNode);
				}
			}
			return snap;
		}
	}

	/**
	 * Null is ignored before any state changes.
	 */
	public void IBlameStack_removeComponent(String component) {
		synchronized (getLock()) {
			if (component == null) {
				return;
			}

			// While pushes past the tail remain, each removal takes one off. Popping the backend
			// leaves backend mode and signals the helper, and the tail is unset only when the
			// count reaches zero. With no count left and a backend set, any removal leaves backend
			// mode and unsets the tail.
			if (fComponentsPastTail > 0) {
				fComponentsPastTail--;
				if (fInBackend && component.equals(fBackend)) {
					fInBackend = false;
					fHelper.signalBackendPopped(fBackend);
					if (fComponentsPastTail == 0) {
						fUnsetTail = true;
					}
				}
			} else if ((fComponentsPastTail == 0) && (fBackend != null)) {
				// just pushed the last known component on; bring backend to a
				// null state
				// so that the next component can become the new default backend
				fUnsetTail = true;
				fInBackend = false;
				fHelper.signalBackendPopped(fBackend);
			}

			// Popping the head clears it, so hasFrontBoundary turns false and errors fall back to
			// the backend.
			if (component.equals(fHeadNode)) {
				fHeadNode = null;
				fHelper.signalFrontendPopped(fHeadNode);
			}
			// The stack entry is popped only after the boundary state has been updated.
			pop();
		}
	}

	/**
	 * Resets the base stack first, then re-reads boundary state from the thread's helper.
	 */
	public void IBlameStack_tearDown() {
		super.IBlameStack_tearDown();
		initialize();
	}

	/**
	 * With increment true, one incident is added; with false, the metric is only forced to exist.
	 * The result is true whenever a non-vetoed boundary matched the head or backend, even if no
	 * accumulator was available.
	 */
	public boolean incrementOrInstantiateBoundaryError(boolean increment) {
		synchronized (getLock()) {
			boolean result = false;
			String boundaryComponent = getBoundaryComponentForErrorsWithVetoes();
			if (boundaryComponent != null) {
				// if the boundary is the head, note error against head
				if (boundaryComponent.equals(fHeadNode)) {
					// Looked up once per head, e.g. "A" becomes "A:Errors Per Interval".
					// setFrontBoundary nulls it so a new head gets its own counter.
					if (fHeadErrorAccumulator == null) {
						String metricName = fHeadNode
								+ kErrorsMetricSuffix;
						fHeadErrorAccumulator = getAccumulator(metricName);
					}
					if (fHeadErrorAccumulator != null) {
						if (increment) {
							fHeadErrorAccumulator
									.ILongIntervalCounterDataAccumulator_addSingleIncident();
						} else {
							fHeadErrorAccumulator
									.forceMetricToExist(IBlameStack_getSnapshot(fHeadNode));
						}
					}

					// instantiate and note errors for whitelisted marker nodes
					Iterator i = fPropagateErrorNodes.iterator();
					// Each propagated node gets the same increment or forced existence as the
					// head.
					while (i.hasNext()) {
						String markedFrontEndNode = (String) i.next();
						ILongIntervalCounterDataAccumulator accumulator = (ILongIntervalCounterDataAccumulator) fPropagatedErrorAccumulators
								.get(markedFrontEndNode);
						if (accumulator == null) {
							String metricName = markedFrontEndNode
									+ kErrorsMetricSuffix;
							accumulator = getAccumulator(metricName);
						}
						// A node whose counter cannot be found is skipped and does not stop the
						// others.
						if (accumulator == null) {
							continue;
						}
						if (increment) {
							accumulator
									.ILongIntervalCounterDataAccumulator_addSingleIncident();
						} else {
							accumulator
							.forceMetricToExist(IBlameStack_getSnapshot(markedFrontEndNode));
						}
					}

					result = true;
				} else if (boundaryComponent.equals(fBackend)) {
					// otherwise if we have a backend, note error against
					// backend.
					if (fTailErrorAccumulator == null) {
						String metricName = fBackend
								+ kErrorsMetricSuffix;
						// Cached until setEndBoundary replaces the backend.
						fTailErrorAccumulator = getAccumulator(metricName);
					}
					if (fTailErrorAccumulator != null) {
						if (increment) {
							// Backend incidents carry the backend snapshot, which is the head's
							// snapshot when a head exists.
							fTailErrorAccumulator
							.ILongIntervalCounterDataAccumulator_addSingleIncident(IBlameStack_getSnapshot(fBackend));
						} else {
							fTailErrorAccumulator.forceMetricToExist(IBlameStack_getSnapshot(fBackend));
						}
					}
					result = true;
				}
			}
			return result;
		}
	}

	/**
	 * Called from setEndBoundary under the lock; features hear of the backend before the helper
	 * does.
	 */
	private void informFeaturesOfBackend(String backendName) {
		for (int atFeature = 0; atFeature < featuresSize; atFeature++) {
			IBlameStackFeature feature = features[atFeature];
			feature.setEndBoundary(backendName);
		}
		fHelper.signalNewBackend(backendName);
	}

	/**
	 * Counts one error against the current non-vetoed boundary.
	 */
	public boolean noteBoundaryError() {
		return incrementOrInstantiateBoundaryError(true);
	}

	/**
	 * Takes effect only on a non-empty stack with no backend or an unset tail. Because the
	 * recorded pair names backendName, a later explicit setEndBoundary may still replace this
	 * default.
	 */
	public void setDefaultBackendComponent(String componentToReplace,
			String backendName) {
		synchronized (getLock()) {
			if (!IBlameStack_isEmpty() && ((fBackend == null) || fUnsetTail)) {
				String currentComponent = componentToReplace;
				fDefaultBackendData = new String[2];
				fDefaultBackendData[0] = currentComponent;
				fDefaultBackendData[1] = backendName;
				setEndBoundary(backendName);
				fUnsetTail = false;
			}
		}
	}

	/**
	 * Same backend-unwinding rules as IBlameStack_removeComponent but without the lock or a pop.
	 * The tail is not unset when the count reaches zero here.
	 */
	public void unsetEndBoundary(String component) {
		if (fComponentsPastTail > 0) {
			fComponentsPastTail--;
			if (fInBackend && component.equals(fBackend)) {
				fInBackend = false;
				fHelper.signalBackendPopped(fBackend);
			}
		} else if ((fComponentsPastTail == 0) && (fBackend != null)) {
			// just pushed the last known component on; bring backend to a
			// null state
			// so that the next component can become the new default backend
			fUnsetTail = true;
			fInBackend = false;
			fHelper.signalBackendPopped(fBackend);
		}
	}

	/**
	 * Clears the head only if the given component is the current head.
	 */
	public void unsetFrontBoundary(String component) {
		if (component.equals(fHeadNode)) {
			fHeadNode = null;
			fHelper.signalFrontendPopped(fHeadNode);
		}
	}

	/**
	 * Backend mode is entered even when the backend is kept. Example: explicit backend "B" and no
	 * unset tail, then setEndBoundary("C") keeps "B" but sets fInBackend.
	 */
	public void setEndBoundary(String component) {
		synchronized (getLock()) {
			// reset the boundary so subsequent events are measured against the
			// new boundary

			fInBackend = true;

			// a backend may only be replaced if none is set yet, if the current
			// one is the default backend, or if the tail was unset.
			boolean isDefaultBackend = (fBackend != null)
					&& (fDefaultBackendData != null)
					&& (fBackend.equals(fDefaultBackendData[1]));
			boolean canSet = (fBackend == null) || isDefaultBackend;

			if (canSet || fUnsetTail) {
				fBackend = component;
				fTailErrorAccumulator = null;
				fTailNodeName = fBackend;
				informFeaturesOfBackend(fTailNodeName);
				fUnsetTail = false;
			}

		}
	}

	/**
	 * The outgoing head joins the propagated nodes. Example: head "A", then setFrontBoundary("B")
	 * gives list [A], so errors on B are also counted on A.
	 */
	public void setFrontBoundary(String component) {
		synchronized (getLock()) {
			if (fHeadNode != null && !fPropagateErrorNodes.contains(fHeadNode)) {
				fPropagateErrorNodes.add(fHeadNode);
			}
			fHeadNode = component;
			fHeadErrorAccumulator = null;
			for (int atFeature = 0; atFeature < featuresSize; atFeature++) {
				IBlameStackFeature feature = features[atFeature];
				feature.setFrontBoundary(component);
			}
			fHelper.signalNewFrontend(fHeadNode);
		}
	}

	/**
	 * With bit value 2 set, the component joins the propagated nodes; otherwise it is removed. The
	 * flag is also passed to every boundary-aware feature.
	 */
	public void setComponentMetricPropagateFlag(String component, int flag) {
		if ((flag & 2) != 0) {
			if (!fPropagateErrorNodes.contains(component)) {
				fPropagateErrorNodes.add(component);
			}
		} else {
			if (fPropagateErrorNodes.contains(component)) {
				fPropagateErrorNodes.remove(component);
			}
		}
		for (int atFeature = 0; atFeature < featuresSize; atFeature++) {
			IBlameStackFeature feature = features[atFeature];
			if (feature instanceof IBoundaryBlameStackFeature) {
				((IBoundaryBlameStackFeature) feature)
						.setComponentMetricPropagateFlag(component, flag);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dorratra.introscope.agent.blame.IBoundaryBlameStack#hasFrontBoundary()
	 */
	public boolean hasFrontBoundary() {
		synchronized (getLock()) {
			return fHeadNode != null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "[BoundaryBlameStack: head=" + fHeadNode + ", tail=" + fBackend
				+ "]";
	}

	/**
	 * Holds a single vetoed backend; a new call replaces the previous one.
	 */
	public void addVetoedBackendInErrors(String backend) {
		fVetoedBackend = backend;
	}

	/**
	 * Holds a single vetoed frontend; a new call replaces the previous one.
	 */
	public void addVetoedFrontendInErrors(String frontend) {
		fVetoedFrontend = frontend;
	}

	public void removeVetoedBackendInErrors() {
		fVetoedBackend = null;
	}

	public void removeVetoedFrontendInErrors() {
		fVetoedFrontend = null;
	}

	private static final String kErrorsMetricSuffix = ":Errors Per Interval";
}

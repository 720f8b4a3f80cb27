package com.dorratra.introscope.agent.recording;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.task.ASimpleExecutableItem;
import com.dorratra.util.task.AsynchExecutionQueue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the agent's tracked metrics and whether each records: a metric records unless recording is
 * globally shut off (e.g. no server connection) or the server shut that metric off. Collects the
 * metrics new and dead since the last timeslice, and ages out metrics without new data.
 */
public class MetricRecordingAdministrator implements IRemoveMetricDataListener {
	/**
	 * Typed empty array for toArray, which returns it as is only when the list is empty.
	 */
	private static final AgentMetric[] kNoMetrics = new AgentMetric[0];

	private final ACommonAgent fAgent;
	private final AsynchExecutionQueue fQueue;

	/** AgentMetric (pooled, so compared by identity) to its tracker. */
	private final Map fTrackers = new LinkedHashMap();
	/** Attribute URLs of the metrics the server shut off, kept when such a metric is not tracked. */
	private final Set fShutOffMetricNames = new HashSet();
	/**
	 * Metrics tracked or untracked since the last snapshot; the two lists never share a metric.
	 */
	private final List fNewMetrics = new ArrayList();
	private final List fDeadMetrics = new ArrayList();
	/** Group name to the List of metrics of that group; a group is aged out as a whole. */
	private final Map fMetricGroups = new LinkedHashMap();
	/**
	 * Guarded by this, like every collection here.
	 */
	private boolean fGlobalShutOff;
	/**
	 * volatile because it is set and read without the lock.
	 */
	private volatile long fUpdateTimestamp;

	public MetricRecordingAdministrator(ACommonAgent agent, AsynchExecutionQueue queue) {
		fAgent = agent;
		fQueue = queue;
	}

	public synchronized void trackMetric(AgentMetric metric, IDataAccumulator accumulator) {
		doTrack(metric, accumulator, false);
	}

	/** Tracks a metric whose accumulator is shared with the transaction structure. */
	public synchronized void trackMetricOnSharedElement(AgentMetric metric, IDataAccumulator accumulator) {
		doTrack(metric, accumulator, true);
	}

	private void doTrack(AgentMetric metric, IDataAccumulator accumulator, boolean shared) {
		MetricRecordingTracker old = (MetricRecordingTracker) fTrackers.get(metric);
		// The same accumulator again changes nothing, so the metric is not reported new twice.
		if (old != null && old.getDataAccumulator() == accumulator) {
			return;
		}
		// A new tracker starts from the current global and per-name shut-off state.
		MetricRecordingTracker tracker = new MetricRecordingTracker(this, metric, fGlobalShutOff, fShutOffMetricNames.contains(metric.getAttributeURL()), accumulator);
		tracker.setBasedOnSharedElement(shared);
		fTrackers.put(metric, tracker);
		// A metric untracked and tracked again between snapshots is reported only as new.
		if (old == null) {
			fDeadMetrics.remove(metric);
			if (!fNewMetrics.contains(metric)) {
				fNewMetrics.add(metric);
			}
		} else {
			// Replacing the accumulator drops the old tracker's listeners; they are not moved to
			// the new tracker.
			old.removeAllListeners();
		}
	}

	public synchronized void untrackMetric(AgentMetric metric) {
		MetricRecordingTracker tracker = (MetricRecordingTracker) fTrackers.remove(metric);
		if (tracker != null) {
			tracker.removeAllListeners();
			// Untracked before a snapshot ever reported it new: reported neither new nor dead.
			if (!fNewMetrics.remove(metric)) {
				fDeadMetrics.add(metric);
			}
		}
	}

	public synchronized int getMetricCount() {
		return fTrackers.size();
	}

	/** The accumulator of a tracked metric, else null. */
	public synchronized IDataAccumulator getDataAccumulator(AgentMetric metric) {
		MetricRecordingTracker tracker = (MetricRecordingTracker) fTrackers.get(metric);
		return tracker == null ? null : tracker.getDataAccumulator();
	}

	/**
	 * The accumulators of the metrics that record, and the metrics new and dead since the last
	 * snapshot. With allMetricsAreNew (first timeslice on a new connection or under a new name)
	 * every tracked metric counts as new.
	 */
	public synchronized TimesliceMetricSnapshot getTimesliceMetricSnapshot(boolean allMetricsAreNew) {
		List accumulators = new ArrayList(fTrackers.size());
		for (Iterator i = fTrackers.values().iterator(); i.hasNext();) {
			MetricRecordingTracker tracker = (MetricRecordingTracker) i.next();
			if (!tracker.isMetricShutOff()) {
				accumulators.add(tracker.getDataAccumulator());
			}
		}
		// keySet follows tracking order, since fTrackers is a LinkedHashMap.
		AgentMetric[] newMetrics = allMetricsAreNew ? (AgentMetric[]) fTrackers.keySet().toArray(kNoMetrics) : (AgentMetric[]) fNewMetrics.toArray(kNoMetrics);
		AgentMetric[] deadMetrics = (AgentMetric[]) fDeadMetrics.toArray(kNoMetrics);
		// Cleared on every snapshot, so each change is reported once.
		fNewMetrics.clear();
		fDeadMetrics.clear();
		return new TimesliceMetricSnapshot(accumulators, newMetrics, deadMetrics);
	}

	public synchronized boolean getGlobalShutOff() {
		return fGlobalShutOff;
	}

	public synchronized void setGlobalShutOff(boolean shutOff) {
		// Unchanged state leaves the trackers alone, so they never see a repeated toggle.
		if (shutOff == fGlobalShutOff) {
			return;
		}
		fGlobalShutOff = shutOff;
		for (Iterator i = fTrackers.values().iterator(); i.hasNext();) {
			MetricRecordingTracker tracker = (MetricRecordingTracker) i.next();
			if (shutOff) {
				tracker.shutGlobalToggleOff();
			} else {
				tracker.turnGlobalToggleOn();
			}
		}
	}

	/** True when the metric does not record; an untracked metric records unless shut off by name or globally. */
	public synchronized boolean isMetricShutOff(AgentMetric metric) {
		MetricRecordingTracker tracker = (MetricRecordingTracker) fTrackers.get(metric);
		if (tracker != null) {
			return tracker.isMetricShutOff();
		}
		return fGlobalShutOff || fShutOffMetricNames.contains(metric.getAttributeURL());
	}

	public synchronized void shutMetricOff(AgentMetric metric) {
		// Remembered by name even for an untracked metric, so a later tracker starts shut off.
		fShutOffMetricNames.add(metric.getAttributeURL());
		MetricRecordingTracker tracker = (MetricRecordingTracker) fTrackers.get(metric);
		if (tracker != null) {
			tracker.shutMetricOff();
		}
	}

	public synchronized void turnMetricOn(AgentMetric metric) {
		fShutOffMetricNames.remove(metric.getAttributeURL());
		MetricRecordingTracker tracker = (MetricRecordingTracker) fTrackers.get(metric);
		if (tracker != null) {
			tracker.turnMetricOn();
		}
	}

	/** Clears every per-metric shut-off (a new server connection starts from scratch). */
	public synchronized void turnOnAllToggles() {
		// Only per-metric shut-offs are cleared; a global shut-off stays.
		fShutOffMetricNames.clear();
		for (Iterator i = fTrackers.values().iterator(); i.hasNext();) {
			((MetricRecordingTracker) i.next()).turnMetricOn();
		}
	}

	/** Adds the listener to a tracked metric and tells it the metric's current state at once. */
	public synchronized void addMetricRecordingListenerWithRewind(AgentMetric metric, MetricSetShutoffHandler listener) {
		MetricRecordingTracker tracker = (MetricRecordingTracker) fTrackers.get(metric);
		if (tracker != null) {
			tracker.addMetricRecordingListenerWithRewind(listener);
		} else if (isMetricShutOff(metric)) {
			notifyListenerOfShutOffMetric(listener, metric);
		}
	}

	public synchronized void removeMetricRecordingListener(AgentMetric metric, MetricSetShutoffHandler listener) {
		MetricRecordingTracker tracker = (MetricRecordingTracker) fTrackers.get(metric);
		if (tracker != null) {
			tracker.removeMetricRecordingListener(listener);
		}
	}

	/**
	 * Listener failures are logged at debug level and never reach the caller; ThreadDeath still
	 * propagates.
	 */
	public void notifyListenerOfShutOffMetric(IMetricRecordingListener listener, AgentMetric metric) {
		try {
			listener.IMetricRecordingListener_metricIsShutOff(metric);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			fAgent.IAgent_getModuleFeedback().debug(t);
		}
	}

	public void notifyListenerOfTurnedOnMetric(IMetricRecordingListener listener, AgentMetric metric) {
		try {
			listener.IMetricRecordingListener_metricIsTurnedOn(metric);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			fAgent.IAgent_getModuleFeedback().debug(t);
		}
	}

	/** Names metrics that belong together (e.g. one component's metrics): aging one ages all. */
	public synchronized void addMetricGroup(String groupName, List metrics) {
		// A group of a known name is replaced; the list is copied, so later changes by the caller
		// do not count.
		if (groupName != null && metrics != null) {
			fMetricGroups.put(groupName, new ArrayList(metrics));
		}
	}

	public void setUpdateTimestamp(long timestamp) {
		fUpdateTimestamp = timestamp;
	}

	public long getUpdateTimestamp() {
		return fUpdateTimestamp;
	}

	/**
	 * Ages out up to dataChunk metrics that had no new data for timesliceIntervals timeslices and
	 * that the exclusion filter lets go, together with the groups they belong to. Aged metrics are
	 * reported dead; their aged listeners are told on the agent's queue.
	 */
	public void removeMetricData(int dataChunk, MetricExclusionFilter exclusionFilter, int timesliceIntervals) {
		// Filled under the lock and only read afterwards, on the queue.
		final List aged = new ArrayList();
		synchronized (this) {
			Set agedMetrics = new HashSet();
			// Iterates a copy because trackers are removed below; the cap is checked per metric,
			// so a group can pass it: with dataChunk 10, 9 chosen and a group of 5, 14 are aged.
			for (Iterator i = new ArrayList(fTrackers.entrySet()).iterator(); i.hasNext() && agedMetrics.size() < dataChunk;) {
				Map.Entry e = (Map.Entry) i.next();
				AgentMetric metric = (AgentMetric) e.getKey();
				IDataAccumulator accumulator = ((MetricRecordingTracker) e.getValue()).getDataAccumulator();
				// Constant metrics never age; metrics already taken in by a group are skipped.
				if (agedMetrics.contains(metric) || accumulator.IDataAccumulator_isConstant() || accumulator.IDataAccumulator_hasNewData(timesliceIntervals)) {
					continue;
				}
				// A null filter lets every metric go.
				if (exclusionFilter != null && !exclusionFilter.isOK(metric.getAttributeURL())) {
					continue;
				}
				agedMetrics.add(metric);
				// An aged group is dropped, so its metrics are not added again.
				for (Iterator g = fMetricGroups.values().iterator(); g.hasNext();) {
					List group = (List) g.next();
					if (group.contains(metric)) {
						agedMetrics.addAll(group);
						g.remove();
					}
				}
			}
			for (Iterator i = agedMetrics.iterator(); i.hasNext();) {
				AgentMetric metric = (AgentMetric) i.next();
				MetricRecordingTracker tracker = (MetricRecordingTracker) fTrackers.get(metric);
				// Group members that are not tracked are skipped.
				if (tracker != null) {
					// The accumulator is flagged before its tracker leaves the map.
					tracker.getDataAccumulator().setRemoval();
					aged.add(tracker);
					fTrackers.remove(metric);
					// Same reporting rule as untrackMetric.
					if (!fNewMetrics.remove(metric)) {
						fDeadMetrics.add(metric);
					}
				}
			}
		}
		// Listeners are told on the queue, so listener code never runs while this lock is held.
		if (!aged.isEmpty()) {
			fAgent.IAgent_getModuleFeedback().verbose("Metric aging removed " + aged.size() + " metrics");
			fQueue.IExecutionQueue_addExecutableItem(new ASimpleExecutableItem() {
				public void IExecutableItem_execute() {
					for (int i = 0; i < aged.size(); i++) {
						MetricRecordingTracker tracker = (MetricRecordingTracker) aged.get(i);
						tracker.notifyListenersOfAgedMetric();
						tracker.removeAllListeners();
					}
				}
			});
		}
	}
}

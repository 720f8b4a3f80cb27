/*
 * Tracks whether one metric is recording by combining a global toggle and a per-metric toggle, so
 * the metric counts as shut off when either flag is set. The four toggle methods return true only
 * when that combined state actually flips, and only then do they notify every registered listener
 * through the administrator. A listener added later is told the current state straight away. The
 * constructor registers an inner listener that copies the state into the data accumulator, so the
 * accumulator stays in step from the start.
 */
package com.dorratra.introscope.agent.recording;

import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.spec.metric.AgentMetric;

import java.util.Vector;

public final class MetricRecordingTracker {
    private static final boolean kShutOff = true;
    private static final boolean kNotShutOff = false;
    private final MetricRecordingAdministrator fAdministrator;
    private final AgentMetric fMetric;
    private final IDataAccumulator fDataAccumulator;
    private final Vector fMetricRecordingListeners;
    private boolean fGlobalShutOff;
    private boolean fMetricShutOff;
    /**
     * Only written and read through the two public accessors; it starts false and plays no part in
     * the shut-off logic.
     */
    private boolean fIsBasedOnSharedElement;

    MetricRecordingTracker(MetricRecordingAdministrator administrator, AgentMetric metric, boolean isGlobalShutOff, boolean isMetricShutOff, IDataAccumulator accumulator) {
        this.fAdministrator = administrator;
        this.fMetric = metric;
        this.fGlobalShutOff = isGlobalShutOff;
        this.fDataAccumulator = accumulator;
        this.fMetricRecordingListeners = new Vector(1);
        this.fMetricShutOff = isMetricShutOff;
        // Adding with rewind pushes the starting combined state into the accumulator, so it begins
        // shut off when either constructor flag was true.
        addMetricRecordingListenerWithRewind(new AccumulatorStateUpdater());
    }

    /**
     * Clears only the global flag and reports a change only if the metric then records. For
     * example, if the per-metric flag is still set, the global flag is cleared but false is
     * returned and no listener hears anything.
     */
    synchronized boolean turnGlobalToggleOn() {
        boolean isChanged = false;
        if (isMetricShutOff()) {
            this.fGlobalShutOff = false;
            if (!isMetricShutOff()) {
                isChanged = true;
                notifyListeners(false);
            }
        }
        return isChanged;
    }

    /**
     * Listeners hear of the shut-off only if the metric was recording before. The global flag is
     * set either way, so a later turnMetricOn still leaves the metric off.
     */
    synchronized boolean shutGlobalToggleOff() {
        boolean isChanged = false;
        if (!isMetricShutOff()) {
            isChanged = true;
            notifyListeners(true);
        }
        this.fGlobalShutOff = true;
        return isChanged;
    }

    /**
     * Same pattern as turnGlobalToggleOn with the flags swapped: clearing the per-metric flag
     * counts as a change only when the global flag is also clear.
     */
    synchronized boolean turnMetricOn() {
        boolean isChanged = false;
        if (isMetricShutOff()) {
            this.fMetricShutOff = false;
            if (!isMetricShutOff()) {
                isChanged = true;
                notifyListeners(false);
            }
        }
        return isChanged;
    }

    /**
     * Same pattern as shutGlobalToggleOff, but it sets the per-metric flag.
     */
    synchronized boolean shutMetricOff() {
        boolean isChanged = false;
        if (!isMetricShutOff()) {
            isChanged = true;
            notifyListeners(true);
        }
        this.fMetricShutOff = true;
        return isChanged;
    }

    /**
     * Each callback is routed through the administrator instead of being called on the listener
     * directly. All callers hold this tracker's lock.
     */
    private void notifyListeners(boolean isShutOff) {
        for (int i = 0; i < this.fMetricRecordingListeners.size(); i++) {
            IMetricRecordingListener listener = (IMetricRecordingListener) this.fMetricRecordingListeners.elementAt(i);
            if (isShutOff) {
                this.fAdministrator.notifyListenerOfShutOffMetric(listener, this.fMetric);
            } else {
                this.fAdministrator.notifyListenerOfTurnedOnMetric(listener, this.fMetric);
            }
        }
    }

    /**
     * Walks the same listener list, but only entries that also implement IMetricAgedListener are
     * told; plain recording listeners are skipped.
     */
    void notifyListenersOfAgedMetric() {
        for (int i = 0; i < this.fMetricRecordingListeners.size(); i++) {
            Object next = this.fMetricRecordingListeners.elementAt(i);
            if (next instanceof IMetricAgedListener) {
                ((IMetricAgedListener) next).IMetricAgedListener_metricIsAged(this.fMetric);
            }
        }
    }

    boolean isMetricShutOff() {
        if (this.fGlobalShutOff || this.fMetricShutOff) {
            return true;
        }
        return false;
    }

    IDataAccumulator getDataAccumulator() {
        return this.fDataAccumulator;
    }

    /**
     * Appends the listener and then replays the current state to it alone, so it need not wait for
     * the next toggle. Adding the same listener twice keeps both entries, and each is notified.
     */
    synchronized void addMetricRecordingListenerWithRewind(IMetricRecordingListener listener) {
        this.fMetricRecordingListeners.addElement(listener);
        rewindStateForListener(listener);
    }

    private void rewindStateForListener(IMetricRecordingListener listener) {
        if (isMetricShutOff()) {
            this.fAdministrator.notifyListenerOfShutOffMetric(listener, this.fMetric);
        } else {
            this.fAdministrator.notifyListenerOfTurnedOnMetric(listener, this.fMetric);
        }
    }

    /**
     * Vector.removeElement drops only the first matching entry.
     */
    synchronized void removeMetricRecordingListener(IMetricRecordingListener listener) {
        this.fMetricRecordingListeners.removeElement(listener);
    }

    synchronized void removeAllListeners() {
        this.fMetricRecordingListeners.removeAllElements();
    }

    public void setBasedOnSharedElement(boolean isBasedOnSharedElement) {
        this.fIsBasedOnSharedElement = isBasedOnSharedElement;
    }

    public boolean isBasedOnSharedElement() {
        return this.fIsBasedOnSharedElement;
    }

    /**
     * Mirrors the combined shut-off state into the tracker's data accumulator each time it is
     * notified.
     */
    private final class AccumulatorStateUpdater implements IMetricRecordingListener {
        private AccumulatorStateUpdater() {
        }

        @Override
        public void IMetricRecordingListener_metricIsShutOff(AgentMetric metric) {
            MetricRecordingTracker.this.getDataAccumulator().IDataAccumulator_setShutOff(true);
        }

        @Override
        public void IMetricRecordingListener_metricIsTurnedOn(AgentMetric metric) {
            MetricRecordingTracker.this.getDataAccumulator().IDataAccumulator_setShutOff(false);
        }
    }
}

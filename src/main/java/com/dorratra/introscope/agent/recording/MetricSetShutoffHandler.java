/*
 * Reports whether every metric in a fixed set is shut off. The constructor marks every metric as
 * recording, sets the count to the array length and then registers for each metric with rewind.
 * Each registration calls back at once with that metric's real state, so the flags and count are
 * correct before the constructor returns. teardown unregisters from the same metrics.
 */
package com.dorratra.introscope.agent.recording;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.wilyassert.Assertion;

public final class MetricSetShutoffHandler implements IMetricRecordingListener {
    private final IAgent fAgent;
    private final AgentMetric[] fMetrics;
    private final boolean[] fIsRecording;
    /**
     * Number of true entries in fIsRecording, always between zero and the number of metrics.
     */
    private int fRecordingCount;

    public MetricSetShutoffHandler(IAgent agent, AgentMetric[] metrics) {
        this.fAgent = agent;
        this.fMetrics = metrics;
        this.fIsRecording = new boolean[this.fMetrics.length];
        for (int i = 0; i < this.fIsRecording.length; i++) {
            this.fIsRecording[i] = true;
        }
        this.fRecordingCount = this.fIsRecording.length;
        addRecordingListeners();
    }

    public void teardown() {
        removeRecordingListeners();
    }

    private void addRecordingListeners() {
        MetricRecordingAdministrator administrator = this.fAgent.IAgent_getMetricRecordingAdministrator();
        for (int i = 0; i < this.fMetrics.length; i++) {
            administrator.addMetricRecordingListenerWithRewind(this.fMetrics[i], this);
        }
    }

    private void removeRecordingListeners() {
        MetricRecordingAdministrator administrator = this.fAgent.IAgent_getMetricRecordingAdministrator();
        for (int i = 0; i < this.fMetrics.length; i++) {
            administrator.removeMetricRecordingListener(this.fMetrics[i], this);
        }
    }

    /**
     * Matches by reference, not equals. An unknown metric triggers the assertion and yields -1,
     * which both callbacks ignore.
     */
    private int getMetricIndex(AgentMetric metric) {
        for (int i = 0; i < this.fMetrics.length; i++) {
            if (metric == this.fMetrics[i]) {
                return i;
            }
        }
        Assertion.wilyAssert(false);
        return -1;
    }

    @Override
    public void IMetricRecordingListener_metricIsShutOff(AgentMetric metric) {
        int index = getMetricIndex(metric);
        // The per-index flag guard stops repeated shut-off calls for one metric from counting it
        // twice. For example, a rewind followed by another shut-off still lowers the count by only
        // one.
        if (index >= 0 && this.fIsRecording[index]) {
            this.fIsRecording[index] = false;
            this.fRecordingCount--;
        }
    }

    @Override
    public void IMetricRecordingListener_metricIsTurnedOn(AgentMetric metric) {
        int index = getMetricIndex(metric);
        if (index >= 0 && !this.fIsRecording[index]) {
            this.fIsRecording[index] = true;
            this.fRecordingCount++;
        }
    }

    /**
     * True once no metric is recording. With an empty metric array the count starts at zero, so
     * this is true from the start.
     */
    public boolean isShutoff() {
        if (this.fRecordingCount == 0) {
            return true;
        }
        return false;
    }
}

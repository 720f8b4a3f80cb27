/*
 * Receives metric aging requests, which MetricRecordingAdministrator carries out in chunks of
 * stale metrics.
 */
package com.dorratra.introscope.agent.recording;

public interface IRemoveMetricDataListener {
	void removeMetricData(int dataChunk, MetricExclusionFilter exclusionFilter, int timesliceIntervals);
	void setUpdateTimestamp(long timestamp);
}

package com.dorratra.introscope.spec.server.beans.metricdata;

/**
 * The value of one metric over one interval.
 */
public interface IMetricDataValue
{
	/**
	 * The interval runs from the start timestamp to the stop timestamp, both in milliseconds.
	 */
	public long getStartTimestampInMillis();

	public long getStopTimestampInMillis();

	public long getDataPointCount();

	public boolean dataIsAbsent();
}

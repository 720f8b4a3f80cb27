package com.dorratra.introscope.agent.trace;

/**
 * Told each time a tracer factory turns its name parameter into a metric name.
 */
public interface IMetricNameFormatListener {

	/**
	 * Receives the raw name parameter and the metric name it became.
	 */
	public void notifyFormatting(String nameParameter, String formattedName);
}

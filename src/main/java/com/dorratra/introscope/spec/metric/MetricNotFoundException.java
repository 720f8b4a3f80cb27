package com.dorratra.introscope.spec.metric;

/**
 * Thrown when a metric is looked up that does not exist.
 */
public class MetricNotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so every lookup caller must handle a missing metric.
	 */
	public MetricNotFoundException(String message)
	{
		super(message);
	}
}

/*
 * Fills a socket metrics cache with formatted metric names at fixed slots 5 through 10, and with
 * data accumulators for slots 5 to 8. completeMetricsAndAccumulators appends a metric suffix to
 * the cache's resource name. getFormattedString then puts the cache's host name and port in place
 * of the {hostname} and {port} placeholders, and the result is stored together with its
 * accumulator. Slots 9 and 10 get only a name, built from fixed templates rather than the resource
 * name.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.properties.AttributeListing;

public class SocketFormatterCacheOnFinishTraceHighPerformance extends SocketFormatterCacheOnFinishTrace {
	private static final String kOutputBandwidthMetric = ":Output Bandwidth (Bytes Per Second)";
	private static final String kInputBandwithMetric = ":Input Bandwidth (Bytes Per Second)";
	private static final String kConcurrentWritersMetric = ":Concurrent Writers";
	private static final String kConcurrentReadersMetric = ":Concurrent Readers";
	private static final String kBackendTracerMetric = "Backends|System {hostname} on port {port}";
	private static final String kAppMapComponent = "System {hostname} on port {port}";
	
	public static final char[] kHostNamePlaceHolder = "{hostname}".toCharArray();
	public static final char[] kHostIPPlaceHolder = "{hostip}".toCharArray();
	public static final char[] kPortPlaceHolder = "{port}".toCharArray();
	
	/**
	 * @param agent is the agent within which this tracer operates
	 * @param probe is the probe which generated this tracer factory
	 */
	public SocketFormatterCacheOnFinishTraceHighPerformance(final IAgent agent, final AttributeListing parameters, final ProbeIdentification probe, final Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	@Override
	protected void completeMetricsAndAccumulators(SocketFormatMetricsCache cache){
		String resourceName = cache.getResourceName();
				
		int metricPosition = 0;

		// concurrent readers
		metricPosition = 5;
		// String.valueOf turns a null resource name into the text "null" instead of throwing, so a
		// null name gives "null:Concurrent Readers".
		String formattedMetricName = new StringBuilder(String.valueOf(resourceName)).append(kConcurrentReadersMetric).toString();
		formattedMetricName = getFormattedString(formattedMetricName, cache.getHostName(), cache.getPort());
		// Reader and writer counts use fluctuating counters that rise and fall, while the
		// bandwidth slots below use rate accumulators.
		cache.setAccumulators(this.getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName), metricPosition);
		cache.setFormattedMetrics(formattedMetricName, metricPosition);
	
		// concurrent writers
		metricPosition = 6;
		formattedMetricName = new StringBuilder(String.valueOf(resourceName)).append(kConcurrentWritersMetric).toString();
		formattedMetricName = getFormattedString(formattedMetricName, cache.getHostName(), cache.getPort());
		cache.setAccumulators(this.getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName), metricPosition);
		cache.setFormattedMetrics(formattedMetricName, metricPosition);
	
		// input bandwidth
		metricPosition = 8;
		formattedMetricName = new StringBuilder(String.valueOf(resourceName)).append(kInputBandwithMetric).toString();
		formattedMetricName = getFormattedString(formattedMetricName, cache.getHostName(), cache.getPort());
		cache.setAccumulators(this.getDataAccumulatorFactory().safeGetIntegerRateDataAccumulator(formattedMetricName), metricPosition);
		cache.setFormattedMetrics(formattedMetricName, metricPosition);
		
		// output bandwidth
		metricPosition = 7;
		// Output bandwidth goes to slot 7 and input to slot 8; readers of the cache rely on these
		// slot numbers, not on the order of these steps.
		formattedMetricName = new StringBuilder(String.valueOf(resourceName)).append(kOutputBandwidthMetric).toString();
		formattedMetricName = getFormattedString(formattedMetricName, cache.getHostName(), cache.getPort());
		cache.setAccumulators(this.getDataAccumulatorFactory().safeGetIntegerRateDataAccumulator(formattedMetricName), metricPosition);
		cache.setFormattedMetrics(formattedMetricName, metricPosition);
		
		//'Backends' application map segment
		metricPosition = 9;
		// This name depends only on host and port: host "db1" and port 1521 give "Backends|System
		// db1 on port 1521".
		formattedMetricName = kBackendTracerMetric;
		formattedMetricName = getFormattedString(formattedMetricName, cache.getHostName(), cache.getPort());
		cache.setFormattedMetrics(formattedMetricName, metricPosition);
		
		//'Backend' application map component
		metricPosition = 10;
		formattedMetricName = kAppMapComponent;
		formattedMetricName = getFormattedString(formattedMetricName, cache.getHostName(), cache.getPort());
		cache.setFormattedMetrics(formattedMetricName, metricPosition);
	}

	/**
	 * The first argument holds the whole metric template, not just a resource name. Each indexOf
	 * runs once, so only the first {hostname} and the first {port} are replaced. A template with
	 * no placeholders, such as "X:Concurrent Readers", comes back unchanged.
	 */
	private String getFormattedString(String resourceName, String hostName, int port){
			WilyStringBuilder bldr = new WilyStringBuilder();
			bldr.setString(resourceName);
			int i = bldr.indexOf(kHostNamePlaceHolder);
			if (i >= 0){
				bldr = bldr.replace(i, i + kHostNamePlaceHolder.length, hostName);
			}
			// The port search runs on the text after the host name has been substituted.
			i = bldr.indexOf(kPortPlaceHolder);
			if ( i >=0){
				bldr = bldr.replace(i, i + kPortPlaceHolder.length, Integer.toString(port));
			}			
			
			return bldr.toString();
		
	}
}

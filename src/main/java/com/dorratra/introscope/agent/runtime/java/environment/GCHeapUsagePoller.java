package com.dorratra.introscope.agent.runtime.java.environment;

import com.dorratra.introscope.agent.poll.IMetricRecordingAwareDataPoller;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.ILongAverageDataAccumulator;
import com.dorratra.introscope.spec.metric.AgentMetric;

/**
 * INTERNAL-USE ONLY class for polling JVM GC information on flush intervals.
 */
public final class GCHeapUsagePoller implements IMetricRecordingAwareDataPoller
{
	/**The accumulator for garbage collection heap total in bytes*/
	private final ILongAverageDataAccumulator fGCHeapTotalBytes;
	/**The accumulator for garbage collection heap in use in bytes*/
	private final ILongAverageDataAccumulator fGCHeapInUseBytes;
	
	private final java.lang.Runtime fRuntime;

	/**
	 * Constructor
	 * @param factory creates and manages data accumulators
	 */
	public GCHeapUsagePoller(DataAccumulatorFactory factory)
	{
		this.fGCHeapTotalBytes = factory
				.safeGetLongAverageDataAccumulator("GC Heap:Bytes Total");
		this.fGCHeapInUseBytes = factory.safeGetLongAverageDataAccumulator("GC Heap:Bytes In Use");
		this.fRuntime = java.lang.Runtime.getRuntime();
	}
	
	public AgentMetric[] IMetricRecordingAwareDataPoller_getMetrics() 
	{
		return new AgentMetric[]{fGCHeapTotalBytes.IDataAccumulator_getMetric(), fGCHeapInUseBytes.IDataAccumulator_getMetric()};
	}
	
	/**
	 * Nothing to reset; each execute records a fresh sample.
	 */
	public void IMetricRecordingAwareDataPoller_resetPoller()
	{
	}
	
	/**
	 * Records the JVM heap total and in-use bytes.
	 */
	public void ITimestampedRunnable_execute(long nowInMillis)
	{
		long longTotalMem = fRuntime.totalMemory();
		long longFreeMem = fRuntime.freeMemory();
		// For example, a total of 256 MiB with 100 MiB free records 156 MiB in use. The two reads
		// are separate calls, not a single snapshot.
		long longUsedMem = longTotalMem - longFreeMem;

		// A null accumulator is skipped rather than recorded.
		if (this.fGCHeapInUseBytes != null)
			this.fGCHeapInUseBytes.ILongAggregatingDataAccumulator_recordDataPoint(longUsedMem);
		if (this.fGCHeapTotalBytes != null)
			this.fGCHeapTotalBytes.ILongAggregatingDataAccumulator_recordDataPoint(longTotalMem);
	}
}

package com.dorratra.introscope.agent.runtime.java.environment;

import com.dorratra.introscope.agent.KMetricNameConstants;
import com.dorratra.introscope.agent.poll.IMetricRecordingAwareDataPoller;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.install.KIntroscopeConfigConstants;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.properties.IndexedProperties;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Platform metrics of the process: "CPU:Processor Count" and the CPU utilization of the process and
 * of the whole host each poll (each unless switched off in the profile, and only where the JVM
 * tells them), and the constants "ProcessID" and "Launch Time".
 */
public final class ProcessPoller implements IMetricRecordingAwareDataPoller {
	private final OperatingSystemMXBean fOperatingSystem;
	private final IIntegerAverageDataAccumulator fProcessorCount;
	/** null when not reported */
	private final IIntegerAverageDataAccumulator fProcessUtilization;
	private final IIntegerAverageDataAccumulator fAggregateUtilization;

	public ProcessPoller(IndexedProperties properties, DataAccumulatorFactory factory) {
		fOperatingSystem = ManagementFactory.getOperatingSystemMXBean();
		// Load figures come only from the com.sun extension of the bean; without it both
		// utilizations stay off.
		boolean load = fOperatingSystem instanceof com.sun.management.OperatingSystemMXBean;
		String category = KMetricNameConstants.kCPUCategory + ":";
		fProcessorCount = factory.safeGetIntegerAverageDataAccumulator(category + KMetricNameConstants.kCPUCount);
		// null when disabled or unavailable; polling then skips it.
		fProcessUtilization = load && !properties.getBooleanProperty(KIntroscopeConfigConstants.kDisableProcessCPUUtilization, false)
				? factory.safeGetIntegerPercentageDataAccumulator(category + KMetricNameConstants.kCPUProcessUtilization) : null;
		fAggregateUtilization = load && !properties.getBooleanProperty(KIntroscopeConfigConstants.kDisableAggregateCPUUtilization, false)
				? factory.safeGetIntegerPercentageDataAccumulator(category + KMetricNameConstants.kCPUAggregateUtilization) : null;

		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		// the runtime's name is "<process id>@<host>" on the usual JVMs
		String name = runtime.getName();
		// Example: "1234@host" gives "1234"; without an '@', or with one at the start, the whole
		// name is used.
		factory.safeGetStringConstantDataAccumulator(KMetricNameConstants.kProcessIDMetric, name.indexOf('@') > 0 ? name.substring(0, name.indexOf('@')) : name);
		// Date.toString renders the start time in the JVM's default time zone; these two constants
		// are not among the metrics below, so they never keep polling alive.
		factory.safeGetStringConstantDataAccumulator(KMetricNameConstants.kLaunchTime, new Date(runtime.getStartTime()).toString());
	}

	public AgentMetric[] IMetricRecordingAwareDataPoller_getMetrics() {
		List metrics = new ArrayList();
		// The processor count is always present, so the array is never empty.
		metrics.add(fProcessorCount.IDataAccumulator_getMetric());
		if (fProcessUtilization != null)
			metrics.add(fProcessUtilization.IDataAccumulator_getMetric());
		if (fAggregateUtilization != null)
			metrics.add(fAggregateUtilization.IDataAccumulator_getMetric());
		return (AgentMetric[]) metrics.toArray(new AgentMetric[metrics.size()]);
	}

	/**
	 * No state is kept between polls, so there is nothing to reset.
	 */
	public void IMetricRecordingAwareDataPoller_resetPoller() {
	}

	public void ITimestampedRunnable_execute(long nowInMillis) {
		// Recorded every poll because the available processor count can change while the JVM runs.
		fProcessorCount.IIntegerAggregatingDataAccumulator_recordDataPoint(fOperatingSystem.getAvailableProcessors());
		if (fProcessUtilization != null)
			recordPercentage(fProcessUtilization, ((com.sun.management.OperatingSystemMXBean) fOperatingSystem).getProcessCpuLoad());
		if (fAggregateUtilization != null)
			recordPercentage(fAggregateUtilization, ((com.sun.management.OperatingSystemMXBean) fOperatingSystem).getSystemCpuLoad());
	}

	/** A load is a fraction (0.25 is 25 %); a negative one means the JVM cannot tell and is not recorded. */
	private static void recordPercentage(IIntegerAverageDataAccumulator accumulator, double load) {
		// Example: a load of 0.256 records 26, and 1.0 records 100.
		if (load >= 0)
			accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint((int) Math.round(load * 100));
	}
}

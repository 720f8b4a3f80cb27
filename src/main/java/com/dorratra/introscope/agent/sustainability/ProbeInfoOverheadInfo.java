/*
 * Holds the per-probe overhead state that the sustainability service keeps for each
 * ProbeInformation. It has two atomic counters for nanoseconds spent in the traced method and in
 * its tracers, plus three metric accumulators. The counters are always created from the service's
 * atomic number factory. The accumulators exist only if the service reported metrics as enabled
 * when this object was built; otherwise they stay null, and storeAway checks for that before
 * recording. The trace field is a plain holder set and read through its accessors.
 */
package com.dorratra.introscope.agent.sustainability;

import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.util.adt.IAtomicNumber;
import com.dorratra.util.adt.IAtomicNumberFactory;

class ProbeInfoOverheadInfo
{
	final ProbeInformation info;
	final ILongIntervalCounterDataAccumulator fGlobal;
	final ILongIntervalCounterDataAccumulator fTracers;
	final IIntegerAverageDataAccumulator fPercentage;
	final ISustainabilityService service;
	/**
	 * Running totals that storeAway adds to and each report reads and zeroes, so a report covers
	 * only the time since the previous one.
	 */
	final IAtomicNumber fGlobalTimeInMethod;
	final IAtomicNumber fTraceTimeInMethod;

	private ISustainabilityServiceTrace trace;

	public ProbeInfoOverheadInfo(final ISustainabilityService service_, final ProbeInformation info_)
	{
		this.service = service_;
		this.info = info_;
		final IAtomicNumberFactory factory = service.getFactory();
		fGlobalTimeInMethod = factory.getInstance(0);
		fTraceTimeInMethod = factory.getInstance(0);
		if (service.isSustainabilityMetricsEnabled())
		{
			// Names follow Agent Stats|Sustainability|Tracer Overhead|<probe class>|<probe
			// method>:<suffix>, so class C and method m give ...|C|m:Global Time, ...|C|m:Tracers
			// time and ...|C|m:Percentage.
			String metricName = new StringBuilder("Agent Stats|Sustainability|Tracer Overhead|").append(info.getProbeIdentification().getProbeClassName())
					.append("|").append(info.getProbeIdentification().getProbeMethodName()).append(":Global Time").toString();
			fGlobal = service.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName);
			metricName = new StringBuilder("Agent Stats|Sustainability|Tracer Overhead|").append(info.getProbeIdentification().getProbeClassName())
					.append("|").append(info.getProbeIdentification().getProbeMethodName()).append(":Tracers time").toString();
			fTracers = service.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName);
			metricName = new StringBuilder("Agent Stats|Sustainability|Tracer Overhead|").append(info.getProbeIdentification().getProbeClassName())
					.append("|").append(info.getProbeIdentification().getProbeMethodName()).append(":Percentage").toString();
			fPercentage = service.getAgent().IAgent_getDataAccumulatorFactory().safeGetIntegerPercentageDataAccumulator(metricName);
		}
		else
		{
			// The fields are final, so this choice is fixed for the object's life; switching
			// metrics on later only takes effect for objects created after the service clears its
			// map.
			fGlobal = null;
			fTracers = null;
			fPercentage = null;
		}
	}

	public void setTrace(final ISustainabilityServiceTrace trace_)
	{
		this.trace = trace_;
	}

	public ISustainabilityServiceTrace getTrace()
	{
		return trace;
	}

	public ProbeInformation getProbeInfo()
	{
		return info;
	}
}

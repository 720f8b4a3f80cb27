package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * Base of the socket tracers that count into the accumulator slot of the socket's shared metrics
 * cache (SocketFormatMetricsCache) given by getMetricPosition.
 */
public abstract class ASocketCounter extends ABundledTracerFactory
{
	public ASocketCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * The accumulator for the invocation's metric name, or null when it has none.
	 */
	protected abstract IDataAccumulator createDataAccumulator(InvocationData data);

	/**
	 * This tracer's slot in SocketFormatMetricsCache (one of its k constants).
	 */
	protected abstract int getMetricPosition();

	/**
	 * The accumulator of this tracer's slot in the invocation's socket cache, created and stored
	 * there when missing or removed; null when no name could be formatted.
	 */
	protected final IDataAccumulator getAccumulator(InvocationData data)
	{
		SocketFormatMetricsCache cache = (SocketFormatMetricsCache) data.getPartialSocketFormattedName();
		IDataAccumulator result = (cache == null) ? null : cache.getAccumulators(getMetricPosition());
		// A removed accumulator is replaced as if missing, so counting never continues into a
		// removed one.
		if (result == null || result.isRemoved())
		{
			result = createDataAccumulator(data);
			// formatting may have created the cache
			cache = (SocketFormatMetricsCache) data.getPartialSocketFormattedName();
			// Without a cache the new accumulator serves this call only, and is created again on
			// the next one.
			if (result != null && cache != null)
				cache.setAccumulators(result, getMetricPosition());
		}
		return result;
	}

	/**
	 * This tracer's metric name formatted for the invocation's socket at the given cache position;
	 * null when the socket is unknown or formatting fails (the failure is logged).
	 */
	protected final String quickFormat(InvocationData data, int position)
	{
		String name = getFormattedName();
		try
		{
			// The custom formatter must implement ISocketNameFormatter; otherwise the
			// ClassCastException is caught below and logged like any formatting failure.
			return ((ISocketNameFormatter) getCustomNameFormatter()).ISocketNameFormatter_format(name, data, position);
		}
		catch (ThreadDeath td)
		{
			// Rethrown so a thread being stopped is not swallowed as a formatting error.
			throw td;
		}
		catch (Throwable t)
		{
			getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
					"Agent_Tracer_Factory_Formatting_Name_Error_Message", name, getProbeIdentification().getProbeClassName(),
					getProbeIdentification().getProbeMethodName(), getProbeIdentification().getProbeMethodDescriptor()));
			getModuleFeedback().verbose(t);
			return null;
		}
	}
}

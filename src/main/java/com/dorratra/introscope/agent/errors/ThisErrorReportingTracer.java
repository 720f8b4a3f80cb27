/*
 * Tracer that treats every call as an error described by its target object: "<resource>:
 * <callee.toString()>", or "static method call" when there is no invocation object. Unlike the
 * other tracers, it creates its counter up front through createDataAccumulator. After the error
 * service accepts a message, it fetches the counter with getDataAccumulator, counts one incident
 * and notes a boundary error.
 */
package com.dorratra.introscope.agent.errors;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public class ThisErrorReportingTracer extends ASingleMetricTracerFactory
{
	public ThisErrorReportingTracer(final IAgent agent, final AttributeListing parameters, final ProbeIdentification probeInfo, final Object statNamingThing)
	{
		super(agent, parameters, probeInfo, statNamingThing);
	}

	public final void ITracer_startTrace(final int invocationIndex, final InvocationData invocationData)
	{
		/*
		 * nothing to do.
		 */
	}

	@Override
	protected final IDataAccumulator createDataAccumulator (String statName)
	{
		return getDataAccumulatorFactory ()
				.safeGetLongIntervalCounterDataAccumulator (statName);
	}

	public final void ITracer_finishTrace(int invocationIndex, InvocationData invocationData)
	{
		/*
		 * Every call is reported as an error.
		 */
		Object callee = invocationData.getInvocationObject();
		StringBuilder builder = new StringBuilder(String.valueOf(this.getFormattedResource()))
		  .append(": ")
		  .append((callee == null) ? "static method call" : callee.toString ());
		String errorMessage = builder.toString();
		if (ErrorReportingService.flagErrorInManagedApplication(errorMessage))
		{
			/*
			 * This relatively rare case may be a bit more expensive.
			 */
			ILongIntervalCounterDataAccumulator acc = 
				(ILongIntervalCounterDataAccumulator)getDataAccumulator(invocationData);
			acc.ILongIntervalCounterDataAccumulator_addSingleIncident();
			
			getAgent().IAgent_getComponentTracer().noteBoundaryError();
		}
	}
}

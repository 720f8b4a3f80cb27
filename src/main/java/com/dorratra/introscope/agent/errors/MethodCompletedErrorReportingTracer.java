/*
 * Tracer that treats every completed call of the probed method as an error. It builds "<resource>:
 * <class>.<method> was called" and passes it to the error service. If the message is accepted, it
 * notes a boundary error and counts one incident on a counter that is fetched by name only then.
 */
package com.dorratra.introscope.agent.errors;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

public class MethodCompletedErrorReportingTracer extends ASingleMetricTracerFactory
{
	public MethodCompletedErrorReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeInfo, Object statNamingThing)
	{
		super(agent, parameters, probeInfo, statNamingThing);
	}

	public final void ITracer_startTrace(int invocationIndex, InvocationData invocationData)
	{
		// I Do Nothing
	}

	@Override
	protected final IDataAccumulator createDataAccumulator (String metricName)
	{
		/*
		 * The metric is looked up only when an error is reported.
		 */
		return( null );
	}

	public final void ITracer_finishTrace(int invocationIndex, InvocationData invocationData)
	{
		/*
		 * Every call is reported as an error.
		 */
		ProbeIdentification probeInfo = invocationData.getProbeInformation().getProbeIdentification();
		// String.valueOf turns a null resource into the text "null" instead of throwing.
		StringBuilder builder = new StringBuilder(String.valueOf(this.getFormattedResource()))
		  .append(": ")
		  .append(probeInfo.getRuntimeFullClassName())
		  .append(".")
		  .append(probeInfo.getProbeMethodName())
		  .append(" was called");
		String errorMessage = builder.toString();
		// Because the text is the same on every call, the feature's seen-message set accepts it
		// only once until that set is reset.
		if (ErrorReportingService.flagErrorInManagedApplication(errorMessage))
		{
			try
			{
				getAgent().IAgent_getComponentTracer().noteBoundaryError();

				// createDataAccumulator returns null, so the counter is looked up here by
				// formatted name.
				getDataAccumulatorFactory()
					.getLongIntervalCounterDataAccumulator(getFormattedName())
					.ILongIntervalCounterDataAccumulator_addSingleIncident();
			}
			catch (ESEException e)
			{
				Assertion.wilyFail("Metric type conflict");	// non-programmatic
			}
		}

	}
}

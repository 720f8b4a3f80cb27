/*
 * Tracer that reports methods ending with a thrown exception. At finish it builds "<component>:
 * <exception class>: <message>", with the component formatted from this invocation, and hands it
 * straight to the snapshot factory. If the message is accepted, it counts one incident under a
 * metric name formatted per invocation and notes a boundary error. When that name can't be
 * formatted, both steps are skipped and only a debug line is written.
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

public class MethodThrewErrorReportingTracer extends ASingleMetricTracerFactory
{
	public MethodThrewErrorReportingTracer(final IAgent agent, final AttributeListing parameters, ProbeIdentification probeInfo, Object statNamingThing)
	{
		super(agent, parameters, probeInfo, statNamingThing);
	}

	public final void ITracer_startTrace(int invocationIndex, InvocationData invocationData)
	{
	}

	@Override
	protected final IDataAccumulator createDataAccumulator (String formattedMetricName)
	{
		/*
		 * The metric is looked up only when an error is reported.
		 */
		return( null );
	}

	public final void ITracer_finishTrace(int invocationIndex, InvocationData invocationData)
	{
		if (invocationData.hasInvocationThrownException())
		{
			// The debug string is built only when debug logging is enabled, keeping the common
			// path cheap.
			if (Log.out.isDebugEnabled())
			{
				ProbeIdentification probeInfo = invocationData.getProbeInformation()
					.getProbeIdentification();
				Log.out.debug("ExceptionErrorReporter: "+ probeInfo.getRuntimeFullClassName ()
					+"." +probeInfo.getProbeMethodName()
					+" threw an exception");
			}

			/*
			 * We found an exception.
			 */
			Throwable error = invocationData.getInvocationThrownException ();
			String component = this.formatParameterizedResource(invocationData);
			// A null exception message is appended as "null", so a bare exception still yields a
			// distinct text per class and component.
			StringBuilder builder = new StringBuilder(String.valueOf(component))
			  .append(": ")
			  .append(error.getClass ().getName ())
			  .append(": ")
			  .append(error.getMessage ());
			String errorMessage = builder.toString();
			// Calls the factory directly; the service's entry point delegates to the same method.
			if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage))
			{
				/*
				 * This relatively rare case may be a bit more expensive.
				 */
				try
				{
					String metricName = this.formatParameterizedName(invocationData);
					// Without a metric name nothing is counted and no boundary error is noted,
					// even though the error was already flagged.
					if(metricName != null)
					{
						getAgent().IAgent_getComponentTracer().noteBoundaryError();
						getDataAccumulatorFactory()
							.getLongIntervalCounterDataAccumulator(metricName)
							.ILongIntervalCounterDataAccumulator_addSingleIncident();
					} else {
						ProbeIdentification probeInfo = invocationData.getProbeInformation().getProbeIdentification();
						Log.out.debug("ExceptionErrorReporter: "+ probeInfo.getRuntimeFullClassName () 
											+"." +probeInfo.getProbeMethodName() 
											+" failed to format metric name.");
					}
				}
				catch (ESEException e)
				{
					// A metric registered under this name with another type raises ESEException,
					// which is reported as an assertion failure.
					Assertion.wilyFail("Metric type conflict");	// non-programmatic
				}
			}
		}
	}
}

/*
 * Tracer that reads the first invocation parameter as an HTTP status code and reports codes of 400
 * and above as errors. All the work happens at finish. It builds a message from the code and an
 * optional second argument and passes it to the error service. Only when the message is accepted
 * does it note a boundary error and count one incident on the tracer's metric.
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

public class HTTPErrorCodeReporter extends ASingleMetricTracerFactory
{
	public static final int FirstRealHttpError = 400;

	public HTTPErrorCodeReporter(IAgent agent, AttributeListing parameters, ProbeIdentification probeInfo, Object statNamingThing)
	{
		super(agent, parameters, probeInfo, statNamingThing);
	}

	@Override
	public final void ITracer_startTrace(int invocationIndex, InvocationData invocationData)
	{
	}

	@Override
	protected IDataAccumulator createDataAccumulator (String statName)
	{
		/*
		 * The metric is looked up only when an error is reported.
		 */
		return( null );
	}
	
	/**
	 * Returns null when parameters aren't available, there are none, the first isn't an Integer,
	 * or the code is below 400. For example, 302 gives null and a lone 500 gives "HTTP Error Code:
	 * 500".
	 */
	private String buildErrorMessage(InvocationData invocationData)
	{
		if (invocationData.hasInvocationParametersAvailable()
			&& (invocationData.getInvocationParameterCount() != 0))
		{

			Object errorCode = invocationData.getInvocationParameterAsObject(0);
			if (errorCode instanceof Integer)
			{
				Integer httpErrorCode = (Integer) errorCode;
				int error = httpErrorCode.intValue();
				if (error < FirstRealHttpError)
					return null;
				StringBuffer answer = new StringBuffer("HTTP Error Code: ");
				answer.append(httpErrorCode.toString());
				// An optional second argument, when not null, is appended as detail, for example
				// "HTTP Error Code: 404: Not Found".
				if (invocationData.getInvocationParameterCount() >= 2
					&& invocationData.getInvocationParameterAsObject(1) != null)
				{
					answer.append(": ");
					Object errorArgument = invocationData.getInvocationParameterAsObject(1);
					answer.append(errorArgument.toString());
				}

				// The whole message, including any detail, is cut to the invocation data size
				// limit.
				return InvocationData.limitSize(answer.toString());
			}
		}
		return null;
	}

	@Override
	public final void ITracer_finishTrace(int invocationIndex, InvocationData invocationData)
	{
		String errorMessage = buildErrorMessage(invocationData);
		if (errorMessage != null)
		{
			// Ignored, repeated or unplaced errors are declined here, so they are neither counted
			// nor noted as boundary errors.
			if(ErrorReportingService.flagErrorInManagedApplication(errorMessage))
			{
				try
				{
					getAgent().IAgent_getComponentTracer().noteBoundaryError();
	
					// createDataAccumulator returns null, so the counter is fetched by the
					// formatted name here, only on an accepted error.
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
}

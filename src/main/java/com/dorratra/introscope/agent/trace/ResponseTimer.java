package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

/**
 * <p>
 * Summary: Measures average wall clock response times in milliseconds, how many
 * invocations per second were executed on average, and how many concurrent
 * invocations just started.
 * </p>
 * <p>
 * Sub-classes provide different metric names (descriptions).
 * </p>
 */
public class ResponseTimer extends ABlameTimer
{
	/**
	 *
	 * @param aAgent
	 * @param args
	 *            initialization parameters
	 * @param probeIdentification
	 * @param aSampleTracedObject
	 */
	public ResponseTimer(IAgent aAgent, AttributeListing args, ProbeIdentification probeIdentification, Object aSampleTracedObject)
	{
		// Delegates with concurrency tracing off; only the five-argument constructor can turn it
		// on.
		this(aAgent, args, probeIdentification, aSampleTracedObject, false);
	}

	/**
	 * 
	 * Allows specifying whether concurrency is traced.
	 * 
	 * @param aAgent
	 * @param args
	 * @param probeIdentification
	 * @param aSampleTracedObject
	 * @param isHighConcurrent
	 */
	public ResponseTimer(IAgent aAgent, AttributeListing args, ProbeIdentification probeIdentification,
			Object aSampleTracedObject, boolean isHighConcurrent)
	{
		// The flag is passed unchanged to ABlameTimer, which decides how concurrency is counted.
		super(aAgent, args, probeIdentification, aSampleTracedObject, isHighConcurrent);
	}

	/**
	 * @return default for response timer
	 * @see com.dorratra.introscope.agent.trace.ABlameTimer#getRateString()
	 */
	@Override
	final protected String getRateString()
	{
		// The three metric-name overrides are final, so subclasses of this timer cannot rename the
		// rate, average or count metrics.
		return "Responses Per Second";
	}

	/**
	 * @return default for response timer
	 * @see com.dorratra.introscope.agent.trace.ABlameTimer#getAverageString()
	 */
	@Override
	final protected String getAverageString()
	{
		return "Average Response Time (ms)";
	}

	/**
	 * 
	 * @see com.dorratra.introscope.agent.trace.ABlameTimer#getCountString()
	 */
	@Override
	final protected String getCountString()
	{
		// Label for the count metric; the class summary describes it as the number of invocations
		// just started.
		return "Concurrent Invocations";
	}
}

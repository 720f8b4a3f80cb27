/*
 * Invocations whose class is listed in is.frontend.unless are neither started nor finished, and
 * the first such invocation sets a sticky isSkippedClass flag that isDisabled reports. Around each
 * traced invocation, the element becomes the last frontend cursor and the front boundary is set,
 * then unset at the end. Timer, per-interval, concurrency, error and stall metrics are each
 * created as one metric of a fixed type code, and downstream errors and stalls are subscribed to.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Set;

/**
 * Blame point tracer for frontends. Names its components under the Frontends category and marks the front boundary
 * of the transaction; it is shut off when checking is enabled and a front boundary already exists.
 */


public class FrontendTracer extends BlamePointTracer
{
	public FrontendTracer (IAgent agent, AttributeListing params, ProbeIdentification probeIdentification, Object sampleTraceObject)
	{
		super (agent, params, probeIdentification, sampleTraceObject);
		
		// is.frontend.unless holds a comma-separated list of class names, trimmed into a set;
		// checkfrontend defaults to true.
		String isFrontendUnless = getParameter (kIsFrontendUnless);
		fCheck = calculateBooleanParameter ("checkfrontend", true);
		fIsFrontendUnless = StringUtils.parseAndTrimListToSet (isFrontendUnless, ",");
	}
	
	protected Set getClassesToSkip ()
	{
		return fIsFrontendUnless;
	}

	protected void setSkippedClass ()
	{
		isSkippedClass = true;
	}

	protected boolean isSkippedClass ()
	{
		return isSkippedClass;
	}

	protected boolean hasFrontend ()
	{
		return VirtualStack.staticHasFrontBoundary ();
	}
	
	protected String getFrontendNameForComponent (String componentName)
	{
		return new StringBuilder (kFrontendsCategoryPrefix).append (componentName).toString ();
	}
	
	protected String getComponentName (InvocationData data)
	{
		String componentName = super.formatParameterizedName (data);
		
		// A name that already contains Frontends anywhere is kept; otherwise it gets the prefix,
		// so Servlets|Login becomes Frontends|Servlets|Login.
		if (componentName.contains ("Frontends"))
			;
		else
			componentName = getFrontendNameForComponent (componentName);
			
		return componentName;
	}

	public boolean ITracerFactory_isShutoff ()
	{
		boolean result = false;

		// With checkfrontend false, this tracer is never shut off.
		if (fCheck && hasFrontend ())
			result = true;
		
		return result;
	}
	
	public void ITracer_startTrace (int traceIndex, InvocationData data)
	{
		if (isSkippedInvocation (data))
		{
			// This flag is never cleared here; finishTrace checks the invocation's class itself.
			isSkippedClass = true;
		}
		else
			super.ITracer_startTrace (traceIndex, data);
	}

	public void ITracer_finishTrace (int traceIndex, InvocationData data)
	{
		// Skipping is decided again from the invocation's class rather than from the flag, so
		// start and finish stay paired for each invocation.
		if (isSkippedInvocation (data))
		{
			return;
		}
		else
		{
			super.ITracer_finishTrace (traceIndex, data);
		}
	}

	/**
	 * Once any skipped invocation has started, this stays true for the rest of this tracer
	 * instance's life.
	 */
	protected boolean isDisabled ()
	{
		return isSkippedClass;
	}

	private boolean isSkippedInvocation (InvocationData data)
	{
		Object invocationObject = data.getInvocationObject ();
		// Uses the runtime class of the invoked object and falls back to the probed class name
		// when there is no object.
		String className = invocationObject == null ? data.getProbeInformation ().getProbeIdentification ().getProbeClassName () : invocationObject.getClass ().getName ();
		return getClassesToSkip ().contains (className);
	}

	protected final boolean hasContextualMetrics ()
	{
		return true;
	}

	protected boolean subscribeToDownstreamErrors ()
	{
		return true;
	}
	
	public void doOnStartTrace (int traceIndex, IStackElement elementData, ITransactionElement newElement)
	{
		InvocationData data = (InvocationData) elementData;
		
		// The cursor is recorded before the superclass handler runs, and the front boundary is
		// marked only after it; doOnEndTrace unsets the boundary after its own superclass handler.
		data.setLastFrontendCursor (newElement);

		super.doOnStartTrace (traceIndex, elementData, newElement);

		data.setFrontBoundary (traceIndex);
	}
	
	public void doOnEndTrace (int traceIndex, IStackElement elementData, ITransactionElement endingElement)
	{
		InvocationData data = (InvocationData) elementData;

		super.doOnEndTrace (traceIndex, elementData, endingElement);
		
		data.unsetFrontBoundary (traceIndex);
	}
	
	protected boolean subscribeToDownstreamStalls ()
	{
		return true;
	}

	protected AgentMetric[] createTimerMetric (String formattedMetricName)
	{
		// Each create method asks RepositoryFactory for one metric of a fixed type code and passes
		// the message text for an invalid name; the errors metric uses the same type code as the
		// per-interval metric.
		AgentMetric timerMetric = RepositoryFactory.unSafeGetMetricOfType (getAgent (), formattedMetricName, 268436481, "Invalid Names:Invalid name given for an integer duration metric");
		return new AgentMetric[] {timerMetric};
	}
	
	protected AgentMetric[] createPerIntervalMetric (String formattedMetricName)
	{
		AgentMetric perIntervalMetric = RepositoryFactory.unSafeGetMetricOfType (getAgent (), formattedMetricName, 268443650, "Invalid Names:Invalid name given for a long interval counter metric");
		return new AgentMetric[] {perIntervalMetric};
	}

	protected AgentMetric[] createConcurrentInvocationMetric (String formattedMetricName)
	{
		AgentMetric concurrentInvocationMetric = RepositoryFactory.unSafeGetMetricOfType (getAgent (), formattedMetricName, 268435713, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
		return new AgentMetric[] {concurrentInvocationMetric};
	}
	
	protected AgentMetric[] createErrorsMetric (String formattedMetricName)
	{
		AgentMetric agentMetric = RepositoryFactory.unSafeGetMetricOfType (getAgent (), formattedMetricName, 268443650, "Invalid Names:Invalid name given for a long interval counter metric");
		return new AgentMetric[] {agentMetric};
	}

	protected AgentMetric[] createStallsMetric (String formattedMetricName)
	{
		AgentMetric agentMetric = RepositoryFactory.unSafeGetMetricOfType (getAgent (), formattedMetricName, 268435841, "Invalid Names:Invalid name given for an aggregating integer fluctuating counter metric");
		return new AgentMetric[] {agentMetric};
	}
	
	protected int getBlameStatus ()
	{
		return 1;
	}
	
	public boolean canCacheTracerInstances ()
	{
		return false;
	}

	private Set/*Q=String*/ fIsFrontendUnless; 
	private boolean isSkippedClass = false;
	private final boolean fCheck;

	private static final String kFrontendsCategoryPrefix = "Frontends|";

	private static final String kIsFrontendUnless = "is.frontend.unless";
}

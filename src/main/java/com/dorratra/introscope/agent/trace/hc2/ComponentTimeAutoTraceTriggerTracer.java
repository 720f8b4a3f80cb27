/*
 * Measures each invocation's wall-clock time and, when it exceeds a threshold, asks
 * AutoTracingController to mark the transaction for tracing, giving a reason that names the
 * component. It records no metrics: getRepository returns null and both trace hooks are empty. The
 * threshold in seconds comes from the "responsethreshold" parameter, or the
 * DeepTraceConfigurations default when that parameter is absent or negative. The component name is
 * the last blame point's name on the invocation, else the probe's element name, resolved on the
 * first slow call and then reused.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedMetricHolder;
import com.dorratra.introscope.agent.trace.intelligent.AutoTracingController;
import com.dorratra.introscope.agent.trace.intelligent.DeepTraceConfigurations;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligentStackHelper;
import com.dorratra.introscope.agent.trace.intelligent.Logger;
import com.dorratra.util.properties.AttributeListing;

public class ComponentTimeAutoTraceTriggerTracer extends ASingleMetricTracerFactory
{
	private static final String kUnformattedAutoTraceTriggerReason = "Response time of Component '%s' exceeded threshold %d s";

	/**
	 * Set lazily on the first slow invocation; concurrent first calls may each compute it, and the
	 * last write remains.
	 */
	private volatile String fComponentName;
	
	private static final String kResponseTimeThresholdKey = "responsethreshold";
	private final long fResponseTimeThresholdInSecs;
	private final long fResponseTimeThresholdInMillis;
	
	
	

	public ComponentTimeAutoTraceTriggerTracer(IAgent agent,
											   AttributeListing parameters,
											   ProbeIdentification probe,
											   Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
		
		// -1 stands for an absent parameter; any negative value falls back to the configured
		// default, while 0 makes every elapsed time above 0 ms trigger.
		int paramValue = getIntegerParameter(kResponseTimeThresholdKey, (-1));
		
		if (paramValue >= 0)
		{
			fResponseTimeThresholdInSecs = paramValue;
		}
		else
		{
			fResponseTimeThresholdInSecs = DeepTraceConfigurations.fComponentTimeThresholdForAutoTraceTrigger; 
		}
		// Comparisons use milliseconds, so a 5 s threshold becomes 5000 ms.
		fResponseTimeThresholdInMillis = fResponseTimeThresholdInSecs * 1000;
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		// The start time stored here is what getWallClockElapsedTime measures from in
		// ITracer_finishTrace.
		data.storeWallClockStartTime();
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		InvocationData invocationData = (InvocationData) data;
		long elapsed = invocationData.getWallClockElapsedTime();
		// Strictly greater: an elapsed time equal to the threshold does not trigger.
		if (elapsed > fResponseTimeThresholdInMillis)
		{
			if (fComponentName == null)
			{
				fComponentName = getComponentName(data);
			}

			// The message is formatted only when trace logging is on.
			if (Logger.isTraceEnabled())
			{
				String message = String.format("Response time: %d ms of Component: '%s' is more than configured threshold: %d ms. Requesting AutoTracingController to mark this transaction for tracing.",
											   elapsed, fComponentName, fResponseTimeThresholdInMillis);
				Logger.logTraceMessage(message);
			}

			// The reason reports the threshold in seconds, for example "exceeded threshold 5 s",
			// while the log line reports milliseconds.
			AutoTracingController.markForAutoTracing(invocationData,
													 String.format(kUnformattedAutoTraceTriggerReason, fComponentName, fResponseTimeThresholdInSecs),
													 fComponentName);
		}
	}

	protected IRepository getRepository(InvocationData data, ISharedMetricHolder holder)
	{
		return null;
	}

	protected void doOnStartTrace(int tracerIndex, IStackElement data, ASingleMetricTracerFactory.ISingleMetricHolder mh)
	{

	}

	protected void doOnEndTrace(int tracerIndex, IStackElement data, ASingleMetricTracerFactory.ISingleMetricHolder mh)
	{

	}

    public String getComponentName(InvocationData data)
    {
        String name = getComponentNameOfLastBlamePoint(data);
        if (name == null)
        {
            // Falls back to the probe's element name when no blame point on the invocation has a
            // component name.
            name = HighPerformanceIntelligentStackHelper.getElementName(getProbeIdentification());
        }
        return name;
    }
    
	public String getComponentNameOfLastBlamePoint(InvocationData data)
    {
        String componentName = null;
        ITracer[] tracers = data.getTracersByType(null);
        // Scans from the highest tracer index down and returns the first non-null name of a
        // blame-point tracer from either package; returns null when none has one.
        for (int i = tracers.length - 1; i >= 0; i--)
        {
            if ((tracers[i] != null) && ((tracers[i] instanceof BlamePointTracer) || (tracers[i] instanceof com.dorratra.introscope.agent.trace.BlamePointTracer)))
            {
                componentName = data.getComponentNameAt(i);
                if (componentName != null)
                {
                    return componentName;
                }
            }
        }
        return componentName;
    }
}

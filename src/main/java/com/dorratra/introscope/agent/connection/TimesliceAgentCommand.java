package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.CompressingAgentMetricDataSet2;
import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.wilyassert.Assertion;

/**
 * The ConnectionHandler enqueues these agents when ready to send time slice
 * data.  The idea is to decouple the formatting of the data from the
 * actual transmission over the wire.
 */
class TimesliceAgentCommand implements IAgentCommand
{
    private final IAgentBridgeService fAgentBridge;
    private final AgentMetricData[] fBindings;
    private final AgentMetric[] fDeadMetrics;
    
    private final boolean fIsFirstTimeSlice;

    public TimesliceAgentCommand(IAgentBridgeService agentBridge, AgentMetricData[] bindings, AgentMetric[] deadMetrics, boolean isFirstTimeSlice)
    {
        fAgentBridge = agentBridge;
        fBindings = bindings;
        fDeadMetrics = deadMetrics;
        fIsFirstTimeSlice = isFirstTimeSlice;

	checkBindings();
    }

    /**
     * Every binding must refer to a real metric; a binding holding kNullAgentMetric fails the
     * assertion. A null array or element throws NullPointerException.
     */
    private void checkBindings()
    {
	for (int i = 0; i < fBindings.length; i++)
	{
		if (fBindings[i].getAgentMetric() == AgentMetric.kNullAgentMetric)
		{
			Assertion.wilyAssert(false);
		}
	}
    }

	
	/**
	 * Handles the agent commands in a way that makes the best and/or appropriate
	 * use of the underlying IAgentBridgeService service calls in the current EMS.
	 */
    public void handleAgentCommand() throws Exception
    {
    	// Empty arrays send nothing, so a timeslice with no data causes no calls on the bridge.
    	if (fBindings.length > 0)
    	{
    		// The system property is read on every call, so it can change at runtime. Compression
    		// is on unless the value is exactly "true" is absent and something else is set: any
    		// value other than "true" sends the bindings uncompressed.
    		if (System.getProperty("com.dorratra.introscope.agent.usecompresseddata", "true").equals("true"))
    		{
    			fAgentBridge.recordTimesliceBindingList(new CompressingAgentMetricDataSet2(fBindings));		
    		}
    		else
    		{
    			fAgentBridge.recordTimesliceBindingList(fBindings);    			
    		}
		}
    	// Dead metrics go out after the values, as a separate call.
    	if (fDeadMetrics.length > 0)
		{
			fAgentBridge.handleMetricsWentAway(fDeadMetrics);			
		}
    }
    
	public boolean isFirstTimeslice()
	{
		return fIsFirstTimeSlice;
	}
}

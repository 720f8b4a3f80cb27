/*
 * Every argument except the faults repository goes to the superclass; the repository is kept here,
 * and the IFaultSubscriber reports the downstream-faults flag and hands out that repository as the
 * local fault store. The three constructors differ only in defaults: the shortest turns all three
 * subscriptions off, and the longest also passes subtypeIndicant to the superclass.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IFaultSubscriber;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

import java.util.Map;

/**
 * A transaction element that additionally holds a faults repository and a fault subscriber giving access to it
 */

public class FaultedBlameTransactionElement extends WilyTransactionElement
{
	public FaultedBlameTransactionElement (Object tracerKey, String agentMetricPath, int blameStatus, boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement metricProvider, IBlameTransactionElement segment, Map perAgentMetrics, IRepository timerDataStructure, IRepository perIntervalDataStructure, IRepository concurrentInvocationDataStructure, IRepository errorDataStructure, IRepository stallsDataStructure, IRepository faultsDataStructure, ProbeInformation info)
	{
		// Delegates to the constructor without subtypeIndicant, with error, stall and fault
		// subscriptions all off.
		this (tracerKey, agentMetricPath, blameStatus, isStartTrace, parent, metricProvider, segment, perAgentMetrics, timerDataStructure, perIntervalDataStructure, concurrentInvocationDataStructure, errorDataStructure, stallsDataStructure, faultsDataStructure, info, false, false, false);
	}
	
	public FaultedBlameTransactionElement (Object tracerKey, String agentMetricPath, int blameStatus, boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement metricProvider, IBlameTransactionElement segment, Map perAgentMetrics, IRepository timerDataStructure, IRepository perIntervalDataStructure, IRepository concurrentInvocationDataStructure, IRepository errorDataStructure, IRepository stallsDataStructure, IRepository faultsDataStructure, ProbeInformation info, boolean subscribeToDownstreamErrors, boolean subscribeToDownstreamStalls, boolean isSubscribedForDownstreamFaults, long subtypeIndicant)
	{
		super (tracerKey, agentMetricPath, blameStatus, isStartTrace, parent, metricProvider, segment, perAgentMetrics, timerDataStructure, perIntervalDataStructure, concurrentInvocationDataStructure, errorDataStructure, stallsDataStructure, info, subscribeToDownstreamErrors, subscribeToDownstreamStalls, subtypeIndicant);

		// Assigned before the subscriber is created; the subscriber reads this final field on each
		// call, so it returns the repository given here.
		fFaultsDataStructure = faultsDataStructure;
		
		fFaultSubscriber = new IFaultSubscriber ()
			{
				public boolean subscribeToDownstreamFaults ()
				{
					// Returns the constructor argument captured by the anonymous class, which
					// stays fixed for the element's lifetime.
					return isSubscribedForDownstreamFaults;
				}
				
				public IRepository getLocalFaultRepository ()
				{
					return fFaultsDataStructure;
				}
			};
	}
	
	public FaultedBlameTransactionElement (Object tracerKey, String agentMetricPath, int blameStatus, boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement metricProvider, IBlameTransactionElement segment, Map perAgentMetrics, IRepository timerDataStructure, IRepository perIntervalDataStructure, IRepository concurrentInvocationDataStructure, IRepository errorDataStructure, IRepository stallsDataStructure, IRepository faultsDataStructure, ProbeInformation info, boolean subscribeToDownstreamErrors, boolean subscribeToDownstreamStalls, boolean isSubscribedForDownstreamFaults)
	{
		// Same as the subtypeIndicant constructor, except that the superclass constructor is
		// called without that argument.
		super (tracerKey, agentMetricPath, blameStatus, isStartTrace, parent, metricProvider, segment, perAgentMetrics, timerDataStructure, perIntervalDataStructure, concurrentInvocationDataStructure, errorDataStructure, stallsDataStructure, info, subscribeToDownstreamErrors, subscribeToDownstreamStalls);
		
		fFaultsDataStructure = faultsDataStructure;
		
		fFaultSubscriber = new IFaultSubscriber ()
			{
				public boolean subscribeToDownstreamFaults ()
				{
					return isSubscribedForDownstreamFaults;
				}
				
				public IRepository getLocalFaultRepository ()
				{
					return fFaultsDataStructure;
				}
			};
	}

	/**
	 * Returns the subscriber built in the constructor; every call yields the same object.
	 */
	public IFaultSubscriber getFaultSubscriber ()
	{
		return fFaultSubscriber;
	}
	
	public IRepository getFaultsRepository ()
	{
		return fFaultsDataStructure;
	}
	
	/**
	 * Both fields are final and package-visible, and each is set once per construction.
	 */
	final IFaultSubscriber fFaultSubscriber;
	final IRepository fFaultsDataStructure;
}

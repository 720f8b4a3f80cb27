/*
 * Counts and reports faults for the agent. A fault snapshot is built from the current thread's
 * stack and queued on the agent, and an extra error message can be attached to traced invocation
 * data as a parameter. A fault is counted once in the local fault repository of each subscriber on
 * the faulting element, then walks up the parent chain for subscribers that also take downstream
 * faults. The factory overloads each create a fresh count-queued faults repository, register it in
 * the caller's metric map and pass it into a new `FaultedBlameTransactionElement`.
 */
package com.dorratra.introscope.agent.feature;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.WrappedInvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IFaultSubscriber;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.StackRecursionHelper;
import com.dorratra.introscope.agent.trace.cas.TransactionTransitionException;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.FaultedBlameTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.util.Map;

public class FaultFeature
{
	/**
	 * Attribute name shared by every component's fault metric; `faultsAttrSuffix` prepends the ':'
	 * separator once so `getFaultsMetricName` only has to append it.
	 */
	private static String kFaultsAttr = "SOAP Faults Per Interval";
	private static String faultsAttrSuffix = new StringBuilder(":").append(kFaultsAttr).toString();

	/**
	 * The snapshot is taken from the calling thread's own stack, so this must run on the thread
	 * that hit the fault; it can return null, which callers must handle.
	 */
	public static TransactionComponentData fetchFaultSnapshot(InvocationData data, String extraMessage)
	{
		Thread t = Thread.currentThread();
		return VirtualStackFeatureHelper.getTransactionSnapshotFromStack(data, t, null, extraMessage);
	}
	
	public static void constructAndSendFaultSnapshotToServer(InvocationData data, String extraMessage, IAgent agent)
	{
		TransactionComponentData tcdata = fetchFaultSnapshot(data, extraMessage);	
    	// A null snapshot is dropped rather than queued; the only trace of it is a debug message,
    	// written only when debug output is enabled.
    	if (tcdata != null)
		{
			agent.IAgent_queueEvent(tcdata);
		}
    	else if (agent.IAgent_getModuleFeedback().isDebugEnabled())
    	{
    		agent.IAgent_getModuleFeedback().debug("FaultFeature: constructAndSendFaultSnapshotToServer failed since the fault snapshot was null");
    	}
	}

	public static void decorateTransactionsWithFault(InvocationData data, final String extraMessage)
	{
		// Untraced instances get neither the stored message nor the callback, so their transaction
		// traces carry no extra error parameter.
		if (WilyTransactionStructure.getInstance().shouldTraceTransactionInstances(data))
		{
    		data.put("Extra Error Message", extraMessage);
    		// The callback reads the message back from the data it is handed rather than from
    		// `extraMessage`, so a later `put` under the same key changes what is reported.
    		data.setParameterCallback(new IInvocationDataParameterCallback()
    		{
    			public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters)
    			{
    				parameters.put("Extra Error Message", data.get("Extra Error Message"));
    			}
    		});
		}
	}

    /**
     * Self is counted first, then ancestors; the upstream walk starts at the parent, so the
     * faulting element is never counted twice.
     */
    public static void incrementFaultMetric(InvocationData data)
    {
    	incrementSelfRepository(data);
		incrementUpstreamRepositories(data);
    }
	
    /**
     * Blame-element variant: it counts only in the element's own subscriber repository, tagged
     * with the stack element's hash code and wall-clock finish time, and does no upstream walk.
     */
    public static void incrementFaultMetric(FaultedBlameTransactionElement faultElement, IStackElement stackData)
    {
    	IFaultSubscriber faultSub = faultElement.getFaultSubscriber();
		if (faultSub != null)
		{
			IRepository sds = faultSub.getLocalFaultRepository();
			if (sds != null)
			{
				int hashcode = stackData.hashCode();
				sds.update(BlamePointTracer.getIncreaser(), 0, stackData.getWallClockFinishTime(), hashcode);
			}
		}
    }
    
	private static void incrementSelfRepository(InvocationData data)
	{
		// Every start cursor on the element is counted whether or not its subscriber takes
		// downstream faults; null cursors, subscribers or repositories are skipped quietly.
		for (int i=0; i <  data.getStartCursorsCount(); i++)
		{
			ITransactionElement te = data.getStartCursorAt(i);
			if (te != null)
			{
				IFaultSubscriber faultSub = te.getFaultSubscriber();
				if (faultSub != null)
				{
					IRepository sds = faultSub.getLocalFaultRepository();
					
					if (sds != null)
					{
						int hashcode = data.hashCode();
						sds.update(BlamePointTracer.getIncreaser(), 0, data.getWallClockFinishTime(), hashcode);
					}
				}
			}
		}
	}
	
	private static void incrementUpstreamRepositories(InvocationData data)
	{
		IStackElement cursorData = data.getParent();	// self (data) is handled by incrementSelfRepository
		int stackRecursionCounter = 0;
				
		// walk up the stack, counting the fault for every subscriber of downstream faults
		while (cursorData != null)
		{
			// Wrapped elements are stepped over without counting, and they also do not advance the
			// depth counter below.
			if (cursorData instanceof WrappedInvocationData)
			{
				cursorData = cursorData.getParent();
				continue;
			}
			for (int i=0; i <  cursorData.getStartCursorsCount(); i++)
			{
				ITransactionElement te = cursorData.getStartCursorAt(i);
				if (te != null)
				{
					IFaultSubscriber faultSub = te.getFaultSubscriber();
					if (faultSub != null)
					{
						if (faultSub.subscribeToDownstreamFaults())
						{
							IRepository sds = faultSub.getLocalFaultRepository();
							
							if (sds != null)
							{
								// Upstream updates use the faulting element's hash and finish
								// time, not the ancestor's, so each repository records the same
								// fault.
								int hashcode = data.hashCode();
								sds.update(BlamePointTracer.getIncreaser(), 0, data.getWallClockFinishTime(), hashcode);
							}
						}
					}
				}
			}
			// The depth check runs after the element's subscribers have been updated, so counts
			// made before the exception stay in place; the thrown `TransactionTransitionException`
			// ends the walk.
			if (stackRecursionCounter++ > StackRecursionHelper.kMaxRecursive)
			{
				throw new TransactionTransitionException("Exceeded depth of stack, most likely because the stack is corrupted.");
			}
			cursorData = cursorData.getParent();
		}
	}

	public static FaultedBlameTransactionElement createFaultedBlameTransactionElement(
			Object key,
			String componentName,
			int blameStatus,
			boolean isStartTrace,
			ITransactionElement parent,
			IBlameTransactionElement previous,
			IBlameTransactionElement start,
			Map agentMetrics,
			IRepository fTimerDataStructure,
			IRepository fPerIntervalDataStructure,
			IRepository fConcurrentInvocationDataStructure,
			IRepository fErrorsDataStructure,
			IRepository fStallsDataStructure,
			ProbeInformation info,
			AgentMetric[] faultMetric)
    {
    	// Each call creates a new faults repository and stores it in `agentMetrics` as a key
    	// mapping to `faultMetric`, so the caller's map is changed. This overload passes false for
    	// all three downstream-subscription flags.
    	IRepository faultsDataStructure = BlamePointTracer.getCountQueuedRepository(true);
		agentMetrics.put(faultsDataStructure, faultMetric);
		FaultedBlameTransactionElement wte = null;
    	
    	wte = new FaultedBlameTransactionElement(key,componentName,blameStatus,isStartTrace,
				parent,previous, start,agentMetrics, fTimerDataStructure, fPerIntervalDataStructure,
				fConcurrentInvocationDataStructure, fErrorsDataStructure, fStallsDataStructure, faultsDataStructure, info,
				false, false, false);
    	
		
		return wte;
    } 
	
	public static FaultedBlameTransactionElement createFaultedBlameTransactionElement(
			Object key,
			String componentName,
			int blameStatus,
			boolean isStartTrace,
			ITransactionElement parent,
			IBlameTransactionElement previous,
			IBlameTransactionElement start,
			Map agentMetrics,
			IRepository fTimerDataStructure,
			IRepository fPerIntervalDataStructure,
			IRepository fConcurrentInvocationDataStructure,
			IRepository fErrorsDataStructure,
			IRepository fStallsDataStructure,
			ProbeInformation info,
			AgentMetric[] faultMetric,
			boolean subscribeToDownstreamErrors,
			boolean subscribeToDownstreamStalls,
			boolean subscribeToDownstreamFaults,
			long    filterBit)
    {
    	// Same as the first overload, except that the caller's downstream flags and `filterBit`
    	// are forwarded to the constructor.
    	IRepository faultsDataStructure = BlamePointTracer.getCountQueuedRepository(true);
		agentMetrics.put(faultsDataStructure, faultMetric);
		FaultedBlameTransactionElement wte = null;
    	
    	wte = new FaultedBlameTransactionElement(key,componentName,blameStatus,isStartTrace,
				parent,previous, start,agentMetrics, fTimerDataStructure, fPerIntervalDataStructure,
				fConcurrentInvocationDataStructure, fErrorsDataStructure, fStallsDataStructure, faultsDataStructure, info, 
				subscribeToDownstreamErrors, subscribeToDownstreamStalls, subscribeToDownstreamFaults, filterBit);    	
		return wte;
    } 
	
	public static FaultedBlameTransactionElement createFaultedBlameTransactionElement(
			Object key,
			String componentName,
			int blameStatus,
			boolean isStartTrace,
			ITransactionElement parent,
			IBlameTransactionElement previous,
			IBlameTransactionElement start,
			Map agentMetrics,
			IRepository fTimerDataStructure,
			IRepository fPerIntervalDataStructure,
			IRepository fConcurrentInvocationDataStructure,
			IRepository fErrorsDataStructure,
			IRepository fStallsDataStructure,
			ProbeInformation info,
			AgentMetric[] faultMetric,
			boolean subscribeToDownstreamErrors,
			boolean subscribeToDownstreamStalls,
			boolean subscribeToDownstreamFaults)
    {
    	// Same as the previous overload but without a filter bit, so the element's filtering is
    	// whatever that constructor sets up.
    	IRepository faultsDataStructure = BlamePointTracer.getCountQueuedRepository(true);
		agentMetrics.put(faultsDataStructure, faultMetric);
		FaultedBlameTransactionElement wte = null;
    	
    	wte = new FaultedBlameTransactionElement(key,componentName,blameStatus,isStartTrace,
				parent,previous, start,agentMetrics, fTimerDataStructure, fPerIntervalDataStructure,
				fConcurrentInvocationDataStructure, fErrorsDataStructure, fStallsDataStructure, faultsDataStructure, info, 
				subscribeToDownstreamErrors, subscribeToDownstreamStalls, subscribeToDownstreamFaults);    	
		return wte;
    } 
	
	public static String getFaultsMetricName(String component)
	{
		// `String.valueOf` turns a null component into "null" rather than failing; "Orders" gives
		// "Orders:SOAP Faults Per Interval".
		return new StringBuilder(String.valueOf(component)).append(faultsAttrSuffix).toString();
	}
}

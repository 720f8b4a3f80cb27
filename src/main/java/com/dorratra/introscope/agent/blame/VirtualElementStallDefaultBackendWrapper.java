/*
 * Wraps a virtual stack element and a snapshot taken at construction, handing out the accumulator
 * named by the element's default backend stall component.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.cas.IIntegerFluctuatingCounterDataAccumulatorWrapper;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

class VirtualElementStallDefaultBackendWrapper implements
		IIntegerFluctuatingCounterDataAccumulatorWrapper 
{

	final VirtualStack.VirtualElement virtualElement;

	private final BlameStackSnapshot snapshot;
	
	VirtualElementStallDefaultBackendWrapper(VirtualStack.VirtualElement virtualElement,
			BlameStackSnapshot snapshot) {
		this.virtualElement	= virtualElement;
		this.snapshot = snapshot;
	}

	/**
	 * Nothing is cached: each call reads the element's field and asks the agent's factory afresh,
	 * so a later change to that field shows up here.
	 */
	public IIntegerFluctuatingCounterDataAccumulator getAccumulator() 
	{		
			return VirtualStack.fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(
				virtualElement.fstallDefaultBackendComponentName);
	}

	public BlameStackSnapshot getSnapshot() 
	{
		return snapshot;
	}
}

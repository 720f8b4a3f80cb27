/*
 * Pairs a virtual stack element with a blame snapshot fixed at construction and exposes the
 * counter named by the element's default backend stall component.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.cas.IIntegerFluctuatingCounterDataAccumulatorWrapper;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

class VirtualElementStallDefaultBackendSecondWrapper implements
		IIntegerFluctuatingCounterDataAccumulatorWrapper 
{

	final VirtualStack.VirtualElement virtualElement;

	private final BlameStackSnapshot snapshot;
	
	VirtualElementStallDefaultBackendSecondWrapper(VirtualStack.VirtualElement virtualElement,
			BlameStackSnapshot snapshot) {
		this.virtualElement	= virtualElement;
		this.snapshot = snapshot;
	}

	/**
	 * Resolves the accumulator on every call from the element's field value at that moment, going
	 * through the agent held statically by VirtualStack.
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

/*
 * Pairs a virtual stack element with a blame snapshot fixed at construction and presents them as
 * an accumulator wrapper whose counter is named by the element's stall component.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.cas.IIntegerFluctuatingCounterDataAccumulatorWrapper;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

class VirtualElementStallComponentSecondWrapper implements
		IIntegerFluctuatingCounterDataAccumulatorWrapper 
{
	final VirtualStack.VirtualElement virtualElement;

	private final BlameStackSnapshot snapshot;
	
	VirtualElementStallComponentSecondWrapper(VirtualStack.VirtualElement virtualElement,
			BlameStackSnapshot snapshot) {
		this.virtualElement	= virtualElement;
		this.snapshot = snapshot;
	}

	/**
	 * Looks the accumulator up through the agent's factory on every call, so the element's stall
	 * component name is read at call time rather than when the wrapper is built.
	 */
	public IIntegerFluctuatingCounterDataAccumulator getAccumulator() 
	{		
			return VirtualStack.fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(
				virtualElement.getStallComponentName());
	}

	public BlameStackSnapshot getSnapshot() 
	{
		return snapshot;
	}
}

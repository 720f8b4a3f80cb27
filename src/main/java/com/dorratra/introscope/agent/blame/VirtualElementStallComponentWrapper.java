/*
 * Binds a virtual stack element to a snapshot captured at construction and serves them as an
 * accumulator wrapper keyed by the element's stall component name.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.cas.IIntegerFluctuatingCounterDataAccumulatorWrapper;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

class VirtualElementStallComponentWrapper implements
		IIntegerFluctuatingCounterDataAccumulatorWrapper 
{
	final VirtualStack.VirtualElement virtualElement;

	private final BlameStackSnapshot snapshot;
	
	VirtualElementStallComponentWrapper(VirtualStack.VirtualElement virtualElement,
			BlameStackSnapshot snapshot) {
		this.virtualElement	= virtualElement;
		this.snapshot = snapshot;
	}

	/**
	 * Each call goes through the static agent on VirtualStack to the factory, so no accumulator is
	 * cached here and the name is fetched fresh every time.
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

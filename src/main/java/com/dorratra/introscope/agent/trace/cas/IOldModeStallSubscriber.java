package com.dorratra.introscope.agent.trace.cas;

/**
 * A stack element that counts its stalls in its own accumulator instead of per-cursor repositories.
 */
public interface IOldModeStallSubscriber
{
	/**
	 * The flag tells whether this element stalled itself rather than something below it.
	 */
	public IIntegerFluctuatingCounterDataAccumulatorWrapper getSubscriptionStallAccumulator(boolean isStalledItself);
}

package com.dorratra.introscope.agent.trace.cas;

/**
 * Visits transaction elements; returning false stops the walk.
 */
public interface ITransactionElementCallbackOnRecursion
{
	/**
	 * Return false to stop the walk at this element.
	 */
	public boolean doOnElement(ITransactionElement element);
}

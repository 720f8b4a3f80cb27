package com.dorratra.introscope.agent.trace.cas;

/**
 * An element that stands in for one its provider creates later.
 */
public interface IPlaceholderElement
{
	/**
	 * The provider that later creates the element this one stands in for.
	 */
	public ITransactionElementProvider getProvider();
}

package com.dorratra.introscope.agent.trace.cas;

/**
 * Callback that visits the children of a transaction element without changing them.
 */
public interface IChildRead
{
	/**
	 * Called for each child; the element is only read, not changed.
	 */
	public void readElement(ITransactionElement element);
}

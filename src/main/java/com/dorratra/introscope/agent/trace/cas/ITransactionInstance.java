package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

/**
 * One passage of a trace through a transaction element (its start or its end).
 */
public interface ITransactionInstance
{
	public ITransactionElement getTransactionElement();
	/**
	 * Null for a start instance.
	 */
	public ITransactionInstance getStartInstance();
	/**
	 * getStartInstance links an end instance to the start instance it closes.
	 */
	public long getDuration();
	public IStackElement getData();
}

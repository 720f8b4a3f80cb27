/*
 * Receives each start and end of a trace on a transaction element, keyed by tracer index and stack
 * element.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

/**
 * Records transaction instances as traces start and end on elements.
 */
public interface ITransactionInstanceProvider
{
	public boolean isActive();
	/**
	 * Start and end offers take identical arguments, so one provider sees both sides of a passage
	 * through an element.
	 */
	public void offerNewTransactionInstanceElementOnStartTrace(int tracerIndex, IStackElement data, ITransactionElement element);
	public void offerNewTransactionInstanceElementOnEndTrace(int tracerIndex, IStackElement data, ITransactionElement element);
	public void suggestEndTrace(int tracerIndex, IStackElement data, ITransactionElement element);
}

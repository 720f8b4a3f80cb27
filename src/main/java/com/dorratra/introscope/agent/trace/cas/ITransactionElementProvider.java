/*
 * Three lookups share a key and parent element; the start- and end-trace variants also receive the
 * tracer index and stack element of the trace that triggered them.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

/**
 * Creates the transaction element for a key under a parent.
 */
public interface ITransactionElementProvider
{
	public ITransactionElement getElement(Object key, ITransactionElement parent);
	public ITransactionElement getElementOnStartTrace(Object key, int tracerIndex, IStackElement data, ITransactionElement parent);
	public ITransactionElement getElementOnEndTrace(Object key, int tracerIndex, IStackElement data, ITransactionElement parent);
}

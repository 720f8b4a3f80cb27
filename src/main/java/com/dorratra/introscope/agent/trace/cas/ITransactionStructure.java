/*
 * Moves traces through a transaction tree: a trace's first start is submitted with a key and
 * element provider, later starts and ends are submitted relative to a cursor element, and each
 * call returns an element. The many overloads differ only in which of the optional instance
 * provider and metric updater they take, plus a terminate flag on the fullest end overload.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.transactiontrace.ITransactionEventListener;

/**
 * The transaction tree: traces are submitted as they start and end and move a cursor through it.
 */
public interface ITransactionStructure
{
	/**
	 * First start of a trace: no cursor is given, so only the key and provider can decide the
	 * element; nextId and the stack element go with every submit call.
	 */
	public ITransactionElement submitStartTransaction(Object key, int nextId, IStackElement data, ITransactionElementProvider provider);
	public ITransactionElement submitStartTransaction(Object key, int nextId, IStackElement data, ITransactionElementProvider provider, ITransactionInstanceProvider instance);
	public ITransactionElement submitStartTransaction(Object key, int nextId, IStackElement data, ITransactionElementProvider provider, IMetricUpdater updater);
	public ITransactionElement submitStartTransaction(Object key, int nextId, IStackElement data, ITransactionElementProvider provider, ITransactionInstanceProvider instance, IMetricUpdater updater);
	/**
	 * The only end submission without a key or provider; it works from the cursor element alone.
	 */
	public ITransactionElement submitEndTransaction(ITransactionElement cursor, int nextId, IStackElement data);
	/**
	 * Takes the cursor in addition to everything the first start needs.
	 */
	public ITransactionElement submitNextStartTransaction(Object key, ITransactionElement cursor, int nextId, IStackElement data, ITransactionElementProvider provider);
	public ITransactionElement submitNextStartTransaction(Object key, ITransactionElement cursor, int nextId, IStackElement data, ITransactionElementProvider provider, IMetricUpdater updater);
	public ITransactionElement submitNextStartTransaction(Object key, ITransactionElement cursor, int nextId, IStackElement data, ITransactionElementProvider provider, ITransactionInstanceProvider instance);
	public ITransactionElement submitNextStartTransaction(Object key, ITransactionElement cursor, int nextId, IStackElement data, ITransactionElementProvider provider, ITransactionInstanceProvider instance, IMetricUpdater updater);
	public ITransactionElement submitNextEndTransaction(Object key, ITransactionElement cursor, int nextId, IStackElement data, ITransactionElementProvider provider);
	public ITransactionElement submitNextEndTransaction(Object key, ITransactionElement cursor, int nextId, IStackElement data, ITransactionElementProvider provider, ITransactionInstanceProvider instance);
	public ITransactionElement submitNextEndTransaction(Object key, ITransactionElement cursor, int nextId, IStackElement data, ITransactionElementProvider provider, IMetricUpdater updater);
	/**
	 * The only overload with terminateTransaction; the other submitNextEndTransaction variants
	 * take no such flag.
	 */
	public ITransactionElement submitNextEndTransaction(Object key, ITransactionElement cursor, int nextId, IStackElement data, ITransactionElementProvider provider, ITransactionInstanceProvider instance, IMetricUpdater updater, boolean terminateTransaction);
	public int getTransactionsCount();
	/**
	 * Event listeners are registered once here instead of being passed to each submit call.
	 */
	public void registerTxnEventListener(ITransactionEventListener listener);
}

/*
 * Maintains a tree of transaction elements under one root and moves a caller-held cursor through
 * it as traced components start and end. Callers begin at the root with submitStartTransaction,
 * then step downward with submitNextStartTransaction, submitNextEndTransaction or
 * submitNextCursor, and each call returns the cursor for the next call. Start steps return what
 * touch gives back for the trace's wall-clock start time, while end steps touch the child with the
 * finish time and return the element it names through getNextOnEndTransaction. Start and
 * terminating end steps notify the listeners in one static list shared by every instance, and
 * optional metric updaters and instance providers get callbacks around each step. Failures inside
 * the tree walk are sent to abortTransaction and become a null return, while ThreadDeath is
 * aborted and rethrown; the blame-stack methods do nothing.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.introscope.agent.transactiontrace.ITransactionEventListener;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The agent, the instance-creation hooks, the collection-status refresh and the dump helpers are
 * hooks; in this class they are empty or return false or null.
 */
public class TransactionStructure 
	implements 
		ITransactionStructure,
		IBlameStack
{
	/**
	 * Every start-from-root walk begins here, and getTransactionsCount counts only this element's
	 * direct children.
	 */
	final ITransactionElement root;
	/**
	 * Static, so a listener registered through any instance is notified by all instances.
	 * Copy-on-write lets the trigger loops read while registration appends, and each loop only
	 * reaches the listeners counted by its own size call.
	 */
	static final private CopyOnWriteArrayList sTransactionEventListeners = new CopyOnWriteArrayList();

	
	public TransactionStructure(ITransactionElementProvider elementProvider)
	{
		// Built once with the key "Root" and a null second argument; whatever the provider returns
		// becomes the root for the life of this structure.
		root = elementProvider.getElement("Root",null);
	}
	
	
	public void startTransactionTrigger(IStackElement currentTrace)
	{
		// The trace is marked before any listener runs, so every listener already sees it as a
		// transaction start.
		currentTrace.markStartTransaction();
		
		// generate startTransaction events.
		int listenercount = sTransactionEventListeners.size();
		// Listeners run in registration order on the calling thread. No try surrounds this loop,
		// so an exception from one listener skips the rest and leaves this method.
		for (int i=0; i<listenercount; i++)
		{
			ITransactionEventListener listener = (ITransactionEventListener)sTransactionEventListeners.get(i);
			// getAgent returns null in this class, so listeners receive a null agent unless a
			// subclass overrides it.
			listener.transactionStartedCallback(getAgent(), currentTrace);
		}
		
	}
	
	public void addComponentTrigger(IStackElement currentTrace)
	{
		// generate transaction events.
		int len = sTransactionEventListeners.size();
		for (int i=0; i<len; i++)
		{
			ITransactionEventListener observer = (ITransactionEventListener)sTransactionEventListeners.get(i);
			observer.transactionComponentAddCallback(getAgent(), currentTrace);
		}

	}

	/**
	 * Called before terminateTransaction in the terminating end paths, so these listeners see the
	 * transaction before it is closed.
	 */
	public void preEndTransactionTrigger(IStackElement currentTrace)
	{
		// generate transaction events.
		int listenerCount = sTransactionEventListeners.size();
		for (int i=0; i<listenerCount; i++)
		{
			ITransactionEventListener listener = (ITransactionEventListener)sTransactionEventListeners.get(i);
			listener.preTransactionEndCallback(getAgent(), currentTrace);
		}
	}

	
	
	/**
	 * Runs from a finally block after the collection-status refresh, so it fires even when
	 * terminating the transaction threw.
	 */
	public void postEndTransactionTrigger(IStackElement currentTrace)
	{
		// generate transaction events.
		int listerCount = sTransactionEventListeners.size();
		for (int i=0; i<listerCount; i++)
		{
			ITransactionEventListener ecc = (ITransactionEventListener)sTransactionEventListeners.get(i);
			ecc.postTransactionEndCallback(getAgent(), currentTrace);
		}
	}

	
	
	
	
	/**
	 * Hook for subclasses; here it creates nothing and returns false, and no caller uses the
	 * result. Start-from-root callers pass true, true for the last two flags, while the next-start
	 * callers pass false, false.
	 */
	protected boolean conditionalStartTransactionInstanceCreate(
			ITransactionInstanceProvider instance,
			IStackElement currentElement,
			ITransactionElement nextCursor,
			int nextId,
			boolean skipSampleTimeCheck,
			boolean includeComponents)
	{
		return false;
	}
	
	/**
	 * Hook for end steps, empty here. The instance-only end callers invoke it before any null
	 * check, so an override may receive a null cursor.
	 */
	protected void conditionalEndTransactionInstanceCreate(
			ITransactionInstanceProvider instance,
			IStackElement currentElement,
			ITransactionElement nextCursor,
			int nextId)
	{
	}
	
	
	/**
	 * Always called in a finally after a terminating end, before the post-end listeners.
	 */
	protected void refreshTransactionCollectionStatus(IStackElement currentTrace) {
		// Do nothing, let sub class do the trick.
	}

	
	
	
	
	/**
	 * Walks from the root like submitStartTransaction but fires no listeners, does not record the
	 * start element on the trace and does not touch it; the walk's cursor is returned as it is,
	 * including null.
	 */
	public ITransactionElement submitStartTransactionNoBlameTracer(
			Object      keyToNextStep,
			int         nextId,
			IStackElement currentTrace,
			ITransactionElementProvider elementProvider)
	{
		try {
			ITransactionElement nextCursor = root.goToChildStartTransaction(keyToNextStep, nextId, currentTrace, elementProvider);
			return nextCursor;
		}
		catch (ThreadDeath t) {
			abortTransaction(currentTrace);
			throw t;
		}
		catch (Throwable e) {
			abortTransaction(e, currentTrace);
			return null;
		}
	}

	
	
	
	/**
	 * Start and component listeners fire before the walk, so they run even when the walk then
	 * fails. Their exceptions are outside the try and reach the caller without an abort.
	 */
	@Override
	public ITransactionElement submitStartTransaction(
		Object                      keyToNextStep,
		int                         nextId,
		IStackElement               currentTrace,
		ITransactionElementProvider elementProvider
	)
	{
		startTransactionTrigger(currentTrace);
		
		addComponentTrigger(currentTrace);

		try {
			ITransactionElement nextCursor = root.goToChildStartTransaction(keyToNextStep, nextId, currentTrace, elementProvider);
			// Recorded before touch, so the trace keeps its start element even if touch throws. A
			// null cursor is recorded too, and the touch call that follows then throws and ends in
			// the abort path.
			currentTrace.setStartTransactionElement(nextCursor);
			// The return value is touch's result for the trace's start time, not the walk's cursor
			// itself.
			return nextCursor.touch(currentTrace.getWallClockStartTime());
		}
		catch (ThreadDeath t) {
			abortTransaction(currentTrace);
			throw t;
		}
		catch (Throwable e) {
			abortTransaction(e, currentTrace);
			return null;
		}
	}

	
	
	/**
	 * Same as the plain root start, with the instance-provider hook placed between the walk and
	 * recording the start element.
	 */
	@Override
	public ITransactionElement submitStartTransaction(
		Object                      keyToNextStep,
		int                         nextId,
		IStackElement               currentTrace,
		ITransactionElementProvider elementProvider,
		ITransactionInstanceProvider instance
	)
	{
		startTransactionTrigger(currentTrace);
		
		addComponentTrigger(currentTrace);
	
		try {
			ITransactionElement firstCursor = root.goToChildStartTransaction(keyToNextStep, nextId, currentTrace, elementProvider);
			// The inner try covers the hook, recording and touch; the outer try covers the walk. A
			// ThreadDeath rethrown from the inner catch is caught again by the outer one, so
			// abortTransaction runs twice before it leaves.
			try
			{
				// the instance provider may start a trace here...
				conditionalStartTransactionInstanceCreate(
						instance, 
						currentTrace, 
						firstCursor, 
						nextId,
						true,
						true);

				currentTrace.setStartTransactionElement(firstCursor);
				return firstCursor.touch(currentTrace.getWallClockStartTime());
			}
			catch (ThreadDeath t) {
				abortTransaction(currentTrace);
				throw t;
			}
			catch (Throwable e) {
				abortTransaction(e, currentTrace);
				return null;
			}
		}
		catch (ThreadDeath t) {
			abortTransaction(currentTrace);
			throw t;
		}
		catch (Throwable e) {
			abortTransaction(e, currentTrace);
			return null;
		}
	}





	@Override
	public ITransactionElement submitStartTransaction(
		Object                      keyToNextStep,
		int                         nextId,
		IStackElement               currentTrace,
		ITransactionElementProvider elementProvider,
		IMetricUpdater computeCouple)
	{
		startTransactionTrigger(currentTrace);
		
		addComponentTrigger(currentTrace);

		try {
			ITransactionElement nextCursor = root.goToChildStartTransaction(keyToNextStep, nextId, currentTrace, elementProvider);
			// Returns null without an abort and without recording a start element, although the
			// start and component listeners have already fired.
			if (nextCursor==null) { return null;}
			
			try {
				// The metric updater runs before the start element is recorded; if it throws,
				// nothing is recorded and the transaction is aborted.
				computeCouple.doOnStartTrace(nextId, currentTrace, nextCursor);
				currentTrace.setStartTransactionElement(nextCursor);
				return nextCursor.touch(currentTrace.getWallClockStartTime());
			}
			catch (ThreadDeath t) {
				abortTransaction(currentTrace);
				throw t;
			}
			catch (Throwable t2) {
				abortTransaction(t2, currentTrace);
				return null;
			}
		}
		catch (ThreadDeath t) {
			abortTransaction(currentTrace);
			throw t;
		}
		catch (Throwable t) {
			abortTransaction(t, currentTrace);
			return null;
		}
	}
	
	
	
	
	
	/**
	 * Order: listeners, walk, null check, metric start, instance hook, record start element,
	 * touch. Each stage has its own try, so a failure is aborted at the innermost level, and a
	 * ThreadDeath from the hook is aborted once per level, three times in all.
	 */
	@Override
	public ITransactionElement submitStartTransaction(
		Object                      keyToNextStep,
		int                         nextId,
		IStackElement               currentTrace,
		ITransactionElementProvider elementProvider,
		ITransactionInstanceProvider instance,
		IMetricUpdater computeCouple)
	{
		startTransactionTrigger(currentTrace);
		
		addComponentTrigger(currentTrace);

		try {
			ITransactionElement firstCursor = root.goToChildStartTransaction(keyToNextStep, nextId, currentTrace, elementProvider);
			try
			{
				// Returning inside this try skips its catches, so a null cursor ends the call
				// without any abort.
				if (firstCursor==null) { return null;}
			
				computeCouple.doOnStartTrace(nextId, currentTrace, firstCursor); 
				try
				{
					// the instance provider may start a trace here...
					conditionalStartTransactionInstanceCreate(
							instance, 
							currentTrace, 
							firstCursor, 
							nextId,
							true,
							true);
					currentTrace.setStartTransactionElement(firstCursor);

					//  return the touched object...
					return firstCursor.touch(currentTrace.getWallClockStartTime());
				}
				catch (ThreadDeath t) {
					abortTransaction(currentTrace);
					throw t;
				}
				catch (Throwable t) {
					abortTransaction(t, currentTrace);
					return null;
				}
			}
			catch (ThreadDeath t) {
				abortTransaction(currentTrace);
				throw t;
			}
			catch (Throwable t) {
				abortTransaction(t, currentTrace);
				return null;
			}
		}
		catch (ThreadDeath t) {
			abortTransaction(currentTrace);
			throw t;
		}
		catch (Throwable t) {
			abortTransaction(t, currentTrace);
			return null;
		}
	}
	

	
	
	/**
	 * Adds or reaches a child keyed "<end>" built by the shared end provider, stamps it with the
	 * finish time and returns the element it names for the end of the transaction. No listeners
	 * fire on this path.
	 */
	@Override
	public ITransactionElement submitEndTransaction(
		ITransactionElement         currentCursor,
		int                         nextId,
		IStackElement               currentTrace)
	{
		try {
			ITransactionElement tElem = currentCursor.goToChildEndTransaction(
					"<end>" /*nextKey*/, 
					nextId, 
					currentTrace, 
					AbstractTransactionElement.kEndTransactionElementProvider);
					
			tElem.touch(currentTrace.getWallClockFinishTime());
			
			return moveToCursorOnEndTransaction(tElem);
		}
		catch (ThreadDeath t) {
			abortTransaction(currentTrace);
			throw t;
		}
		catch (Throwable e) {
			abortTransaction(e, currentTrace);
			return null;
		}
	}

	
	
	
	/**
	 * Uses an ABlameComponent key and an InvocationData trace. With terminateTransaction set, the
	 * end sequence runs around terminateTransaction("<end>"): pre-end listeners, then termination,
	 * then the status refresh and post-end listeners in a finally.
	 */
	public ITransactionElement submitNextEndTransaction(
			ABlameComponent keyToNextStep,
			ITransactionElement currentCursor,
		int                         nextId,
		InvocationData              currentTrace,
		ITransactionElementProvider elementProvider,
		IMetricUpdater computeCouple,
		boolean terminateTransaction
	)
	{
		try {
			ITransactionElement nextCursor = currentCursor.goToChildEndTransaction(keyToNextStep, nextId, currentTrace, elementProvider);
			try
			{
				// A null child returns null with no abort, no metric callback and no end
				// listeners.
				if (nextCursor==null) return null;

				// The metric end callback runs before any end listener, so it sees the cursor
				// while the transaction is still open.
				computeCouple.doOnEndTrace(nextId, currentTrace, nextCursor);            
			    
				if (terminateTransaction) {
			        preEndTransactionTrigger(currentTrace);       
					try {
						nextCursor.terminateTransaction("<end>");
					}
					catch (ThreadDeath t) {
						abortTransaction(currentTrace);
						throw t;
					}
					catch (Throwable e) {
						// Any other failure while terminating is aborted but not returned; control
						// goes on to touch the child and return the next cursor.
						abortTransaction(e, currentTrace);
					}
					finally {
					    // The finally keeps the refresh and post-end listeners paired with the
					    // pre-end call, even when termination throws ThreadDeath.
					    refreshTransactionCollectionStatus(currentTrace);       
					    postEndTransactionTrigger(currentTrace);
					}
				}
				nextCursor.touch(currentTrace.getWallClockFinishTime());
				return moveToCursorOnEndTransaction(nextCursor);
			}
			catch (ThreadDeath t) {
				abortTransaction(currentTrace);
				throw t;
			}
			catch (Throwable e) {
				abortTransaction(e, currentTrace);
				return null;
			}
		}
		catch (ThreadDeath t) {
			abortTransaction(currentTrace);
			throw t;
		}
		catch (Throwable e) {
			abortTransaction(e, currentTrace);
			return null;
		}
	}
	
	
	
	
	/**
	 * The instance variant of the terminating end: the end hook runs on the walk's result before
	 * the null check, and suggestEndTrace comes before terminateTransaction.
	 */
	public ITransactionElement submitNextEndTransaction(
			Object keyToNextStep,
			ITransactionElement currentCursor,
			int                         nextId,
			IStackElement               currentTrace,
			ITransactionElementProvider elementProvider,
			ITransactionInstanceProvider instance,
			boolean terminateTransaction
	)
	{
		try {
			ITransactionElement nextCursor = currentCursor.goToChildEndTransaction(keyToNextStep, nextId, currentTrace, elementProvider);
			try
			{
			    conditionalEndTransactionInstanceCreate(
			    		instance, 
			    		currentTrace, 
			    		nextCursor, 
			    		nextId);
			    
				// Checked only after the hook, so the hook has already run with a null cursor by
				// the time this returns null.
				if (nextCursor==null) return null;
	
				if (terminateTransaction) {
			        preEndTransactionTrigger(currentTrace);       
					try {
						// If suggesting the end throws, terminateTransaction is skipped, but the
						// refresh and post-end listeners in the finally still run.
						instance.suggestEndTrace(nextId, currentTrace, nextCursor);
						nextCursor.terminateTransaction("<end>");
					}
					catch (ThreadDeath t) {
						abortTransaction(currentTrace);
						throw t;
					}
					catch (Throwable e) {
						abortTransaction(e, currentTrace);
					}
					finally {
					    refreshTransactionCollectionStatus(currentTrace);       
					    postEndTransactionTrigger(currentTrace);
					}
				}
				nextCursor.touch(currentTrace.getWallClockFinishTime());
				return moveToCursorOnEndTransaction(nextCursor);
			}
			catch (ThreadDeath t) {
				abortTransaction(currentTrace);
				throw t;
			}
			catch (Throwable e) {
				abortTransaction(e, currentTrace);
				return null;
			}
		}
		catch (ThreadDeath t) {
			abortTransaction(currentTrace);
			throw t;
		}
		catch (Throwable e) {
			abortTransaction(e, currentTrace);
			return null;
		}
	}
	
	
	
	public ITransactionElement submitEndTransaction(
			ITransactionElement         currentCursor,
			int                         nextId,
			IStackElement               currentTrace,
			ITransactionElementProvider elementProvider,
			ITransactionInstanceProvider instance,
			IMetricUpdater computeCouple) {

		// Like the other end paths, a failure is aborted and returned as null, and ThreadDeath is
		// aborted and rethrown.
		try {
			// Pre-end listeners fire outside the inner try, so a failure here skips the refresh
			// and post-end listeners and goes straight to the abort catches.
			preEndTransactionTrigger(currentTrace);       
			ITransactionElement tElem;
			try {
				// suggestEndTrace receives the current cursor, because it runs before the end
				// child is created.
				instance.suggestEndTrace(nextId, currentTrace, currentCursor);
				
				tElem = currentCursor.goToChildEndTransaction(
						"<end>" /*nextKey*/, 
						nextId, 
						currentTrace, 
						AbstractTransactionElement.kEndTransactionElementProvider);
			}
			finally {
				// Status refresh and post-end listeners run even if suggesting the end or
				// creating the end child fails.
				refreshTransactionCollectionStatus(currentTrace);       
				postEndTransactionTrigger(currentTrace);
			}

			// tElem is always assigned by this point: if the inner try threw, the finally runs,
			// the exception propagates past this line and is handled by the outer catches.
			tElem.touch(currentTrace.getWallClockFinishTime());
			return moveToCursorOnEndTransaction(tElem);	
		}
		catch (ThreadDeath t) {
			abortTransaction(currentTrace);
			throw t;
		}
		catch (Throwable e) {
			abortTransaction(e, currentTrace);
			return null;
		}
	}




	
	
	
	/**
	 * Steps from the given cursor instead of the root. It fires no listeners and records no start
	 * element, and returns touch's result for the start time; a null child makes touch throw,
	 * which ends in the abort path.
	 */
	@Override
	public ITransactionElement submitNextStartTransaction(
			Object      nextKey,
			ITransactionElement currentCursor,
			int         nextId,
			IStackElement currentTrace,
			ITransactionElementProvider elementProvider
	)
	{
		try {
			ITransactionElement nextCursor = currentCursor.goToChildStartTransaction(nextKey, nextId, currentTrace, elementProvider);
			return nextCursor.touch(currentTrace.getWallClockStartTime());
		}
		catch (ThreadDeath t) {
			abortTransaction(currentTrace);
			throw t;
		}
		catch (Throwable e) {
			abortTransaction(e, currentTrace);
			return null;
		}
	}

	
	
	
	
	
	@Override
	public ITransactionElement submitNextStartTransaction(
		Object               nextKey,
		ITransactionElement  currentCursor,
		int                  nextId,
		IStackElement        currentTrace,
		ITransactionElementProvider elementProvider,
		IMetricUpdater computeCouple)
	{
		try
		{
			ITransactionElement nextCursor = currentCursor.goToChildStartTransaction(nextKey, nextId, currentTrace, elementProvider);
			// A null child returns null with no abort and no metric callback.
			if (nextCursor==null) return null;

			try {
				computeCouple.doOnStartTrace(nextId, currentTrace, nextCursor);
				return nextCursor.touch(currentTrace.getWallClockStartTime());
			}
			catch (ThreadDeath t) {
				abortTransaction(currentTrace);
				throw t;
			}
			catch (Throwable t2) {
				abortTransaction(t2, currentTrace);
				return null;
			}
		}
		catch (ThreadDeath t) {
			abortTransaction(currentTrace);
			throw t;
		}
		catch (Throwable t) {
			abortTransaction(t, currentTrace);
			return null;
		}
	}




	/**
	 * Unlike the root start, the instance hook here gets false, false for its two flags and no
	 * start element is recorded.
	 */
	@Override
	public ITransactionElement submitNextStartTransaction(
			Object       nextKey,
			ITransactionElement  currentCursor,
			int                         nextId,
			IStackElement               currentTrace,
			ITransactionElementProvider elementProvider,
			ITransactionInstanceProvider instance
	) {
		try {
			ITransactionElement nextCursor = currentCursor.goToChildStartTransaction(nextKey, nextId, currentTrace, elementProvider);
			try
			{
			    // start the instance of trace
		        conditionalStartTransactionInstanceCreate(
		        		instance, 
		        		currentTrace, 
		        		nextCursor, 
		        		nextId,
						false,
						false);

				return nextCursor.touch(currentTrace.getWallClockStartTime());
			}
			catch (ThreadDeath t) {
				abortTransaction(currentTrace);
				throw t;
			}
			catch (Throwable e) {
				abortTransaction(e, currentTrace);
				return null;
			}
		}
		catch (ThreadDeath t) {
			abortTransaction(currentTrace);
			throw t;
		}
		catch (Throwable e) {
			abortTransaction(e, currentTrace);
			return null;
		}
	}


	
	
	
	
	
	
	@Override
	public ITransactionElement submitNextStartTransaction(
			Object nextKey,
			ITransactionElement currentCursor,
			int                         nextId,
			IStackElement               currentTrace,
			ITransactionElementProvider elementProvider,
			ITransactionInstanceProvider instance,
			IMetricUpdater computeCouple)
	{
		try {
			ITransactionElement nextCursor = currentCursor.goToChildStartTransaction(nextKey, nextId, currentTrace, elementProvider);
			// A null child returns null before either callback runs. Otherwise the metric start
			// runs before the instance hook, and each has its own catch.
			if (nextCursor==null) return null;

			try {
				computeCouple.doOnStartTrace(nextId, currentTrace, nextCursor);
				
				try
				{
				    // start the instance of trace
			        conditionalStartTransactionInstanceCreate(
			        		instance, 
			        		currentTrace, 
			        		nextCursor, 
			        		nextId,
							false,
							false);

					return nextCursor.touch(currentTrace.getWallClockStartTime());
				}
				catch (ThreadDeath t) {
					abortTransaction(currentTrace);
					throw t;
				}
				catch (Throwable e) {
					abortTransaction(e, currentTrace);
					return null;
				}
			}
			catch (ThreadDeath t) {
				abortTransaction(currentTrace);
				throw t;
			}
			catch (Throwable t) {
				abortTransaction(t, currentTrace);
				return null;
			}
		}
		catch (ThreadDeath t) {
			abortTransaction(currentTrace);
			throw t;
		}
		catch (Throwable t) {
			abortTransaction(t, currentTrace);
			return null;
		}
	}



	
	
	
	/**
	 * Counts only the root's direct children, the distinct first steps. For example, a root with
	 * children A and B, where A has child C, gives 2.
	 */
	@Override
	public int getTransactionsCount() {
		return root.countChildren();
	}


	
	
	
	
	/**
	 * Plain next end with no listeners or hooks: the child is stamped with the finish time, and
	 * the element it names for the end of the transaction is returned.
	 */
	@Override
	public ITransactionElement submitNextEndTransaction(
		Object nextKey,
		ITransactionElement         currentCursor,
		int                         nextId,
		IStackElement               currentTrace,
		ITransactionElementProvider elementProvider)
	{
		try {
			ITransactionElement nextCursor = currentCursor.goToChildEndTransaction(nextKey, nextId, currentTrace, elementProvider);
			nextCursor.touch(currentTrace.getWallClockFinishTime());
			return moveToCursorOnEndTransaction(nextCursor);
		}
		catch (ThreadDeath t) {
			abortTransaction(currentTrace);
			throw t;
		}
		catch (Throwable t) {
			abortTransaction(t, currentTrace);
			return null;
		}
	}

	
	
	
	

	@Override
	public ITransactionElement submitNextEndTransaction(
			Object         nextKey,
			ITransactionElement         currentCursor,
			int                         nextId,
			IStackElement               currentTrace,
			ITransactionElementProvider elementProvider,
			ITransactionInstanceProvider instance)
	{
		// The hook runs before touch. A null child still reaches the hook; touch then throws and
		// the call is aborted.
		try {
			ITransactionElement nextCursor = currentCursor.goToChildEndTransaction(nextKey, nextId, currentTrace, elementProvider);
			try
			{
			    conditionalEndTransactionInstanceCreate(
			    		instance, 
			    		currentTrace, 
			    		nextCursor, 
			    		nextId);
			    
				nextCursor.touch(currentTrace.getWallClockFinishTime());
				return moveToCursorOnEndTransaction(nextCursor);
			}
			catch (ThreadDeath t) {
				abortTransaction(currentTrace);
				throw t;
			}
			catch (Throwable e) {
				abortTransaction(e, currentTrace);
				return null;
			}
		}
		catch (ThreadDeath t) {
			abortTransaction(currentTrace);
			throw t;
		}
		catch (Throwable e) {
			abortTransaction(e, currentTrace);
			return null;
		}
	}




	
	
	
	@Override
	public ITransactionElement submitNextEndTransaction(
			Object keyToNextStep,
			ITransactionElement         currentCursor,
			int                         nextId,
			IStackElement               currentTrace,
			ITransactionElementProvider elementProvider,
			IMetricUpdater computeCouple)
	{
		try {
			ITransactionElement nextCursor = currentCursor.goToChildEndTransaction(keyToNextStep, nextId, currentTrace, elementProvider);
			
			try
			{
				// A null child returns null with no abort and no metric end callback.
				if (nextCursor==null) return null;

				computeCouple.doOnEndTrace(nextId, currentTrace, nextCursor);
				nextCursor.touch(currentTrace.getWallClockFinishTime()); 
				return moveToCursorOnEndTransaction(nextCursor);
			}
			catch (ThreadDeath t) {
				abortTransaction(currentTrace);
				throw t;
			}
			catch (Throwable e) {
				abortTransaction(e, currentTrace);
				return null;
			}
		}
		catch (ThreadDeath t) {
			abortTransaction(currentTrace);
			throw t;
		}
		catch (Throwable e) {
			abortTransaction(e, currentTrace);
			return null;
		}
	}




	
	
	
	
	
	/**
	 * Order: walk, null check, metric end, instance end hook, and with terminateTransaction set,
	 * pre-end listeners, suggestEndTrace, terminateTransaction, refresh and post-end listeners,
	 * then touch and the move to the next cursor. Three nested tries each abort at their own
	 * level.
	 */
	@Override
	public ITransactionElement submitNextEndTransaction(
			Object keyToNextStep,
			ITransactionElement currentCursor,
			int                         nextId,
			IStackElement               currentTrace,
			ITransactionElementProvider elementProvider,
			ITransactionInstanceProvider instance,
			IMetricUpdater computeCouple,
			boolean terminateTransaction
	)
	{
		try {
			ITransactionElement nextCursor = currentCursor.goToChildEndTransaction(keyToNextStep, nextId, currentTrace, elementProvider);
			try
			{
				if (nextCursor==null) return null;

				computeCouple.doOnEndTrace(nextId, currentTrace, nextCursor);            
			    try
			    {
			        conditionalEndTransactionInstanceCreate(
			        		instance, 
			        		currentTrace, 
			        		nextCursor, 
			        		nextId);
			        
			        if (terminateTransaction) {
				        preEndTransactionTrigger(currentTrace);       
				        try {
				            instance.suggestEndTrace(nextId, currentTrace, nextCursor);
				            nextCursor.terminateTransaction("<end>");
				        }
				        catch (ThreadDeath t) {
				            // Passing null here is the same as the one-argument abortTransaction
				            // overload.
				            abortTransaction(null, currentTrace);
				            throw t;
				        }
				        catch (Throwable e) {
				            // The failure is aborted and then dropped, so touch and the move still
				            // run and a cursor is returned.
				            abortTransaction(e, currentTrace);
				        }
				        finally {
				            refreshTransactionCollectionStatus(currentTrace);       
				            postEndTransactionTrigger(currentTrace);
				        }
			        }
			        nextCursor.touch(currentTrace.getWallClockFinishTime());
	
			        return moveToCursorOnEndTransaction(nextCursor);
			    }
			    catch (ThreadDeath t) {
			        abortTransaction(currentTrace);
			        throw t;
			    }
			    catch (Throwable e) {
			        abortTransaction(e, currentTrace);
			        return null;
			    }
			}
			catch (ThreadDeath t) {
				abortTransaction(currentTrace);
				throw t;
			}
			catch (Throwable t) {
				abortTransaction(t, currentTrace);
				return null;
			}
		}
		catch (ThreadDeath t) {
			abortTransaction(currentTrace);
			throw t;
		}
		catch (Throwable t) {
			abortTransaction(t, currentTrace);
			return null;
		}
	}
	
	
	
	
	
	
	
	/**
	 * A plain step with no id: it uses goToChild instead of the start or end walks, stamps the
	 * child with the start time, and fires no listeners or hooks.
	 */
	public ITransactionElement submitNextCursor(
		Object keyToNextStep,
		ITransactionElement  currentCursor,
		IStackElement        currentData, 
		ITransactionElementProvider elementProvider
	)
	{
		try {
			ITransactionElement nextCursor = currentCursor.goToChild(keyToNextStep, currentData, elementProvider);
			return nextCursor.touch(currentData.getWallClockStartTime());
		}
		catch (ThreadDeath t) {
			abortTransaction(currentData);
			throw t;
		}
		catch (Throwable t) {
			abortTransaction(t, currentData);
			return null;
		}
		
	}

	
	
	
	
	
	
	public ITransactionElement getRoot() 
	{
		return root;
	}



	@Override
	public void registerTxnEventListener(ITransactionEventListener listener) {
		// Appends without checking for duplicates, so a listener registered twice is called twice
		// for each event.
		sTransactionEventListeners.add(listener);
	}

	

	
	
	/**
	 * End steps return the element named by the touched child's getNextOnEndTransaction, never the
	 * child itself.
	 */
	private ITransactionElement moveToCursorOnEndTransaction(ITransactionElement endCursor) {
		ITransactionElement result = endCursor.getNextOnEndTransaction();
		return result;
	}




	// Virtual stack: the blame stack operations are no-ops here
	@Override public void IBlameStack_addComponent(String  component){}
	@Override public void IBlameStack_addComponent(String component, String paramName, String paramValue){}
	@Override public void IBlameStack_addComponent(String component, IComponentParameterCallback extraParameters){}
	@Override public void IBlameStack_addExtraParameter(String paramName, String paramValue){}
	/**
	 * Snapshot getters here return null, so callers get no snapshot from this structure.
	 */
	@Override public BlameStackSnapshot IBlameStack_getSnapshot(String tracemessage){return null ;}
	/**
	 * Reports not empty even though nothing is ever stored.
	 */
	@Override public boolean IBlameStack_isEmpty(){return false;}
	@Override public void IBlameStack_removeComponent(String tracemessage){}
	@Override public void IBlameStack_tearDown(){}
	@Override public void addMapComponent(IStackType stackType, String component) {}
	@Override public void addMapComponent(IStackType stackType,	String component, String componentParamType, String paramValue) {}
	@Override public void addMapComponent(IStackType      stackType,String        component,HashMap       componentParams) {}
	@Override public void addRootParameter(String key, String value){}
	@Override public void endBoundaryPopped(String handle){}
	@Override public void frontBoundaryPopped(String handle){}
	@Override public String[] getDefaultBackendData(){return null;}
	@Override public BlameStackSnapshot getDefaultBackendSnapshot(){return null;}
	@Override public boolean getHeadFilteringStatus(){return false;}
	@Override public boolean hasFrontBoundary(){return false;}
	@Override public boolean noteBoundaryError(){return false;}
	@Override public void popMapComponent(IStackType stackType,String component){}
	@Override public void removeMapComponent(IStackType stackType, String component){}
	@Override public void setDefaultBackendComponent(String defaultDatabaseComponent,String nonDefaultDatabaseComponent){}
	@Override public void setEndBoundary(String handle){}
	@Override public void setFrontBoundary(String handle){}
	/**
	 * Always false, so this structure never asks for the current trace to be propagated.
	 */
	@Override public boolean shouldCurrentTraceBePropagated(){return false;}




	
	
	/****************************  For Debug Only **************************************************/
	public void dump(PrintStream out)
	{
		List leaves = new ArrayList();
		// Index into counters: findAllLeaves stores the total node count in slot 0, and the shown
		// traversal never touches the other two slots.
		final int numberofnodes = 0;
		long[] counters = new long[3];
		findAllLeaves(root, leaves, counters);
		
		out.println("[total number of element =" + counters[numberofnodes] + "]");
		
		Stack stack = new Stack();
		
		Set reps = new HashSet();
		Iterator i = leaves.iterator();
		while (i.hasNext()){
			ITransactionElement leaf = (ITransactionElement)i.next();
			// Pushing from the leaf up to the root and then popping visits each path root first,
			// for example root, A, C. Shared ancestors are printed again for every leaf under
			// them.
			while (leaf != null){
				stack.push(leaf);
				leaf = leaf.getParent();
			}
			int j=0;
			while(!stack.isEmpty()){
				leaf = (ITransactionElement)stack.pop();
				j++;
				printNodeString(out, leaf);
				
				addReps(reps, leaf);
				
				// add attribute for debugging
				if (j==2){
					out.print("[touched=" + leaf.wasTouchedSinceLastReadTime()+"]");
				}
				// Writes "->" between the nodes of a path and a newline after the leaf, giving one
				// line per leaf.
				if (!stack.isEmpty()) {
					out.print("->");
				}else{
					out.println("");
				}
			}
		}
		// addReps is empty here, so this reports 0 unless a subclass fills the set.
		out.println("[total number of repositories =" + reps.size() + "]");
	}
	
	protected void printNodeDepth(PrintStream out, ITransactionElement leaf)
	{

	}

	
	/**
	 * Empty here, so the base dump prints only separators, the touched flags and the two totals.
	 */
	protected void printNodeString(PrintStream out, ITransactionElement leaf)
	{

	}


	protected void addReps(Set reps, ITransactionElement leaf) {
	}


	/**
	 * Depth-first walk on an explicit stack, so tree depth does not add call frames. Example: a
	 * root with children A and B, where A has child C, counts 4 nodes. A and B are pushed, B is
	 * popped first and stored as a leaf, then A pushes C, giving leaves B, C.
	 */
	protected void findAllLeaves(ITransactionElement cursor, List repository, long[] totalNodes_totalRepos_totalRecRepos) {
		Stack q = new Stack();
		q.push(cursor);
		
		while (!q.isEmpty()) {
			ITransactionElement pivot = (ITransactionElement) q.pop();
			totalNodes_totalRepos_totalRecRepos[0]++;

			Iterator i = pivot.iterateChildren();
			// A null iterator is treated the same as an element with no children.
			if (i == null || !i.hasNext()) {
				repository.add(pivot);
				continue;
			} else {
				while(i.hasNext())
					q.push(i.next());
			}
		}
	}
    



    
	/**
	 * Returns null here, so the agent passed to every listener callback is null unless a subclass
	 * overrides this.
	 */
	protected IAgent getAgent() {
		return null;
	}

	
	
	
	
	private void abortTransaction(IStackElement data)
	{
		this.abortTransaction(null, data);
	}

	
	
	
	
	/**
	 * Both arguments are ignored: the abort goes to the static VirtualStack.abortTransaction, and
	 * neither the exception nor the trace is passed on.
	 */
	public void abortTransaction(Throwable th, IStackElement data)
	{
	    // abort transaction
		VirtualStack.abortTransaction();
	}


}

/*
 * Periodic stall check run with the current time. Each run first lets `StallFeatureBase` settle
 * stalls that have finished. It then scans the stall-point map, which is keyed by weakly held
 * threads, and drops entries whose thread is gone or no longer alive. For a live thread, the top
 * stack element is tested against the threshold; if it is not stalled, the parent chain is
 * searched for the first stalled ancestor. A stalled element is counted in its own stall
 * repositories and in those of ancestors that subscribe to downstream stalls, then handed to
 * `StallFeatureBase.reportStall`. A per-entry set of already-updated repositories keeps any
 * repository from being incremented twice for one thread in one run.
 */
package com.dorratra.introscope.agent.feature;

import com.dorratra.introscope.agent.remote.RemoteThread;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IIntegerFluctuatingCounterDataAccumulatorWrapper;
import com.dorratra.introscope.agent.trace.cas.INotAnOldModeStallSubscriber;
import com.dorratra.introscope.agent.trace.cas.IOldModeStallSubscriber;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.IStallSubscriber;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.StackRecursionHelper;
import com.dorratra.introscope.agent.trace.cas.TransactionTransitionException;
import com.dorratra.introscope.agent.trace.cas.UpdaterFactory;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

final class StallCheckBehaviorCorrect implements ITimestampedRunnable
{
	public void ITimestampedRunnable_execute(long nowInMillis)
	{
		// Finished stalls are settled before new ones are counted, so a stall that ended since the
		// last run is not counted again here.
		StallFeatureBase.checkAndDecrementStallsIfFinished();
		// Cutoff time passed to the stall test; with now = 10000 and a threshold of 3000, elements
		// are judged against 7000.
		long stalledStart = nowInMillis - StallFeatureBase.sStallThreshold.get();
		WilyTransactionStructure structure = WilyTransactionStructure.getInstance(); 
		for (Iterator i = StallFeatureBase.getStallPointsEntrySet().iterator(); i.hasNext();)
		{
			final Map.Entry entry = (Map.Entry) i.next();
			// Created for each thread entry and cleared in `finally`, so deduplication covers only
			// one thread's self and upstream updates.
			Set reportedRepositories = new HashSet();
			try
			{
				// A collected referent comes back as null, which fails both `instanceof` tests and
				// sends the entry to the removal branch, as does any dead thread or other
				// `Runnable` type.
				Runnable t = (Runnable) ((WeakReference)entry.getKey()).get();
				if ((t instanceof Thread && ((Thread)t).isAlive()) || (t instanceof RemoteThread && ((RemoteThread) t).isAlive()))
				{
					StallPoint stallPoint = (StallPoint) entry.getValue();
					if (stallPoint == null)
					{
						// there is a window where stallPoint can be null !
						continue;
					}
					IStackElement currentInvocationData = stallPoint.getData();
					
					if (currentInvocationData != null)
					{
						// skip stalls already reported and aborted transactions
						if (StallFeatureBase.hasAlreadyReported(currentInvocationData) || currentInvocationData.isTransactionAborted())
						{
							// Stalls already reported and aborted transactions are not counted
							// again on later runs.
							continue;
						}
						boolean isTopComponentOnStackStalled = isComponentStalled(currentInvocationData, stalledStart, structure);
						if (isTopComponentOnStackStalled) 
						{
							// Self and upstream updates share `reportedRepositories`, so an
							// ancestor repository already incremented for the element itself is
							// not incremented again.
							incrementSelfRepositories(reportedRepositories, currentInvocationData, nowInMillis);
							incrementUpStreamRepositoriesIfSubscribed(reportedRepositories, currentInvocationData, nowInMillis);
							// A failed report only produces debug output; the repository counts
							// made just above are not rolled back.
							if (!StallFeatureBase.reportStall(currentInvocationData))
							{
								structure.getAgent().IAgent_getModuleFeedback().debug("Top of the stack stalled, but no root component.");
								structure.getAgent().IAgent_getModuleFeedback().debug(new StringBuilder().append("InvocationData: ").append(currentInvocationData.getComponentName()).toString());
							}
						}
						else
						{
							// look further up the stack of the current invocationData element
							IStackElement stalledParent = findStalledParentIfAny(currentInvocationData.getParent(), nowInMillis, stalledStart, structure);
							if (stalledParent != null)
							{
								// If the stalled ancestor was already reported, the whole entry is
								// skipped, so its stall is counted only on the first run that
								// finds it.
								if (StallFeatureBase.hasAlreadyReported(stalledParent)) {
									continue;
								}
								incrementSelfRepositories(reportedRepositories, stalledParent, nowInMillis);
								incrementUpStreamRepositoriesIfSubscribed(reportedRepositories, stalledParent, nowInMillis);
								if (!StallFeatureBase.reportStall(stalledParent))
								{
									structure.getAgent().IAgent_getModuleFeedback().debug("Thousand paper cuts stall, but no top component.");
									structure.getAgent().IAgent_getModuleFeedback().debug(new StringBuilder().append("InvocationData: ").append(currentInvocationData.getComponentName()).toString());
								}
							}
						}
					}
				}
				else
				{
					StallFeatureBase.getStallPoints().removeWeak(t);
				}
			}
			catch (NoSuchElementException e)
			{
				// These exceptions are swallowed so that one entry's failure, such as a
				// depth-limit `TransactionTransitionException`, does not stop the scan of the
				// remaining threads.
				;
			}
			catch (IllegalStateException e)
			{
				;
			}
			catch (TransactionTransitionException e)
			{
				;
			}
			catch (Exception e)
			{
				// Any other exception is logged at debug level with the thread's key; a second log
				// with just the message is added only when debug is enabled.
				structure.getAgent().IAgent_getModuleFeedback().debug(new StringBuilder().append("Unexpected error in handling stall check for thread ").append(entry.getKey()).toString(), e);
				
				if (structure.getAgent().IAgent_getModuleFeedback().isDebugEnabled())
				{
					structure.getAgent().IAgent_getModuleFeedback().debug(e.getMessage(), e);				
				}
			}
			finally
			{
				reportedRepositories.clear();
			}
		}
	}

	private static boolean isComponentStalled(IStackElement currentInvocationData, long stallStart, WilyTransactionStructure structure)
	{
		// Delegates to `StallFeatureBase` using the cutoff; the structure argument plays no part
		// in the result.
		return StallFeatureBase.isComponentStalled(currentInvocationData, stallStart);
	}
	
	private static void incrementSelfRepositories(Set vetoedRepositories, final IStackElement currentInvocationData, long nowInMillis)
	{
		// Elements that implement `INotAnOldModeStallSubscriber` are neither counted nor marked
		// stalled here.
		if (!(currentInvocationData instanceof INotAnOldModeStallSubscriber)) 
		{
			// An old-mode element is itself the subscriber; any other element is counted through
			// the stall subscriber of each non-null start cursor.
			if (!(currentInvocationData instanceof IOldModeStallSubscriber)) 
			{
				for (int j=0; j <  currentInvocationData.getStartCursorsCount(); j++)
				{
					ITransactionElement wte = currentInvocationData.getStartCursorAt(j);
					if (wte != null)
					{
						IStallSubscriber stallSub = wte.getStallSubscriber();
						if (stallSub != null)
						{
							updateStallRepository(vetoedRepositories, currentInvocationData, nowInMillis, stallSub, false);
						}
				    }
				}
			}
			else {
				IOldModeStallSubscriber oldSubscriber = (IOldModeStallSubscriber) currentInvocationData;
				updateStallRepository(vetoedRepositories, currentInvocationData, nowInMillis, oldSubscriber, false);
			}
			// The element is marked stalled even when none of its repositories was updated, for
			// example because all were null or already vetoed.
			currentInvocationData.setStalled();
		}
	}
	
	/**
	 * Walks from the given element up towards the root. If any element on the way is stalled,
	 * the first stalled element is returned, otherwise null.
	 */
	private static IStackElement findStalledParentIfAny(IStackElement parentInvocationData, long nowInMillis, long stallStart, WilyTransactionStructure structure)
	{
		int stackRecursionCounter = 0; 
		IStackElement pivot = parentInvocationData;
		while (pivot != null)
		{
			if (isComponentStalled(pivot, stallStart, structure)) 
			{
				return pivot;
			}
			pivot = pivot.getParent();
			// The depth limit is checked after each step up; exceeding it throws, and the
			// exception is swallowed in `ITimestampedRunnable_execute` so the entry is skipped.
			if (stackRecursionCounter++ > StackRecursionHelper.kMaxRecursive)
			{
				throw new TransactionTransitionException("Exceeded depth of stack, most likely because the stack is corrupted.");
			}
		}
		return null;
	}
	
	private static void incrementUpStreamRepositoriesIfSubscribed(Set vetoedRepositories, final IStackElement currentInvocationData, long nowInMillis)
	{
		IStackElement pivot = currentInvocationData.getParent();		// starts from the parent stack invocation
		int stackRecursionCounter = 0;
		while (pivot != null)
		{
			// Ancestors already reported are stepped over without counting, but they still count
			// toward the depth limit.
			if (StallFeatureBase.hasAlreadyReported(pivot))
			{
				pivot = pivot.getParent();
				if (stackRecursionCounter++ > StackRecursionHelper.kMaxRecursive)
				{
					throw new TransactionTransitionException("Exceeded depth of stack, most likely because the stack is corrupted.");
				}
				continue;
			}
			if (!(pivot instanceof INotAnOldModeStallSubscriber))
			{
				// An old-mode ancestor is always updated. An `InvocationData` ancestor is updated
				// only through cursors whose subscriber opts into downstream stalls. Any other
				// element type is passed over.
				if (pivot instanceof IOldModeStallSubscriber)
				{
					IOldModeStallSubscriber oldSubscriber = (IOldModeStallSubscriber) pivot;
					updateStallRepository(vetoedRepositories, pivot, nowInMillis, oldSubscriber, true);
				}
				else if (pivot instanceof InvocationData)
				{
					for (int j=0; j <  pivot.getStartCursorsCount(); j++)
					{
						ITransactionElement wte = pivot.getStartCursorAt(j);
						if (wte != null)
						{
							IStallSubscriber stallSub = wte.getStallSubscriber();
							if (stallSub != null)
							{
								if (stallSub.subscribeToDownstreamStalls())
								{
									updateStallRepository(vetoedRepositories, pivot, nowInMillis, stallSub, true);
								}
							}
						}
				    }
				}
			}
			pivot = pivot.getParent();
			if (stackRecursionCounter++ > StackRecursionHelper.kMaxRecursive)
			{
				throw new TransactionTransitionException("Exceeded depth of stack, most likely because the stack is corrupted.");
			}
		}
	}
	
	private static void updateStallRepository(Set vetoedRepositories, IStackElement invocationData, long nowInMillis, IOldModeStallSubscriber stallSub, boolean isSubscriber)
	{
		// The flag is inverted, so the element's own count asks for
		// `getSubscriptionStallAccumulator(true)` and upstream counts ask for `false`.
		IIntegerFluctuatingCounterDataAccumulatorWrapper sds = stallSub.getSubscriptionStallAccumulator(!isSubscriber);
		if (sds != null)
		{
			// The vetoed set caps each accumulator at one increment per thread per run; the
			// element is then recorded as the one reporting to that accumulator and marked
			// stalled.
			if (!vetoedRepositories.contains(sds))
			{
				sds.getAccumulator().IIntegerFluctuatingCounterDataAccumulator_increment(sds.getSnapshot());
				vetoedRepositories.add(sds);
				StallFeatureBase.addReportingInvocationData(invocationData, sds);
				invocationData.setStalled();
			}
		} 
		else
		{
			// A missing accumulator only produces a debug message, written without checking
			// whether debug is enabled.
			WilyTransactionStructure.getInstance().getAgent().IAgent_getModuleFeedback().debug(new StringBuilder().append("startsub ").append(stallSub.toString()).append(" does not have a local stall repository").toString());
		}
	}
	
	private static void updateStallRepository(Set vetoedRepositories, IStackElement invocationData, long nowInMillis, IStallSubscriber stallSub, boolean isSubscriber)
	{
		IRepository sds = stallSub.getLocalStallRepository();
		// New-mode counting: the repository is updated with an increasing updater at the current
		// time, tagged with the stalled element's hash; a null or already-vetoed repository leaves
		// the element unmarked.
		if (sds != null && !vetoedRepositories.contains(sds))
		{
			int hashcode = invocationData.hashCode();
			sds.update(UpdaterFactory.getIncreasingUpdater(), 0, nowInMillis, hashcode);
			vetoedRepositories.add(sds);
			StallFeatureBase.addReportingInvocationData(invocationData, sds);
			invocationData.setStalled();
		}
	}
}

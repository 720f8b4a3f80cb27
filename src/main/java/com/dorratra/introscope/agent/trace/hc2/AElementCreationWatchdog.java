package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.task.IExecutableItem;

import java.util.concurrent.atomic.AtomicReference;

class AElementCreationWatchdog
{
	private final class ExecuteNormalAgingOnAbsoluteCreationLevelHit implements IExecutableItem
	{
		long[] counters; 
		
		public boolean IExecutableItem_shouldStillExecute() 
		{
			// Refreshes the node count right before deciding; counters[0] is compared to the
			// threshold and counters[1] becomes the age window used in execute.
			counters = fStructure.prepareTransactionStructureForAgingAndReturnCount();
			
			// Same one-third trigger as checkTransactionStructure: with the default 100000, aging
			// runs once more than 33333 nodes are counted.
			if (counters[0] * 3 > kAbsoluteCreationAttentionLevel)
			{
				// Only one aging pass may hold fStartedAging at a time; if another pass already
				// holds it, this item is skipped.
				boolean shouldExecute = setIsExecutingAging(this);
				if (!shouldExecute)
				{
					fAgent.IAgent_getModuleFeedback().debug(WilyTransactionStructure.kWilyHarvestingModule,
							"Executing aging on absolute creation of transaction nodes attention level reached not performed" +
								" because " + fStartedAging.get() + " is already aging");
				}
				return shouldExecute;
			}
			return false;
		}
		
		public void IExecutableItem_executionAborted() 
		{
			fStartedForcedAging.set(null);
		}
		
		public void IExecutableItem_execute() 
		{
			IExecutableItem emergencyAging = null;
			try
			{
				long now = System.currentTimeMillis();
				
				// Nodes older than now minus counters[1] are candidates for aging.
				long cutOff = now - counters[1];
				VerifyAgingChildrenEditor editor = new VerifyAgingChildrenEditor(fAgent.IAgent_getModuleFeedback(), 
						now, cutOff, 0);
				fAgent.IAgent_getModuleFeedback().debug(WilyTransactionStructure.kWilyHarvestingModule,
						"Executing aging on absolute creation of transaction nodes attention level reached");
				
				// A true result is taken as a request for the emergency pass, which is queued only
				// after this pass has released the aging flag in finally.
				if (fStructure.executeAging(fStructure.getRoot(), editor))
				{
					emergencyAging = new ExecuteEmergencyAgingOnAbsoluteCreationLevelHit();
				}
				//Accurately set the "total" number of nodes
				int elements = WilyTransactionStructure.countElements();
				setTotalNumberOfNodesAsOfNow(elements);
			}
			finally
			{
				// Both flags are cleared even on failure, otherwise no later aging could ever be
				// queued or run.
				fStartedForcedAging.set(null);
				unsetIsExecutingAging(this);
				if (emergencyAging != null)
				{
					try
					{
						fStructure.getTransactionStructureQueue().IExecutionQueue_addExecutableItem(
								emergencyAging);
					}
					catch (Exception e)
					{
						//Failing to queue the emergency aging is ignored
					}
				}
			}
		}
	}
	
	private final class ExecuteEmergencyAgingOnAbsoluteCreationLevelHit implements IExecutableItem
	{
		long[] counters; 
		
		public boolean IExecutableItem_shouldStillExecute() 
		{
			boolean shouldExecute = setIsExecutingAging(this);
			if (!shouldExecute)
			{
				fAgent.IAgent_getModuleFeedback().debug(WilyTransactionStructure.kWilyHarvestingModule,
						"Executing emergency aging on absolute creation of transaction nodes attention level reached not performed" +
						" because " + fStartedAging.get() + " is already aging");
			}
			return shouldExecute;
		}
		
		public void IExecutableItem_executionAborted() 
		{
			fStartedForcedAging.set(null);
		}
		
		public void IExecutableItem_execute() 
		{
			try
			{
				long now = System.currentTimeMillis();
				fAgent.IAgent_getModuleFeedback().debug(WilyTransactionStructure.kWilyHarvestingModule,
						"Executing Emergency aging on absolute creation of transaction nodes attention level reached");
				// Ages every node with no age cutoff.
				fStructure.ageAllImmediately();
				//Accurately set the "total" number of nodes
				int elements = WilyTransactionStructure.countElements();
				setTotalNumberOfNodesAsOfNow(elements);
			}
			finally
			{
				unsetIsExecutingAging(this);
			}
		}
	}
	 
	private static final Module kModule = new Module("AElementCreationWatchdog");
	
	volatile int currentEstimateNumberofNodes;
	
	final AtomicReference fStartedForcedAging = new AtomicReference();
	
	final AtomicReference fStartedAging = new AtomicReference();
	
	WilyTransactionStructure fStructure;
	
	//Number of transaction nodes above which new nodes are refused
	static volatile int kAbsoluteCreationAttentionLevel = 100000;
	
	private final IGuaranteedCounter countNodesPartial;
	
	final IAgent fAgent;
	
	/**
	 * This constructor's counter always reports 0 and counts nothing, and the agent and structure
	 * are left null, so only checks that need neither can run.
	 */
	public AElementCreationWatchdog()
	{
		this.fAgent = null;
		this.countNodesPartial = new IGuaranteedCounter() {

			public int next()
			{
				return 0;
			}

			public void reset()
			{	
			}

			public IGuaranteedCounter getNewInstance()
			{
				return null;
			}

			public int peek()
			{
				return 0;
			}

			public int getAndSet(int aNewVal)
			{
				return 0;
			}

			public int prev()
			{
				return 0;
			}
			
		};
	}
	
	public AElementCreationWatchdog(final IAgent agent, WilyTransactionStructure aStructure)
	{
		this.countNodesPartial = agent.IAgent_getGuaranteedCounter();
		this.fAgent = agent;
		this.fStructure = aStructure;
	}
	
	public boolean checkAddedElement()
	{
		// The count is read first and bumped only on success, so concurrent callers may both pass
		// the check; the limit is approximate.
		int nodesPartial = countNodesPartial.peek();
		boolean result = checkTransactionStructure(nodesPartial);
		//If the structure is good with one more node, then add one
		if (result)
		{
			countNodesPartial.next();
			return true;
		}
		return false;
	}
	
	boolean checkTransactionStructure(int nodesPartial)
	{
		// The estimate is the last full count plus the nodes created since then.
		int currentEstimate = currentEstimateNumberofNodes + nodesPartial;
		
		//Past a third of the attention level, queue an aging pass if none is pending
		if (currentEstimate * 3 > kAbsoluteCreationAttentionLevel && 
			fStartedForcedAging.get() == null)
		{
			IExecutableItem item = new ExecuteNormalAgingOnAbsoluteCreationLevelHit();
			// The compareAndSet ensures only one caller queues the normal aging item, even if
			// several pass the get check at once.
			if (fStartedForcedAging.compareAndSet(null, item))
			{
				fStructure.getTransactionStructureQueue().IExecutionQueue_addExecutableItem(item);
			}
			
			//Should we continue?
			if (currentEstimate > kAbsoluteCreationAttentionLevel)
			{
				return false;
			}
		}
		
		if (currentEstimate > kAbsoluteCreationAttentionLevel)
		{
			//Over the attention level, refuse the node
			return false;
		}
		//Everything is good in the world, add the node
		return true;
	}
	
	/**
	 * Reset the counter to zero, must be reset with the current
	 * number of nodes in the system.
	 */
	public void resetPartialCount()
	{
		this.countNodesPartial.reset();
	}
	
	/**
	 * Sets the current number of nodes and resets the partial count.
	 * @param numberOfAliveElement number of nodes currently alive
	 */
	public void setTotalNumberOfNodesAsOfNow(int numberOfAliveElement)
	{
		// The partial count is reset together with the new total so that nodes are not counted
		// twice.
		this.currentEstimateNumberofNodes = numberOfAliveElement;
		resetPartialCount();
	}
	
	/**
	 * Expose an estimate of the size the transaction structure
	 * @return the last counted number of nodes
	 */
	public int getApproximateSize()
	{
		return this.currentEstimateNumberofNodes;
	}
	
	/**
	 * @return the number of nodes created since the last reset
	 */
	public int getPartialNodesCreated()
	{
		return this.countNodesPartial.peek();
	}
	
	public boolean setIsExecutingAging(Object object)
	{
		return fStartedAging.compareAndSet(null, object);
	}
	
	
	public boolean isExecutingAging(Object object)
	{
		if (fStartedAging.get() == object)
		{
			return true;
		}
		return false;
	}
	
	public boolean isAnyExecutingAging()
	{
		if (fStartedAging.get() != null)
		{
			return true;
		}
		return false;
	}
	
	public void unsetIsExecutingAging(Object object)
	{
		// Clears the flag only if the caller is its current owner, so one pass cannot release
		// another's claim.
		fStartedAging.compareAndSet(object, null);
	}
}

/*
 * Base class for nodes of a transaction tree. The constructor fixes the node's parent, its
 * start-trace flag and its depth, and the depth is taken from WilyTransactionStructure. Two atomic
 * timestamps, lastTouched and lastRead, let a reader ask whether a node changed since it was last
 * read. Aging counters and an app-map stamp let periodic passes work on each node once per cycle.
 * The class also lazily creates one end-of-transaction child per node, publishes it with
 * compare-and-set, and checks WilyTransactionStructure's element limit before creating it.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.introscope.agent.trace.hc2.AImmutableBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 *
 * For a given transaction element : contains all static information : depth, parent, 
 * startTrace?, endTransaction?, read management with lastRead and lastTouched
 *
 */
public abstract class  AbstractTransactionElement implements ITransactionElement
{
	/**
	 * Only invalidate() sets this, and nothing in this class clears it again.
	 */
	protected volatile boolean fIsNotValid;

    private final short fDepth;
	private final ITransactionElement fParent;
	private final boolean fIsStartTrace; 
	private volatile boolean fIsEndTrace = false;	
	/**
	 * lastTouched starts at the construction time and lastRead starts at 0, so a new node reports
	 * itself as touched until markReadTime is given a time at or after its creation.
	 */
	public final AtomicLong lastTouched = new AtomicLong(System.currentTimeMillis());
	public final AtomicLong lastRead = new AtomicLong(0);
	public static final ABlameComponent kEndKey = AImmutableBlameComponent.getImmutableInstance("End");
	public AbstractTransactionElement(ITransactionElement parent, boolean isStartTrace)
	{
		fParent = parent;
		fIsStartTrace = isStartTrace;  
		fDepth = WilyTransactionStructure.getDepth(parent);
	}
    public ITransactionElement getParent()
    {
    	return fParent;
    }
    
	public boolean isStartTrace() 
	{
		return fIsStartTrace; 
	}

	public void setEndTrace(boolean isEndTrace)
	{
		fIsEndTrace = isEndTrace;
	}

	public boolean isEndTrace()
	{
		return fIsEndTrace; 
	}
	
    		
	public final ITransactionElement touch(long currentTime)
	{
		lastTouched.set(currentTime);
		return this;
	}
	public final  ITransactionElement touch()
	{
		lastTouched.set(System.currentTimeMillis());
		return this;
	}
	
	// mark when the element was "read"
	// the structure provides way to know 
	// whether it has changed or not since last read
	public void markReadTime(long currentTime)
	{
		lastRead.set(currentTime);
	}


	public long lastTouched()
	{
		return lastTouched.get();
	}
	/**
	 * Reports a change when the read time is older than the touch time. For example, touch 100 and
	 * read 90 give true, while touch 100 and read 100 give false. Each compareAndSet uses the same
	 * expected and new value, so it only checks that the field still holds what was read. When
	 * either field differs, the answer falls back to true rather than returning a result built
	 * from mixed values.
	 */
	public boolean wasTouchedSinceLastReadTime()
	{
		long touch = lastTouched.get(); 
		long read = lastRead.get();
		boolean asChanged = read < touch;
		// if either value changed meanwhile, report the element as touched
		if ((lastTouched.compareAndSet(touch, touch)) && lastRead.compareAndSet(read, read))
		{ 
			return asChanged;
		}
		return true;
	}


	/**
	 * The default is 0; subclasses may return a different bit.
	 */
	public long getFilterEnablerBit()
	{
		return 0;
	}
	
	/**
	 * Counts aging passes since the last reset. increaseAgingCount returns the count after the
	 * increment, so the first call after a reset returns 1.
	 */
	private AtomicInteger fAgingCount = new AtomicInteger(0);

	public int increaseAgingCount()
	{
		return fAgingCount.incrementAndGet();
	}
	
	public void resetAgingCount()
	{
		fAgingCount.set(0);
	}
	private volatile int fAppMapAgingStamp = 0; 
	
	/**
	 * Returns true the first time a given stamp is seen and false while the same stamp repeats.
	 * For example, from the initial 0, stamp 5 gives true and stores 5, stamp 5 again gives false,
	 * and stamp 6 gives true. The read and the write are separate volatile accesses, not one
	 * atomic step.
	 */
	public boolean needToSendAppMapAgain(int currentStamp)
	{
		int previousCounter = fAppMapAgingStamp; 
    	if (previousCounter != currentStamp)
    	{
    		fAppMapAgingStamp = currentStamp;
    		return true;
    	}
    	else
    	{
    		return false;
    	}
	}
	/**
	 * Going back to 0 means the next non-zero stamp passed to needToSendAppMapAgain reports true
	 * again.
	 */
	public void resetAppMapStamp()
	{
		fAppMapAgingStamp = 0;
	}
		


	/**
	 * Holds at most one end-of-transaction child. The field goes from null to an element only
	 * once, through compareAndSet in goToChildEndTransaction.
	 */
	protected final AtomicReference fEndTransactionChild = new AtomicReference();  
	/**
	 * Shared provider that builds an EndTransactionElement under the given parent for any key.
	 * Asking it for an element on start trace throws an Error, because an end element cannot begin
	 * a trace.
	 */
	public final static  ITransactionElementProvider kEndTransactionElementProvider = new ITransactionElementProvider()
	{

		public ITransactionElement getElement(Object key, ITransactionElement parent)
		{ 
			return new EndTransactionElement(parent);
		}

		public ITransactionElement getElementOnStartTrace(Object key, int metricStamp, IStackElement data, ITransactionElement parent)
		{
			throw new Error("Cannot be invoked on start trace");  
		}

		public ITransactionElement getElementOnEndTrace(Object key, int metricStamp, IStackElement data, ITransactionElement parent)
		{
			return new EndTransactionElement(parent);  
		}
	
	};


	/**
	 * When an end child already exists, it is returned, and the InvocationData is flagged with a
	 * new cursor if the app-map aging counter moved since this node last saw it. Otherwise the
	 * element limit is checked first, which may throw TransactionTransitionException, and then the
	 * provider builds a candidate. When another thread publishes first, the call repeats and
	 * returns that winner, and the candidate built here is dropped. Only the published element
	 * gets notifyPublished.
	 */
	public final ITransactionElement goToChildEndTransaction(Object key, int metricStamp, IStackElement data, ITransactionElementProvider provider)
	{
		ITransactionElement e = (ITransactionElement)fEndTransactionChild.get();
		if (e != null)
		{
			if (needToSendAppMapAgain(WilyTransactionStructure.getInstance().getAppMapAgingCounter()))
        	{
        		if (data instanceof InvocationData)
        		{
        			((InvocationData)data).setHasNewCursor();
        		}
        	}
			return e;
		}
			else
		{
			checkCount(provider, key, metricStamp, data, this);
			e = provider.getElementOnEndTrace(key, metricStamp, data, this); 
		}
        if (!fEndTransactionChild.compareAndSet(null, e))
        {
        	return goToChildEndTransaction(key, metricStamp, data, provider);  
        }
        // notify the element that it has been published
    	e.notifyPublished();
		return e;  
	}    		
		
	
	public int getAgentFeatureIndicant() {
		return fAgentFeatureIndicant;
	}
	public void setAgentFeatureIndicant(int agentFeatureIndicant) {
		this.fAgentFeatureIndicant = agentFeatureIndicant;
	}


    public boolean isNotValid()
    {
    	return fIsNotValid;
    }

    protected void invalidate()
    {
    	fIsNotValid = true;   
    }
    /**
     * Throws when WilyTransactionStructure.notifyNewElement declines the new element, so callers
     * must call this before creating a child.
     */
    public static void checkCount(ITransactionElementProvider provider, Object key, int metricStamp, IStackElement data, ITransactionElement txnElement)
    throws TransactionTransitionException 
    {
    	if (!WilyTransactionStructure.getInstance().notifyNewElement(provider, key, metricStamp, data, txnElement))
    	{
    		throw new TransactionTransitionException("Max count of Transaction element reached");
    	}
    }
	private int fAgentFeatureIndicant;

	public short getDepth()
	{
		return fDepth;
	}
	
    
}

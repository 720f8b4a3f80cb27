/*
 * Spreads writes over a fixed number of atomic stripe slots plus one shared overflow queue, and
 * merges everything on read. An update picks a stripe from the caller's hash, takes that stripe's
 * element, applies the updater and puts it back. If the stripe is empty or gets refilled
 * meanwhile, the element travels through the queue instead. Reading swaps each stripe for a fresh
 * instance and drains the queue, merging all of it into one result, so a read does not spin on
 * writers. get and offer work only on stripe zero; fTouched marks activity since the last read.
 */
package com.dorratra.introscope.agent.trace.cas;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * SharedDataStructure4 is a CAS concurrent streamer. That is it streams data between 
 * a set of writers and a reader. Updates are done on a per stripe set basis.
 *
 */
public class SharedDataStructure4 implements IInstanceFactoryRepository
{
    /**
     * Starts true so a freshly built structure counts as changed until its first read.
     */
    private volatile boolean fTouched = true;
    private final ConcurrentLinkedQueue concurrentElements;
    private final AtomicReference singleElement[]; 
    private final ISharedElement kInstancer;
    /**
     * Must be positive, since both the array size and the modulo in update depend on it; the
     * single-argument constructor uses one stripe.
     */
    private final int fNumberOfStripes;
    
    private volatile boolean fShutOff = false;
    
    public SharedDataStructure4(ISharedElement instance)
    {
    	fNumberOfStripes = 1;
        concurrentElements = new ConcurrentLinkedQueue();
        singleElement = new AtomicReference[fNumberOfStripes];
    	kInstancer = instance;
        setStructures();
    }
    
    public SharedDataStructure4(ISharedElement instance, int numberOfStripes)
    {
    	fNumberOfStripes = numberOfStripes;
    	concurrentElements = new ConcurrentLinkedQueue();
    	singleElement = new AtomicReference[fNumberOfStripes];
    	kInstancer = instance;
    	setStructures();
    }

    private void setStructures()
    {
        for (int i = 0; i < fNumberOfStripes; i++)
        {
            singleElement[i] = new AtomicReference(kInstancer.getSharedElementInstance());
        }
    }
    
    private void resetStructures()
    {
        concurrentElements.clear();
        for (int i = 0; i < fNumberOfStripes; i++)
        {
            singleElement[i].set(kInstancer.getSharedElementInstance());
        }
    }

    public void offer(ISharedElement offered)
    {
            fTouched = true;
            if (!singleElement[0].compareAndSet(null, offered))
            {
            	concurrentElements.offer(offered);
            }
    }

	public ISharedElement get()
    {
    	fTouched = true;
        return privateget(0);
    }
 
    /**
     * Tries the stripe, then the queue, then a fresh instance, so the caller does not wait for
     * other threads.
     */
    public ISharedElement privateget(int slot)
    {
        
    	ISharedElement tryGet = (ISharedElement) singleElement[slot].getAndSet(null);
    	 if (tryGet == null)
    	{
               tryGet = (ISharedElement) concurrentElements.poll();
    	}
	if (tryGet == null)
          {
	          tryGet = kInstancer.getSharedElementInstance();
          }

        return tryGet;
    }
    
    public void reset()
    {
        fTouched = true;
        resetStructures();
    }
    
    public ISharedElement read()
    {
    	ISharedElement result = kInstancer.getSharedElementInstance();
        return read(result);
        
    }

    public ISharedElement read(IRepository.IRepositorySustainabilityCallback callback)
    {
        final ISharedElement result = kInstancer.getSharedElementInstance();
        int count = 0;
        
        for (int slot = 0; slot < fNumberOfStripes; slot++)
        {
        	 // Swapping in a fresh instance instead of null keeps the stripe usable by writers
        	 // during and after the read.
        	 final ISharedElement tryGet = (ISharedElement) singleElement[slot].getAndSet(kInstancer.getSharedElementInstance());
             if (tryGet != null) result.merge(tryGet);
        }
        
        while (true)
        {
            final ISharedElement tryGet = (ISharedElement) concurrentElements.poll();
            if (tryGet == null) break;
            // Only queued elements are counted, so the number handed to the callback reflects
            // overflow traffic, not stripe reads.
            count++;
            result.merge(tryGet);
        }
        fTouched = false;
        callback.onRead(count);
        return result;
    }
    
    public ISharedElement read(ISharedElement result) 
    {
        for (int slot = 0; slot < fNumberOfStripes; slot++)
        {
            final ISharedElement tryGet = (ISharedElement) singleElement[slot].getAndSet(kInstancer.getSharedElementInstance());
            if (tryGet != null) result.merge(tryGet);
        }
        
        while (true)
        {
            final ISharedElement tryGet = (ISharedElement) concurrentElements.poll();
            if (tryGet == null) break;
            result.merge(tryGet);
        }
        fTouched = false;
        return result;
    }

    public IRepository getInstance(ISharedElement instance)
    {
        return new SharedDataStructure(instance);
    }

    // the hash passed in selects the stripe
    public final void update(IUpdater updater, long value1, long value2, int slot)
    {
    	// Masking clears the sign bit so a negative hash still yields a valid index, e.g. hash -5
    	// with 4 stripes: -5 & 0x7fffffff is 2147483643, and 2147483643 % 4 picks stripe 3.
    	slot = (slot & 0x7fffffff) % fNumberOfStripes;
        AtomicReference singleElem = singleElement[slot];  
        fTouched = true;
        ISharedElement element = (ISharedElement) singleElem.getAndSet(null);
        // An empty stripe means another writer holds its element; the update goes to a queued or
        // fresh element that stays in the queue, where the next read merges it.
        if (element == null)
        {
            element = (ISharedElement) concurrentElements.poll();
            if  (element == null) element = kInstancer.getSharedElementInstance();
            updater.update(element,value1,value2);
            concurrentElements.offer(element);
        }
        else
        {
        	updater.update(element,value1,value2);
            // If another writer refilled the stripe meanwhile, this element is queued rather than
            // overwriting theirs.
            if (!singleElem.compareAndSet(null, element)) 
            {
            	concurrentElements.offer(element);
            }
        }
    }
    
    public boolean hasNotChanged() 
    {
        return !fTouched;
    }

    public boolean shouldBeHarvested() 
	{
		if((kInstancer.shouldBeConsumendOnRead()) && (!fTouched))	return false;
		else return true;
	}
	
	public void update(IUpdater updater, long value1, long value2, long value3)
	{
		update(updater,value1,value2,0);
	}
	
	public ISharedElement getSharedElementInstance() 
	{
		return kInstancer.getSharedElementInstance();
	}
	
	public void cleanup(boolean recycle)
	{
		ISharedElement merged = null;
		// Recycling folds all queued elements into the first one polled and requeues that single
		// element, shrinking the queue while keeping the merged values; otherwise the queued
		// values are dropped and the stripes are left untouched.
		if (recycle)
		{
	        while (true)
	        {
	            final ISharedElement tryGet2 = (ISharedElement) concurrentElements.poll();
	            if (tryGet2 == null)	break;
	            else if (merged == null) merged = tryGet2;
	            else merged.merge(tryGet2);
	        }
	        if(merged != null) concurrentElements.offer(merged);
		}
		else
		{
			concurrentElements.clear();
		}
	}
	
	public void setShutOff(boolean shutoff)
	{
		this.fShutOff = shutoff;
	}

	public boolean isShutOff()
	{
		return this.fShutOff;
	}
}

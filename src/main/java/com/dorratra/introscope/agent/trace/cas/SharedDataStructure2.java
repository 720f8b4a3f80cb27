/*
 * Streams values from many writer threads to one reader through an atomic slot backed by an
 * overflow queue. Writers take the slot element, or a fresh instance if the slot is empty, update
 * it and offer it back. When the slot is already filled, the element goes to the queue instead of
 * waiting. read spins until it owns the slot element, snapshots and resets it, puts it back, then
 * merges every queued element into the snapshot. fTouched records activity since the last read and
 * drives hasNotChanged and shouldBeHarvested.
 */
package com.dorratra.introscope.agent.trace.cas;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * SharedDataStructure2 is a CAS concurrent streamer. That is it streams data between 
 * a set of writers and a reader. Merging is done on a read.
 *
 */
public class SharedDataStructure2 implements IInstanceFactoryRepository
{
    /**
     * Set by every get, offer and reset, and cleared only by read.
     */
    private volatile boolean fTouched = false;
    private final AtomicReference sharedValue = new AtomicReference(); 
    private ConcurrentLinkedQueue concurrentElement = new ConcurrentLinkedQueue();
    private final ISharedElement kInstancer;
    private volatile boolean fShutOff = false;
    
    public SharedDataStructure2(ISharedElement instance)
    {
        kInstancer = instance;
        reset();
    }
    
	public void offer(ISharedElement offered)
    {
		fTouched = true;
		// If the slot is already filled, for example when two writers each took a fresh instance
		// while it was empty, the later one is parked in the queue so no writer blocks.
		if (!sharedValue.compareAndSet(null, offered)) 
		{
			concurrentElement.offer(offered);
		}
    }
    
    @Override
	public String toString()
	{
		return new StringBuilder().append(Thread.currentThread().getName()).append(" value = ").append(sharedValue.get()).toString();
	}

    public ISharedElement get()
    {
    	fTouched = true;
    	ISharedElement tryGet = (ISharedElement) sharedValue.getAndSet(null);
    	if(tryGet != null) 
    	{
    		return tryGet;
    	}
    	else 
    	{
    		// An empty slot means another thread holds the element, so the caller gets a fresh
    		// instance instead of waiting; its values reach the reader through offer and the
    		// queue.
    		return kInstancer.getSharedElementInstance();
    	}
    }
    
    public void reset()
    {
    	fTouched = true;
    	sharedValue.set(kInstancer.getSharedElementInstance());
    }
    
    public ISharedElement read()
    {
        ISharedElement tryGet = null;
        do
        {
            tryGet = (ISharedElement) sharedValue.getAndSet(null);

        }while (tryGet == null);
    	fTouched = false;
        final ISharedElement result = tryGet.getSharedElementInstance();
        result.merge(tryGet);
        if (tryGet.shouldBeConsumendOnRead())
        {
        	tryGet.reset();
        }
        else
        {
        	tryGet.resetMinMax();
        }
        // getAndSet rather than set: a writer may have offered an element while the slot was
        // empty, and that element is moved to the queue so the merge below picks it up.
        final ISharedElement offeredMeanwhile = (ISharedElement) sharedValue.getAndSet(tryGet);
        if (offeredMeanwhile != null) concurrentElement.offer(offeredMeanwhile);
        //merge in all the concurrent data
            while (true)
            {
            final ISharedElement tryGet2 = (ISharedElement) concurrentElement.poll();
            if (tryGet2 == null)
                break;
            
            result.merge(tryGet2);
            }
        
        return result;
    }

    public ISharedElement read(ISharedElement result) 
    {
         
        final ISharedElement current = read();
       result.merge(current);
        return result;
    }

    public IRepository getInstance(ISharedElement instance)
    {
        return new SharedDataStructure(instance);
    }

    public void update(IUpdater updater, long value1, long value2, int index)
    {
        final ISharedElement element = get();
        updater.update(element,value1,value2);
        offer(element);
    }

    public boolean hasNotChanged() 
    {
        return !fTouched;
    }

    public boolean shouldBeHarvested() 
	{
		// Consumed-on-read data with no activity since the last read has nothing to report, so it
		// is skipped.
		if((kInstancer.shouldBeConsumendOnRead()) && (!fTouched))	return false;
		else return true;
	}

	public void update(IUpdater updater, long value1, long value2, long value3)
	{
		update(updater,value1,value2,0);
	}

	public ISharedElement read(IRepository.IRepositorySustainabilityCallback callback)
	{
		return read();
	}
	
	public ISharedElement getSharedElementInstance() 
	{
		return kInstancer.getSharedElementInstance();
	}
	
	public void cleanup(boolean recycle)
	{
		// Recycling reads out everything consumed on read and offers the merged result back as the
		// new current element; other elements keep their totals in place.
		if (recycle) { if (kInstancer.shouldBeConsumendOnRead()) offer(read()); }
		else reset();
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

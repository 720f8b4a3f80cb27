/*
 * Holds one shared element in an atomic slot and uses take-and-return access: a caller swaps the
 * slot to null to own the element, works on it and puts it back with offer. While the slot is
 * null, other callers of get spin, sleeping one millisecond per try, so every get must be matched
 * by an offer or later callers wait forever. read copies the current totals into a fresh instance,
 * then clears the live element, either fully or only its min and max, before returning it to the
 * slot.
 */
package com.dorratra.introscope.agent.trace.cas;

import java.util.concurrent.atomic.AtomicReference;

/**
 * SharedDataStructure holds a single shared element; callers take it out,
 * update it and offer it back. Readers spin until the element is available.
 *
 */
public class SharedDataStructure implements IRepository
{
    private final AtomicReference sharedValue = new AtomicReference(); 
    private final ISharedElement kInstance;
    private volatile boolean fShutOff = false;

    
    public SharedDataStructure(ISharedElement instance)
    {
        kInstance = instance;
        sharedValue.set(kInstance);
    }
    
	public void offer(ISharedElement offered)
    {
        sharedValue.set(offered);
    }

	@Override
	public String toString()
	{
		return new StringBuilder().append(Thread.currentThread().getName()).append(" value = ").append(sharedValue.get()).toString();
	}
    
    public ISharedElement get()
    {
    	 do 
    	 {
    		 // Swapping in null is what gives exclusive ownership; a null result means another
    		 // thread holds the element.
    		 final Object tryGet = sharedValue.getAndSet(null);
    		 if (tryGet != null)
    		 {
    			 return (ISharedElement) tryGet;
    		 }
    		 else
    		 {
    			 try
    			 {
    				 Thread.sleep(1);
    			 }
    			 catch (InterruptedException e)
    			 { //ignored
    			 }
    		 }
    	 }
    	 while (true);
    }
    
    public void reset()
    {
    	sharedValue.set(kInstance.getSharedElementInstance());
    }
    
    public ISharedElement read()
    {
        final ISharedElement tryGet = get();
        // The snapshot is a fresh instance from the element's own factory, so the returned value
        // is a separate object from the live element that goes back into the slot.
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
        offer(tryGet);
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
		return false;
	}
	
	public boolean shouldBeHarvested() 
	{
		return true;
	}

	public void update(IUpdater updater, long value1, long value2, long value3)
	{
		update(updater,value1,value2,0);
	}

	public ISharedElement read(IRepository.IRepositorySustainabilityCallback callback)
	{
		return read();
	}
	
	public void cleanup(boolean recycle)
	{
		// Only a non-recycling cleanup replaces the slot with a fresh instance; recycling keeps
		// the current totals.
		if (!recycle) reset();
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

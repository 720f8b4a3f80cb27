/*
 * Keeps one shared element in an atomic slot with no overflow queue, so concurrent values are
 * merged into one element rather than stored side by side. Writers take the slot element or a
 * fresh instance, change it through an updater or through increase and decrease, and offer it
 * back. If the slot is already filled, offer takes that element and merges it into its own before
 * trying again. read spins until it owns the element, merges it into a result, resets it fully or
 * only its min and max, and offers it back. fTouched marks activity since the last read.
 */
package com.dorratra.introscope.agent.trace.cas;

import java.util.concurrent.atomic.AtomicReference;

/**
 * SharedDataStructure3 is a low contention data structure 
 * This (stripeless) version has the following advantages
 * 		-low allocation costs
 * 		-Simple 
 * 
 * The following (stripeless) version has the following disadvantages;
 * 		-Sensitivity to spinlocking
 * 		-Potential loss of enhancements related to merging (see immediate calls to offer)
 *
 */
public class SharedDataStructure3 implements ICounterRepository
{
    private final AtomicReference sharedValue = new AtomicReference(); 
    private static final int[] sleepTimes = new int[]{ 30,50,170,370,190,10};
    private static final int sizeSleep = 5;
    private int sleepCount = 0;
    
    private final ISharedElement kInstancer;
    private volatile boolean fTouched;
    private volatile boolean fShutOff = false;
    
    public SharedDataStructure3(ISharedElement instance)
    {
        kInstancer = instance;
        reset();
    }
    
	public void offer(ISharedElement offered)
    {
		// Loops until the CAS stores this element; each failed round absorbs whatever element sits
		// in the slot, so two writers holding separate partial values end up leaving one element
		// that carries both.
		while(!sharedValue.compareAndSet(null, offered))
		{
			{
				//This is a spin wait case note that the while block must initialize the take to null in order to do a merge
                fTouched = true;
                ISharedElement tryGet = null;
             do
             {
             // Spins while the slot is empty because another thread took it between the failed CAS
             // and this swap.
             tryGet = (ISharedElement) sharedValue.getAndSet(null);

             }while (tryGet == null);
            offered.merge(tryGet);
			}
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
        // Fresh result instance, so the snapshot is a separate object from the live element that
        // read offers back.
        final ISharedElement result = kInstancer.getSharedElementInstance();
        return read(result);
       
    }
 
    public ISharedElement read(ISharedElement result) 
    {
    	// spin until the shared element can be taken
    	ISharedElement tryGet = null;
    	do
        {
            tryGet = (ISharedElement) sharedValue.getAndSet(null);

        }while (tryGet == null);
    	
    	// Cleared once the reader owns the element; any update that starts after this sets it
    	// again for the next harvest.
    	fTouched = false;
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

    public IRepository getInstance(ISharedElement instance)
    {
        return new SharedDataStructure(instance);
    }

    public void update(IUpdater updater, long value1, long value2, int index)
    {
    	fTouched = true;
        ISharedElement element = (ISharedElement) sharedValue.getAndSet(null);
        // A null slot means another thread holds the element; a fresh instance is updated instead
        // and merged in through offer.
        if  (element == null) element = kInstancer.getSharedElementInstance();
        updater.update(element,value1,value2);
        offer(element);
    }

	public boolean hasNotChanged()
	{
		return fTouched == false;
	}
	

	public void update(IUpdater updater, long value1, long value2, long value3)
	{
		update(updater,value1,value2,0);
	}

	public ISharedElement read(IRepository.IRepositorySustainabilityCallback callback)
	{
		return read();
	}

	
	public boolean shouldBeHarvested() 
	{
		if((kInstancer.shouldBeConsumendOnRead()) && (!fTouched))	return false;
		else return true;
	}

	public void increase(long value)
    {
    	fTouched = true;
        ISharedElement element = (ISharedElement) sharedValue.getAndSet(null);
        if (element == null) element = kInstancer.getSharedElementInstance();
        element.increase(value);
        offer(element);
    }
    
    public void decrease(long value)
    {
    	fTouched = true;
        ISharedElement element = (ISharedElement) sharedValue.getAndSet(null);
        if (element == null) element = kInstancer.getSharedElementInstance();
        element.decrease(value);
        offer(element);
    }
	
	public ISharedElement getSharedElementInstance() 
	{
		return kInstancer.getSharedElementInstance();
	}

	public void cleanup(boolean recycle)
	{
		// Only a non-recycling cleanup swaps in a fresh instance; recycling leaves the current
		// element in place.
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

/*
 * Holds one element behind this object's lock using a take-and-return cycle: get removes the
 * element and leaves the slot null, and offer puts it back or merges it into whatever is there.
 * update and read each take the element, work on it and offer it back inside one synchronized
 * call, so no other synchronized method sees the empty slot.
 */
package com.dorratra.introscope.agent.trace.cas;

public class SynchronizedDataStructure implements IRepository {

	private ISharedElement sharedValue;	
	private final ISharedElement kInstancer;
	private volatile boolean fShutOff = false;
	
	public SynchronizedDataStructure(final ISharedElement instance) {
		kInstancer = instance;		
		sharedValue = kInstancer.getSharedElementInstance();
	}

	@Override
	public synchronized void offer(final ISharedElement offered){
		// A null slot takes the offered element itself; otherwise the offered element is merged
		// into the held one.
		if(sharedValue == null) 
			sharedValue = offered;
		else 
			sharedValue.merge(offered);
	}
	
	public String toString() {
		return new StringBuilder(String.valueOf(Thread.currentThread().getName())).append(" value = ").append(sharedValue).toString();
	}

	/**
	 * On an empty slot it returns a new instance and leaves the slot empty.
	 */
	public synchronized ISharedElement get() {
		final ISharedElement result = sharedValue;
		if(result == null)
			return kInstancer.getSharedElementInstance();
		else
			sharedValue = null;
		
		return result;
	}			
	
	@Override
	public synchronized void reset() {
		sharedValue = kInstancer.getSharedElementInstance();
	}

	@Override
	public synchronized ISharedElement read() { 		
		ISharedElement tryGet = kInstancer;
		ISharedElement result = tryGet.getSharedElementInstance();
		return read(result); 
	}
	
	@Override
	public synchronized ISharedElement read(ISharedElement result) {		
		ISharedElement tryGet = get();	
		
		result.merge(tryGet);
		// A consumed element goes back zeroed; any other keeps its value with its bounds collapsed
		// to it.
		if(tryGet.shouldBeConsumendOnRead()) 
			tryGet.reset();
		else
			tryGet.resetMinMax();
		// The slot is empty after get() within this same lock, so offer stores the element back
		// rather than merging it.
		offer(tryGet);
		
		return result;		
	}		
	
	public IRepository getInstance(final ISharedElement instance) {
		return new SynchronizedDataStructure(instance);
	}
	
	public synchronized void update(final IUpdater updater, final long value, final long startTime, final int hashcode) {
		// The lock is re-entrant, so get and offer run inside this call without releasing it.
		ISharedElement element = get();
		updater.update(element,value,startTime);
		offer(element);
	}
	
	public boolean hasNotChanged() {
		return false;
	}
	
	public boolean shouldBeHarvested() {
		return true;
	}
	
	@Override
	public void update(IUpdater updater, long value, long startTime, long endTime) {
		update(updater, value, startTime, 0);
	}
	
	public ISharedElement read(IRepositorySustainabilityCallback callback) {		
		return read();	
	}
	
	public void cleanup(boolean offerBack) {
		if(!offerBack) reset();
	}	
	
	@Override
	public void setShutOff(boolean shutOff) {
		fShutOff = shutOff;
	}
	
	@Override
	public boolean isShutOff() {
		return fShutOff;
	}	  
}

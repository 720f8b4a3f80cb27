/*
 * Shares one status-marked element among threads and guards each access by spinning until
 * markDirty() reports success, then calling markClean() when done. The constructor keeps the
 * passed element as a factory for fresh result instances and as the source of the consume-on-read
 * flag, and makes the shared element from it. read merges the shared element into a result, then
 * resets it, or only its bounds.
 */
package com.dorratra.introscope.agent.trace.cas;

public class SharedDataStructureCAS implements IInstanceFactoryRepository {

	private final IStatusBasedSharedElement sharedValue;	
	private final IStatusBasedSharedElement kInstancer;
	private volatile boolean fShutOff = false;
	public SharedDataStructureCAS(final IStatusBasedSharedElement instance) {
		kInstancer = instance;		
		sharedValue = (IStatusBasedSharedElement)instance.getSharedElementInstance();
	}

	public void offer(final ISharedElement offered){
		// Only calls markClean(), closing a section opened by get(); the offered element is not
		// stored.
		sharedValue.markClean();
	}
	
	@Override
	public String toString() {
		return new StringBuilder(String.valueOf(Thread.currentThread().getName())).append(" value = ").append(sharedValue).toString();
	}

	public ISharedElement get() {
		// Busy-waits with no pause or timeout; the caller receives the shared element itself, and
		// offer() then calls markClean().
		while (!sharedValue.markDirty()) {			
		}
		return sharedValue;
	}

	public void reset() {
		// reset does not spin on markDirty() before clearing.
		sharedValue.reset();		
	}

	public ISharedElement read() {
		ISharedElement result = kInstancer.getSharedElementInstance();
		return read(result);			
	}
	
	public ISharedElement read(ISharedElement result){		
		final boolean shouldBeConsumedOnRead = kInstancer.shouldBeConsumendOnRead();		
		while (!sharedValue.markDirty()) {			
		}		
		result.merge(sharedValue);

		if(shouldBeConsumedOnRead) 
			sharedValue.reset();
		else
			sharedValue.resetMinMax();
		
		sharedValue.markClean();
		return result;		
	}		
	
	public IRepository getInstance(final ISharedElement instance) {
		return new SharedDataStructure(instance);
	}
	
	public void update(final IUpdater updater, final long value, final long startTime, final int hashcode) {
		while (!sharedValue.markDirty()) {			
		}
		updater.update(sharedValue,value,startTime);
		sharedValue.markClean();
	}
	
	public boolean hasNotChanged() {
		// Both answers are fixed, so this repository always reports change and is harvested on
		// every cycle.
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
	
	@Override
	public ISharedElement getSharedElementInstance() {		
		return kInstancer.getSharedElementInstance();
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

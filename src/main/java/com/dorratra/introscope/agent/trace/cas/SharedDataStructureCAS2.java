/*
 * Shares one element obtained through getCASInstance() and works on it with no lock or marking of
 * its own, so consistency rests on that element's methods. update hands it straight to the
 * updater, and read merges it into a result and then resets it, or only its bounds when it is not
 * consumed on read. offer and get throw, because this repository has no take-and-return cycle.
 */
package com.dorratra.introscope.agent.trace.cas;

public class SharedDataStructureCAS2 implements IInstanceFactoryRepository {

	private final ICASSharedElement sharedValue;	
	private final ICASSharedElement kInstancer;
	private volatile boolean fShutOff = false;
	
	public SharedDataStructureCAS2(final ICASSharedElement instance) {
		kInstancer = instance;		
		// kInstancer stays a factory and holds the consume flag, while sharedValue is the one
		// element that all threads update.
		sharedValue = kInstancer.getCASInstance();
	}

	public void offer(final ISharedElement offered){
		throw new RuntimeException("Method offer is not implemented");
	}

	public String toString() {
		return new StringBuilder(String.valueOf(Thread.currentThread().getName())).append(" value = ").append(sharedValue).toString();
	}

	public ISharedElement get() {
		throw new RuntimeException("Method offer is not implemented");
	}

	public void reset() {
		sharedValue.reset();		
	}

	public ISharedElement read() {
		// The result comes from the shared element's factory method, while
		// getSharedElementInstance() below asks kInstancer.
		ISharedElement result = sharedValue.getSharedElementInstance();
		return read(result);			
	}
	
	/**
	 * Merges sharedValue into the result, then resets the shared state (or only its min/max when
	 * it is not consumed on read).
	 */
	public ISharedElement read(ISharedElement result){		
		final boolean shouldBeConsumedOnRead = kInstancer.shouldBeConsumendOnRead();		
		result.merge(sharedValue);
		if(shouldBeConsumedOnRead) {  
			sharedValue.reset();
		} else {	//doesn't need to loop as it gives a partial value.
			sharedValue.resetMinMax();			
		}
		return result;		
	}		
	
	public IRepository getInstance(final ISharedElement instance) {
		return new SharedDataStructure(instance);
	}
	
	public void update(final IUpdater updater, final long value, final long startTime, final int hashcode) {
		// hashcode plays no part; every update goes to the one shared element.
		updater.update(sharedValue,value,startTime);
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

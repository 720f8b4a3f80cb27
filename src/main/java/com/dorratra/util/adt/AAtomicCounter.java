/*
 * Thread-safe int counter on an AtomicInteger that starts at zero; next and prev return the new
 * value, while getAndSet returns the value it replaced.
 */
package com.dorratra.util.adt;

import java.util.concurrent.atomic.AtomicInteger;

public class AAtomicCounter implements IGuaranteedCounter {
	private final AtomicInteger fCounter;
	
	public AAtomicCounter(){
		fCounter=new AtomicInteger(0);
	}

	public int next() {
		return fCounter.incrementAndGet();
	}

	public int prev() {
		return fCounter.decrementAndGet();
	}

	public void reset() {
		fCounter.set(0);
	}

	/**
	 * Gives a fresh counter at zero, sharing no state with this one.
	 */
	public IGuaranteedCounter getNewInstance() {
		return new AAtomicCounter();
	}

	public int peek() {
		return fCounter.get();
	}

	public int getAndSet(int i) {
		return fCounter.getAndSet(i);
	}

}

package com.dorratra.util.adt;

/** Counter whose steps are never lost under concurrent use. */
public interface IGuaranteedCounter {
	public int next();
	public int prev();
	public void reset();
	public IGuaranteedCounter getNewInstance();
	public int peek();
	public int getAndSet(int value);
}

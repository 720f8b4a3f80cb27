/*
 * Declares get-and-set, increment and add operations, in int and long forms.
 */
package com.dorratra.util.adt;

/** Number updated atomically. */
public interface IAtomicNumber {
	public long getLongAndSet(long value);
	public int incrementIntAndGet();
	public long incrementLongAndGet();
	public long addLongAndGet(long value);
}

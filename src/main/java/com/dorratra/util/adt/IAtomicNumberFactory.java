/*
 * Hands out atomic numbers starting from a given int or long value.
 */
package com.dorratra.util.adt;

/** Creates atomic numbers. */
public interface IAtomicNumberFactory {
	public IAtomicNumber getInstance(int initialValue);
	public IAtomicNumber getInstance(long initialValue);
}

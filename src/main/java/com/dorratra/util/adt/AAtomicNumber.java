/*
 * Thread-safe number held in one AtomicLong and read or updated through int or long views. It also
 * acts as its own factory, producing new, independent instances. Each int method does the same
 * long operation and then narrows the result by a cast, so only the low 32 bits come back.
 */
package com.dorratra.util.adt;

import java.util.concurrent.atomic.AtomicLong;

public class AAtomicNumber implements IAtomicNumber,IAtomicNumberFactory{
	private final AtomicLong number;

	public AAtomicNumber(){
		number=new AtomicLong(0);
	}

	public AAtomicNumber(int initialValue){
		// The int argument widens to long, so negative values keep their sign inside the
		// AtomicLong.
		number=new AtomicLong(0);
		number.set(initialValue);
	}

	public AAtomicNumber(long initialValue){
		number=new AtomicLong(0);
		number.set(initialValue);
	}

	/**
	 * Both factory methods ignore this instance's value and build a separate number from the given
	 * start value.
	 */
	public IAtomicNumber getInstance(int initialValue) {
		return new AAtomicNumber(initialValue);
	}
	public IAtomicNumber getInstance(long initialValue) {
		return new AAtomicNumber(initialValue);
	}

	/**
	 * The cast keeps the low 32 bits: a stored 4294967301 (2^32+5) reads back as 5.
	 */
	public int getIntAtomic() {
		return (int)number.get();
	}

	public long getLongAtomic() {
		return number.get();
	}

	public int getIntAndSet(int value) {
		return (int)number.getAndSet(value);
	}

	public long getLongAndSet(long value) {
		return number.getAndSet(value);
	}

	public int incrementIntAndGet() {
		return (int)number.incrementAndGet();
	}

	public long incrementLongAndGet() {
		return number.incrementAndGet();
	}

	/**
	 * The addition happens on the full long; only the returned view is truncated, so the stored
	 * value can exceed the int range.
	 */
	public int addIntAndGet(int value) {
		return (int)number.addAndGet(value);
	}

	public long addLongAndGet(long value) {
		return number.addAndGet(value);
	}

	public int decrementIntAndGet() {
		return (int)number.decrementAndGet();
	}

	public long decrementLongAndGet() {
		return number.decrementAndGet();
	}
}

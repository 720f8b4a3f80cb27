/*
 * Keeps two ints in one AtomicLong, the first in the high 32 bits and the second in the low 32
 * bits, so both can be read and replaced together with one compare-and-set. Each half is stored as
 * a magnitude with its sign in bit 31 of that half. The update methods reread the value, recompute
 * both halves and retry until their compareAndSet succeeds. increase, decrease, add and merge
 * treat the pair as a value and an update count. setMinMax treats it as a minimum and a maximum.
 */
package com.dorratra.introscope.agent.trace.cas;

import java.util.concurrent.atomic.AtomicLong;

public class DoubleIntInLong
{
	private final AtomicLong value = new AtomicLong(0);

	static final long SECOND_MASK = 0xffffffffL;
	static final long SIGN_MASK = 0x80000000L; 

	static final long FIRST_MASK = 0xffffffff00000000L;
	
	/**
	 * Copies the other instance's packed value as read at this moment, and the two instances stay
	 * independent afterwards.
	 */
	public DoubleIntInLong(DoubleIntInLong valueAndCount2)
	{
		value.set(valueAndCount2.value.get());
	}
	
	public DoubleIntInLong()
	{
		
	}
	
	public void reset()
	{
		value.set(0);
	}
	
	public void set(int first, int second)
	{
		long firstLong = packReference(first);
		long secondLong = packReference(second);

		// The second half fits in 32 bits, so adding it to the shifted first half places each half
		// in its own 32 bits.
		firstLong = firstLong << 32;
		
		value.set(firstLong+secondLong);
	}

	// packs the int into 32 bits as magnitude, with the sign kept in bit 31
	private long packReference(int ref)
	{
		long signBit = ((long)ref)>>>63;
		long sign = (signBit^1)+(signBit*-1);
		long result = ((long)ref)*sign;
		result+=signBit<<31; 
		return result;
	}
	
	public int getSecond()
	{
		long packedRef = value.get() & (SECOND_MASK);
		return (int)unpackReference(packedRef);
	}

	public static int getSecond(long valueLong)
	{
		long packedRef = valueLong & (SECOND_MASK);
		return (int)unpackReference(packedRef);
	}

	public int getFirst()
	{
		long packedRef = value.get() & (FIRST_MASK);
		packedRef = packedRef >>>32;
		return (int)unpackReference(packedRef);
	}
	
	public static int getFirst(long valueLong)
	{
		long packedRef = valueLong & (FIRST_MASK);
		packedRef = packedRef >>>32;
		return (int)unpackReference(packedRef);
	}
	
	
	/**
	 * Reverses the packing: bit 31 chooses the multiplier, and the bit is then removed. For
	 * example, 0x80000005 has the bit set, so the multiplier is -1, the magnitude is 5, and the
	 * result is -5.
	 */
	private static long unpackReference(long ref)
	{  
		long sign = (ref&SIGN_MASK)>>>31;
		sign = (sign^1)+(sign*-1);
		ref = ref - (SIGN_MASK & ref);
		ref = ref * sign;
		return ref;
	}


	/**
	 * Adds 1 to both halves and returns the new first half. For example, [3;2] becomes [4;3] and
	 * the call returns 4.
	 */
	public int increase()
	{
		for(;;)
		{
			long currentValue = value.get();
			int currentCounterValue = getFirst(currentValue);
			int currentCount = getSecond(currentValue);
			
			currentCount++;
			currentCounterValue++;
			
			long firstLong = packReference(currentCounterValue);
			long secondLong = packReference(currentCount);
			
			firstLong = firstLong << 32;
			
			if (value.compareAndSet(currentValue, firstLong+secondLong)) { return currentCounterValue; }
		}
	}

	/**
	 * The second half still goes up, because it counts updates and not the value. For example,
	 * [3;2] becomes [2;3] and the call returns 2.
	 */
	public int decrease()
	{
		for(;;)
		{
			long currentValue = value.get();
			int currentCounterValue = getFirst(currentValue);
			int currentCount = getSecond(currentValue);
			
			currentCount++;
			currentCounterValue--;
			
			long firstLong = packReference(currentCounterValue);
			long secondLong = packReference(currentCount);
			
			firstLong = firstLong << 32;
			
			if (value.compareAndSet(currentValue, firstLong+secondLong)) { return currentCounterValue; }
		}
	}

	
	/**
	 * The first half is the minimum and the second half is the maximum. The pair starts at [0;0]
	 * after reset or construction, so setMinMax(7) gives [0;7].
	 */
	public void setMinMax(int newValue)
	{
		for(;;)
		{
			long currentValue = value.get();
			int currentMinimum = getFirst(currentValue);
			int currentMaximum = getSecond(currentValue);
			if(newValue>currentMaximum)
			{
				currentMaximum = newValue;
			}
			if(newValue<currentMinimum)
			{
				currentMinimum = newValue;
			}
			
			long firstLong = packReference(currentMinimum);
			long secondLong = packReference(currentMaximum);
			
			firstLong = firstLong << 32;
			
			if (value.compareAndSet(currentValue, firstLong+secondLong)) { return ; }
		}
	}
	
	
	
	/**
	 * Adds incrementedBy to the first half and 1 to the count, and returns the new first half.
	 */
	public int add(int incrementedBy)
	{ 
		for(;;)
		{
			long currentValue = value.get();
			int currentCounterValue = getFirst(currentValue);
			int currentCount = getSecond(currentValue);
			
			currentCount++;
			currentCounterValue=currentCounterValue+incrementedBy;
			
			long firstLong = packReference(currentCounterValue);
			long secondLong = packReference(currentCount);
			
			firstLong = firstLong << 32;
			
			if (value.compareAndSet(currentValue, firstLong+secondLong)) { return currentCounterValue; }
		}
	}

	/**
	 * Adds a value and a count taken from another pair, for example one read with getFirst and
	 * getSecond. It returns the new first half.
	 */
	public int merge(int valueToMerge, int mergeCount)
	{
		for(;;)
		{
			long currentValue = value.get();
			int currentCounterValue = getFirst(currentValue);
			int currentCount = getSecond(currentValue);
			
			currentCount+=mergeCount;
			currentCounterValue+=valueToMerge;
			
			long firstLong = packReference(currentCounterValue);
			long secondLong = packReference(currentCount);
			
			firstLong = firstLong << 32;
			
			if (value.compareAndSet(currentValue, firstLong+secondLong)) { return currentCounterValue; }
		}
	}
	
	

	public String toString()
	{
		return "["+getFirst()+";"+getSecond()+"]";
	}

}

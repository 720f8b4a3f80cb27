/*
 * Keeps a running counter for one metric (a value with its data point count, minimum, maximum and
 * earliest start time) and hands out snapshots of it. SynchronizedCounter guards every compound
 * update with a private monitor. SynchronizedStateCounter keeps the value and count in atomics but
 * still takes its monitor for updates. The outer repository wraps one SynchronizedCounter: update,
 * increase and decrease mark it touched and write into it, while read merges it into a fresh
 * element and then either resets it or only collapses its bounds, depending on the consume-on-read
 * flag. Reads clear the touched flag, which drives hasNotChanged and shouldBeHarvested.
 */
package com.dorratra.introscope.agent.trace.cas;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class SharedDataStructure5 implements ICounterRepository {
	/**
	 * Fields are volatile so the getters read without locking, while every compound change holds
	 * monitor; a count of zero means the bounds carry no data, so the next update replaces them
	 * instead of widening them.
	 */
	public static class SynchronizedCounter implements ISharedElement {
		volatile long fValue;
		volatile long fCount;
		volatile long fMinimum;
		volatile long fMaximum;
		volatile long fStart;
		final boolean shouldBeConsumed;	
		/**
		 * Lock for all compound updates; the outer read also takes it directly so that its merge
		 * and reset form one step.
		 */
		final Object monitor = new Object();

		public SynchronizedCounter(boolean shouldBeConsumedOnRead) {
			shouldBeConsumed = shouldBeConsumedOnRead;
		}

		/**
		 * Skips empty batches, so with count 0 nothing changes and an empty source never
		 * overwrites the bounds of an empty counter.
		 */
		public void add(long delta, long count, long otherMinimum, long otherMaximum) {
			if(count == 0) return;
			
			forceAdd(delta,count,otherMinimum,otherMaximum);
		}

		/**
		 * Example: on an empty counter forceAdd(5, 2, 1, 4) gives value 5, count 2, min 1, max 4;
		 * a following forceAdd(3, 1, 3, 3) gives value 8, count 3 and leaves the bounds unchanged.
		 */
		public void forceAdd(long delta, long count, long otherMinimum, long otherMaximum) {
			synchronized(monitor) {
				fValue += delta;
				if(fCount == 0 || otherMinimum < fMinimum) fMinimum = otherMinimum;
				if(fCount== 0 || otherMaximum > fMaximum) fMaximum = otherMaximum;
				// The count is updated under the same monitor as the bounds.
				fCount+= count;				
			}
		}

		@Override
		public void reset() {
			synchronized(monitor) {
				fValue = 0;
				fCount = 0;
				fMinimum = 0;
				fMaximum = 0;
			}
		}
		
		@Override
		public void resetMinMax() {
			synchronized(monitor) {
				fMinimum = fValue;
				fMaximum = fValue;
				fCount = 0;
			}
			
		}
		
		@Override
		public void setValue(long value) {
			synchronized(monitor) {
				fValue = value;
				syncSinglePointBounds(fValue);
				++fCount;
			}
			
		}
		/**
		 * These write one field with no lock and no count or bound change, so callers must keep
		 * the fields consistent with each other themselves.
		 */
		protected void directSetIntValue(long value){fValue = value;}
		protected void directSetIntMinimum(long minimum) { fMinimum = minimum; }
		protected void directSetIntMaximum(long maximum) { fMaximum = maximum; }
		
		@Override
		public long getValue() {
			return fValue;
		}
		
		@Override
		public long getMinimum() {
			return fMinimum;
		}
		
		@Override
		public long getMaximum() {
			return fMaximum;
		}
		
		/**
		 * Same as add(-delta): one data point at the lowered value, widening the bounds to it.
		 */
		public void subtract(int delta) {
			synchronized(monitor) {
				fValue -=delta;
				syncSinglePointBounds(fValue);
				++fCount;
			}
		}
		
		public void add(long delta) {
			synchronized(monitor) {
				fValue += delta;
				syncSinglePointBounds(fValue);
				++fCount;
			}
		}
		
		/**
		 * Steps the value up by one and raises the maximum only when the value sits on it.
		 * Example: from all zero, increase gives value 1, max 1, count 1, and because the count
		 * was 0 also min 1; a second increase gives value 2, max 2, min 1.
		 */
		public void increase() {
			synchronized(monitor) {
				if(fValue == fMaximum) { 
					++fMaximum;
					if(fCount == 0) fMinimum = fMaximum;
				}
				++fValue;
				++fCount;
			}
		}
		
		/**
		 * Mirror of increase: from all zero it gives value -1, min -1, count 1 and, because the
		 * count was 0, max -1.
		 */
		public void decrease() {
			synchronized(monitor) {
				if(fValue == fMinimum) { --fMinimum; if(fCount == 0) fMaximum = fMinimum; } 
				--fValue;
				++fCount;
			}
		}

		/**
		 * The caller holds monitor and calls this before counting the new point, so a zero count
		 * makes the bounds be replaced rather than widened.
		 */
		protected void syncSinglePointBounds(long value) {
			if(fCount > 0) {
				if(value > fMaximum) fMaximum = value;
				if(value < fMinimum) fMinimum = value;
			} else { // assume nobody was modifying the structure when called from single-point updates.
			 	fMinimum= value; 
			 	fMaximum= value; 
			}
		}
		
		/**
		 * No lock is taken here, so concurrent callers must serialise themselves to keep the count
		 * exact.
		 */
		protected final void incrementDataPointCountNonSync() {
			++fCount;		
		}
		
		protected final void incrementDataPointCountNonSync(long deltaCount) {
			fCount += deltaCount;		
		}
		
		@Override
		public String toString(){
			// Format is value;count;maximum;minimum.
			return new StringBuilder(String.valueOf(fValue)).append(";").append(fCount).append(";").append(fMaximum).append(";").append(fMinimum).toString();
		}
		
		@Override
		public long getCount() { return fCount; }

		@Override
		public IGathererElement getInstance() {
			// A fresh, empty counter with the same consume-on-read flag.
			return new SynchronizedCounter(shouldBeConsumed);
		}
		
		@Override
		public long getStartTimestamp() {
			return fStart;
		}
		

		@Override
		public void increase(final long startTime) {
			increase();
			if(startTime < fStart) fStart = startTime;
		}

		@Override
		public void decrease(final long startTime) {
			decrease();
			if(startTime < fStart) fStart = startTime;
		}

		@Override
		public void combineValue(long value) {
			add(value);
		}

		@Override
		public void combineTime(long startTime) {
			if(startTime < fStart) fStart = startTime;						
		}

		@Override
		public void merge(IGathererElement other) {
			// Unlike add, merge also applies a source with count 0, so an empty source still sets
			// an empty target's bounds to its own min and max.
			forceAdd(other.getValue(),other.getCount(),other.getMinimum(),other.getMaximum());
			combineTime(other.getStartTimestamp());
		}

		@Override
		public ISharedElement getSharedElementInstance() {
			return new SynchronizedCounter(shouldBeConsumed);
		}

		@Override
		public boolean shouldBeConsumendOnRead() {
			return shouldBeConsumed;
		}

		/**
		 * The mark methods do nothing and report false; exclusion in this class comes only from
		 * monitor.
		 */
		public void markClean() {
			// do nothing
		}

		public boolean markDirty() {
			return false;
		}

		public boolean markRead() {
			return false;
		}

		public void forceDirty() {
		}

		public boolean isRead() {
			return false;
		}

		@Override
		public long getEndTimestamp() {
			// No end time is tracked, and the two-time variants below drop endTime.
			return 0;
		}

		@Override
		public void increase(long endTime, long startTime) {
			increase(startTime);
			
		}

		@Override
		public void decrease(long endTime, long startTime) {
			decrease(startTime);
			
		}

		@Override
		public void combineTime(long endTime, long startTime) {
			combineTime(startTime);			
		}

	}
	
	/**
	 * Variant that keeps the value and the data point count (state) in atomics; increase and
	 * decrease update the value while holding the monitor.
	 */
	public static class SynchronizedStateCounter implements ISharedElement {
		/**
		 * Count value meaning the bounds hold no data; reset and resetMinMax return state to it.
		 */
		private static final int kCountZeroState = 0; 
		volatile long fMinimum;
		volatile long fMaximum;
		volatile long fStart;
		final boolean shouldBeConsumed;
		/**
		 * Data point count, kept as an int.
		 */
		private final AtomicInteger state = new AtomicInteger(kCountZeroState);
		private final AtomicLong value = new AtomicLong(0);  
		
		final Object monitor = new Object();

		public SynchronizedStateCounter(boolean shouldBeConsumedOnRead) {
			shouldBeConsumed = shouldBeConsumedOnRead;
		}

		public void add(long delta, long count, long otherMinimum, long otherMaximum) {
			if(count == 0) return;
			
			forceAdd(delta,count,otherMinimum,otherMaximum);
		}

		/**
		 * Value and bounds change under the monitor, and the bounds are copied rather than widened
		 * while the count is still zero. The count is added after the lock is released and is
		 * narrowed to int to fit state.
		 */
		private void forceAdd(long delta, long count, long otherMinimum, long otherMaximum) {
			synchronized(monitor) {
				value.addAndGet(delta);
				if(state.get() == kCountZeroState || otherMinimum < fMinimum) fMinimum = otherMinimum;
				if(state.get() == kCountZeroState || otherMaximum > fMaximum) fMaximum = otherMaximum;
			}
			state.addAndGet((int) count);
		}

		@Override
		public void reset() {
			synchronized(monitor) {
				value.set(0);
				state.set(kCountZeroState);
				fMinimum = 0;
				fMaximum = 0;
			}
		}
		
		@Override
		public void resetMinMax() {
			synchronized(monitor) {
				long currentValue = value.get();
				fMinimum = currentValue;
				fMaximum = currentValue;
				state.set(kCountZeroState);
			}			
		}
		
		@Override
		public void setValue(long input) {
			synchronized(monitor) {
				value.set(input);
				syncSinglePointBounds(input);
				state.incrementAndGet();
			}			
		}
		
		protected void directSetIntValue(long fValue) { value.set(fValue); }
		protected void directSetIntMinimum(long minimum) { fMinimum = minimum; }
		protected void directSetIntMaximum(long maximum) { fMaximum = maximum; }
		
		@Override
		public long getValue() {
			return value.get();
		}
		
		@Override
		public long getMinimum() {
			return fMinimum;
		}
		
		@Override
		public long getMaximum() {
			return fMaximum;
		}
		
		public void subtract(int delta) {
			synchronized(monitor) {
				long newValue = value.addAndGet(-1*delta);
				syncSinglePointBounds(newValue);
				state.incrementAndGet();
			}
		}
		
		public void add(long delta) {
			synchronized(monitor) {
				long newValue = value.addAndGet(delta);
				syncSinglePointBounds(newValue);
				state.incrementAndGet();
			}
		}

		public void increase() {
			synchronized(monitor) {
			// getAndIncrement returns the count before this point, so the first branch runs for
			// the first point after a reset. The monitor is re-entrant, so the nested synchronized
			// blocks re-acquire the lock already held. From all zero this gives count 1, value 1,
			// max 1, min 1.
			final long modifiedCount = state.getAndIncrement();
			if(modifiedCount == kCountZeroState) {
				// getAndIncrement returns the value before the step, so the maximum is compared
				// with the old value, as in SynchronizedCounter.increase.
				long newValue = value.getAndIncrement();
				// fMaximum is read under the monitor, so no other writer can move it meanwhile.
				if(newValue == fMaximum) {
					synchronized(monitor) {
						++fMaximum;
						fMinimum = fMaximum;
					}
				}				
			} else {
				long newValue = value.getAndIncrement();
				if(newValue == fMaximum) {
					synchronized(monitor) {
						++fMaximum;						
					}
				}				
			}
			}
		}

		public void decrease() {
			synchronized(monitor) {
			// Same shape as increase: from all zero it gives count 1, value -1, min -1, max -1.
			final long modifiedCount = state.getAndIncrement();
			if(modifiedCount == kCountZeroState) {
				long newValue = value.getAndDecrement();
				if(newValue == fMinimum) {
					synchronized(monitor) {
						--fMinimum;
						fMaximum = fMinimum;
					}
				}				
			} else {
				// The minimum is compared inside the monitor in both branches.
				long newValue = value.getAndDecrement();				
				synchronized(monitor) {
					if(newValue == fMinimum)
						--fMinimum;
				}
			}			
			}
		}

		protected void syncSinglePointBounds(long value) {
			if(state.get() > kCountZeroState) {
				if(value > fMaximum) fMaximum = value;
				if(value < fMinimum) fMinimum = value;
			} else { // assume nobody was modifying the structure when called from single-point updates.
			 	fMinimum= value; 
			 	fMaximum= value; 
			}
		}
		
		protected final void incrementDataPointCountNonSync() {
			state.incrementAndGet();		
		}
		
		protected final void incrementDataPointCountNonSync(int deltaCount) {
			state.getAndAdd(deltaCount);		
		}
		
		@Override
		public String toString(){
			// The atomics are appended through their toString; the format is
			// value;count;maximum;minimum.
			return new StringBuilder().append(value).append(";").append(state).append(";").append(fMaximum).append(";").append(fMinimum).toString();			
		}
		
		@Override
		public long getCount() { return state.get(); }

		@Override
		public IGathererElement getInstance() {
			// Returns a SynchronizedCounter with the same flag, whereas getSharedElementInstance
			// returns this class.
			return new SynchronizedCounter(shouldBeConsumed);
		}
		
		@Override
		public long getStartTimestamp() {
			return fStart;
		}
		

		@Override
		public void increase(final long startTime) {
			increase();
			if(startTime < fStart) fStart = startTime;
		}

		@Override
		public void decrease(final long startTime) {
			decrease();
			if(startTime < fStart) fStart = startTime;
		}

		@Override
		public void combineValue(long value) {
			add(value);
		}

		@Override
		public void combineTime(long startTime) {
			if(startTime < fStart) fStart = startTime;						
		}

		@Override
		public void merge(IGathererElement other) {
			forceAdd(other.getValue(),other.getCount(),other.getMinimum(),other.getMaximum());
			combineTime(other.getStartTimestamp());
		}

		@Override
		public ISharedElement getSharedElementInstance() {
			return new SynchronizedStateCounter(shouldBeConsumed);
		}

		@Override
		public boolean shouldBeConsumendOnRead() {
			return shouldBeConsumed;
		}

		public void markClean() {
			// do nothing
		}

		public boolean markDirty() {
			return false;
		}

		public boolean markRead() {
			return false;
		}

		public void forceDirty() {
			
		}

		public boolean isRead() {
			return false;
		}

		@Override
		public long getEndTimestamp() {
			return 0;
		}

		@Override
		public void increase(long endTime, long startTime) {
			increase(startTime);				
		}

		@Override
		public void decrease(long endTime, long startTime) {
			decrease(startTime);				
		}

		@Override
		public void combineTime(long endTime, long startTime) {
			combineTime(startTime);
		}

	}	
			
	private static final int[] sleepTimes = new int[] {30, 50, 170, 370, 190, 10};
	private static final int sizeSleep = 5;
	private int sleepCount =0;
	private final SynchronizedCounter counter;
	/**
	 * Set by every write path and by reset, and cleared only by read(result).
	 */
	private volatile boolean fTouched;
	private volatile boolean fShutOff = false;
	public SharedDataStructure5(boolean shouldBeConsumed) {
		counter = new SynchronizedCounter(shouldBeConsumed);
		fTouched = true;
	}	
	
	@Override
	public void offer(final ISharedElement offered) {		
		// This repository has no take-and-return cycle: offer and get throw Error.
		throw new Error("Not implemented");
	}	
	
	@Override
	public String toString() {
		return new StringBuilder(String.valueOf(Thread.currentThread().getName())).append(" value = ").append(counter.getValue()).toString();
	}
	@Override
	public ISharedElement get() {
		throw new Error("get not implemented");
	}
	@Override
	public void reset() {
		fTouched = true;
		counter.reset();
	}
	@Override
	public ISharedElement read() {
		// The snapshot is a fresh SynchronizedCounter with the same consume flag.
		ISharedElement result = counter.getSharedElementInstance();
		return read(result);
	}
	
	@Override
	public ISharedElement read(ISharedElement result) {
		// The merge and the reset run under the counter's monitor, so no update lands between
		// them.
		synchronized(counter.monitor) {
		result.merge(counter);
		// A consumed counter restarts from zero; otherwise the value is kept and only the bounds
		// and count restart at it.
		if(counter.shouldBeConsumendOnRead()) 
			counter.reset();
		else
			counter.resetMinMax();
		}
		fTouched = false;
		return result;
	}		
	
	public IRepository getInstance(final ISharedElement instance) {
		// Returns a SharedDataStructure wrapping the instance, not another of this class.
		return new SharedDataStructure(instance);
	}
	
	@Override
	public void update(final IUpdater updater, final long value, final long startTime, final int hashcode) {
		// The touched flag is set before the updater writes straight into the counter.
		fTouched = true;
		updater.update(counter,value,startTime);
	}
	
	@Override
	public boolean hasNotChanged() {
		return !fTouched;
	}

	@Override
	public void update(IUpdater updater, long value, long startTime, long endTime) {
		// endTime is dropped and 0 is passed as the hashcode.
		update(updater, value, startTime, 0);
	}

	@Override
	public ISharedElement read(IRepositorySustainabilityCallback callback) {
		return read();
	}

	@Override
	public boolean shouldBeHarvested() {
		// Only a consume-on-read counter left untouched since the last read is skipped; a counter
		// that is not consumed on read is harvested every time.
		if(counter.shouldBeConsumendOnRead() && !fTouched) return false;
		
		return true;
	}

	@Override
	public void increase(long time) {
		fTouched = true;
		counter.increase(time);		
	}

	@Override
	public void decrease(long time) {
		fTouched = true;
		counter.decrease(time);			
	}
	@Override
	public ISharedElement getSharedElementInstance() {
		return counter.getSharedElementInstance();
	}
	@Override
	public void cleanup(boolean offerBack) {
		// With offerBack true the counter is left as it is; with false it is cleared through
		// reset, which also marks it touched.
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

/*
 * Gatherer whose value is the largest data point seen, with the minimum, maximum and data-point
 * count kept in an unsynchronized HCSaturatingCounter engine. Two static instancers, one for each
 * consume-on-read setting, share a placeholder engine and act only as factories.
 * getSharedElementInstance makes a real instance with its own engine and the same flag. Data
 * points arrive through setValue and combineValue, through increase and decrease (current value
 * plus or minus one), and through merge, which uses add or forceAdd.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.IGathererElement;
import com.dorratra.introscope.agent.trace.cas.ISharedElement;

public class SaturationGathererWrapper extends MetricGathererWrapper {
    private static final SaturationGathererWrapper kConsumedInstancer = new SaturationGathererWrapper(true);
    private static final SaturationGathererWrapper kNonConsumedInstancer = new SaturationGathererWrapper(false);

    public static SaturationGathererWrapper getFactory(boolean shouldBeConsumed) {
        if (shouldBeConsumed) {
            return kConsumedInstancer;
        } else {
            return kNonConsumedInstancer;
        }
    }

    /**
     * Shared by both instancers, so their values are common; only instances from
     * getSharedElementInstance own separate engines.
     */
    private static final HCSaturatingCounter kNullEngine = new HCSaturatingCounter();
    private final HCSaturatingCounter engine;

    private SaturationGathererWrapper(boolean shouldBeConsumedOnRead) {
        this(shouldBeConsumedOnRead, true);
    }

    private SaturationGathererWrapper(boolean shouldBeConsumedOnRead, boolean isOnlyInstancer) {
        super(shouldBeConsumedOnRead);
        // instancers share one engine; real instances get their own
        this.engine = isOnlyInstancer ? kNullEngine : new HCSaturatingCounter();
    }

    public void setValue(long value) {
        getEngine().setValueUnsync(value);

    }

    public long getValue() {
        return getEngine().getValue();
    }

    private HCSaturatingCounter getEngine() {
        return engine;
    }

    // forbid getting instances of base engine
    public IGathererElement getInstance() {
        // Returns null; real instances come from getSharedElementInstance.
        return null;
    }

    public final ISharedElement getSharedElementInstance() {
        return new SaturationGathererWrapper(shouldBeConsumendOnRead(), false);
    }

    public long getCount() {
        return getEngine().fCount;
    }

    public long getMaximum() {
        return getEngine().fMaximum;
    }

    public long getMinimum() {
        return getEngine().fMinimum;
    }

    protected void specificCombine(ISharedElement offered) {
        // Uses add, which ignores an offered element whose count is 0. The forced path below uses
        // forceAdd, which merges it anyway.
        getEngine().add(offered.getValue(), offered.getCount(), offered.getMinimum(), offered.getMaximum());
    }

    protected void forceSpecificCombine(ISharedElement offered) {
        getEngine().forceAdd(offered.getValue(), offered.getCount(), offered.getMinimum(), offered.getMaximum());
    }

    public void reset() {
        getEngine().reset();
    }

    public void combineValue(long i) {
        getEngine().addInstance(i);
    }

    private static class HCSaturatingCounter {
    	long fValue;
        long fCount;
        long fMinimum;
        long fMaximum;

        public HCSaturatingCounter() {
            // just default initalization
        }

        /**
         * Combines another counter's data; does nothing when it has no data points.
         * 
         * @param delta
         * @param count
         * @param otherMinimum
         * @param otherMaximum
         */
        public void add(long delta, long count, long otherMinimum, long otherMaximum) {
        	// A count of 0 means the other counter has no data points, so this one is left
        	// unchanged.
        	if (count == 0) {return;}
        	forceAdd(delta, count, otherMinimum, otherMaximum);
        }
        
        /**
         * Example on an empty counter: forceAdd(5, 2, 3, 7) gives value 5, minimum 3, maximum 7
         * and count 2. Then forceAdd(4, 1, 1, 9) keeps value 5 and gives minimum 1, maximum 9 and
         * count 3. With count 0 the fields are set but fCount stays 0, so the next data point
         * overwrites them.
         */
        public void forceAdd(long delta, long count, long otherMinimum, long otherMaximum) {
            if (fCount == 0) {
                fValue = delta;
            } else if (delta > fValue) {
                fValue = delta;
            }

            if (fCount == 0 || otherMinimum < fMinimum) {
                fMinimum = otherMinimum;
            }
            
            // The bounds are widened to include fValue, so the value always lies between the
            // minimum and the maximum.
            if(fValue < fMinimum) {
            	fMinimum = fValue;
            }

            if (fCount == 0 || otherMaximum > fMaximum) {
                fMaximum = otherMaximum;
            }
            
            if(fValue > fMaximum) {
            	fMaximum = fValue;
            }

            this.incrementDataPointCountNonSync(count);
        }

        public void reset() {
            fValue = 0;
            fCount = 0;
            fMinimum = 0;
            fMaximum = 0;
        }

        public HCSaturatingCounter getBookmark() {
            // Copies all four fields into a new counter, so later changes to this one do not alter
            // the copy.
            HCSaturatingCounter result = new HCSaturatingCounter();
            result.fCount = this.fCount;
            result.fValue = this.fValue;
            result.fMinimum = this.fMinimum;
            result.fMaximum = this.fMaximum;
            return result;
        }

        public long getValue() {
            return fValue;
        }

        public long getMinimum() {
            return fMinimum;
        }

        public long getMaximum() {
            return fMaximum;
        }

        protected void directSetIntMinimum(long minimum) {
            fMinimum = minimum;
        }

        protected void directSetIntMaximum(long maximum) {
            fMaximum = maximum;
        }

        public void addInstance(long delta) {
            setValueUnsync(delta);
        }

        void setValueUnsync(long value) {
            // Example: the values 3, 8 and 5 give a value of 3, then 8, then 8, with minimum 3,
            // maximum 8 and count 3.
            fValue = (fCount == 0) ? value : Math.max(fValue, value);
            syncSinglePointBounds(value);
            incrementDataPointCountNonSync();
        }

        /**
         * Widens the minimum and maximum to include the value; the first data point sets both.
         * 
         * @param value
         */
        protected void syncSinglePointBounds(long value) {
            // fCount is checked before it is incremented, so the first data point sets both bounds
            // to its value.
            if (fCount > 0) {
                if (value > fMaximum) {
                    fMaximum = value;
                }
                if (value < fMinimum) {
                    fMinimum = value;
                }
            } else {
                fMinimum = value;
                fMaximum = value;
            }
        }

        protected final void incrementDataPointCountNonSync() {
            fCount++;
        }

        protected final void incrementDataPointCountNonSync(long deltaCount) {
            fCount += deltaCount;
        }

        public String toString() {
            // Field order is value;count;maximum;minimum.
            return fValue + ";" + fCount + ";" + fMaximum + ";" + fMinimum;
        }

    }

    /**
     * Decrease and increase record the current value minus or plus one as a new data point.
     */
    @Override
    protected void decrease() {
        // The value keeps the maximum seen, so a decrease from 8 records 7 and the value stays 8.
        // An increase from 8 records 9. On an empty engine a decrease records -1 and the value
        // becomes -1.
        getEngine().addInstance(getEngine().getValue() - 1);
    }

    @Override
    protected void increase() {
        getEngine().addInstance(getEngine().getValue() + 1);
    }

    @Override
    public String toString() {
        return super.toString() + ";" + getEngine().toString();
    }

	@Override
	public void resetMinMax() {
		// fValue is left as is, but with the count at 0 the next data point replaces the value and
		// both bounds.
		getEngine().fMinimum = 0L;
		getEngine().fMaximum = 0L;
		getEngine().fCount = 0L;
	}

}

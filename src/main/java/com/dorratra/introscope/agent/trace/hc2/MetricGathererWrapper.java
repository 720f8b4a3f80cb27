/*
 * Base for shared gatherer elements that combine metric values and keep the earliest start
 * timestamp seen. Subclasses supply the value engine through the abstract combine, value and
 * increase or decrease hooks. merge chooses the forced or regular combine from the consume-on-read
 * flag and then folds in the other element's start time. Every combineTime, increase and decrease
 * variant only ever lowers startTimestamp.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.IGathererElement;
import com.dorratra.introscope.agent.trace.cas.ISharedElement;

public abstract class MetricGathererWrapper implements ISharedElement {
    public static int kRead = 2;
    public static int kDirty = 1;
    public static int kStandBy = 0;
    /**
     * Long.MAX_VALUE means no start time yet, so the first real time passed to any combine always
     * replaces it.
     */
    private long startTimestamp = Long.MAX_VALUE;

    private volatile boolean fIsRead = false;

    private final boolean fShouldBeConsumedOnRead;

    protected MetricGathererWrapper(boolean shouldBeConsumedOnRead) {
        fShouldBeConsumedOnRead = shouldBeConsumedOnRead;
    }

    public void merge(IGathererElement offered) {
        // The cast throws ClassCastException if the offered element is not a
        // MetricGathererWrapper.
        MetricGathererWrapper other = (MetricGathererWrapper) offered;
        // Elements not consumed on read use the forced combine. In SaturationGathererWrapper that
        // combine merges even an element with zero data points.
        if (!fShouldBeConsumedOnRead) {
            forceSpecificCombine(other);
        } else {
            specificCombine(other);
        }
        combineTime(other.startTimestamp);
    }

    public final void combineTime(long wallClockStartTime) {
        if (wallClockStartTime < startTimestamp)
            startTimestamp = wallClockStartTime;
    }

    /**
     * endTime does not change any state; only a smaller startTime lowers the timestamp.
     */
    public final void combineTime(long endTime, long startTime) {
        if (startTime < startTimestamp)
            startTimestamp = startTime;
    }

    public final void combineTime(MetricGathererWrapper offered) {
        if (offered.startTimestamp < startTimestamp)
            startTimestamp = offered.startTimestamp;
    }

    protected abstract void specificCombine(ISharedElement offered);

    protected abstract void forceSpecificCombine(ISharedElement offered);

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public long getStartTimestamp() {
        return this.startTimestamp;
    }

    public long getEndTimestamp() {
        // End times are not tracked, so this is 0 regardless of what was combined.
        return 0L;
    }

    public abstract long getValue();

    public abstract long getMaximum();

    public abstract long getMinimum();

    public abstract long getCount();

    public abstract void reset();

    public abstract void combineValue(long value);

    public ISharedElement getThreadSafeBookmark() {
        // The bookmark is a new element from getSharedElementInstance and not a copy of this one's
        // values. In SaturationGathererWrapper it starts with an empty engine.
        return getSharedElementInstance();
    }

    public boolean shouldBeConsumendOnRead() {
        return fShouldBeConsumedOnRead;
    }

    protected abstract void increase();

    protected abstract void decrease();

    /**
     * The timestamped variants run the subclass hook first and then lower startTimestamp the same
     * way combineTime does.
     */
    public final void decrease(long startTime) {
        decrease();
        if (startTime < startTimestamp)
            startTimestamp = startTime;
    }

    public final void increase(long startTime) {
        increase();
        if (startTime < startTimestamp)
            startTimestamp = startTime;
    }

    public final void increase(long endTime, long startTime) {
        increase();
        if (startTime < startTimestamp)
            startTimestamp = startTime;
    }

    public final void decrease(long endTime, long startTime) {
        decrease();
        if (startTime < startTimestamp)
            startTimestamp = startTime;
    }
}

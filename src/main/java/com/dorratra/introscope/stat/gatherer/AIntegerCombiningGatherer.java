/*
 * Integer specialization of the combining gatherer. It accepts only IntegerTimeslicedValue
 * aggregates, and each harvest packs the subclass's current value, minimum, maximum and data-point
 * count into an IntegerTimeslicedValue for the slice. Subclasses supply the value accessors and
 * raw bound setters, and call the two bound-sync helpers to keep the slice's minimum and maximum
 * current.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;

public abstract class AIntegerCombiningGatherer extends ACombiningGatherer {
    protected AIntegerCombiningGatherer(int eseTypeCookie,
            long gatherStartTimestampInMillis) {
        super(eseTypeCookie, gatherStartTimestampInMillis);
    }

    protected ATimeslicedValue doCombiningHarvest(
            long endOfHarvestTimestampInMillis, BlameStackSnapshot blameStack) {
        // A slice with no accepted data yields an absent value covering start to harvest end,
        // without reading the subclass's value or bounds.
        if (isDataAbsent()) {
            return new IntegerTimeslicedValue(getESETypeCookie(),
                    getStartTimestampInMillis(),
                    endOfHarvestTimestampInMillis, blameStack, true);
        }

        return new IntegerTimeslicedValue(getESETypeCookie(),
                getStartTimestampInMillis(), endOfHarvestTimestampInMillis,
                blameStack, getDataPointCount(), false, getIntValue(),
                getIntMinimum(), getIntMaximum());
    }

    protected final void doAcceptAggregateTimeslicedValue(
            IMetricDataValue newAggregateValue) throws IncompatibleTypesException {
        try {
            // A value of any other class fails the cast and is rethrown as
            // IncompatibleTypesException naming its text and class; if its toString itself throws,
            // "Unknown" is used instead.
            doAcceptAggregateIntegerTimeslicedValue((IntegerTimeslicedValue) newAggregateValue);
        } catch (ClassCastException cce) {
            String classNameOrValue;
            try {
                classNameOrValue = newAggregateValue.toString();
            } catch (Throwable t) {
                classNameOrValue = "Unknown";
            }

            throw new IncompatibleTypesException("Failed to cast the object: "
                    + classNameOrValue + " (of type: "
                    + newAggregateValue.getClass()
                    + ") to an IntegerTimeslicedValue", cce);
        }
    }

   protected abstract void doAcceptAggregateIntegerTimeslicedValue(
         IntegerTimeslicedValue newAggregate);

    public abstract int getIntValue();

    public abstract int getIntMinimum();

    public abstract int getIntMaximum();

    protected abstract void directSetIntMinimum(int newValue);

    protected abstract void directSetIntMaximum(int newValue);

    // Shared minimum and maximum bookkeeping for integer combining gatherers:
    // -if this is the first data point of the timeslice, take the bounds
    // directly from the new value
    // -otherwise raise the maximum and lower the minimum where the new value
    // exceeds them
    protected void syncSinglePointBounds(int value) {
        if (isFirstDataPoint()) {
            directSetIntMaximum(value);
            directSetIntMinimum(value);
        } else {
            if (value > getIntMaximum()) {
                directSetIntMaximum(value);
            }
            if (value < getIntMinimum()) {
                directSetIntMinimum(value);
            }
        }
    }

    /**
     * Works like syncSinglePointBounds but widens by the aggregate's own range. It must run before
     * the data-point count is incremented, or the first aggregate would be compared with stale
     * bounds. For example, a first aggregate of 5..9 sets 5..9, and a next one of 3..7 gives 3..9.
     */
    protected void syncAggregateBounds(IntegerTimeslicedValue newAggregate) {
        if (isFirstDataPoint()) {
            directSetIntMaximum(newAggregate.getMaximum());
            directSetIntMinimum(newAggregate.getMinimum());
        } else {
            if (newAggregate.getMaximum() > getIntMaximum()) {
                directSetIntMaximum(newAggregate.getMaximum());
            }
            if (newAggregate.getMinimum() < getIntMinimum()) {
                directSetIntMinimum(newAggregate.getMinimum());
            }
        }
    }
}

package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.StringTimeslicedValue;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the Gatherer for "every event" string Gatherers. It keeps the most
 * recent strings received (at most {@link #kAccumulatedStringsLimit}) and
 * harvests each of them as a separate value. After a reset, the kept strings
 * are cleared on the next insert.
 */
public class StringEveryEventGatherer extends AEveryEventGatherer
{
	// KEY: watch out for non-primitive objects as they should not be kept
	// for long periods!
	private List fAccumulatedStrings;
	/**
	 * Set by a reset; the stored strings stay there for harvesting until the next insert clears
	 * them.
	 */
	private boolean fClearStringsOnNextInsert;
    /**
     * The list never holds more than this many strings; at the limit the oldest is dropped before
     * the new one is added.
     */
    public static final int kAccumulatedStringsLimit = 5;

	/**
	 * Creates an empty gatherer.
	 * @param typeCookie 
     * @param startTimestamp
	 */
	public StringEveryEventGatherer(int typeCookie, long startTimestamp) {
		super(typeCookie, startTimestamp);
		this.fAccumulatedStrings = new ArrayList(kAccumulatedStringsLimit); 
	}

	/**
	 * Add the received string value directly into this gatherer.
	 * 
	 * <B>KEY IMPLEMENTATION DETAIL:</B> This method is synchronized to permit
	 * the general guarantee of exclusion within a single gatherer.
     * 
     * @param newString
	 */
	public synchronized void addString(String newString) {

		// The list is cleared or trimmed before the add, so it never goes past the limit, even for
		// a moment.
		this.clearOnInsert();
		
		// Add to the accumulation.
		this.fAccumulatedStrings.add(newString);

		// If we didn't throw, then data recv'd:
		this.noteDataIsPresent();
		// Data is marked present only after the add succeeds, so an exception while adding leaves
		// the gatherer marked as holding no data.
		this.newDataPointsReceived();
	}
	
	/**
	 * Harvests one value per accumulated string, or a single value without
	 * a string when none are accumulated.
	 */
	protected ATimeslicedValue[] doHarvestEveryEventArray(
			long when, BlameStackSnapshot blameStack) {
		ATimeslicedValue resultArray[];

		// If aggregate state's empty, then we have to send any appropriate
		// absent datapoints
		if (this.isDataAbsent()) {
			// With no data, a single absent value is returned, not an empty array.
			resultArray = new ATimeslicedValue[1];
			resultArray[0] = new StringTimeslicedValue(
					this.getESETypeCookie(),
					getStartTimestampInMillis(),
					when,
					blameStack,
					true);
		}	
		// Otherwise, harvest each accumulated string
		else {
			// Each stored string becomes its own value with the same start and end time, oldest
			// first.
			if (this.fAccumulatedStrings.size() != 0) {
                resultArray = new ATimeslicedValue[this.fAccumulatedStrings.size()];
                for (int x=0;x<this.fAccumulatedStrings.size();x++) {
                    resultArray[x] = new StringTimeslicedValue(
                            this.getESETypeCookie(),
                            getStartTimestampInMillis(),
                            when,
                            blameStack,
                            (String)this.fAccumulatedStrings.get(x));
                }
                return resultArray;
            } else {
			
                // Data is marked present but no strings are held, so one present value without a
                // string is reported.
                resultArray = new ATimeslicedValue[1];
                resultArray[0] = new StringTimeslicedValue(
                        this.getESETypeCookie(),
                        getStartTimestampInMillis(),
                        when,
                        blameStack,
                        false);
            }
		}	
		
		
		return resultArray;
	}		

	/**
	 * Linker-satisfiable method, implement any event-style reset.
	 * In this concrete implementation of an every event counter
	 * tracking Strings, we need to know that it was reset 
	 * so we can empty our Strings list on the next insert.
     * 
     * @param when
	 */
	protected void doResetEveryEventGatherer(long when) {
		// The strings are not cleared here, so a harvest after a reset still sees them until a new
		// string comes in.
		this.fClearStringsOnNextInsert = true;
	}

	/**
	 * Linker-satisfiable method, implement any event-style reinitialization.
	 */
	protected void doReinitialize() {
		// No implementation
	}

	private void clearOnInsert() {
	  	//Clear the strings or remove the oldest
		if (this.fClearStringsOnNextInsert) {
			this.fClearStringsOnNextInsert = false;

            this.fAccumulatedStrings.clear();
        } else if (this.fAccumulatedStrings.size() >= kAccumulatedStringsLimit) {
            // Removing index 0 shifts the rest, which costs little because the list holds at most
            // five entries.
            this.fAccumulatedStrings.remove(0);
        }
        
	}
	
	protected void doAcceptAggregateTimeslicedValue(IMetricDataValue value)
			throws IncompatibleTypesException {
		// Add the received string; values without data points are ignored.
		if (value.getDataPointCount() != 0) {
			// The cast check runs only for values that carry data points, so an empty value of the
			// wrong type is ignored and raises no error.
			StringTimeslicedValue stringValue = StringTimeslicedValue.checkedCast(value);
			this.addString(stringValue.getString());
		}
	}

}

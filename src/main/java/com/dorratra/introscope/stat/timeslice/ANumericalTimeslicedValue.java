package com.dorratra.introscope.stat.timeslice;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

/**
 * Base for timesliced values that also carry a minimum and maximum. Callers read them through the
 * long, Number or double accessors without knowing the concrete type.
 */
public abstract class ANumericalTimeslicedValue extends ATimeslicedValue {

    private static final long serialVersionUID = 3829464707201367433L;

    protected ANumericalTimeslicedValue(int typeCookie, long startTimestamp, long stopTimestamp, BlameStackSnapshot blameStack, long dataPointCount, boolean dataIsAbsent) {
        super(typeCookie, startTimestamp, stopTimestamp, blameStack, dataPointCount, dataIsAbsent);
    }

    protected ANumericalTimeslicedValue() {
    }

    /**
     * A null argument casts without error and is returned as null. Only a non-numerical value
     * makes this throw IncompatibleTypesException.
     */
    public static ANumericalTimeslicedValue checkedCastToNumericalValue(IMetricDataValue abstractValue) throws IncompatibleTypesException {        
        try {
            return (ANumericalTimeslicedValue) abstractValue;
        } catch (ClassCastException cce) {
            throw new IncompatibleTypesException(
                "Failed to cast the object: " + abstractValue + 
                " to an ANumericalTimeslicedValue", cce);
        }
    }
    
    /** get the minimum value of the timesliced object as a long
     * 
     * @return the minimum value of the timesliced object as a long 
     */ 
	public abstract long getMinimumAsLong();
	
	/** get the value of the timesliced object as a long
	 * 
     * @return the value of the timesliced object as a long 
	 */ 
	public abstract long getValueAsLong();
	
	/** get the maximum value of the timesliced object as a long
	 * 
	 * @return the maximum value of the timesliced object as a long 
	 */ 
	public abstract long getMaximumAsLong();
	
	/** get the Value of the timesliced object Wrapped in a Number object
	 * 
	 * @return The value wrapped in the appropriate type. 
	 */ 
	public abstract Number getValueWrapper();
	
    /** get the minimum Value of the timesliced object Wrapped in a Number object
     * 
     * @return The value wrapped in the appropriate type. 
     */ 
	public abstract Number getMinimumWrapper();
	
    /** get the maximum Value of the timesliced object Wrapped in a Number object
	 * 
	 * @return The value wrapped in the appropriate type. 
	 */ 
	public abstract Number getMaximumWrapper();
	
	
    /**
     * Gets the value as a double.
     * @param defaultValue The default value.
     * @return double rep
     */
	public final double getValueAsDouble(double defaultValue) {
	    // A hole returns the caller's default instead of the stored value, so stored zeros are
	    // never reported for missing data.
	    if (dataIsAbsent())
	        return defaultValue;
	    else
	        return doGetNumericalValueAsDouble(defaultValue);
    }

	/**
	 * Gets the max value as a double.
	 * @param defaultValue The default value.
	 * @return double rep
	 */
	public final double getMaxAsDouble(double defaultValue) {
	    // Same hole rule as getValueAsDouble. The stored maximum of a hole is not reported.
	    if (dataIsAbsent())
	        return defaultValue;
	    else
	        return doGetNumericalMaxAsDouble(defaultValue);
    }

	/**
	 * Gets the min value as a double.
	 * @param defaultValue The default value.
	 * @return min rep. 
	 */
	public final double getMinAsDouble(double defaultValue) {
	    // Same hole rule as getValueAsDouble. The stored minimum of a hole is not reported.
	    if (dataIsAbsent())
	        return defaultValue;
	    else
	        return doGetNumericalMinAsDouble(defaultValue);
    }
	
	/**
	 * Derived classes MUST implement this instead of getValueAsDouble
	 */
	protected abstract double doGetNumericalValueAsDouble(double defaultValue);

	/**
	 * Derived classes MUST implement this instead of getMaxAsDouble
	 */
	protected abstract double doGetNumericalMaxAsDouble(double defaultValue);
	
	/**
	 * Derived classes MUST implement this instead of getMinAsDouble
	 */
	protected abstract double doGetNumericalMinAsDouble(double defaultValue);
	
}

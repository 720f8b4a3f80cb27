package com.dorratra.introscope.stat.timeslice;

import com.dorratra.introscope.spec.metric.TypeInquisitor;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.wilyassert.Assertion;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/** An abstract base class for the timesliced values we store. 
 *  
 * We hold the type, the timeslice interval and the data point count;
 * derived classes hold the value itself.
 *  
 * @see LongTimeslicedValue
 * @see IntegerTimeslicedValue
 * @see StringTimeslicedValue
 * 
 */
public abstract class ATimeslicedValue implements Externalizable, IMetricDataValue {

    private static final long serialVersionUID = -5118661875535113365L;

    private int fTypeCookie;

    /** the start timestamp in milliseconds, truncated to whole seconds.
     */ 
    private long fStartTimestampInMillis;
    
    
    /** the stop timestamp in milliseconds, truncated to whole seconds.
     */ 
    private long fStopTimestampInMillis;
    
    private BlameStackSnapshot fBlameStackSnapshot;


    private long fDataPointCount;

    
    // A value is absent (a hole) if the absence flag is set, or if its data
    // point count is 0 and its type treats a zero count as a hole.
    // See TypeInquisitor.isTreatZeroCountAsHole(int) for the rule.  
    private boolean fDataIsAbsent;
    /**
     * This flag is derived from the type cookie rather than serialized. readExternalData derives it
     * again from the type cookie it reads.
     */
    private boolean fTreatZeroAsHole;
    
    public static final boolean kDataIsAbsent = true;
    public static final boolean kDataIsPresent = false;
    
    
    /**
     * Timestamps are truncated to whole seconds here, so two values built from different
     * milliseconds within one second compare equal.
     */
    protected ATimeslicedValue(int typeCookie, 
         long startTimestamp, long stopTimestamp, 
         BlameStackSnapshot blameStack,
         long dataPointCount, boolean dataIsAbsent) {
        fTypeCookie = typeCookie;
        // Integer division truncates toward zero: 1234567 becomes 1234000. A negative input such
        // as -1500 becomes -1000, not -2000.
        fStartTimestampInMillis =  startTimestamp / 1000 * 1000;
        fStopTimestampInMillis = stopTimestamp / 1000 * 1000;
        fBlameStackSnapshot = blameStack;
        fDataPointCount = dataPointCount;
        fDataIsAbsent = dataIsAbsent;
        // This must be set after fTypeCookie is known, because dataIsAbsent() depends on it.
        fTreatZeroAsHole = TypeInquisitor.isTreatZeroCountAsHole(typeCookie);
    }
    
    /** Empty constructor for externalization.
     */
    protected ATimeslicedValue() {
    }
    
    /** get the start timestamp in milliseconds
     * of this timeslice interval
     * @return the start timestamp in milliseconds of this timeslice interval
     */
    public final long getStartTimestampInMillis() {
        return fStartTimestampInMillis;
    }
    
    /**
     * get the stop timestamp in milliseconds of this timeslice interval
     * @return the stop timestamp in milliseconds of this timeslice interval
     */
    public final long getStopTimestampInMillis() {
        return fStopTimestampInMillis;
    }
    
	/**
	 * returns the type that this value is
	 * @return the type that this value is
	 */
	public final int getType() {
		return fTypeCookie;
	}
	
	public BlameStackSnapshot getBlameStackSnapshot() {
		return fBlameStackSnapshot;
	}

	/**
	 * the number of data points that are represented by this element
	 * @return the number of data points that are represented by this element
	 */
	public final long getDataPointCount() {
		return fDataPointCount;
	}
	
	/**
	 * whether or not this has any data points.
	 * 
	 * @return true if there were data points that were used to calculate the value.
	 */
	public final boolean hasDataPoints() {
		// Any nonzero count counts as data, including a negative one.
		boolean result = false;
		if (0 != fDataPointCount)
			result = true;
		return result;
	}
    
    /** Gets the value of the object represented as a string.
     * @return the string value. 
     */
    public abstract String getValueAsString();
	
    /**
     * get the value as a double
     * @param defaultValue is the value to assign to the return if the timeslice
     * object does not refer to a numerical value.
     * @return the numerical value, if one exists. defaultValue otherwise.
     */    
    public double getValueAsDouble(double defaultValue) {
        // Non-numerical values such as strings always return the default.
        // ANumericalTimeslicedValue overrides these three methods and makes them final.
        return defaultValue;
    }

    /**
     * get the max value as a double
     * @param defaultValue is the value to assign to the return if the timeslice
     * object does not refer to a numerical value.
     * @return the numerical value, if one exists. defaultValue otherwise.
     */    
    public double getMaxAsDouble(double defaultValue) {
        return defaultValue;
    }

    /**
     * get the min value as a double
     * @param defaultValue is the value to assign to the return if the timeslice
     * object does not refer to a numerical value.
     * @return the numerical value, if one exists. defaultValue otherwise.
     */    
    public double getMinAsDouble(double defaultValue) {
        return defaultValue;
    }
    
    /**
     * This combines the stored flag with the zero-count rule. equalsDNA compares only the stored
     * flag, so two values can both be holes here and still be unequal there.
     */
    public final boolean dataIsAbsent() {
        // See comments on the member fDataIsAbsent for the rule
    		if (fDataIsAbsent ||
    				(fTreatZeroAsHole && 0 == getDataPointCount()))
    			return true;
    		else
    			return false;
    }
    
    /**
     * Values are equal only if their stored absence flags match. When both flags are set,
     * differing data point counts are ignored.
     */
    protected boolean equalsDNA(ATimeslicedValue toCompare) {
        boolean result = false;
        if (fDataIsAbsent == toCompare.fDataIsAbsent) {
	        if ((fTypeCookie == toCompare.fTypeCookie) &&
	            (fStartTimestampInMillis == toCompare.fStartTimestampInMillis) &&
	            (fStopTimestampInMillis == toCompare.fStopTimestampInMillis) &&
	            ((getDataPointCount() == toCompare.getDataPointCount()) ||
	             (fDataIsAbsent && toCompare.fDataIsAbsent)))
	                // When both absence flags are set, the data point count is ignored.
	           	result = true;
        }
        return result;
                
    }
    protected int hashCodeDNA() {
        // The count is included in the hash even when equalsDNA ignores it for two absent values.
        // Two such values with different counts can be equal yet hash differently.
        return fTypeCookie ^ (int)fStartTimestampInMillis ^ (int)fStopTimestampInMillis ^ (int)getDataPointCount();
    }
    
	public abstract boolean equals(Object o);
	public abstract int hashCode();
	
	
    public String toString() {
        return "type: 0x" + Integer.toHexString(fTypeCookie) + 
            " absent: " + dataIsAbsent()+
               " count: " + getDataPointCount()
        	   + " start: " + getStartTimestampInMillis()
        	   + " stop: " + getStopTimestampInMillis();
    }
    
    /**
     * Writes an externalized version of this object to provided stream.
     * The blame stack is not written.
     * @param stream Stream on which this object will be written.
     */
    public void write(DataOutputStream stream) throws IOException {
        // This writes only the fields. The caller must record the type cookie separately so that
        // newFromStream can pick the class.
        writeExternalData(stream);
    }

    /**
     * Reads an externalized version of this object from the provided data input,
     * using the given cookie to decide what type of ATimeslicedValue to create.
     * @param cookie Cookie used to determine what type of ATimeslicedValue to create.
     * @param inputStream Stream from which to read the data.
     * @throws IOException
     */
    public static ATimeslicedValue newFromStream(int cookie, DataInputStream inputStream) throws IOException {
    	return ATimeslicedValue.newFromStream(cookie,
    										  inputStream,
    										  BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }

    /**
     * The cookie chooses the subclass. The subclass constructor then reads the cookie from the
     * stream again and overwrites its type with that.
     */
    public static ATimeslicedValue newFromStream(int cookie, DataInputStream inputStream, BlameStackSnapshot blameStack) throws IOException {
    	if (TypeInquisitor.isInteger(cookie)) {
    		return new IntegerTimeslicedValue(inputStream, blameStack);
    	} else if (TypeInquisitor.isLong(cookie)) {
    		return new LongTimeslicedValue(inputStream, blameStack);
    	} else if (TypeInquisitor.isString(cookie)) {
    		return new StringTimeslicedValue(inputStream, blameStack);
    	} else {
    		// This is reached for any cookie that is not integer, long or string.
    		throw new IOException("unsupported type");
    	}
    }

    /**
     * Used to create new values that represent a hole in the data.
     * @param metricType Metric type of this value.
     * @param startTime timestamp for the beginning of this value.
     * @param endTime timestamp for the end of this value.
     */
    public static ATimeslicedValue createHoleValue(int metricType, 
                                           long startTime, 
                                           long endTime) {
        // This produces a value with zero count and the absence flag set, so it is a hole whatever
        // the type's zero-count rule.
        return createValue(metricType, startTime, endTime, true);
    }
    
    /**
     * Used to create new values that represent a zero data point count
     * without the absence flag set.
     * @param metricType Metric type of this value.
     * @param startTime timestamp for the beginning of this value.
     * @param endTime timestamp for the end of this value.
     */
    public static ATimeslicedValue createZeroValue(int metricType, 
                                           long startTime, 
                                           long endTime) {
        // This value is a hole only if its type treats a zero count as a hole.
        return createValue(metricType, startTime, endTime, false);    
    }
    
    /**
     * Used to create new values with a zero data point count.
     * @param metricType Metric type of this value.
     * @param startTime timestamp for the beginning of this value.
     * @param endTime timestamp for the end of this value.
     */
    private static ATimeslicedValue createValue(int metricType, 
                                           long startTime, 
                                           long endTime,
                                           boolean dataIsAbsent) {        
        if (TypeInquisitor.isInteger(metricType)) {
            return new IntegerTimeslicedValue(metricType, 
                startTime, 
                endTime, 
	            BlameStackSnapshot.kEmptyBlameStackSnapshot, 
                dataIsAbsent);
        } else if (TypeInquisitor.isLong(metricType)) {
            return new LongTimeslicedValue(metricType, 
                startTime, 
                endTime, 
	            BlameStackSnapshot.kEmptyBlameStackSnapshot, 
                dataIsAbsent);
        } else if (TypeInquisitor.isString(metricType)) {
            return new StringTimeslicedValue(metricType, 
                startTime, 
                endTime, 
                BlameStackSnapshot.kEmptyBlameStackSnapshot, 
                dataIsAbsent);
        } else {
            // An unsupported type yields null after the assertion, so callers may receive null.
            Assertion.wilyAssert("Unsupported type.");
            return null;
        }    
    }

    /**
     * This write operation is supposed to be called by all members of
     * the hierarchy.
     * @param out
     * @throws IOException
     */
    protected void writeExternalData(DataOutput out) throws IOException {
        out.writeInt(fTypeCookie);
        out.writeLong(fStartTimestampInMillis);
        out.writeLong(fStopTimestampInMillis);
        out.writeLong(fDataPointCount);
        out.writeBoolean(fDataIsAbsent);
    }

    protected void readExternalData(DataInput in, BlameStackSnapshot blameStack) throws IOException {
    	fTypeCookie = in.readInt();
        fStartTimestampInMillis = in.readLong();
        fStopTimestampInMillis = in.readLong();
        fDataPointCount = in.readLong();
        // The blame stack is not part of the stream. It comes from the caller, or is empty when
        // read through readExternal.
        fDataIsAbsent = in.readBoolean();
        fTreatZeroAsHole = TypeInquisitor.isTreatZeroCountAsHole(fTypeCookie);
        fBlameStackSnapshot = blameStack;
    }
    
    final public void writeExternal(ObjectOutput out) throws IOException {
        writeExternalData(out);
    }

    /**
     * The blame stack is always empty after standard externalization.
     */
    final public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    	readExternalData(in, BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }
    
    public static final ATimeslicedValue[] kZeroLengthTimeslicedValueArray = new ATimeslicedValue[0];
}

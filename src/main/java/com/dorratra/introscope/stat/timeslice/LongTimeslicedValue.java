package com.dorratra.introscope.stat.timeslice;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/** A specialized immutable class for timesliced values holding 
 *  long values.
 *  
 * @see ATimeslicedValue
 */
public final class LongTimeslicedValue extends ANumericalTimeslicedValue {

    public static final int kApproximateMemorySize = 80;
    private static final long serialVersionUID = -7095446909091315484L;

    private long fValue;
    
    private long fMinimum;
	private long fMaximum;
	
	/** construct the timesliced object
	 * 
	 * @param typeCookie 
     * @param startTimestamp
	 * @param stopTimestamp
	 * @param dataPointCount
	 * @param value the objects value
	 * @param minimum the minimum value
	 * @param maximum the maximum value
     */ 
	public LongTimeslicedValue(int typeCookie,  
							  long startTimestamp,
							  long stopTimestamp,
	                          BlameStackSnapshot blameStack,
							  long dataPointCount,
	                          boolean dataIsAbsent,
							  long value,
							  long minimum,
							  long maximum) {
        super(typeCookie, 
              startTimestamp, 
              stopTimestamp, 
              blameStack, 
              dataPointCount,
              dataIsAbsent);
		this.fValue = value;   
		// Same widening as in the Integer class. For example, value 10 with min 20 and max 0
		// stores min 10 and max 10.
		this.fMinimum = (value < minimum ? value : minimum);
		this.fMaximum = (value > maximum ? value : maximum); 
	}
    
    /** construct the timesliced object
     * 
     * @param typeCookie 
     * @param startTimestamp
     * @param stopTimestamp
     * @param value the objects value
     */ 
    public LongTimeslicedValue(int typeCookie,  
                              long startTimestamp,
                              long stopTimestamp,
                              BlameStackSnapshot blameStack,
                              long value) {
        this(typeCookie, 
             startTimestamp, 
             stopTimestamp, 
             blameStack, 
             (long)1,
             false,
             value,
             value,
             value);
    }

	/** construct the timesliced object
	 * 
	 * @param typeCookie the NativeUnitType that describes this object
     * @param startTimestamp
	 * @param stopTimestamp
	 */ 
	public LongTimeslicedValue(int typeCookie,  
							  long startTimestamp,
							  long stopTimestamp,
							  BlameStackSnapshot blameStack,
							  boolean dataIsAbsent) {
        this(typeCookie,
             startTimestamp,
             stopTimestamp,
             blameStack,
             (long)0, // data point count
             dataIsAbsent,
             0, // the actual value
             0, // the min value
             0  // the max value
            );
	}    
    /** 
     * 
     * @param inputStream
     * @param blameStack
     * @throws IOException
     */
    public LongTimeslicedValue(DataInputStream inputStream, BlameStackSnapshot blameStack) throws IOException {
        readExternalData(inputStream, blameStack);
    }


    /** 
     * Public no-arg constructor for externalization.
     * @see com.dorratra.introscope.stat.timeslice.ATimeslicedValue
	 */ 
	public LongTimeslicedValue() {
		super();
	}
	
    /** get the value of the timesliced object as a String
     * 
     * @return the value of the timesliced object as a String 
     */ 
    public String getValueAsString() {
        return Long.toString(getValue());
    }

    /**
     * @see ANumericalTimeslicedValue#doGetNumericalValueAsDouble
     */
    protected double doGetNumericalValueAsDouble(double defaultValue) {
        return getValue();
    }

    /**
     * @see ANumericalTimeslicedValue#doGetNumericalMaxAsDouble
     */    
    protected double doGetNumericalMaxAsDouble(double defaultValue) {
        return getMaximum();
    }

    /**    
     * @see ANumericalTimeslicedValue#doGetNumericalMinAsDouble
     */  
    protected double doGetNumericalMinAsDouble(double defaultValue) {
        return getMinimum();
    }
    
    /** get the value of the timesliced object
     * 
     * @return the value of the timesliced object 
     */ 
    public long getValue() {
        return fValue;
    }
    
    /**
     * get the minimum value of the timesliced object
     * 
     * @return the minimum value of the timesliced object 
     */ 
	public long getMinimum() {
		return fMinimum;
	}
    
	/** get the maximum value of the timesliced object
	 * 
	 * @return the maximum value of the timesliced object
	 */ 
	public long getMaximum() {
		return fMaximum;
	}
	
    /** get the minimum value of the timesliced object as a long
     * 
     * @return the minimum value of the timesliced object as a long 
     */ 
	public long getMinimumAsLong() {
		return fMinimum;
	}
	
    /** get the value of the timesliced object as a long
    * 
    * @return the value of the timesliced object
    */ 
	public long getValueAsLong() {
		return fValue;
	}
	
    /** get the maximum value of the timesliced object as a long
    * 
    * @return the maximum value of the timesliced object 
    */ 	
	public long getMaximumAsLong() {
		return fMaximum;
	}

    /**
     * Performs a cast on the abstractValue object validating that
     * it can be reified as an LongTimeslicedValue.  The cast
     * IS validated because a metric value coming from the wire
     * could be unknown.  For example, you could be subscribing
     * to a specific agent metric using the name and not knowing
     * that it has been redefined to match a different type, and hence,
     * IncompatibleTypes for the construction are feasible.
     * 
     * @param abstractValue The abstract value to cast to an LongTimeslicedValue
     * @return The newly constructed value resulting from the cast.
     * @throws IncompatibleTypesException
     */
    public static LongTimeslicedValue checkedCast(IMetricDataValue abstractValue) throws IncompatibleTypesException {
        try {
            return (LongTimeslicedValue)abstractValue;
        } catch (ClassCastException cce) {
            throw new IncompatibleTypesException(
                "Failed to cast the object: " + abstractValue + 
                " to an LongTimeslicedValue", cce);
        }
    }
	
	/**
	 * @see ANumericalTimeslicedValue#getValueWrapper()
	 */ 		
    public Number getValueWrapper() {
        return new Long(getValue());
    }
	
    /**
     * @see ANumericalTimeslicedValue#getMinimumWrapper()
     */
    public Number getMinimumWrapper() {
        return new Long(getMinimum());
    }
    
    /**
     * @see ANumericalTimeslicedValue#getMaximumWrapper()
     */  
    public Number getMaximumWrapper() {
        return new Long(getMaximum());
    }
    
    public int hashCode() {
        // Only the low 32 bits of the long value enter the hash.
        return hashCodeDNA() ^ (int)fValue;
	}
    
	public boolean equals(Object o) {
        if (!(o instanceof LongTimeslicedValue)) {
            return false;
        }
        LongTimeslicedValue castTarget = (LongTimeslicedValue)o;
		boolean result = equalsDNA(castTarget);
		if (result == false) {
			return false;
		}
        // Two holes are equal without comparing their value, min or max.
        if (this.dataIsAbsent() && castTarget.dataIsAbsent())
            return true;
        result =  (this.getValue() == castTarget.getValue() &&
                getMinimum() == castTarget.getMinimum() &&
                getMaximum() == castTarget.getMaximum());
		return result;
	}    
	public String toString() {
		return "LongTimeslicedValue: " + super.toString() + 
				" val: "+fValue +
				" min: "+fMinimum +
				" max: "+fMaximum;
	}

    /**
     * After the base fields, three longs follow in the order value, min, max. readExternalData
     * must mirror this order.
     */
    protected void writeExternalData(DataOutput out)  throws IOException {
        super.writeExternalData(out);
        out.writeLong(fValue);
        out.writeLong(fMinimum);
        out.writeLong(fMaximum);
    }

    protected void readExternalData(DataInput in, BlameStackSnapshot blameStack) throws IOException {
        super.readExternalData(in, blameStack);
        fValue = in.readLong();
        fMinimum = in.readLong();
        fMaximum = in.readLong();
    }
}

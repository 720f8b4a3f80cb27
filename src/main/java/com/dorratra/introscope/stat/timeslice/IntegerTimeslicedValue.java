package com.dorratra.introscope.stat.timeslice;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/** A specialized immutable class for timesliced values holding 
 *  int values.
 *  
 * @see ATimeslicedValue
 */
public final class IntegerTimeslicedValue extends ANumericalTimeslicedValue {

    /**
     * This size is only an estimate and is not used in the shown code.
     */
    public static final int kApproximateMemorySize = 64;

    private static final long serialVersionUID = -8895221953754867240L;

    private int fValue;
    
    private int fMinimum;
	private int fMaximum;
  
    
	/** construct the timesliced object
	 * 
	 * @param typeCookie
     * @param startTimestamp
	 * @param stopTimestamp
	 * @param dataPointCount
     * @param dataIsAbsent
	 * @param value the objects value
	 * @param minimum the minimum value
	 * @param maximum the maximum value
	 */ 
	public IntegerTimeslicedValue(int typeCookie,
						          long startTimestamp,
						          long stopTimestamp,
	                              BlameStackSnapshot blameStack,
						          long dataPointCount,
	                              boolean dataIsAbsent,
						          int value,
						          int minimum,
						          int maximum) {
        super(typeCookie, 
              startTimestamp, 
              stopTimestamp, 
              blameStack, 
              dataPointCount,
              dataIsAbsent);
		this.fValue = value;   
		// The minimum and maximum are widened to include the value. For example, value 5 with min
		// 7 and max 3 stores min 5 and max 5.
		this.fMinimum = (minimum <= value ? minimum : value);
		this.fMaximum = (maximum >= value ? maximum : value);
	}
	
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
    public IntegerTimeslicedValue(int typeCookie,
                                  long startTimestamp,
                                  long stopTimestamp,
    	                          BlameStackSnapshot blameStack,
                                  long dataPointCount,
                                  int value,
                                  int minimum,
                                  int maximum) {
        super(typeCookie, 
              startTimestamp, 
              stopTimestamp, 
              blameStack, 
              dataPointCount,
              false);
        this.fValue = value;   
        this.fMinimum = (minimum <= value ? minimum : value);
        this.fMaximum = (maximum >= value ? maximum : value);
    }
    
	/** construct the timesliced object
	 * 
	 * @param typeCookie
     * @param startTimestamp
	 * @param stopTimestamp
     * @param value the objects value
	 */ 
	public IntegerTimeslicedValue(int typeCookie, 
						         long startTimestamp,
						         long stopTimestamp,
                                 BlameStackSnapshot blameStack,
						         int value) {
		// A single sample gets a count of 1, and its value is also its min and max.
		this(typeCookie,
             startTimestamp, stopTimestamp,
			 blameStack,
			 (long)1, // data point count
             false,
			 value, // the actual value
			 value, // the min value
			 value  // the max value
			);
	}    
    
	/** construct the timesliced object
	 * 
	 * @param typeCookie the Cookie that describes this object
     * @param startTimestamp
	 * @param stopTimestamp
     * @param value the objects value
	 * @param dataPointCount the number of data points in this value.
	 */ 
	public IntegerTimeslicedValue(int typeCookie, 
						         long startTimestamp,
						         long stopTimestamp,
	                             BlameStackSnapshot blameStack,
							     int value,
                                 long dataPointCount
							) {
		this(typeCookie,
             startTimestamp, stopTimestamp,
			 blameStack,
			 dataPointCount,
             false,
			 value, // the actual value
			 value, // the min value
			 value  // the max value
			);
	}

	/** construct the timesliced object
	 * 
	 * @param typeCookie the Cookie that describes this object
     * @param startTimestamp
	 * @param stopTimestamp
	 */ 
	public IntegerTimeslicedValue(int typeCookie, 
						         long startTimestamp,
						         long stopTimestamp,
                                 BlameStackSnapshot blameStack,
                                 boolean dataIsAbsent) {
		// A value with zero count uses 0 for value, min and max. Readers see the default instead
		// only when dataIsAbsent() is true.
		this(typeCookie,
             startTimestamp, stopTimestamp,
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
     * @param inputStream The stream to read the data from.
     * @throws IOException
     */
    public IntegerTimeslicedValue(DataInputStream inputStream, BlameStackSnapshot blameStack) throws IOException {
        readExternalData(inputStream, blameStack);
    }

    /** 
     * Public no-arg constructor for externalization.
     * @see com.dorratra.introscope.stat.timeslice.ATimeslicedValue
	 */ 
	public IntegerTimeslicedValue() {
		super();
	}
	
    /** get the value of the timesliced object as a String
     * 
     * @return the value of the timesliced object as a String 
     */ 
    public String getValueAsString() {
        return Integer.toString(getValue());
    }


    protected double doGetNumericalValueAsDouble(double defaultValue) {
        return getValue();
    }

    protected double doGetNumericalMaxAsDouble(double defaultValue) {
        return getMaximum();
    }


    protected double doGetNumericalMinAsDouble(double defaultValue) {
        return getMinimum();
    }
    
	/** get the value of the timesliced object
	 * 
	 * @return the value of the timesliced object 
	 */ 
	public final int getValue() {
		return fValue;
	}
	
	/** get the minimum value of the timesliced object
	 * 
	 * @return the minimum value of the timesliced object 
	 */ 
	public final int getMinimum() {
		return fMinimum;
	}
	
	/** get the maximum value of the timesliced object
	 * 
	 * @return the maximum value of the timesliced object 
	 */ 
	public final int getMaximum() {
		return fMaximum;
	}
	
    /** get the minimum value of the timesliced object as a long
     * 
     * @return the minimum value of the timesliced object as a long 
     */ 
	public final long getMinimumAsLong() {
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
	public final long getMaximumAsLong() {
		return fMaximum;
	}

    /**
     * Performs a cast on the abstractValue object validating that
     * it can be reified as an IntegerTimeslicedValue.  The cast
     * IS validated because a metric value coming from the wire
     * could be unknown.  For example, you could be subscribing
     * to a specific agent metric using the name and not knowing
     * that it has been redefined to match a different type, and hence,
     * IncompatibleTypes for the construction are feasible.
     * 
     * @param abstractValue The abstract value to cast to an IntegerTimeslicedValue
     * @return The newly constructed value resulting from the cast.
     * @throws IncompatibleTypesException
     */
    public static IntegerTimeslicedValue checkedCast(IMetricDataValue abstractValue) throws IncompatibleTypesException {
        try {
            return (IntegerTimeslicedValue)abstractValue;
        } catch (ClassCastException cce) {
            throw new IncompatibleTypesException(
                "Failed to cast the object: " + abstractValue + 
                " to an IntegerTimeslicedValue", cce);
        }
    }

    /**
     * @see ANumericalTimeslicedValue#getValueWrapper()
     */         
    public Number getValueWrapper() {
        return new Integer(getValue());
    }
    
    /**
     * @see ANumericalTimeslicedValue#getMinimumWrapper()
     */
    public Number getMinimumWrapper() {
        return new Integer(getMinimum());
    }
    
    /**
     * @see ANumericalTimeslicedValue#getMaximumWrapper()
     */  
    public Number getMaximumWrapper() {
        return new Integer(getMaximum());
    }
    
    public int hashCode() {
        // The value is mixed into the hash, but min and max are not. This is consistent with
        // equals, which requires equal values.
        return hashCodeDNA() ^ fValue;
	}
    
	public boolean equals(Object o) {
        if (!(o instanceof IntegerTimeslicedValue)) {
            return false;
        }
        IntegerTimeslicedValue castTarget = (IntegerTimeslicedValue)o;
		boolean result = equalsDNA(castTarget);
		if (result == false) {
			return false;
		}
        // Two holes are equal without comparing their value, min or max.
        if (this.dataIsAbsent() && castTarget.dataIsAbsent())
            return true;
        result =  (getValue() == castTarget.getValue() &&
                getMinimum() == castTarget.getMinimum() &&
                getMaximum() == castTarget.getMaximum());
		return result;
	}    

	public String toString() {
		return "IntegerTimeslicedValue: " + super.toString() + 
				" val: "+fValue +
				" min: "+fMinimum +
				" max: "+fMaximum;
	}
    /**
     * After the base fields, three ints follow in the order value, min, max. readExternalData must
     * mirror this order.
     */
    protected void writeExternalData(DataOutput out)  throws IOException {
        super.writeExternalData(out);
        out.writeInt(fValue);
        out.writeInt(fMinimum);
        out.writeInt(fMaximum);
    }

    protected void readExternalData(DataInput in, BlameStackSnapshot blameStack) throws IOException {
        super.readExternalData(in, blameStack);
        fValue = in.readInt();
        fMinimum = in.readInt();
        fMaximum = in.readInt();
    }
}

package com.dorratra.introscope.stat.timeslice;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.adt.StringPool;
import com.dorratra.wilyassert.Assertion;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/** A specialized immutable class for timesliced values holding 
 *  String values.
 *  
 * @see ATimeslicedValue
 */
public final class StringTimeslicedValue extends ATimeslicedValue {

    public static final int kApproximateMemorySize = 64;
    
    private static final long serialVersionUID = 2342661181400697633L;

    private String fValue;
    
	/** construct the timesliced object
	 *  
	 * @param typeCookie the NativeUnitType that describes this object
     * @param startTimestamp
	 * @param stopTimestamp
	 * @param dataIsAbsent
	 */ 
	public StringTimeslicedValue(int typeCookie,  
							   long startTimestamp,
							   long stopTimestamp,
							   BlameStackSnapshot blameStack,
							   boolean dataIsAbsent) {
		// An empty value uses the empty string, which keeps truncate and writeUTF from receiving
		// null here.
		this(typeCookie,
             startTimestamp,
             stopTimestamp,
             blameStack,
			 (long)0, // data point count
             dataIsAbsent,
			 "" // value
			);
	}
	/** construct the timesliced object
	 * 
	 * @param typeCookie the NativeUnitType that describes this object
     * @param startTimestamp
	 * @param stopTimestamp
     * @param value the objects value
	 */ 
	public StringTimeslicedValue(int typeCookie,  
							   long startTimestamp,
							   long stopTimestamp,
							   BlameStackSnapshot blameStack,
    	                           String value) {
		this(typeCookie,
             startTimestamp,
             stopTimestamp,
             blameStack,
			 (long)1, // data point count
             false,
			 value // value
			);
	}	
	
	/** construct the timesliced object
	 * 
	 * @param typeCookie the NativeUnitType that describes this object
     * @param startTimestamp
	 * @param stopTimestamp
	 * @param dataPointCount
	 * @param value the objects value
	 */ 
	public StringTimeslicedValue(int typeCookie,  
							   long startTimestamp,
							   long stopTimestamp,
							   BlameStackSnapshot blameStack,
							   long dataPointCount,
							   boolean dataIsAbsent,
							   String value) {
        super(typeCookie, 
              startTimestamp, 
              stopTimestamp, 
              blameStack, 
              dataPointCount,
              dataIsAbsent);
        Assertion.wilyAssert(value != null);
       	// truncate dereferences its argument, so a null value throws NullPointerException.
       	fValue = truncate(value);
	}

    /** get the value of the timesliced object as a String
     * 
     * @return the value of the timesliced object as a String 
     */ 
    public final String getValueAsString() {
       return getString();
    }
    
    /** 
     * 
     * @param inputStream The stream to read the data from.
     * @throws IOException
     */
    public StringTimeslicedValue(DataInputStream inputStream, BlameStackSnapshot blameStack) throws IOException {
        readExternalData(inputStream, blameStack);
        Assertion.wilyAssert(fValue != null);
    }
	/** 
	 * Public no-arg constructor for externalization.
     * @see com.dorratra.introscope.stat.timeslice.ATimeslicedValue
	 */ 
	public StringTimeslicedValue() {
		super();
	}
	
	/** get the value of the timesliced object
     * 
     * @return the value of the timesliced object 
     */ 	
    public final String getString() {
        return fValue;
    }
    
    
    /**     
     * Performs a cast on the abstractValue object validating that
     * it can be reified as an StringTimeslicedValue.  The cast
     * IS validated because a metric value coming from the wire
     * could be unknown.  For example, you could be subscribing
     * to a specific agent metric using the name and not knowing
     * that it has been redefined to match a different type, and hence,
     * IncompatibleTypes for the construction are feasible.
     * 
     * @param abstractValue The abstract value to cast to an StringTimeslicedValue
     * @return The newly constructed value resulting from the cast.
     * @throws IncompatibleTypesException
     */
    public static StringTimeslicedValue checkedCast(IMetricDataValue abstractValue) throws IncompatibleTypesException {
        try {
            return (StringTimeslicedValue)abstractValue;
        } catch (ClassCastException cce) {
            throw new IncompatibleTypesException(
                "Failed to cast the object: " + abstractValue + 
                " to an StringTimeslicedValue", cce);
        }
    }
        
	public String toString() {
		return "StringTimeslicedValue: " + super.toString() + 
					" val: "+fValue;
	}
    
	public int hashCode() {
        int result = hashCodeDNA();
        if (getString() != null)
            result ^= getString().hashCode();
		return result;
	}
    
	public boolean equals(Object o) {
        if (!(o instanceof StringTimeslicedValue)) {
            return false;
        }
        StringTimeslicedValue castTarget = (StringTimeslicedValue)o;
		boolean result = equalsDNA(castTarget);
        // Unlike the numeric types, two holes must also have equal strings to be equal.
        if (result == true) {
            String ourString = getString();
            String targetString = castTarget.getString();
            if (!(ourString == null || targetString == null))
                result =  ourString.equals(targetString);
            else
                result = (ourString == targetString);
        }
		return result;
	}
    
    protected void writeExternalData(DataOutput out)  throws IOException {
        super.writeExternalData(out);
        // The string is written only when the count is nonzero. A value with a zero count but a
        // non-empty string reads back as "".
        if (StringTimeslicedValue.this.getDataPointCount() != 0)
        	out.writeUTF(fValue);
    }

    protected void readExternalData(DataInput in, BlameStackSnapshot blameStack) throws IOException {
        super.readExternalData(in, blameStack);
        String result = "";
        // This must match the write condition exactly, or the stream will fall out of step.
        if (getDataPointCount() != 0) {
            result = in.readUTF();
        }
        // Strings read from the stream are pooled, so repeated values share one instance.
        fValue = StringPool.getPooled(result);
    }
    
    /** limits string to a size that can be written out without 
     *  exceeding the maximum amount of bytes allocated for a
     *  write using modified UTF-8 encoding.
     *  
     * @param string
     * @return
     */
    private static String truncate(String string) {
        // writeUTF rejects more than 65535 encoded bytes, and a char takes at most 3 bytes in
        // modified UTF-8. Limiting to 21845 chars keeps the encoded size at or below 65535 bytes.
        if(string.length() >= kTruncationLength) {
        	string = string.substring(0, kTruncationLength);
        }
        return string;
    }
    
    /**
     * 0xFFFF / 3 = 65535 / 3 = 21845 chars.
     */
    public static final int kTruncationLength = 0xFFFF/3;
}

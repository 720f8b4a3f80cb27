/*
 * Builds composite keys from an object array plus a business id, which is -1 when none is given.
 * Equality and hashing compare the elements slot by slot, and null slots match each other.
 * Factories build arrays of one to six entries or wrap a caller's array. getEndKey derives a
 * companion key by putting a constant marker in front of a copy of the elements, so the end key is
 * one slot longer and never equals its start key.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.util.HashCodeUtils;

public class ABlameComponent implements IBlameComponent
{
	private static class NullObject 
	{
		
	}
	
	/**
	 * Shared placeholder used by hashCode in place of null slots, so every null slot contributes
	 * the same object to the hash.
	 */
	protected static final NullObject kNullObject = new NullObject();
	
    /**
     * Kept as passed, not copied: if a caller changes an array given to getArrayInstance, this
     * key's equality and hash change too.
     */
    protected final Object[] fArray;
    
    /**
     * Cached at construction; every loop and copy uses it as the element count.
     */
    protected final int fArrayLength;
    
    /**
     * Ignored by equals and hashCode, so two keys that differ only in business id are treated as
     * the same key.
     */
    protected final long fBizKey;
    
    /**
     * Marker placed in slot 0 of every end key.
     */
    protected static final String kEndKey = "ABt.e";
    
    /**
     * For a start key [a, b], this builds the array [ABt.e, a, b]. The business id is not carried
     * over, so the end key reports -1.
     */
    public static ABlameComponent getEndKey(ABlameComponent startKey)
    {
    	Object[] startArray = startKey.fArray;
    	int length = startKey.fArrayLength; 
    	Object[] arrayend = new Object[length + 1];
    	System.arraycopy(startArray, 0, arrayend, 1, length);
    	arrayend[0] = ABlameComponent.kEndKey;
    	return new ABlameComponent(arrayend);
    }
    
    /**
     * Same derivation as the static getEndKey, applied to this key.
     */
    public ABlameComponent getEndKey()
    {
    	Object[] arrayend = new Object[fArrayLength + 1];
    	System.arraycopy(fArray, 0, arrayend, 1, fArrayLength);
    	arrayend[0] = ABlameComponent.kEndKey;
    	return new ABlameComponent(arrayend);
    }
    
    /**
     * A null array throws NullPointerException when its length is read.
     */
    protected ABlameComponent(final Object[] array, final long bizKey)
    {
    	fArray = array;
    	fArrayLength = array.length;
    	fBizKey = bizKey;
    }
    
    protected ABlameComponent(final Object[] array)
    {
    	this(array, -1);
    }
    
    public static ABlameComponent getArrayInstance(final Object[] array, final long bizKey)
    {
    	ABlameComponent result = new ABlameComponent(array, bizKey);
    	return result;
    }
    
    public static ABlameComponent getArrayInstance(final Object[] array)
    {
        return getArrayInstance(array, -1);
    }
    
    public static ABlameComponent getInstance(final Object param1)
    {
        Object[] array = new Object[1];
        array[0] = param1;
        ABlameComponent result = new ABlameComponent(array);
        return result;
    }
    
    public static ABlameComponent getInstance(final Object param1, final Object param2)
    {
        Object[] array = new Object[2];
        array[0] = param1;
        array[1] = param2;
        ABlameComponent result = new ABlameComponent(array);
        return result;
    }
    
    public static ABlameComponent getInstance(final Object param1, final Object param2, final Object param3)
    {
		Object[] array = new Object[3];
		array[0] = param1;
		array[1] = param2;
		array[2] = param3;
		ABlameComponent result = new ABlameComponent(array);
		return result;
    }
    
    public static ABlameComponent getInstance(final Object param1, final Object param2, final Object param3, final Object param4)
    {
		Object[] array = new Object[4];
		array[0] = param1;
		array[1] = param2;
		array[2] = param3;
		array[3] = param4;
		ABlameComponent result = new ABlameComponent(array);
		return result;
    }
    
    public static ABlameComponent getInstance(final Object param1, final Object param2, final Object param3, final Object param4, final Object param5)
    {
		Object[] array = new Object[5];
		array[0] = param1;
		array[1] = param2;
		array[2] = param3;
		array[3] = param4;
		array[4] = param5;
		ABlameComponent result = new ABlameComponent(array);
		return result;
    }
    
    public static ABlameComponent getInstance(final Object param1, final Object param2, final Object param3, final Object param4, final Object param5, final Object param6)
    {
		Object[] array = new Object[6];
		array[0] = param1;
		array[1] = param2;
		array[2] = param3;
		array[3] = param4;
		array[4] = param5;
		array[5] = param6;
		ABlameComponent result = new ABlameComponent(array);
		return result;
    }
    
    public boolean equals(final Object other)
    {
		if (other == null)
		{
			return false;
		}
		
		if (!(other instanceof ABlameComponent))
		{
			return false;
		}
		
		Object[] otherArray = ((ABlameComponent) other).fArray;
		
		// A length mismatch settles the result before any element is compared; this is also what
		// keeps a key unequal to its longer end key.
		if (otherArray.length != this.fArrayLength)
		{
			return false;
		}
		
		for (int i=0;i<this.fArrayLength;i++)
		{
			Object mine = this.fArray[i];
			Object theirs = otherArray[i];
			// Two null slots count as equal, while a null slot against a non-null one does not.
			if (mine == null)
			{
				if (theirs != null)
				{
					return false;
				}
			}
			else
			{
				// The element's own equals decides the match, so element types that define value
				// equality make keys built from distinct but equal objects match.
				if (!mine.equals(theirs))
				{
					return false;
				}
			}
		}
		
		return true;
    }
    
    
    public int hashCode()
    {
        int code = 17;
        for (int i=0;i<this.fArrayLength;i++)
        {
            Object object = fArray[i];
            if (object == null)
            {
                // Substituting the shared placeholder gives the accumulator a non-null object
                // while keeping null slots consistent with equals.
                object = kNullObject;
            }
            code = HashCodeUtils.unsafeAccumulateHashCode(code, object);
        }
        return code;
    }
    
    /**
     * Produces for example "[a, null, b]": nulls print as "null", and entries are separated by ",
     * " only between elements.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer(128);
        sb.append("[");
        for (int i=0;i<this.fArrayLength;i++)
        {
        	sb.append(this.fArray[i]);
        	if (i < this.fArrayLength -1)
        	{
            	sb.append(", ");
        	}
        }
        return sb.append("]").toString();
    }
    
    /**
     * Returns -1 for any key built without an explicit business id.
     */
    public long getBizId()
    {
    	return this.fBizKey;
    }
}

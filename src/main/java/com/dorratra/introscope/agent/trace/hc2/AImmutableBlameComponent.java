/*
 * Blame component whose hash is computed once at construction and whose equality is identity only,
 * so two instances holding equal elements are distinct keys. Factories wrap one or two values or a
 * caller's array. getImmutableEndKey prepends the same end marker as the parent and keeps the
 * identity semantics.
 */
package com.dorratra.introscope.agent.trace.hc2;

public class AImmutableBlameComponent extends ABlameComponent
{
	/**
	 * Because this is computed once, later changes to the wrapped array no longer affect the hash.
	 */
	final int hashcode;
	
	protected AImmutableBlameComponent(final Object[] array)
	{
		super(array);
		// Calls the parent's element-wise hash explicitly. A plain hashCode() call here would
		// dispatch to this class's override and return the field, which is still 0.
		this.hashcode = super.hashCode();
	}
		
	public static ABlameComponent getImmutableInstance(final Object param1)
	{
		Object[] array = new Object[1];
		array[0] = param1;
		AImmutableBlameComponent result = new AImmutableBlameComponent(array);
		return result;
	}
	
	public static ABlameComponent getImmutableInstance(final Object param1, final Object param2)
	{
		Object[] array = new Object[2];
		array[0] = param1;
		array[1] = param2;
		AImmutableBlameComponent result = new AImmutableBlameComponent(array);
		return result;
	}
	
	public static ABlameComponent getImmutableArrayInstance(final Object[] array)
	{
		AImmutableBlameComponent result = new AImmutableBlameComponent(array);
		return result;
	}
	
	public ABlameComponent getImmutableEndKey()
	{
		Object[] arrayend = new Object[super.fArrayLength + 1];
    	System.arraycopy(super.fArray, 0, arrayend, 1, super.fArrayLength);
    	arrayend[0] = ABlameComponent.kEndKey;
    	AImmutableBlameComponent result = new AImmutableBlameComponent(arrayend);
    	return result;
	}
	
	/**
	 * Equality is by identity only, so instances from two separate factory calls never match, even
	 * with equal elements.
	 */
	public boolean equals(final Object b)
	{
		if (b == this)
		{
			return true;
		}
		return false;
	}
	
	public int hashCode()
	{
		return this.hashcode;
	}	
	
	/**
	 * The "immutable" prefix tells these keys apart from parent instances in output such as
	 * "immutable[a, b]".
	 */
	public String toString()
    {
        StringBuffer sb = new StringBuffer(128);
        sb.append("immutable[");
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
}

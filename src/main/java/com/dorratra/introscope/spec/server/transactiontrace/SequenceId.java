/*
 * Represents a hierarchical id whose levels are separated by ':', such as "1:2:3", and orders such
 * ids numerically, level by level. It also derives child ids for outgoing calls by appending a
 * counter. The parsed int levels are cached on first use.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

public class SequenceId implements Comparable 
{
	private String sequenceVal = "1";
	private int outgoingLevel = 0;
	private int[] compareArray = null;
	private String levelSeparator = ":";
	
	public SequenceId()
	{
		super();
	}
	
	/**
	 * Levels are compared from index 1, so the first level plays no part. When the shared levels
	 * are equal, the shorter id sorts first, so "1:2" comes before "1:2:1". "1:10" sorts after
	 * "1:9" because levels compare as ints.
	 */
	public int compareTo(Object toCompare)
	{
		int[] compare1 = getComparable();
		int[] compare2 = ((SequenceId)toCompare).getComparable();
		
		for (int i = 1;i < compare1.length && i < compare2.length;i++)
		{
			if (compare1[i] > compare2[i])
			{
				return 1;
			}else if (compare1[i] < compare2[i])
			{
				return -1;
			}
		}
		
		if (compare1.length > compare2.length)
		{
			return 1;
		}else if (compare1.length < compare2.length)
		{
			return -1;
		}else
		{
			return 0;
		}
	}
	
	/**
	 * Equality follows compareTo, not the raw string.
	 */
	public boolean equals(Object equalTo)
	{
		if (equalTo == null)
			return false;
		
		if (compareTo(equalTo) == 0)
		{
			return true;
		}else
		{
			return false;
		}
	}
	
	public int hashCode()
	{
		return sequenceVal.hashCode();
	}
	
	public SequenceId(String p_initialValue)
	{
		this.sequenceVal = p_initialValue;
	}
	
	public String getSequenceIdOutgoingFormat() 
	{
		String outgoingSequenceId = sequenceVal + levelSeparator + outgoingLevel;
		return outgoingSequenceId;
	}

	public String getOutgoingSequenceId() 
	{
		// Pre-increments the counter, so a fresh id "1" returns "1:1" and then "1:2";
		// getCurrentOutgoingSequenceId repeats the last one.
		String outgoingSequenceId = sequenceVal + levelSeparator + ++outgoingLevel;
		return outgoingSequenceId;
	}

	public String getCurrentOutgoingSequenceId() 
	{
		String outgoingSequenceId = sequenceVal + levelSeparator + outgoingLevel;
		return outgoingSequenceId;
	}
	
	public void incrementOutgoingLevel() 
	{
		outgoingLevel = outgoingLevel + 1;
	}
	
	public String getSequenceId()
	{
		return sequenceVal;
	}
	
	/**
	 * A non-numeric level throws NumberFormatException. The result is cached in compareArray,
	 * which stays valid because sequenceVal is set only in the constructors.
	 */
	int[] createComparable() throws java.lang.NumberFormatException
	{
		String[] splitable = sequenceVal.split(levelSeparator);
		
		compareArray = new int[splitable.length];
		
		for (int i = 0;i < splitable.length;i++)
		{
			compareArray[i] = Integer.parseInt(splitable[i]);
		}
		
		return compareArray;
	}
	
	int[] getComparable()
	{
		if (compareArray == null)
		{
			return createComparable();
		}else
		{
			return compareArray;
		}
	}
}

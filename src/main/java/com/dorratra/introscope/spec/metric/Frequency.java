/*
 * Interns reporting periods so that each millisecond value maps to one shared Frequency, which is
 * looked up or created under a lock on a static map. Deserialization is routed back through the
 * same lookup, so equal periods stay one object.
 */
package com.dorratra.introscope.spec.metric;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The period at which a metric is reported, in milliseconds. Instances are shared: one per period.
 */
public final class Frequency implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Holds every Frequency ever requested, keyed by millisecond count, and never removes entries.
	 * It must stay declared above kDefaultAgentFrequency: static fields initialise in order, and
	 * that constant's call needs this map to exist.
	 */
	private static final Map sFrequencies = new HashMap();

	/**
	 * The agent's own reporting period, 7.5 seconds.
	 */
	public static final Frequency kDefaultAgentFrequency = getFrequencyInMillis(7500);

	private final int fMillis;

	private Frequency(int millis)
	{
		fMillis = millis;
	}

	public static Frequency getFrequencyInMillis(int millis)
	{
		Integer key = new Integer(millis);
		synchronized (sFrequencies)
		{
			Frequency frequency = (Frequency) sFrequencies.get(key);
			if (frequency == null)
			{
				frequency = new Frequency(millis);
				sFrequencies.put(key, frequency);
			}
			return frequency;
		}
	}

	public int getFrequencyInMillis()
	{
		return fMillis;
	}

	public boolean equals(Object o)
	{
		return o instanceof Frequency && ((Frequency) o).fMillis == fMillis;
	}

	public int hashCode()
	{
		return fMillis;
	}

	public String toString()
	{
		return fMillis + " ms";
	}

	/**
	 * Replaces the deserialized copy with the shared instance for the same millisecond count.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		return getFrequencyInMillis(fMillis);
	}
}

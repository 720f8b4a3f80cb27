/*
 * Keeps a count-style metric's value, number of data points and running minimum and maximum in a
 * nested counter engine, and every wrapper read and write goes through that engine. getFactory
 * returns one of two static instances, and these share a single placeholder engine.
 * getSharedElementInstance builds wrappers that each own a private engine, which can be filled
 * separately and folded back through specificCombine or forceSpecificCombine. None of the engine
 * methods synchronise.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.IGathererElement;
import com.dorratra.introscope.agent.trace.cas.ISharedElement;

public class CountMetricGathererWrapper extends MetricGathererWrapper
{
	/**
	 * Keeps value, count, minimum and maximum as package-visible longs; while the count is 0,
	 * forceAdd and syncSinglePointBounds take new bounds as given instead of comparing them with
	 * the old ones.
	 */
	public static class HCFluctuatingCounter
	{
		public void add (final long delta, final long count, final long otherMinimum, final long otherMaximum)
		{
			// An offered element with no data points changes nothing, so its bounds cannot widen
			// this counter's range.
			if (count == 0)
				return;

			forceAdd (delta, count, otherMinimum, otherMaximum);
		}

		/**
		 * Adds delta to the value, takes the wider of both ranges and then stretches the range to
		 * cover the new total; e.g. value 5, count 2 and range 3..6 followed by forceAdd(4, 1, 2,
		 * 9) gives value 9, range 2..9 and count 3.
		 */
		public void forceAdd (final long delta, final long count, final long otherMinimum, final long otherMaximum)
		{
			fValue += delta;

			if (fCount == 0 || otherMinimum < fMinimum)
				fMinimum = otherMinimum;

			if (fValue < fMinimum)
				fMinimum = fValue;

			if (fCount == 0 || otherMaximum > fMaximum)
				fMaximum = otherMaximum;

			if (fValue > fMaximum)
				fMaximum = fValue;

			fCount += count;
		}

		public void reset ()
		{
			fValue = 0;
			fCount = 0;
			fMinimum = 0;
			fMaximum = 0;
		}

		public HCFluctuatingCounter getBookmark ()
		{
			HCFluctuatingCounter result = new HCFluctuatingCounter ();
			result.fCount = fCount;
			result.fValue = fValue;
			result.fMinimum = fMinimum;
			result.fMaximum = fMaximum;

			return result;
		}

		public long getValue ()
		{
			return fValue;
		}

		public long getMinimum ()
		{
			return fMinimum;
		}

		public long getMaximum ()
		{
			return fMaximum;
		}
		
		protected void directSetIntValue (long v)
		{
			fValue = v;
		}

		protected void directSetIntMinimum (long v)
		{
			fMinimum = v;
		}

		protected void directSetIntMaximum (long v)
		{
			fMaximum = v;
		}

		/**
		 * Treats i as a delta; the sum goes through setValueUnsync, which widens the bounds and
		 * counts one data point.
		 */
		public void add (final long i)
		{
			long newVal = getValue () + i;
			setValueUnsync (newVal);
		}

		public void increase ()
		{
			fValue++;
			fCount++;

			if (fValue > getMaximum ())
				directSetIntMaximum (fValue);
		}

		public void decrease ()
		{
			fValue--;
			fCount++;

			if (fValue < getMinimum ())
				directSetIntMinimum (fValue);
		}

		void setValueUnsync (final long i)
		{
			directSetIntValue (i);
			syncSinglePointBounds (i);
			incrementDataPointCountNonSync ();
		}

		/**
		 * With no earlier data point the bounds restart at minimum 0 and maximum i, so setValue(7)
		 * on a fresh counter gives value 7, count 1 and range 0..7; later values only widen the
		 * range.
		 */
		protected void syncSinglePointBounds (final long i)
		{
			if (fCount > 0)
			{
				if (i > fMaximum)
				{
					fMaximum = i;
				}
				if (i < fMinimum)
				{
					fMinimum = i;
				}
			}
			else
			{
				fMinimum = 0;
				fMaximum = i;
			}
		}

		protected final void incrementDataPointCountNonSync ()
		{
			fCount++;
		}
		
		protected final void incrementDataPointCountNonSync (long deltaCount)
		{
			fCount += deltaCount;
		}

		long fValue;
		long fCount;
		long fMinimum;
		long fMaximum;

		public String toString ()
		{
			return new StringBuilder (String.valueOf (fValue)).append (";").append (fCount).append (";").append (fMaximum).append (";").append (fMinimum).toString ();
		}
	}

	/**
	 * Points to the shared kNullEngine for the two factory instances and to a private counter for
	 * shared-element instances.
	 */
	private final HCFluctuatingCounter engine;

	private static final CountMetricGathererWrapper kConsumedInstancer;
	private static final CountMetricGathererWrapper kNonConsumedInstancer;
	
	private static final HCFluctuatingCounter kNullEngine;
	
	public static CountMetricGathererWrapper getFactory (final boolean consumesValues)
	{
		return consumesValues ? kConsumedInstancer : kNonConsumedInstancer;
	}
	
	private CountMetricGathererWrapper (final boolean consumesValues)
	{
		this (consumesValues, true);
	}
	
	private CountMetricGathererWrapper (final boolean consumesValues, final boolean isOnlyInstancer)
	{
		super (consumesValues);
		
		// instancers share one engine; shared element instances get their own
		engine = isOnlyInstancer ? kNullEngine : new HCFluctuatingCounter ();
	}
	
	static
	{
		// kNullEngine must be assigned first because the constructor reads it; building the
		// instancers before it would leave them with a null engine.
		kNullEngine = new HCFluctuatingCounter ();
		kConsumedInstancer = new CountMetricGathererWrapper (true);
		kNonConsumedInstancer = new CountMetricGathererWrapper (false);
	}

	/**
	 * Sets "value", replacing any previous value rather than adding to it.
	 */
	public void setValue (long value)
	{
		getEngine ().setValueUnsync (value);
	}

	public long getValue ()
	{
		return getEngine ().getValue ();
	}

	private HCFluctuatingCounter getEngine ()
	{
		return engine;
	}
	
	/**
	 * not supported in this hierarchy, always returns null
	 */

	public IGathererElement getInstance ()
	{
		return null;
	}

	/**
	 * creates an instance of this class with its own engine, that can be used independantly on another thread, and that can then be combined with the results of this thread once completed
	 */
	public final ISharedElement getSharedElementInstance ()
	{
		return new CountMetricGathererWrapper (shouldBeConsumendOnRead (), false);
	}
	
	public long getCount ()
	{
		return getEngine ().fCount;
	}

	public long getMaximum ()
	{
		return getEngine ().fMaximum;
	}

	public long getMinimum ()
	{
		return getEngine ().fMinimum;
	}

	/**
	 * adds the value, count and bounds of the offered element to this one; an offered element without data points is ignored
	 */
	protected void specificCombine (ISharedElement offeredMetric)
	{
		getEngine ().add (offeredMetric.getValue (), offeredMetric.getCount (), offeredMetric.getMinimum (), offeredMetric.getMaximum ());
	}
	
	protected void forceSpecificCombine (ISharedElement offered)
	{
		// Unlike specificCombine, this folds in the offered element even when its count is 0; if
		// this engine is also empty, the offered bounds replace its own.
		getEngine ().forceAdd (offered.getValue (), offered.getCount (), offered.getMinimum (), offered.getMaximum ());
	}
	
	/**
	 * resets all internal values to 0
	 */
	public void reset ()
	{
		getEngine ().reset ();
	}
	
	public void combineValue (long value)
	{
		getEngine ().add (value);
	}
	
	/**
	 * Passes the start timestamp to the superclass, then adds newValue as a delta with one data
	 * point; the int overload does the same after widening.
	 */
	public void merge (long newValue, long startTimestamp)
	{
		super.combineTime (startTimestamp);
		getEngine ().add (newValue);
	}
	
	public void merge (int newValue, long startTimestamp)
	{
		super.combineTime (startTimestamp);
		getEngine ().add (newValue);
	}

	protected void decrease ()
	{
		getEngine ().decrease ();
	}
	
	protected void increase ()
	{
		getEngine ().increase ();
	}
	
	public String toString ()
	{
		return new StringBuilder (String.valueOf (super.toString ())).append (";").append (getEngine ().toString ()).toString ();
	}

	/**
	 * Clears the count along with the bounds but keeps the value, so the next setValue restarts
	 * the bounds through the zero-count branch.
	 */
	public void resetMinMax()
	{
		getEngine().fMinimum = 0;
		getEngine().fMaximum = 0;
		getEngine().fCount =  0;
	}
	
	

}

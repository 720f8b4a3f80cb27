package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;

/**
 * Abstract superclass for long combining gatherers.
 */
public abstract class ALongCombiningGatherer extends ACombiningGatherer
{
	/**
	 * Hands the type cookie and start timestamp to the superclass.
	 */
	protected ALongCombiningGatherer(int typeCookie, long startTimestamp) {
		super(typeCookie, startTimestamp);
	}

	/**
	 * Minimal internal implementation required to implement {@link ACombiningGatherer}
	 * template pattern.
	 * <p>TO BE CALLED VIA THE HARVEST METHODS BY FRAMEWORK AND FROM WITHIN THE FRAMEWORK ONLY.
	 */
	protected ATimeslicedValue doCombiningHarvest(long when,
			BlameStackSnapshot blameStack) {

		// An empty timeslice is reported through the absent-data form, so no count, value, minimum
		// or maximum is read from a gatherer with no samples.
		if (isDataAbsent()) {
            
			return new LongTimeslicedValue(
					this.getESETypeCookie(),
					getStartTimestampInMillis(),
					when,
                    blameStack,
					true);
		}
		else {
			// Minimum and maximum are only defined once data has arrived, which is why they are
			// read only on this branch.
			return new LongTimeslicedValue(
					this.getESETypeCookie(),
					getStartTimestampInMillis(),
					when,
                    blameStack,
					this.getDataPointCount(),
					false,
					this.getLongValue(),
					this.getLongMinimum(),
					this.getLongMaximum());
		}	
	}

	// ******************************* LONG VALUES ******************************//
	/**
	 * Implementation of this method should accumulate the longExpression values
	 * across samples that are added.
	 * 
	 * @return accumlated value across samples that are added
	 */
	public abstract long getLongValue();
	
	/**
	 * Implementation of this method should capture the smallest longExpression value
	 * across calls to acceptValue*() - unless the Gatherer has been reset(), then
	 * this value restarts its accumulation. 
	 *
	 * @return minimum observed value across accepted aggregates since last harvest/reset
	 * or undefined if no data yet received. 
	 */
	public abstract long getLongMinimum();
	
	/**
	 * Implementation of this method should capture the largest longExpression value
	 * across calls to acceptValue*() - unless the Gatherer has been reset(), then
	 * this value restarts its accumulation. 
	 *
	 * @return maximum observed value across accepted aggregates since last harvest/reset
	 * or undefined if no data yet received. 
	 */
	public abstract long getLongMaximum();

	/**
	 * Implementation of this method should provide the facilities to set the longExpression
	 * minimum without side effects or re-syncing.
	 *
     * @param minimum 
	 */
	protected abstract void directSetLongMinimum(long minimum); // no side effects, explicit set

	/**
	 * Implementation of this method should provide the facilities to set the longExpression
	 * maximum without side effects or re-syncing.
	 *
	 * @param maximum 
	 */
	protected abstract void directSetLongMaximum(long maximum); // no side effects, explicit set

	/**
	 * Implementation of this method should add the longExpression value in aggregate
	 * to the accumulated state of the gatherer.
     *
     * @param aggregateNewValue
	 */
	protected abstract void doAcceptAggregateLongTimeslicedValue(
			LongTimeslicedValue aggregateNewValue); // Called during checked accept*()

	// ******************* Stock pre-implementations generic across different
	// types *******************************//

	/**
	 * Pre-implementation of this method suitable for stock combining gatherers.
	 * (longExpression version of a singlepoint).
	 * <p>TO BE CALLED VIA THE harvest and acceptAggregate METHODS BY FRAMEWORK AND FROM WITHIN THE FRAMEWORK ONLY.
	 */
	protected final void doAcceptAggregateTimeslicedValue(IMetricDataValue newAggregate) 
	throws IncompatibleTypesException {
			
		// Accept aggregate: If a type mismatch occurs, it will be detected
		// by a ClassCastException, and be turned into an exception
		LongTimeslicedValue typedAggregate;
		// The cast is the type check; any value that is not a LongTimeslicedValue, such as a
		// timesliced value of another type, is rejected here before any state changes.
		try {
			typedAggregate = (LongTimeslicedValue)newAggregate;
		} catch (ClassCastException cce) {
			// Callers see only IncompatibleTypesException; the ClassCastException is kept as its
			// cause.
			throw new IncompatibleTypesException(
					"Failed to cast the object: " + newAggregate + " to a LongTimeslicedValue"
					, cce); 
		}

		// The subclass hook only ever receives a value that passed the cast above.
		doAcceptAggregateLongTimeslicedValue(typedAggregate);
	}

	/**
	 * Pre-implementation of this method suitable for stock combining gatherers.
	 * The processing of the impending singlepoint's value.
	 *
	 * @param value
	 */
	protected void syncSinglePointBounds(long value) {
				
		// On the first data point both bounds are set to the value itself, because the stored
		// bounds are undefined until then and comparing against them would be meaningless.
		if (this.isFirstDataPoint()) {
			this.directSetLongMaximum(value);
			this.directSetLongMinimum(value);
		}
		else {
			// Maximum
			if (value > this.getLongMaximum()) {
				// A value equal to the current maximum leaves it unchanged; only a strictly larger
				// value replaces it.
				this.directSetLongMaximum(value);
			}
			//Minimum
			if (value < this.getLongMinimum()) {
				this.directSetLongMinimum(value);
			}
		}	
	}

	/**
	 * Pre-implementation of this method suitable for stock combining gatherers.
	 * The processing of the impending aggregate's value.
	 * @param newAggregate
	 */
	protected void syncAggregateBounds(LongTimeslicedValue newAggregate) {
	
		// The first aggregate copies its own bounds, so an aggregate with minimum 3 and maximum 9
		// sets the bounds to 3 and 9 without comparison.
		if (this.isFirstDataPoint()) {
			this.directSetLongMaximum(newAggregate.getMaximum());
			this.directSetLongMinimum(newAggregate.getMinimum());
		}
		else {
			// Maximum
			if (newAggregate.getMaximum() > this.getLongMaximum()) {
				// Each bound is merged separately, so an aggregate may raise the maximum while
				// leaving the minimum alone.
				this.directSetLongMaximum(newAggregate.getMaximum());
			}
			//Minimum
			if (newAggregate.getMinimum() < this.getLongMinimum()) {
				this.directSetLongMinimum(newAggregate.getMinimum());
			}
		}
	}
}

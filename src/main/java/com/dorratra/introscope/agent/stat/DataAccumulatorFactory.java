/*
 * Maps each metric name to one accumulator in a concurrent map. getAccumulator reads that map
 * without a lock and takes the map's monitor only to create an entry or replace a removed one,
 * reading again there so one name never gets two tracked accumulators. The type cookie picks the
 * accumulator class in newAccumulator and goes whole to the BlameHandlingGatherer, while the
 * metric keeps only its non-transient part. Recording methods that consult the volatile shut-off
 * flag drop data while it is set. setRemoval marks an accumulator for replacement on the next
 * request for its name, and that replacement bumps the static removal key.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.agent.KMetricNameConstants;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.spec.metric.TypeInquisitor;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.BlameHandlingGatherer;
import com.dorratra.introscope.stat.gatherer.DeterministicIntegerGatherer;
import com.dorratra.introscope.stat.gatherer.IGatherer;
import com.dorratra.introscope.stat.gatherer.IntegerAverageGatherer;
import com.dorratra.introscope.stat.gatherer.IntegerCounterGatherer;
import com.dorratra.introscope.stat.gatherer.LongAverageGatherer;
import com.dorratra.introscope.stat.gatherer.LongCounterGatherer;
import com.dorratra.introscope.stat.gatherer.StringEveryEventGatherer;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the agent's data accumulators: one per metric name, created on first request with the
 * type the request names, and registered with the tracker so that it is harvested every interval.
 * The safeGet methods never throw: a badly formed name falls back to a placeholder metric, a type
 * conflict to a "(conflicting type ...)" metric, and a failure or the metric clamp to a
 * NullAccumulatorImpl that records nothing.
 */
public class DataAccumulatorFactory {
	// Type cookies, in the bit layout TypeInquisitor reads: low nibble 1 int / 2 long / 5 string,
	// 0x10 constant, 0x40 zero count is a hole, 0x80 additive, 0x100 counter, 0x200 rate,
	// 0x400 duration, 0x1000 percentage (string: individual events), 0x2000 interval counter,
	// 0x100000 monotonically increasing; string 0x200 thrown / 0x400 caught exception.
	static final int kIntegerAverageType = 0x441;
	/**
	 * 0x1041 is percentage 0x1000, zero-count-as-hole 0x40 and int 1; it has no counting bit, so
	 * newAccumulator makes an IntegerAverageAccumulator.
	 */
	static final int kIntegerPercentageType = 0x1041;
	/**
	 * 0x281 is rate 0x200, additive 0x80 and int 1; the rate bit makes newAccumulator choose
	 * IntegerCounterAccumulator.
	 */
	static final int kIntegerRateType = 0x281;
	static final int kIntegerFluctuatingCounterType = 0x101;
	/**
	 * Differs from kIntegerFluctuatingCounterType (0x101, counter 0x100 plus int 1) only by the
	 * additive bit 0x80.
	 */
	static final int kIntegerAggregatingFluctuatingCounterType = 0x181;
	static final int kIntegerConstantType = 0x11;
	static final int kLongAverageType = 0x442;
	/**
	 * 0x2082 is interval counter 0x2000, additive 0x80 and long 2, so it becomes a
	 * LongCounterAccumulator.
	 */
	static final int kLongIntervalCounterType = 0x2082;
	static final int kLongFluctuatingCounterType = 0x102;
	/**
	 * Adds the monotonically increasing bit 0x100000 to the long counter cookie 0x102.
	 */
	static final int kLongMonotonicallyIncreasingCounterType = 0x100102;
	/**
	 * 0x15 is the constant bit with the string nibble; newAccumulator tests for strings first, so
	 * this becomes a StringAccumulator rather than a counter.
	 */
	static final int kStringConstantType = 0x15;
	static final int kStringEveryEventType = 0x1005;
	/**
	 * 0x1205 and 0x1405 share the individual-events and string bits and differ only in the thrown
	 * 0x200 or caught 0x400 bit.
	 */
	static final int kThrownExceptionType = 0x1205;
	static final int kCaughtExceptionType = 0x1405;
	/**
	 * These two high bits lie outside the layout above; the Backend and BizTrx getters OR one of
	 * them onto a base cookie, and the combined value reaches getAccumulator and the gatherer.
	 */
	static final int kBackendType = 0x20000000;
	static final int kBizTrxType = 0x40000000;

	/**
	 * One instance serves every failed request, which works because each of its methods is a no-op
	 * or returns a fixed value.
	 */
	private static final NullAccumulatorImpl kNullAccumulator = new NullAccumulatorImpl();

	/** Changes whenever a removed accumulator is replaced, so callers drop their cached ones. */
	private static volatile int sRemovalMetricKey = 0;

	/**
	 * Receives each new accumulator exactly once, while the creation lock is held.
	 */
	private final IDataAccumulatorTracker fTracker;
	private final IModuleFeedbackChannel fFeedback;
	/**
	 * A concurrent map lets getAccumulator's first read go without a lock; creation and
	 * replacement synchronize on this same map object. A NullAccumulatorImpl is never stored here.
	 */
	private final Map fAccumulators = new ConcurrentHashMap(); // metric name -> ADataAccumulator

	public DataAccumulatorFactory(IDataAccumulatorTracker tracker, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
		fTracker = tracker;
		fFeedback = feedback;
	}

	/**
	 * Callers that cache accumulators can keep the value they last saw and compare. It starts at 0
	 * and becomes 1 once the first removed accumulator is dropped from the map, so a different
	 * value means a cached one may be stale.
	 */
	public static int getRemovalMetricKey() {
		return sRemovalMetricKey;
	}

	/**
	 * Returns the live accumulator of that name, or creates, registers and returns a new one. Null
	 * when the metric clamp refuses the new metric.
	 */
	private IDataAccumulator getAccumulator(String name, int type) throws BadlyFormedNameException, ConflictingTypesException {
		// metrics keep the type without its transient bits (zero count as hole); the gatherer gets all of it
		int metricType = TypeInquisitor.getNonTransientTypeCookie(type);
		// Fast path: a live accumulator goes straight to the type check without taking the lock.
		ADataAccumulator result = (ADataAccumulator) fAccumulators.get(name);
		if (result == null || result.isRemoved()) {
			synchronized (fAccumulators) {
				// Read again under the lock because another thread may have created or replaced
				// the entry since the first read; without this, two accumulators could be built
				// and tracked for one name.
				result = (ADataAccumulator) fAccumulators.get(name);
				if (result != null && result.isRemoved()) {
					// The removed accumulator leaves the map and the key changes before any
					// replacement is built; if the clamp then refuses the name, the entry stays
					// absent.
					fAccumulators.remove(name);
					sRemovalMetricKey++;
					result = null;
				}
				if (result == null) {
					AgentMetric metric = AgentMetric.getUniqueNameAgentMetric(name, metricType);
					// A refused metric is not cached, so each later request for the name asks
					// AgentMetric again.
					if (metric == null || metric == AgentMetric.kNullAgentMetric)
						return null;
					// Built from the full type, even though the metric carries only metricType.
					result = newAccumulator(metric, type);
					// Stored and tracked while the lock is held, so a racing request for the same
					// name finds this entry instead of building its own.
					fAccumulators.put(name, result);
					fTracker.IDataAccumulatorTracker_trackAccumulator(result);
					// A freshly built accumulator returns here and skips the type check below,
					// because it was made with this very type.
					return result;
				}
			}
		}
		// Only an accumulator that already existed is compared: its metric's stored type against
		// the requested type stripped of transient bits, using TypeInquisitor.isSameType rather
		// than ==. The exception message shows the full requested type, not metricType.
		int existingType = result.IDataAccumulator_getMetric().getAttributeType();
		if (!TypeInquisitor.isSameType(existingType, metricType))
			throw new ConflictingTypesException("Mismatched metric types for " + name + ": Existing=" + existingType
					+ " Requested=" + type, new FormattedLocalizableMessage("Metric_Type_Mismatch", name));
		return result;
	}

	private static ADataAccumulator newAccumulator(AgentMetric metric, int type) {
		// Tested first, so every cookie with the string nibble, constants and exception types
		// included, gets a StringAccumulator whatever its other bits.
		if (TypeInquisitor.isString(type))
			return new StringAccumulator(metric, type);
		// Worked cases: 0x441 has none of these bits and becomes an IntegerAverageAccumulator;
		// 0x281 (rate) and 0x11 (constant) become IntegerCounterAccumulators; 0x442 becomes a
		// LongAverageAccumulator; 0x2082 becomes a LongCounterAccumulator.
		boolean counting = TypeInquisitor.isCounter(type) || TypeInquisitor.isRate(type)
				|| TypeInquisitor.isIntervalCounter(type) || TypeInquisitor.isConstant(type);
		if (TypeInquisitor.isInteger(type))
			return counting ? (ADataAccumulator) new IntegerCounterAccumulator(metric, type) : new IntegerAverageAccumulator(metric, type);
		// Any cookie that is neither string nor integer lands here and is built as a long
		// accumulator.
		return counting ? (ADataAccumulator) new LongCounterAccumulator(metric, type) : new LongAverageAccumulator(metric, type);
	}

	/**
	 * The getters below cast the result to the interface their type maps to in newAccumulator. The
	 * null accumulator implements every one of those interfaces, so the casts also hold for it.
	 */
	private IDataAccumulator safeGet(String name, int type, String placeHolderName) {
		try {
			IDataAccumulator result = getAccumulator(name, type);
			// A clamp refusal comes back as null and is turned into the shared null accumulator.
			return result == null ? kNullAccumulator : result;
		} catch (BadlyFormedNameException e) {
			fFeedback.warn("Badly formed metric name \"" + name + "\": " + e.getInternalMessage());
			// Every badly formed name of one type falls back to the same placeholder name, so all
			// of their data merges into one metric.
			return fallback(placeHolderName, type);
		} catch (ConflictingTypesException e) {
			fFeedback.warn(e.getInternalMessage());
			// The fallback name keeps the original name and appends the requested type's name, so
			// a name requested under a second type reports that data as a separate metric.
			return fallback(name + KMetricNameConstants.kConflictingTypeSuffixPartOne + TypeInquisitor.getName(type)
					+ KMetricNameConstants.kConflictingTypeSuffixPartTwo, type);
		} catch (RuntimeException e) {
			// Any other runtime failure is logged only at debug level and yields the shared null
			// accumulator.
			fFeedback.debug("Failed to create the accumulator for " + name + ": " + e);
			return kNullAccumulator;
		}
	}

	/**
	 * Only one retry: if the fallback name is also bad, also conflicts or also fails, the result
	 * is the null accumulator, so fallback never recurses.
	 */
	private IDataAccumulator fallback(String name, int type) {
		try {
			IDataAccumulator result = getAccumulator(name, type);
			return result == null ? kNullAccumulator : result;
		} catch (Exception e) {
			return kNullAccumulator;
		}
	}

	public void createIntegerConstantDataAccumulator(String name, int value) throws BadlyFormedNameException, ConflictingTypesException {
		// A live entry under this name is rejected with an unchecked exception; a removed one
		// passes and is replaced inside getAccumulator.
		IDataAccumulator existing = (IDataAccumulator) fAccumulators.get(name);
		if (existing != null && !existing.isRemoved())
			throw new AccumulatorAlreadyExistsException(name);
		// The constant cookie makes newAccumulator build an IntegerCounterAccumulator, which is
		// why the cast below holds.
		IDataAccumulator result = getAccumulator(name, kIntegerConstantType);
		// Null means the clamp refused the metric, and the value is then dropped without any
		// notice.
		if (result != null)
			((IIntegerCounterDataAccumulator) result).IIntegerCounterDataAccumulator_setValue(value);
	}

	/**
	 * Sets the string a constant metric reports every interval, creating the metric if needed.
	 */
	public void safeGetStringConstantDataAccumulator(String name, String value) {
		// A badly formed name lands on the shared string-constant placeholder, whose single string
		// this value then overwrites.
		IDataAccumulator result = safeGet(name, kStringConstantType, KMetricNameConstants.kPlaceHolderStringConstantName);
		// The null accumulator is not a StringAccumulator, so a refused or failed request sets
		// nothing.
		if (result instanceof StringAccumulator)
			((StringAccumulator) result).replaceString(value);
	}

	/**
	 * Unlike the safeGet methods, a bad name or a type conflict throws an ESEException.
	 */
	public ILongIntervalCounterDataAccumulator getLongIntervalCounterDataAccumulator(String name) {
		// Only the name and type errors are wrapped; a clamp refusal still returns the null
		// accumulator, and any other runtime exception propagates.
		try {
			IDataAccumulator result = getAccumulator(name, kLongIntervalCounterType);
			return (ILongIntervalCounterDataAccumulator) (result == null ? kNullAccumulator : result);
		} catch (BadlyFormedNameException e) {
			throw new ESEException(e.getInternalMessage());
		} catch (ConflictingTypesException e) {
			throw new ESEException(e.getInternalMessage());
		}
	}

	public IIntegerAverageDataAccumulator safeGetIntegerAverageDataAccumulator(String name) {
		return (IIntegerAverageDataAccumulator) safeGet(name, kIntegerAverageType, KMetricNameConstants.kPlaceHolderIntegerAverageName);
	}

	/**
	 * A percentage has no counting bit, so it is an average accumulator with its own type; it
	 * shares the integer-average placeholder name.
	 */
	public IIntegerAverageDataAccumulator safeGetIntegerPercentageDataAccumulator(String name) {
		return (IIntegerAverageDataAccumulator) safeGet(name, kIntegerPercentageType, KMetricNameConstants.kPlaceHolderIntegerAverageName);
	}

	/**
	 * The rate bit yields an IntegerCounterAccumulator, which also implements the rate interface.
	 */
	public IIntegerRateDataAccumulator safeGetIntegerRateDataAccumulator(String name) {
		return (IIntegerRateDataAccumulator) safeGet(name, kIntegerRateType, KMetricNameConstants.kPlaceHolderIntegerRateName);
	}

	public IIntegerFluctuatingCounterDataAccumulator safeGetIntegerFluctuatingCounterDataAccumulator(String name) {
		return (IIntegerFluctuatingCounterDataAccumulator) safeGet(name, kIntegerFluctuatingCounterType,
				KMetricNameConstants.kPlaceHolderIntegerFluctuatingCounterName);
	}

	public IIntegerFluctuatingCounterDataAccumulator safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(String name) {
		return (IIntegerFluctuatingCounterDataAccumulator) safeGet(name, kIntegerAggregatingFluctuatingCounterType,
				KMetricNameConstants.kPlaceHolderIntegerAggregatingFluctuatingCounterName);
	}

	/**
	 * 0x442 carries no counting bit, so this returns a LongAverageAccumulator.
	 */
	public ILongAverageDataAccumulator safeGetLongAverageDataAccumulator(String name) {
		return (ILongAverageDataAccumulator) safeGet(name, kLongAverageType, KMetricNameConstants.kPlaceHolderLongAverageName);
	}

	public ILongIntervalCounterDataAccumulator safeGetLongIntervalCounterDataAccumulator(String name) {
		return (ILongIntervalCounterDataAccumulator) safeGet(name, kLongIntervalCounterType,
				KMetricNameConstants.kPlaceHolderLongIntervalCounterName);
	}

	public ILongCounterDataAccumulator safeGetLongFluctuatingCounterDataAccumulator(String name) {
		return (ILongCounterDataAccumulator) safeGet(name, kLongFluctuatingCounterType,
				KMetricNameConstants.kPlaceHolderLongFluctuatingCounterName);
	}

	public ILongMonotonicallyIncreasingCounterDataAccumulator safeGetLongMonotonicallyIncreasingCounterDataAccumulator(String name) {
		return (ILongMonotonicallyIncreasingCounterDataAccumulator) safeGet(name, kLongMonotonicallyIncreasingCounterType,
				KMetricNameConstants.kPlaceHolderLongMonotonicallyIncreasingCounterName);
	}

	public IStringEveryEventDataAccumulator safeGetStringEveryEventDataAccumulator(String name) {
		return (IStringEveryEventDataAccumulator) safeGet(name, kStringEveryEventType, KMetricNameConstants.kPlaceHolderStringIndividualEventsName);
	}

	/**
	 * Thrown and caught exceptions are StringAccumulators that differ from plain every-event
	 * strings only in their type bit; all three share one placeholder name.
	 */
	public IStringEveryEventDataAccumulator safeGetThrownExceptionDataAccumulator(String name) {
		return (IStringEveryEventDataAccumulator) safeGet(name, kThrownExceptionType, KMetricNameConstants.kPlaceHolderStringIndividualEventsName);
	}

	public IStringEveryEventDataAccumulator safeGetCaughtExceptionDataAccumulator(String name) {
		return (IStringEveryEventDataAccumulator) safeGet(name, kCaughtExceptionType, KMetricNameConstants.kPlaceHolderStringIndividualEventsName);
	}

	/**
	 * The Backend and BizTrx getters reuse the base type's placeholder name, so a badly formed
	 * name falls back to that placeholder with the combined type.
	 */
	public IIntegerAggregatingDataAccumulator safeGetBackendIntegerAverageDataAccumulator(String name) {
		return (IIntegerAggregatingDataAccumulator) safeGet(name, kIntegerAverageType | kBackendType,
				KMetricNameConstants.kPlaceHolderIntegerAverageName);
	}

	public IIntegerFluctuatingCounterDataAccumulator safeGetBackendIntegerFluctuatingCounterDataAccumulator(String name) {
		return (IIntegerFluctuatingCounterDataAccumulator) safeGet(name, kIntegerFluctuatingCounterType | kBackendType,
				KMetricNameConstants.kPlaceHolderIntegerFluctuatingCounterName);
	}

	public IIntegerFluctuatingCounterDataAccumulator safeGetBackendIntegerAggregatingFluctuatingCounterDataAccumulator(String name) {
		return (IIntegerFluctuatingCounterDataAccumulator) safeGet(name, kIntegerAggregatingFluctuatingCounterType | kBackendType,
				KMetricNameConstants.kPlaceHolderIntegerAggregatingFluctuatingCounterName);
	}

	public ILongIntervalCounterDataAccumulator safeGetBackendLongIntervalCounterDataAccumulator(String name) {
		return (ILongIntervalCounterDataAccumulator) safeGet(name, kLongIntervalCounterType | kBackendType,
				KMetricNameConstants.kPlaceHolderLongIntervalCounterName);
	}

	public IIntegerAggregatingDataAccumulator safeGetBizTrxIntegerAverageDataAccumulator(String name) {
		return (IIntegerAggregatingDataAccumulator) safeGet(name, kIntegerAverageType | kBizTrxType,
				KMetricNameConstants.kPlaceHolderIntegerAverageName);
	}

	public IIntegerFluctuatingCounterDataAccumulator safeGetBizTrxIntegerFluctuatingCounterDataAccumulator(String name) {
		return (IIntegerFluctuatingCounterDataAccumulator) safeGet(name, kIntegerFluctuatingCounterType | kBizTrxType,
				KMetricNameConstants.kPlaceHolderIntegerFluctuatingCounterName);
	}

	public IIntegerFluctuatingCounterDataAccumulator safeGetBizTrxIntegerAggregatingFluctuatingCounterDataAccumulator(String name) {
		return (IIntegerFluctuatingCounterDataAccumulator) safeGet(name, kIntegerAggregatingFluctuatingCounterType | kBizTrxType,
				KMetricNameConstants.kPlaceHolderIntegerAggregatingFluctuatingCounterName);
	}

	public ILongIntervalCounterDataAccumulator safeGetBizTrxLongIntervalCounterDataAccumulator(String name) {
		return (ILongIntervalCounterDataAccumulator) safeGet(name, kLongIntervalCounterType | kBizTrxType,
				KMetricNameConstants.kPlaceHolderLongIntervalCounterName);
	}

	/**
	 * Common part of the accumulators: the metric, its blame-handling gatherer (one underlying
	 * gatherer per blame stack) and the shut-off and removal flags.
	 */
	abstract static class ADataAccumulator implements IDataAccumulator {
		private final AgentMetric fMetric;
		private final BlameHandlingGatherer fGatherer;
		/**
		 * Volatile because tracers read it on every record while other threads change it, with no
		 * lock on either side.
		 */
		private volatile boolean fShutOff;
		/**
		 * Read by the factory's unlocked fast path to decide whether to rebuild the entry.
		 */
		private volatile boolean fRemoved;

		/** The gatherer gets the full type, which keeps the transient bits the metric drops. */
		ADataAccumulator(AgentMetric metric, int type) {
			fMetric = metric;
			fGatherer = new BlameHandlingGatherer(type, metric);
		}

		/** The underlying gatherer for the blame stack; a null stack means no blame. */
		final IGatherer gatherer(BlameStackSnapshot blameStack) {
			// Data with no blame stack still goes to a gatherer: the one kept for the empty
			// snapshot.
			return fGatherer.getGathererForBlameStackSnapshot(blameStack == null ? BlameStackSnapshot.kEmptyBlameStackSnapshot : blameStack);
		}

		public final AgentMetric IDataAccumulator_getMetric() {
			return fMetric;
		}

		public final IGatherer IDataAccumulator_getGatherer() {
			return fGatherer;
		}

		public final boolean IDataAccumulator_isConstant() {
			return TypeInquisitor.isConstant(fMetric.getAttributeType());
		}

		public final boolean IDataAccumulator_isShutOff() {
			return fShutOff;
		}

		/** Turned on again, it starts a new slice: nothing from before the shut-off carries over. */
		public final void IDataAccumulator_setShutOff(boolean isShutOff) {
			// Only a change from shut off to on resets; shutting off, or repeating the current
			// value, leaves the gatherer alone. The reset runs before the flag clears, so
			// recording does not resume into the old slice.
			if (fShutOff && !isShutOff)
				fGatherer.IGatherer_reset(MasterClock.currentTimeMillis());
			fShutOff = isShutOff;
		}

		public final void forceMetricToExist(BlameStackSnapshot blameStack) {
			// Like gatherer(), this maps a null stack to the empty snapshot, so forcing without
			// blame targets the unblamed gatherer.
			fGatherer.forceToExist(blameStack == null ? BlameStackSnapshot.kEmptyBlameStackSnapshot : blameStack);
		}

		public final boolean IDataAccumulator_hasNewData(int timeslices) {
			return fGatherer.IGatherer_hasNewData(timeslices);
		}

		public final boolean isRemoved() {
			return fRemoved;
		}

		/** A removed accumulator records nothing more and is replaced on its next request. */
		public final void setRemoval() {
			// Recording that checks the flag stops at once, but the accumulator stays in the map
			// until the next request for its name replaces it.
			fRemoved = true;
			fShutOff = true;
		}

		public String toString() {
			return getClass().getName() + ": " + fMetric;
		}
	}

	static final class IntegerAverageAccumulator extends ADataAccumulator implements IIntegerAverageDataAccumulator {
		IntegerAverageAccumulator(AgentMetric metric, int type) {
			super(metric, type);
		}

		public void IIntegerAggregatingDataAccumulator_recordDataPoint(int value) {
			IIntegerAggregatingDataAccumulator_recordDataPoint(value, null);
		}

		public void IIntegerAggregatingDataAccumulator_recordDataPoint(int value, BlameStackSnapshot blameStack) {
			// The flag is checked before the gatherer lookup, so a shut-off accumulator does no
			// lookup for the stack.
			if (!IDataAccumulator_isShutOff())
				((IntegerAverageGatherer) gatherer(blameStack)).recordDataPoint(value);
		}
	}

	/** Fluctuating counters, constants and rates (a rate counts incidents). */
	static final class IntegerCounterAccumulator extends ADataAccumulator implements IIntegerFluctuatingCounterDataAccumulator,
			IIntegerRateDataAccumulator {
		IntegerCounterAccumulator(AgentMetric metric, int type) {
			super(metric, type);
		}

		private IntegerCounterGatherer counter(BlameStackSnapshot blameStack) {
			return (IntegerCounterGatherer) gatherer(blameStack);
		}

		public void IIntegerCounterDataAccumulator_setValue(int value) {
			counter(null).setValue(value);
		}

		public void IIntegerFluctuatingCounterDataAccumulator_add(int delta) {
			counter(null).add(delta);
		}

		public void IIntegerFluctuatingCounterDataAccumulator_add(int delta, BlameStackSnapshot blameStack) {
			counter(blameStack).add(delta);
		}

		public void IIntegerFluctuatingCounterDataAccumulator_increment() {
			counter(null).add(1);
		}

		public void IIntegerFluctuatingCounterDataAccumulator_increment(BlameStackSnapshot blameStack) {
			counter(blameStack).add(1);
		}

		public void IIntegerFluctuatingCounterDataAccumulator_decrement() {
			counter(null).add(-1);
		}

		public void IIntegerFluctuatingCounterDataAccumulator_decrement(BlameStackSnapshot blameStack) {
			counter(blameStack).add(-1);
		}

		public void IIntegerRateDataAccumulator_addSingleIncident(BlameStackSnapshot blameStack) {
			// A single incident is a batch of one, so it passes through the same shut-off check.
			IIntegerRateDataAccumulator_addBatchIncidents(1, blameStack);
		}

		public void IIntegerRateDataAccumulator_addBatchIncidents(int count) {
			IIntegerRateDataAccumulator_addBatchIncidents(count, null);
		}

		public void IIntegerRateDataAccumulator_addBatchIncidents(int count, BlameStackSnapshot blameStack) {
			// The incident count is added to the counter gatherer; for example, a batch of 3
			// raises it by 3.
			if (!IDataAccumulator_isShutOff())
				counter(blameStack).add(count);
		}
	}

	static final class LongAverageAccumulator extends ADataAccumulator implements ILongAverageDataAccumulator {
		LongAverageAccumulator(AgentMetric metric, int type) {
			super(metric, type);
		}

		public void ILongAggregatingDataAccumulator_recordDataPoint(long value) {
			ILongAggregatingDataAccumulator_recordDataPoint(value, null);
		}

		public void ILongAggregatingDataAccumulator_recordDataPoint(long value, BlameStackSnapshot blameStack) {
			if (!IDataAccumulator_isShutOff())
				((LongAverageGatherer) gatherer(blameStack)).recordDataPoint(value);
		}
	}

	/** Interval counters (a data point adds its value to the interval's count) and long counters. */
	static final class LongCounterAccumulator extends ADataAccumulator implements ILongIntervalCounterDataAccumulator,
			ILongCounterDataAccumulator, ILongMonotonicallyIncreasingCounterDataAccumulator {
		LongCounterAccumulator(AgentMetric metric, int type) {
			super(metric, type);
		}

		private LongCounterGatherer counter(BlameStackSnapshot blameStack) {
			return (LongCounterGatherer) gatherer(blameStack);
		}

		public void ILongAggregatingDataAccumulator_recordDataPoint(long value) {
			ILongAggregatingDataAccumulator_recordDataPoint(value, null);
		}

		public void ILongAggregatingDataAccumulator_recordDataPoint(long value, BlameStackSnapshot blameStack) {
			// An interval counter's data point is added, not averaged: recording 5 and then 2
			// raises the count by 7.
			if (!IDataAccumulator_isShutOff())
				counter(blameStack).add(value);
		}

		public void ILongIntervalCounterDataAccumulator_addSingleIncident() {
			// Incidents route through recordDataPoint and so share its shut-off check; a batch of
			// n adds n.
			ILongAggregatingDataAccumulator_recordDataPoint(1, null);
		}

		public void ILongIntervalCounterDataAccumulator_addSingleIncident(BlameStackSnapshot blameStack) {
			ILongAggregatingDataAccumulator_recordDataPoint(1, blameStack);
		}

		public void ILongIntervalCounterDataAccumulator_addBatchIncidents(long count) {
			ILongAggregatingDataAccumulator_recordDataPoint(count, null);
		}

		public void ILongCounterDataAccumulator_setValue(long value) {
			counter(null).setValue(value);
		}

		public void ILongMonotonicallyIncreasingCounterDataAccumulator_increment() {
			counter(null).add(1);
		}

		public void ILongMonotonicallyIncreasingCounterDataAccumulator_add(int delta) {
			counter(null).add(delta);
		}
	}

	static final class StringAccumulator extends ADataAccumulator implements IStringEveryEventDataAccumulator {
		StringAccumulator(AgentMetric metric, int type) {
			super(metric, type);
		}

		public void IStringEveryEventDataAccumulator_addString(String value) {
			if (!IDataAccumulator_isShutOff())
				((StringEveryEventGatherer) gatherer(null)).addString(value);
		}

		/** Makes the value the only string held (the way a constant changes). */
		void replaceString(String value) {
			// Uses the unblamed gatherer, the same one addString writes to.
			StringEveryEventGatherer gatherer = (StringEveryEventGatherer) gatherer(null);
			// Holding the gatherer's monitor makes the reset and the add a single step for any
			// other code that also locks this gatherer.
			synchronized (gatherer) {
				// a reset at the current start time only marks the held strings for clearing
				gatherer.IGatherer_reset(gatherer.getStartTimestampInMillis());
				gatherer.addString(value);
			}
		}
	}

	/**
	 * Stands in for an accumulator that could not be created: it is shut off, reports under the
	 * null metric and drops all data.
	 */
	public static class NullAccumulatorImpl implements IIntegerAverageDataAccumulator, IIntegerFluctuatingCounterDataAccumulator,
			IIntegerRateDataAccumulator, ILongAverageDataAccumulator, ILongIntervalCounterDataAccumulator, ILongCounterDataAccumulator,
			ILongMonotonicallyIncreasingCounterDataAccumulator, IStringEveryEventDataAccumulator {
		/**
		 * One gatherer shared by every null accumulator, built with the integer-average cookie.
		 */
		private static final IGatherer kNullGatherer = new DeterministicIntegerGatherer(kIntegerAverageType, 0);

		public AgentMetric IDataAccumulator_getMetric() {
			// Reports under AgentMetric.kNullAgentMetric, the same value getAccumulator treats as
			// a clamp refusal.
			return AgentMetric.kNullAgentMetric;
		}

		public IGatherer IDataAccumulator_getGatherer() {
			return kNullGatherer;
		}

		public boolean IDataAccumulator_isConstant() {
			return false;
		}

		public boolean IDataAccumulator_isShutOff() {
			// Always shut off, and the setShutOff below cannot change that.
			return true;
		}

		public void IDataAccumulator_setShutOff(boolean isShutOff) {
		}

		public void forceMetricToExist(BlameStackSnapshot blameStack) {
		}

		public boolean IDataAccumulator_hasNewData(int timeslices) {
			return false;
		}

		public boolean isRemoved() {
			return false;
		}

		public void setRemoval() {
		}

		public void IIntegerAggregatingDataAccumulator_recordDataPoint(int value) {
		}

		public void IIntegerAggregatingDataAccumulator_recordDataPoint(int value, BlameStackSnapshot blameStack) {
		}

		public void IIntegerCounterDataAccumulator_setValue(int value) {
		}

		public void IIntegerFluctuatingCounterDataAccumulator_add(int delta) {
		}

		public void IIntegerFluctuatingCounterDataAccumulator_add(int delta, BlameStackSnapshot blameStack) {
		}

		public void IIntegerFluctuatingCounterDataAccumulator_increment() {
		}

		public void IIntegerFluctuatingCounterDataAccumulator_increment(BlameStackSnapshot blameStack) {
		}

		public void IIntegerFluctuatingCounterDataAccumulator_decrement() {
		}

		public void IIntegerFluctuatingCounterDataAccumulator_decrement(BlameStackSnapshot blameStack) {
		}

		public void IIntegerRateDataAccumulator_addSingleIncident(BlameStackSnapshot blameStack) {
		}

		public void IIntegerRateDataAccumulator_addBatchIncidents(int count) {
		}

		public void IIntegerRateDataAccumulator_addBatchIncidents(int count, BlameStackSnapshot blameStack) {
		}

		public void ILongAggregatingDataAccumulator_recordDataPoint(long value) {
		}

		public void ILongAggregatingDataAccumulator_recordDataPoint(long value, BlameStackSnapshot blameStack) {
		}

		public void ILongIntervalCounterDataAccumulator_addSingleIncident() {
		}

		public void ILongIntervalCounterDataAccumulator_addSingleIncident(BlameStackSnapshot blameStack) {
		}

		public void ILongIntervalCounterDataAccumulator_addBatchIncidents(long count) {
		}

		public void ILongCounterDataAccumulator_setValue(long value) {
		}

		public void ILongMonotonicallyIncreasingCounterDataAccumulator_increment() {
		}

		public void ILongMonotonicallyIncreasingCounterDataAccumulator_add(int delta) {
		}

		public void IStringEveryEventDataAccumulator_addString(String value) {
		}
	}
}

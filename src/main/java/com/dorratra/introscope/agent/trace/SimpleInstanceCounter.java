/*
 * Counts live instances per runtime class name and reports each count as a fluctuating counter
 * metric. When a traced call finishes, the calling object (only if its class name matches exactly)
 * and any non-null return value are added to a per-class InstanceSet. That set is a hand-written
 * chained hash set of weak references keyed by identity hash code, shared through a static map.
 * When those objects are garbage collected, their references land on one shared ReferenceQueue. A
 * heartbeat behavior, registered once, queues a task that drains the queue, removes those
 * references, and writes each set's size to every metric name seen for that class. The first
 * constructor's call to initialize must create the static map before getInstanceSet can use it.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.task.ASimpleExecutableItem;
import com.dorratra.wilyassert.Assertion;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * SimpleInstanceCounter is an instance tracker that will do metric reporting on
 * instances via the data accumulator factory.
 * 
 */
public final class SimpleInstanceCounter extends ASingleInstanceTracerFactory
{
	private final InstanceSet fInstanceSet;

	private final static InstanceSet[] kZeroLengthInstanceSetArray = new InstanceSet[0];

	/**
	 * Shared by all sets; receives each InstanceReference once its referent has been collected.
	 */
	private static ReferenceQueue sReferenceQueue;

	private static Map sClassToInstanceMap;

	private static IRegisteredBehavior sBehavior;

	/**
	 * Agent of the most recently constructed tracer; finishTrace passes it on to noticeMetricName.
	 */
	private static IAgent fAgent;

	/**
	 * Builds the queue, map, limit and heartbeat behavior only when sBehavior is still null, so
	 * later calls just replace the static agent; synchronized so two concurrent constructors
	 * cannot both build the map.
	 */
	private static synchronized void initialize(IAgent aAgent)
	{
		// Don't fiddle with initialization.
		fAgent = aAgent;
		if (sBehavior == null)
		{
			sReferenceQueue = new ReferenceQueue();
			sClassToInstanceMap = new HashMap();

			// The per-set limit comes from the agent's indexed properties under kTrackingProperty,
			// with kInstanceTrackingClamp (25000) passed as the default.
			sInstanceTrackingLimit =

			aAgent.IAgent_getIndexedProperties().getLongProperty(kTrackingProperty, kInstanceTrackingClamp);

			// The returned handle is kept only as the marker that setup has already happened.
			sBehavior = aAgent.IAgent_getConfigHeartbeat().addBehavior(new InstanceCountingBehavior(aAgent), //
					"Simple Instance Counter", //
					true, //
					7500L, //
					true);
		}
	}

	public SimpleInstanceCounter(IAgent aAgent, AttributeListing args, ProbeIdentification probeIdentification, Object aSampleTracedObject)
	{
		super(aAgent, args, probeIdentification, aSampleTracedObject);
		// can't be shutoff for reference tracking

		initialize(aAgent);
		// Tracers for the same runtime class name share one InstanceSet, so their instances are
		// counted together.
		fInstanceSet = getInstanceSet(probeIdentification.getRuntimeFullClassName());
	}

	/**
	 * @return false
	 */
	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}

	public final ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData aInvocation)
	{
		// instances are tracked in finishTrace
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData aInvocation)
	{
		Object invObject = aInvocation.getInvocationObject();

		// update metric name
		fInstanceSet.noticeMetricName(fAgent, formatParameterizedName(aInvocation));

		// track the instance of the calling object
		if (invObject != null)
		{
			// Exact name comparison, so a subclass instance calling an inherited traced method is
			// not counted here.
			boolean matchClassName = invObject.getClass().getName().equals(fInstanceSet.fClassName);
			if (matchClassName)
			{
				// only notice instances of this class
				fInstanceSet.noticeInstance(invObject);
			}
		}

		// track the instance of the returned object
		if (aInvocation.hasMethodResultAvailable())
		{
			// Return values are counted without any class check, so a factory method's result is
			// added to this class's set whatever its type.
			Object resultObject = aInvocation.getInvocationReturnValueAsObject();

			if (resultObject != null)
			{
				fInstanceSet.noticeInstance(resultObject);
			}
		}
	}

	private static final String kTrackingProperty = "com.dorratra.introscope.agent.simpleInstanceCounter.referenceTrackingLimit";

	private static long sInstanceTrackingLimit;

	private static final int kInstanceTrackingClamp = 25000;

	/**
	 * The map lock makes the lookup and put one step, so two tracers for the same class cannot end
	 * up with separate sets.
	 */
	private static InstanceSet getInstanceSet(String aClassName)
	{
		synchronized (sClassToInstanceMap)
		{
			InstanceSet result = (InstanceSet) sClassToInstanceMap.get(aClassName);
			if (result == null)
			{
				result = new InstanceSet(aClassName);
				sClassToInstanceMap.put(aClassName, result);
			}
			return result;
		}
	}

	static void updateInstanceCounts(IAgent aAgent)
	{

		// Drains every reference enqueued since the last run; each is removed from the set that
		// created it, reached through its fInstanceSet field.
		for (InstanceReference next = (InstanceReference) sReferenceQueue.poll(); next != null; next = (InstanceReference) sReferenceQueue
				.poll())
		{
			next.fInstanceSet.removeInstance(next);
		}
		updateCountMetrics(aAgent);
	}

	private static void updateCountMetrics(IAgent aAgent)
	{
		InstanceSet[] sets;
		synchronized (sClassToInstanceMap)
		{
			// Copies the sets under the map lock, then updates counters without holding it.
			sets = (InstanceSet[]) sClassToInstanceMap.values().toArray(kZeroLengthInstanceSetArray);
		}

		for (int i = 0; i < sets.length; i++)
		{
			sets[i].updateCounters();
		}
	}

	/**
	 * 
	 * <p>
	 * 
	 * Represents one instance reference.
	 * 
	 * This implementation is tightly written with the InstanceSet, see below for
	 * details.
	 * 
	 * </p>
	 */
	private final static class InstanceReference extends WeakReference
	{
		public final InstanceSet fInstanceSet;

		/**
		 * Identity hash captured at creation; it has to be stored because get() returns null after
		 * collection, yet remove still needs the bucket.
		 */
		private final int fHashCode;

		/**
		 * Next reference in the same bucket chain of its InstanceSet.
		 */
		public InstanceReference fNext;

		public InstanceReference(Object aObject, int aHashCode, InstanceSet aInstanceSet, ReferenceQueue aQueue)
		{
			super(aObject, aQueue);
			this.fInstanceSet = aInstanceSet;
			fHashCode = aHashCode;
		}

		public boolean equals(Object aOther)
		{
			if (this == aOther)
			{
				return true;
			}

			if (!(aOther instanceof InstanceReference))
			{
				return false;
			}

			// Distinct references are equal when they point at the same object.
			Object lhs = this.get();
			Object rhs = ((InstanceReference) aOther).get();
			if (lhs == rhs)
			{
				return true;
			}

			return false;
		}

		public int hashCode()
		{
			return fHashCode;
		}
	}

	/**
	 * 
	 * 
	 * <p>
	 * 
	 * Implements a Set of InstanceReferences, tightly bound to the
	 * InstanceReference.
	 * 
	 * </p>
	 * 
	 * 
	 */
	private final static class InstanceSet
	{
		public final String fClassName;

		private final static IIntegerFluctuatingCounterDataAccumulator[] kZeroLengthMetricArray = new IIntegerFluctuatingCounterDataAccumulator[0];

		/**
		 * One accumulator per distinct metric name; each new name replaces the array with a larger
		 * copy instead of changing it in place.
		 */
		private IIntegerFluctuatingCounterDataAccumulator[] fMetrics;

		/**
		 * Bucket array; its length starts at 95 and each rehash makes it 2n+1, so it stays odd.
		 */
		private InstanceReference[] fTable;

		private int fCount;

		private IAgent myagent = null;

		public InstanceSet(String aClassName)
		{
			this.fClassName = aClassName;
			this.fMetrics = kZeroLengthMetricArray;
			fTable = new InstanceReference[kDefaultInitialCapacity];
			fCount = 0;
		}

		/**
		 * 
		 * Lock guarding the metric array; this set itself.
		 */
		private Object getMetricLock()
		{
			return this;
		}

		/**
		 * 
		 * Lock guarding the reference table; this set itself.
		 */
		private Object getInstanceLock()
		{
			return this;
		}

		public void noticeMetricName(IAgent aAgent, String aMetricName)
		{
			myagent = aAgent;
			// Looked up outside the lock; the scan below relies on equals to recognise an
			// accumulator already stored.
			IIntegerFluctuatingCounterDataAccumulator wrapper = aAgent.IAgent_getDataAccumulatorFactory()
					.safeGetIntegerFluctuatingCounterDataAccumulator(aMetricName);

			// Both lock getters return this set, so metric-name updates and instance updates
			// exclude each other.
			synchronized (getMetricLock())
			{
				boolean found = false;
				// first time we've seen name, create it
				for (int i = 0; i < fMetrics.length; i++)
				{
					// found?
					if (fMetrics[i].equals(wrapper))
					{
						found = true;
					}
				}

				// For example, with two names stored, a third yields a three-slot array holding
				// the old two plus the new wrapper.
				if (!found)
				{
					// new data
					IIntegerFluctuatingCounterDataAccumulator[] newMetrics = new IIntegerFluctuatingCounterDataAccumulator[fMetrics.length + 1];
					System.arraycopy(fMetrics, 0, newMetrics, 0, fMetrics.length);

					newMetrics[fMetrics.length] = wrapper;
					fMetrics = newMetrics;
				}
			}
		}

		public void updateCounters()
		{
			IIntegerFluctuatingCounterDataAccumulator[] metrics = fMetrics;

			// The same count is written to every metric name of the class.
			int count = size();
			for (int i = 0; i < metrics.length; i++)
			{
				metrics[i].IIntegerCounterDataAccumulator_setValue(count);
			}
		}

		private int size()
		{
			synchronized (getInstanceLock())
			{
				return fCount;
			}
		}

		private static final int kWarnLogLimit = 20;

		private static int sWarnLoggerCount = 0;

		public void noticeInstance(Object aInstance)
		{
			// Beyond the limit, new instances are dropped; with the default 25000, adding stops
			// once fCount reaches 25001. The warning counter is static, so at most 20 warnings are
			// logged across all sets.
			if (fCount > sInstanceTrackingLimit)
			{
				if (sWarnLoggerCount < kWarnLogLimit)
				{
					myagent.IAgent_getModuleFeedback().warn(
							("SimpleInstanceCounter: while tracking instances of type " + aInstance.getClass().getName()
									+ " , too many instances are being tracked in a " + " short interval. Clamp limit of "
									+ sInstanceTrackingLimit + " has reached and " + " tracking new instances will stop. To raise clamp"
									+ " limit, add property " + kTrackingProperty));
					sWarnLoggerCount++;
				}
				return;
			}

			synchronized (getInstanceLock())
			{
				// Identity hash rather than hashCode, so lookups match by reference and overridden
				// equality does not merge distinct objects.
				int hashcode = System.identityHashCode(aInstance);

				// check if already a references
				if (!contains(aInstance, hashcode))
				{
					// Registering with the shared queue is how the heartbeat task learns that the
					// object was collected.
					InstanceReference ref = new InstanceReference(aInstance, //
							hashcode, //
							this, //
							sReferenceQueue);

					add(ref);
				}
			}
		}

		public void removeInstance(InstanceReference aReference)
		{
			synchronized (getInstanceLock())
			{
				remove(aReference);
			}
		}

		private static final int kDefaultInitialCapacity = 95;

		private static final float kLoadFactor = 0.75f;

		private void add(InstanceReference aValue)
		{
			int hash = aValue.hashCode();
			// make sure not negative
			int index = (hash & Integer.MAX_VALUE) % fTable.length;

			// Pushes onto the head of the chain without a duplicate check; noticeInstance calls
			// contains first.
			aValue.fNext = fTable[index];
			fTable[index] = aValue;
			fCount++;
			// Grows once the count exceeds three quarters of the length: with 95 buckets, the 72nd
			// entry triggers a rehash to 191.
			if (fCount > fTable.length * kLoadFactor)
			{
				rehash();
			}
		}

		private void remove(final InstanceReference aValue)
		{
			int hash = aValue.hashCode();
			// make sure not negative
			int index = (hash & Integer.MAX_VALUE) % fTable.length;

			// reference comparison
			InstanceReference e = fTable[index];
			InstanceReference last = null;
			while (e != null)
			{
				// Matched by reference identity, since the referent is normally already gone and
				// get() returns null.
				if (e == aValue)
				{
					if (last == null)
					{
						fTable[index] = e.fNext;
					}
					else
					{
						last.fNext = e.fNext;
					}
					fCount--;
					return;
				}
				last = e;
				e = e.fNext;
			}
			// Each enqueued reference was created by add on this set, so the scan is expected to
			// find it.
			Assertion.wilyFail("should never try and remove an instance reference not in the set");
		}

		private boolean contains(Object aValue, int aHashcode)
		{
			// make sure not negative
			int index = (aHashcode & Integer.MAX_VALUE) % fTable.length;

			for (InstanceReference nextReference = fTable[index]; nextReference != null; nextReference = nextReference.fNext)
			{
				// Collected entries return null here and never match the non-null instance being
				// looked up.
				if (nextReference.get() == aValue)
				{
					return true;
				}
			}
			return false;
		}

		private void rehash()
		{
			// Each entry goes to the bucket its stored hash gives under the new length.
			InstanceReference[] newTable = new InstanceReference[fTable.length * 2 + 1];

			// iterate over table
			for (int i = 0; i < fTable.length; i++)
			{
				InstanceReference nextEntry = fTable[i];
				InstanceReference nextTmpEntry = null;
				while (nextEntry != null)
				{
					// The successor is saved first because fNext is overwritten when the entry is
					// pushed onto its new bucket.
					nextTmpEntry = nextEntry.fNext;

					int rehashIndex = (nextEntry.hashCode() & Integer.MAX_VALUE) % newTable.length;

					InstanceReference lookupEntry = newTable[rehashIndex];

					nextEntry.fNext = lookupEntry;
					newTable[rehashIndex] = nextEntry;

					nextEntry = nextTmpEntry;
				}
			}

			fTable = newTable;
		}
	}

	static final class InstanceCountingBehavior implements ITimestampedRunnable
	{
		final IAgent fAgent;

		public InstanceCountingBehavior(IAgent aAgent)
		{
			fAgent = aAgent;
		}

		/**
		 * @see com.dorratra.util.heartbeat.ITimestampedRunnable#ITimestampedRunnable_execute(long)
		 */
		public void ITimestampedRunnable_execute(long aNowInMillis)
		{
			// The drain and counter update run on the agent's shared async queue rather than
			// inside the heartbeat call.
			ASimpleExecutableItem item = new ASimpleExecutableItem()
			{
				@Override
				public void IExecutableItem_execute()
				{
					SimpleInstanceCounter.updateInstanceCounts(fAgent);
				}
			};
			fAgent.IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(item);
		}
	}

	/**
	 * Runs the same drain and update immediately, without waiting for the heartbeat.
	 */
	static void debug_updateInstanceCounts(IAgent aAgent)
	{
		updateInstanceCounts(aAgent);
	}
}

package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

/**
 * Single-instance tracer that records into one metric, named by the "name" parameter. When the
 * name does not change between invocations the accumulator is kept (and fetched again once the
 * metric is removed); otherwise it is looked up by the formatted name on each call. With
 * useblame=true the tracer also puts its resource on the blame stack for the call.
 */
public abstract class ASingleMetricTracerFactory extends ASingleInstanceTracerFactory {

	private final ReentrancyLevel fReentrancyLevel;
	private final boolean fUseBlame;
	/**
	 * Volatile because any thread may store it when it finds it missing or removed; two racing
	 * threads may each fetch it, and the last write wins.
	 */
	private volatile IDataAccumulator fCachedAccumulator;

	public ASingleMetricTracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTracedObject) {
		super(agent, parameters, probeIdentification, sampleTracedObject);
		fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
		// Blame stays off unless the useblame parameter turns it on.
		fUseBlame = calculateUseBlame(false);
	}

	/**
	 * Returns the accumulator of the given, already formatted, metric name.
	 */
	protected abstract IDataAccumulator createDataAccumulator(String formattedMetricName);

	protected final IDataAccumulator getDataAccumulator(InvocationData data) {
		if (!canUseCaching()) {
			// The name may differ per invocation, so nothing is cached and the name is formatted
			// from data.
			return createDataAccumulator(formatParameterizedName(data));
		}
		IDataAccumulator accumulator = fCachedAccumulator;
		// A removed metric is fetched again, so recording resumes into a live accumulator.
		if (accumulator == null || accumulator.isRemoved()) {
			accumulator = createDataAccumulator(getFormattedName());
			fCachedAccumulator = accumulator;
		}
		return accumulator;
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return fReentrancyLevel;
	}

	/**
	 * Shut off once the cached metric is shut off; a factory with a per-invocation name cannot
	 * know before a call and reports false.
	 */
	public boolean ITracerFactory_isShutoff() {
		if (!canUseCaching()) {
			return false;
		}
		// Passing null data works only because the caching path never reads data.
		IDataAccumulator accumulator = getDataAccumulator(null);
		return accumulator != null && accumulator.IDataAccumulator_isShutOff();
	}

	protected final void addToBlameStackIfEnabled(InvocationData data) {
		if (fUseBlame) {
			ComponentTracer componentTracer = getComponentTracer();
			componentTracer.addComponent(data.getStack(componentTracer, true), getBlameComponentName(data), data);
		}
	}

	/**
	 * The snapshot is taken before the push, so like all snapshots it names the component on top
	 * of the calling stack; null when blame is off.
	 */
	protected final BlameStackSnapshot addToBlameStackIfEnabledAndReturnSnapshot(InvocationData data) {
		if (!fUseBlame) {
			return null;
		}
		ComponentTracer componentTracer = getComponentTracer();
		IBlameStack blameStack = data.getStack(componentTracer, true);
		String component = getBlameComponentName(data);
		BlameStackSnapshot snapshot = componentTracer.getSnapshot(blameStack, component);
		componentTracer.addComponent(blameStack, component, data);
		return snapshot;
	}

	protected final void removeFromBlameStackIfEnabled(InvocationData data) {
		if (fUseBlame) {
			ComponentTracer componentTracer = getComponentTracer();
			// Must name the same component as the push; both use getBlameComponentName with the
			// same data.
			componentTracer.removeComponent(data.getStack(componentTracer, false), getBlameComponentName(data));
		}
	}

	/**
	 * Pops the component, then snapshots the caller's stack with it on top; null when blame is off.
	 */
	protected final BlameStackSnapshot removeFromBlameStackIfEnabledAndReturnSnapshot(InvocationData data) {
		if (!fUseBlame) {
			return null;
		}
		ComponentTracer componentTracer = getComponentTracer();
		IBlameStack blameStack = data.getStack(componentTracer, false);
		String component = getBlameComponentName(data);
		componentTracer.removeComponent(blameStack, component);
		return componentTracer.getSnapshot(blameStack, component);
	}

	/**
	 * The blame component is the resource (the name before its last colon), or the whole name
	 * when it has no resource.
	 */
	private String getBlameComponentName(InvocationData data) {
		// Example: name "Backends|DB:Queries" with resource "Backends|DB" blames the component
		// "Backends|DB".
		if (getFormattedResource() != null) {
			return formatParameterizedResource(data);
		}
		return formatParameterizedName(data);
	}
}

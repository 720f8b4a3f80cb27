package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.classfile.NameUtilities;
import com.dorratra.util.properties.AttributeListing;

/**
 * Times a call as a blame component named "name|instance" and records, under that component, the
 * average time, the rate per second and, when asked for, the concurrent invocations. Subclasses
 * give the metric labels and may choose the instance part.
 */
public abstract class ABlameTimer extends ASingleInstanceTracerFactory {

	private final boolean fTraceConcurrency;
	private final ReentrancyLevel fReentrancyLevel;

	public ABlameTimer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTracedObject, boolean traceConcurrency) {
		super(agent, parameters, probeIdentification, sampleTracedObject);
		fTraceConcurrency = traceConcurrency;
		// kNone is only the default handed to calculateReentrancyLevel.
		fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
	}

	/** Label of the rate metric, for example "Responses Per Second". */
	protected abstract String getRateString();

	/** Label of the average time metric, for example "Average Response Time (ms)". */
	protected abstract String getAverageString();

	/** Label of the concurrent invocations metric; only asked for when concurrency is traced. */
	protected abstract String getCountString();

	/**
	 * The instance part of the component: by default the runtime class without its package; null
	 * leaves the component at the formatted name.
	 */
	protected String getInstanceName(int tracerIndex, InvocationData data) {
		return NameUtilities.parseSimpleClassName(getProbeIdentification().getRuntimeFullClassName());
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return fReentrancyLevel;
	}

	public boolean ITracerFactory_isShutoff() {
		// Never shut off as a whole; finishTrace checks the shut-off of each metric on every call.
		return false;
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// Example: formatted name "Backends" and runtime class a.b.Worker give the component
		// "Backends|Worker".
		String component = formatParameterizedName(data);
		String instance = getInstanceName(tracerIndex, data);
		if (instance != null) {
			component = component + "|" + instance;
		}
		// kept on the data so finishTrace pops and records exactly the name pushed here
		data.setComponentNameAt(component, tracerIndex);
		ComponentTracer componentTracer = getComponentTracer();
		componentTracer.addComponent(data.getStack(componentTracer, true), component, data);
		if (fTraceConcurrency) {
			// Incremented here and decremented in finishTrace under the same stored name; the two
			// must stay paired or the count drifts.
			getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(component + ":" + getCountString()).IIntegerFluctuatingCounterDataAccumulator_increment();
		}
		// Taken last, so pushing the component and bumping the counter stay out of the measured
		// time.
		data.storeWallClockStartTime();
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		String component = data.getComponentNameAt(tracerIndex);
		ComponentTracer componentTracer = getComponentTracer();
		IBlameStack blameStack = data.getStack(componentTracer, false);
		// Popped first, so the snapshot below is of the caller's stack and is named by this
		// component.
		componentTracer.removeComponent(blameStack, component);
		BlameStackSnapshot snapshot = componentTracer.getSnapshot(blameStack, component);
		DataAccumulatorFactory factory = getDataAccumulatorFactory();
		IIntegerAverageDataAccumulator average = factory.safeGetIntegerAverageDataAccumulator(component + ":" + getAverageString());
		// A shut-off metric is still fetched but receives no data point.
		if (!average.IDataAccumulator_isShutOff()) {
			average.IIntegerAggregatingDataAccumulator_recordDataPoint(data.getWallClockElapsedTimeAsInt(), snapshot);
		}
		IIntegerRateDataAccumulator rate = factory.safeGetIntegerRateDataAccumulator(component + ":" + getRateString());
		if (!rate.IDataAccumulator_isShutOff()) {
			rate.IIntegerRateDataAccumulator_addSingleIncident(snapshot);
		}
		if (fTraceConcurrency) {
			// Decremented even when the other metrics are shut off, to balance the increment in
			// startTrace.
			factory.safeGetIntegerFluctuatingCounterDataAccumulator(component + ":" + getCountString()).IIntegerFluctuatingCounterDataAccumulator_decrement();
		}
	}
}

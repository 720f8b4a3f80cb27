/*
 * Counts successful closes of Socket and ServerSocket objects. Allocation turns away clamped
 * invocations, null targets and any other type, and every accepted invocation shares this one
 * instance. At finish, a socket-required invocation that holds a socket resource and threw nothing
 * adds to the close count in its partial-name cache. Before that, if the cache has no accumulators
 * in slot 4, getAccumulator is called to set them up.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

import java.net.ServerSocket;
import java.net.Socket;

public class SocketClosePerIntervalCounter extends ASocketCounter implements ITracer {
	/**
	 * Computed once from kNone at construction and returned by ITracerFactory_getReentrancyLevel.
	 */
	protected final ReentrancyLevel fReentrancyLevel;

	public SocketClosePerIntervalCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probeId, Object sampleTracedObject) {
		super(agent, parameters, probeId, sampleTracedObject);
		fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
	}

	public final ITracer ITracerFactory_allocateTracer(int fieldIndex, InvocationData invocationData) {
		if (invocationData.isSocketClamped()) {
			return null;
		}
		Object invocationObject = invocationData.getInvocationObject();
		if (invocationObject == null) {
			return null;
		}
		if (!((invocationObject instanceof Socket) || (invocationObject instanceof ServerSocket))) {
			return null;
		}
		return this;
	}

	protected final ILongIntervalCounterDataAccumulator createDataAccumulator(InvocationData invocationData) {
		String metricName = quickFormat(invocationData, getMetricPosition());
		if (metricName != null) {
			// Takes a long interval counter straight from the accumulator factory, with no
			// SocketMap check as the connect and accept counters make.
			return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName);
		}
		return null;
	}

	public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return fReentrancyLevel;
	}

	public final boolean ITracerFactory_isShutoff() {
		return false;
	}

	public final void ITracer_startTrace(int fieldIndex, InvocationData invocationData) {
	}

	public final void ITracer_finishTrace(int fieldIndex, InvocationData invocationData) {
		if (invocationData.isSocketRequired()) {
			if (invocationData.hasSocketResource()) {
				// anything other than success does not count as a close
				if (!invocationData.hasInvocationThrownException()) {
					SocketFormatMetricsCache socketCache = (SocketFormatMetricsCache) invocationData.getPartialSocketFormattedName();

					// The slot number must match getMetricPosition, so setup happens only while
					// that slot is still empty.
					if (socketCache.getAccumulators(4) == null) {
						getAccumulator(invocationData);
						// this will set up the accumulators
						// if they do not exist yet
					}
					socketCache.addToCloseCounter();
				}
			}
		}
	}

	public final void ITracerFactory_releaseTracer(int fieldIndex, ITracer tracer) {
	}

	/**
	 * Serves as both the quickFormat position and the accumulator slot tested in
	 * ITracer_finishTrace; changing one without the other would test one slot while creating
	 * accumulators under the other.
	 */
	protected final int getMetricPosition() {
		return 4;
	}
}

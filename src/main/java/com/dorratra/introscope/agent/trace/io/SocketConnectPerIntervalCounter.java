/*
 * Counts outgoing connects per interval on top of SocketPerIntervalCounter. Allocation accepts any
 * Socket target. createDataAccumulator asks SocketMap whether that socket is required and formats
 * the name at position 2. increaseCacheQuantity adds to the connect count in the cache. Clamped
 * invocations are dropped in finishTrace before the inherited finish logic runs.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.net.Socket;

public final class SocketConnectPerIntervalCounter extends SocketPerIntervalCounter implements ITracer {
	public SocketConnectPerIntervalCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probeId, Object sampleTracedObject) {
		super(agent, parameters, probeId, sampleTracedObject);
	}

	public final ITracer ITracerFactory_allocateTracer(int fieldIndex, InvocationData invocationData) {
		Object invocationObject = invocationData.getInvocationObject();
		if (invocationObject instanceof Socket) {
			return this;
		}
		return null;
	}

	protected final ILongIntervalCounterDataAccumulator createDataAccumulator(InvocationData invocationData) {
		Object invocationObject = invocationData.getInvocationObject();
		// The cast holds because allocation hands out this tracer only for Socket targets.
		Socket socket = (Socket) invocationObject;

		// Sockets rejected here, and names that format to null, get no accumulator.
		if (SocketMap.isRequired(socket, getAgent())) {
			String metricName = quickFormat(invocationData, getMetricPosition());
			if (metricName != null) {
				return createDataAccumulator(metricName);
			}
		}
		return null;
	}

	public void ITracer_finishTrace(int fieldIndex, InvocationData invocationData) {
		// The same clamp check as SocketConnectMappingTracer's finish, so neither tracer acts on a
		// clamped connect.
		if (invocationData.isSocketClamped()) {
			return;
		}
		super.ITracer_finishTrace(fieldIndex, invocationData);
	}

	/**
	 * Passed to quickFormat; it differs from the accept counter's 3 and the close counter's 4.
	 */
	protected final int getMetricPosition() {
		return 2;
	}

	protected void increaseCacheQuantity(SocketFormatMetricsCache socketCache) {
		socketCache.addToConnectCounter();
	}
}

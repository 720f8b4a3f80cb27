/*
 * Counts accepted connections per interval on top of SocketPerIntervalCounter. A tracer is handed
 * out only for unclamped calls on a ServerSocket. createDataAccumulator derives a counter from the
 * Socket that accept returned, but only when SocketMap.isRequired approves that socket and the
 * name formats at metric position 3. increaseCacheQuantity is the hook that adds to the accept
 * count in the socket's metrics cache.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.ServerSocket;
import java.net.Socket;

public final class SocketAcceptPerIntervalCounter extends SocketPerIntervalCounter implements ITracer {
	public SocketAcceptPerIntervalCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probeId, Object sampleTracedObject) {
		super(agent, parameters, probeId, sampleTracedObject);
	}

	public final ITracer ITracerFactory_allocateTracer(int fieldIndex, InvocationData invocationData) {
		if (invocationData.isSocketClamped()) {
			return null;
		}
		Object invocationObject = invocationData.getInvocationObject();
		// Unlike SocketAcceptMappingTracer, a non-ServerSocket target gets null after the
		// assertion, so nothing is counted for it.
		if (invocationObject instanceof ServerSocket) {
			return this;
		} else {
			Assertion.wilyAssert("Instrumentation error: instrumented object is not a ServerSocket");
			return null;
		}
	}

	protected final ILongIntervalCounterDataAccumulator createDataAccumulator(InvocationData invocationData) {
		if (!invocationData.hasMethodResultAvailable()) {
			Assertion.wilyAssert("Instrumentation error: no method result");
			return null;
		}
		Object returnValue = invocationData.getInvocationReturnValueAsObject();
		// A null result gives no accumulator and raises no assertion.
		if (returnValue == null) {
			return null;
		}
		if (!(returnValue instanceof Socket)) {
			Assertion.wilyAssert("Instrumentation error: method result is not a Socket");
			return null;
		}
		Socket socket = (Socket) returnValue;

		// Sockets rejected by SocketMap, and names that format to null, both end with no
		// accumulator.
		if (SocketMap.isRequired(socket, getAgent())) {
			String metricName = quickFormat(invocationData, getMetricPosition());
			if (metricName != null) {
				return createDataAccumulator(metricName);
			}
		}
		return null;
	}

	/**
	 * Passed to quickFormat; it differs from the 2, 4, 5, 6 and 9 used by the connect, close,
	 * reader, writer and backend tracers.
	 */
	protected int getMetricPosition() {
		return 3;
	}

	protected void increaseCacheQuantity(SocketFormatMetricsCache socketCache) {
		socketCache.addToAcceptCounter();
	}
}

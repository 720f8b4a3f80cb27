/*
 * Maps each connection accepted by a ServerSocket in SocketMap. The listening socket and the
 * Socket returned by the accept call are both recorded under the name parameter and an address
 * built only from the listening port, with the final flag false. The class is its own tracer
 * factory: every unclamped invocation gets this same instance, so no per-call state exists. All
 * work happens in ITracer_finishTrace, once the method result is available.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class SocketAcceptMappingTracer extends ABundledTracerFactory implements ITracer {
	private final ReentrancyLevel fReentrancyLevel;

	public SocketAcceptMappingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeId, Object sampleTracedObject) {
		super(agent, parameters, probeId, sampleTracedObject);
		// calculateReentrancyLevel is given kNone; its result is cached here and returned
		// unchanged by ITracerFactory_getReentrancyLevel.
		fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
	}

	public final ITracer ITracerFactory_allocateTracer(int fieldIndex, InvocationData invocationData) {
		if (invocationData.isSocketClamped()) {
			return null;
		}
		Object invocationObject = invocationData.getInvocationObject();
		// The type check only reports through the assertion; control still reaches the return
		// below.
		if (!(invocationObject instanceof ServerSocket)) {
			Assertion.wilyAssert("Instrumentation error: instrumented object is not a ServerSocket");
		}
		return this;
	}

	public final void ITracer_startTrace(int fieldIndex, InvocationData invocationData) {
	}

	public final void ITracer_finishTrace(int fieldIndex, InvocationData invocationData) {
		if (!invocationData.hasMethodResultAvailable()) {
			Assertion.wilyAssert("Instrumentation error: no method result");
			return;
		}
		Object resultObject = invocationData.getInvocationReturnValueAsObject();
		// A null result maps nothing and, unlike a missing or non-Socket result, raises no
		// assertion.
		if (resultObject == null) {
			return;
		}
		if (!(resultObject instanceof Socket)) {
			Assertion.wilyAssert("Instrumentation error: method result is not a Socket");
			return;
		}
		Socket serverSocket = (Socket) resultObject;

		ServerSocket acceptingServerSocket = (ServerSocket) invocationData.getInvocationObject();
		// InetSocketAddress(int) pairs the port with the wildcard address; a listener on port 8080
		// yields wildcard:8080 for both entries, so each accepted socket maps to the listener's
		// address rather than its peer's.
		InetSocketAddress addressOfAcceptingServerSocket = new InetSocketAddress(acceptingServerSocket.getLocalPort());

		// The listener is put again on every accept, with the same name and address as the
		// accepted socket; false here contrasts with the true that SocketConnectMappingTracer
		// passes for outgoing connects.
		SocketMap.put(acceptingServerSocket, getNameParameter(), addressOfAcceptingServerSocket, false);
		SocketMap.put(serverSocket, getNameParameter(), addressOfAcceptingServerSocket, false);
	}

	public final void ITracerFactory_releaseTracer(int fieldIndex, ITracer tracer) {
	}

	public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return fReentrancyLevel;
	}

	public final boolean ITracerFactory_isShutoff() {
		return false;
	}
}

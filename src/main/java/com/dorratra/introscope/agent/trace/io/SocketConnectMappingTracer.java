/*
 * Maps each successfully connected client socket in SocketMap under the name parameter and its
 * remote address. The flag passed is true, where the accept mapping passes false. Allocation
 * accepts any Socket target and hands out this same instance. The clamp check and all the work
 * happen in ITracer_finishTrace, after the connect call has returned.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

import java.net.InetSocketAddress;
import java.net.Socket;

public final class SocketConnectMappingTracer extends ABundledTracerFactory implements ITracer {
	private final ReentrancyLevel fReentrancyLevel;

	public SocketConnectMappingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeId, Object sampleTracedObject) {
		super(agent, parameters, probeId, sampleTracedObject);
		fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
	}

	public final ITracer ITracerFactory_allocateTracer(int fieldIndex, InvocationData invocationData) {
		Object invocationObject = invocationData.getInvocationObject();
		if (invocationObject instanceof Socket) {
			return this;
		}
		return null;
	}

	public final void ITracer_startTrace(int fieldIndex, InvocationData invocationData) {
	}

	public final void ITracer_finishTrace(int fieldIndex, InvocationData invocationData) {
		// Unlike SocketAcceptMappingTracer, the clamp is checked at finish rather than at
		// allocation.
		if (invocationData.isSocketClamped()) {
			return;
		}
		Object invocationObject = invocationData.getInvocationObject();
		if (invocationObject != null) {
			// A connect that threw leaves nothing recorded for the socket.
			if (!invocationData.hasInvocationThrownException()) {
				Socket clientSocket = (Socket) invocationObject;

				// The peer's address, not the local one; for a socket connected to a server on
				// port 443, the entry carries that server's host and port 443.
				InetSocketAddress addressOfClientSocket = (InetSocketAddress) clientSocket.getRemoteSocketAddress();

				SocketMap.put(clientSocket, getNameParameter(), addressOfClientSocket, true);
			}
		}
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

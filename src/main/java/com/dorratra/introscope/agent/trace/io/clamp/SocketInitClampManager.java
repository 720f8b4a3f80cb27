/*
 * Registers the end point given as the first argument of a socket call. This happens only after
 * the call returns, and only if the socket is then both bound and connected. A registry refusal
 * clamps the call, and a socket left unconnected adds no entry.
 */
package com.dorratra.introscope.agent.trace.io.clamp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * SocketInitClampManager clamps the Sockets that are bound and connected.
 *
 */

public class SocketInitClampManager extends ASocketClampManager {

	public SocketInitClampManager(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
    }

	
	/**
	 * Empty because the socket's bound and connected state is only checked at finish.
	 */
	protected void decideOnClamp(InvocationData data) {
		
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		boolean traced = false;
		try {
			// The cast runs before the Socket check, so a first argument that is not an
			// InetSocketAddress is logged as an exception whatever the invocation object is.
			InetSocketAddress endPoint = (InetSocketAddress) data.getInvocationParameterAsObject(0);

			Object invocationObject = data.getInvocationObject();
			if (invocationObject instanceof Socket) {
				Socket socket = (Socket) invocationObject;
				if(socket.isBound() && socket.isConnected()){
					traced = TracedSockets.isTraced(endPoint);
					if (!traced) {
						traced = TracedSockets.add(endPoint);
					}
					if (!traced) {
						data.setSocketClamp(!traced);
					}
				}
			}

		} catch (Exception e) {
			getModuleFeedback().error(e);
		}

	}

}

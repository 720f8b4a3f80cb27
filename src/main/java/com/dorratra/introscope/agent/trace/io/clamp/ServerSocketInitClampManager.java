/*
 * Applies the same flow to a plain ServerSocket: its local port is checked, added if new, and the
 * call is clamped only when add returns false. A wrong invocation object type is logged as a
 * tracer mapping error instead of as the exception.
 */
package com.dorratra.introscope.agent.trace.io.clamp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.net.ServerSocket;

/**
 * ServerSocketInitClampManager reuses the Socket Clamp implementation. Socket Address is extracted from the ServerSocket class 
 */

public class ServerSocketInitClampManager extends ASocketClampManager {

	public ServerSocketInitClampManager(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
    }

	protected void decideOnClamp(InvocationData data) {
		boolean traced = false;
		try {
			ServerSocket srvSocket = (ServerSocket) data.getInvocationObject();
			// Uses the same keys as ServerSocketChannelInitClampManager and the port-only lookups,
			// so a port registered here counts as traced for them too.
			traced = TracedSockets.isTraced(srvSocket.getLocalPort());
			if (!traced) {
				traced = TracedSockets.add(srvSocket.getLocalPort());
			}
			if (!traced) {
				data.setSocketClamp(!traced);
			}

		} catch (ClassCastException e) {
			getModuleFeedback().error(kIncorrectTracerMappingErrorMsg);
		} catch (Exception e) {
			getModuleFeedback().error(e);
		}
	}

}

/*
 * Registers a socket channel's remote end point after the traced call has returned true without
 * throwing, and clamps the call if the registry refuses it. The work is done in
 * ITracer_finishTrace rather than at allocation because it depends on the call's boolean result.
 */
package com.dorratra.introscope.agent.trace.io.clamp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public class ChannelOnFinishClampManager extends ASocketClampManager {

	public ChannelOnFinishClampManager(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * Left empty because nothing is decided before the call completes.
	 */
	protected void decideOnClamp(InvocationData data) {

	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		boolean traced = false;
		try {
			if (!data.hasInvocationThrownException() && data.hasMethodResultAvailable()) {
				// Unboxing assumes the traced method returns a boolean; any other result type
				// throws and is logged below.
				boolean returnVal = (Boolean)data.getInvocationReturnValueAsObject();
				if (returnVal) {
					InetSocketAddress address = (InetSocketAddress) ((SocketChannel) data
							.getInvocationObject()).socket()
							.getRemoteSocketAddress();
					traced = TracedSockets.isTraced(address);

					if (!traced) {
						traced = TracedSockets.add(address);
					}

					// Clamping happens only after a true result. A false result or a thrown
					// exception leaves the call unmarked.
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

/*
 * Clamps datagram channel calls whose connected remote end point is not in the registry, without
 * registering anything.
 */
package com.dorratra.introscope.agent.trace.io.clamp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public class DatagramClampManager extends ASocketClampManager {

	public DatagramClampManager(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	protected void decideOnClamp(InvocationData data) {
		boolean traced = false;
		try {
			Object object = data.getInvocationObject();
			// Any invocation object that is not a DatagramChannel leaves traced false and is
			// therefore clamped. The same happens to an unconnected channel, whose remote address
			// is null.
			if (object instanceof DatagramChannel) {
				DatagramChannel channel = (DatagramChannel) object;
				InetSocketAddress remoteAddress = (InetSocketAddress) channel
						.socket().getRemoteSocketAddress();
				
				traced = TracedSockets.isTraced(remoteAddress);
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

package com.dorratra.introscope.agent.trace.io.clamp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.nio.DatagramChannelMap;
import com.dorratra.util.properties.AttributeListing;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public class DatagramReceiveMethodClampManager extends ASocketClampManager {

	public DatagramReceiveMethodClampManager(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	protected void decideOnClamp(InvocationData data) {

	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {

		// Read before the try block. A null result fails the instanceof test, and all work is
		// skipped.
		Object result = data.getInvocationReturnValueAsObject();
		Object invocationObject = data.getInvocationObject();
		try {
			if (result instanceof InetSocketAddress
					&& invocationObject instanceof DatagramChannel) {
				InetSocketAddress address = (InetSocketAddress) result;
				DatagramChannel channel = (DatagramChannel) invocationObject;
				if (!isClientSideAndNotClamped(address, channel)) {
					DatagramChannel recChannel = (DatagramChannel) data
							.getInvocationObject();
					// The local port, not the sender, is registered, so every sender to one
					// receiving port shares one key; for example, port 5000 gives key
					// 5000:0.0.0.0.
					int port = recChannel.socket().getLocalPort();

					boolean traced = TracedSockets.isTraced(port);
					if (!traced) {
						traced = TracedSockets.add(port);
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

	/**
	 * A hit means the pair is already recorded in DatagramChannelMap, so the receive is left
	 * unclamped.
	 */
	private boolean isClientSideAndNotClamped(InetSocketAddress remoteAddress,
			DatagramChannel channel) {

		InetSocketAddress address = DatagramChannelMap
				.getAddress(channel, remoteAddress);

		if (address != null) {
			// Is not clamped from the client side, address is found
			// indicating that the client address was logged.
			return true;
		}

		return false;
	}

}

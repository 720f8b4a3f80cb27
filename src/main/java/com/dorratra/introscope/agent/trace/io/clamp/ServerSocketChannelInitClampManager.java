package com.dorratra.introscope.agent.trace.io.clamp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;

public class ServerSocketChannelInitClampManager extends ASocketClampManager {

	public ServerSocketChannelInitClampManager(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
    }

	protected void decideOnClamp(InvocationData data) {
		boolean traced = false;
		try {
			ServerSocketChannel serverChannel = (ServerSocketChannel) data.getInvocationObject();
			ServerSocket srvSocket = serverChannel.socket();
			// ServerSocket.getLocalPort returns -1 for an unbound socket, so such a call checks
			// and may register port -1.
			traced = TracedSockets.isTraced(srvSocket.getLocalPort());
			if (!traced) {
				traced = TracedSockets.add(srvSocket.getLocalPort());
			}
			// Only a refused add, meaning a registry past its clamp level, reaches this branch; a
			// new port within the level makes add return true.
			if (!traced) {
				data.setSocketClamp(!traced);
			}

		} catch (Exception e) {
			getModuleFeedback().error(e);
		}
	}

}

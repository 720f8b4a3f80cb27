package com.dorratra.introscope.agent.trace.io.clamp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.nio.SocketChannelMap;
import com.dorratra.util.properties.AttributeListing;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

/**
 * ChannelClampManager clamps the Socket Channels whose end points are not traced.
 * 
 */

public class ChannelClampManager extends ASocketClampManager {

	public ChannelClampManager(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	protected void decideOnClamp(InvocationData data) {
		SocketChannel channel = (SocketChannel)data.getInvocationObject();
		if(SocketChannelMap.isClientConnection(channel)) {
			decideForClient(channel, data);
		}
		else {
			decideForServer(channel, data);
		}
	}

	private void decideForServer(SocketChannel channel, InvocationData data){
		boolean traced = false;
		try {
			traced = TracedSockets.isTraced(channel.socket().getLocalPort());
			if(!traced){
				// Only an untraced channel is marked, and the flag is only ever set to true here,
				// never cleared.
				data.setSocketClamp(!traced);
			}
		} catch (Exception e) {
			getModuleFeedback().error(e);
		}
	}
		
	protected void decideForClient(SocketChannel channel, InvocationData data) {
		boolean traced = false;
		try {
			// An unconnected channel yields a null remote address, for which isTraced returns
			// false, so the call is clamped.
			InetSocketAddress address = (InetSocketAddress) channel.socket().getRemoteSocketAddress();
			traced = TracedSockets.isTraced(address);
			if (!traced) {
				data.setSocketClamp(!traced);
			}
		} catch (Exception e) {
			getModuleFeedback().error(e);
		}
	}

}

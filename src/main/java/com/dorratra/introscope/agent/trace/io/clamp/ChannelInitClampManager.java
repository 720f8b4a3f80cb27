/*
 * Registers the end point passed as the first argument of the traced channel call, and clamps the
 * call only when the registry refuses it. Because add returns true whenever the registry is within
 * its clamp level, a new end point normally becomes traced here, and later lookups by the other
 * managers find it.
 */
package com.dorratra.introscope.agent.trace.io.clamp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.net.InetSocketAddress;

/**
 * ChannelInitClampManager reuses the Socket Clamp implementation. Socket Address is taken from the first invocation parameter 
 */
public class ChannelInitClampManager extends ASocketClampManager {

	public ChannelInitClampManager(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	protected void decideOnClamp(InvocationData data) {
		boolean traced = false;
		try {
			// A null argument makes both isTraced and add return false, so the call is clamped.
			InetSocketAddress endPoint = (InetSocketAddress)data.getInvocationParameterAsObject(0);
			traced = TracedSockets.isTraced(endPoint);
			if(!traced)	{
				traced = TracedSockets.add(endPoint);
			}
			// Reached only when the address was unknown and add returned false, that is, for a
			// null address or a registry past its clamp level.
			if(!traced)	{
				data.setSocketClamp(!traced);
			}

		} catch (Exception e) {
			getModuleFeedback().error(e);
		}
		
	}
}

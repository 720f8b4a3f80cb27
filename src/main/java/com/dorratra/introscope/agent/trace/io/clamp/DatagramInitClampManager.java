/*
 * Registers the remote end point passed to a datagram channel call, and clamps the call when the
 * registry will not accept it. The argument position comes from the addressparameterindex setting,
 * which defaults to 0. Before touching the registry, the channel and that address are looked up in
 * DatagramChannelMap. A hit makes the method return without deciding, so the call stays unclamped.
 */
package com.dorratra.introscope.agent.trace.io.clamp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.nio.DatagramChannelMap;
import com.dorratra.util.properties.AttributeListing;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public class DatagramInitClampManager extends ASocketClampManager {

	private final int addressParamIndex;

	/**
	 * Parameter key read once per manager. For example, addressparameterindex=1 makes the second
	 * argument of the traced method supply the address.
	 */
	private static final String kAddressParameterIndexKey = "addressparameterindex";

	public DatagramInitClampManager(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);

		addressParamIndex = getIntegerParameter(kAddressParameterIndexKey, 0);

	}

	protected void decideOnClamp(InvocationData data) {
		
		//If it is a server side connection whose address is already known,
		//do not decide for clamp 
		if (isServerSideAndNotClamped(data)) {
			// Pairs already known to DatagramChannelMap skip the registry entirely and are never
			// clamped by this manager.
			return;
		}
		
        boolean traced = false;
        try {
            InetSocketAddress endPoint = (InetSocketAddress)data.getInvocationParameterAsObject(addressParamIndex);
            traced = TracedSockets.isTraced(endPoint);
            if(!traced)    {
                traced = TracedSockets.add(endPoint);
            }
            if(!traced)    {
                data.setSocketClamp(!traced);
            }

        } catch (ClassCastException e) {
        	getModuleFeedback().error(kIncorrectTracerMappingErrorMsg);
		} catch (Exception e) {
            getModuleFeedback().error(e);
        }

	}
	
	/**
	 * Reads the same argument index as decideOnClamp, so both checks look at one address; returns
	 * true when DatagramChannelMap holds an address for this channel and remote address.
	 */
	private boolean isServerSideAndNotClamped(InvocationData data) {
		
		InetSocketAddress remoteAddress = (InetSocketAddress) data
				.getInvocationParameterAsObject(addressParamIndex);

		DatagramChannel channel = (DatagramChannel) data.getInvocationObject();

		InetSocketAddress address = DatagramChannelMap
				.getAddress(channel, remoteAddress);

		if (address != null) {
			// Is not clamped, address is found	
			return true;
		} 
		return false;
	}

}

/*
 * Decides, for each instrumented call on a DatagramChannel, whether to hand out a tracer from the
 * inherited concurrent-invocation counter. It looks the channel up in DatagramChannelMap by its
 * connected remote address, and the client/server flag stored there picks which configured host,
 * port or local-port check applies.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

/**
 * DatagramConcurrentInvocationCounter defines the functionality used by client probes
 * to report the concurrent invocation count for instrumented methods.
 */
public final class DatagramConcurrentInvocationCounter extends ChannelConcurrentInvocationCounter {
	
	
	/**
	 * Constructor. 
	 */
	public DatagramConcurrentInvocationCounter(IAgent agent, AttributeListing attributes, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, attributes, probe, sampleTracedObject);
	}
	
	
	/**
	 * Allocates a tracer for an incoming instrumented method call. 
	 * @return ITracer instance
	 */
	public final ITracer ITracerFactory_allocateTracer(int invocationType, InvocationData data) {
        // Clamped socket calls are never traced.
        if (data.isSocketClamped()) {
            return null;
        }
        Object param = data.getInvocationObject();
	    if (param instanceof DatagramChannel) {
	        DatagramChannel channel = (DatagramChannel)param;
	        // An unconnected channel yields a null address, so no client mapping is found and the
	        // server local-port check decides.
	        InetSocketAddress address = (InetSocketAddress)channel.socket().getRemoteSocketAddress();
		    if (DatagramChannelMap.isRequired(channel, address, getAgent())) {
		        String fullResourceName = formatParameterizedName(data);
		        // A null formatted name means no tracer, even when the channel is required.
		        if (fullResourceName != null) { 
		            return allocateTracer(data, fullResourceName);
		        }
		    }
		}
		else {
			Assertion.wilyAssert("Instrumentation error: invocation object not a DatagramChannel");
		}
		return null;
	}
}

package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

/**
 * DatagramPerIntervalCounter defines the functionality used by client probes
 * to report the number of methods invoked per interval.
 */
public final class DatagramPerIntervalCounter extends ChannelPerIntervalCounter implements ITracer {
	
	
	/**
	 * Constructor.
	 */
	public DatagramPerIntervalCounter(IAgent agent, AttributeListing atts, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, atts, probe, sampleTracedObject);
	}
	
	
	/**
	 * Allocate a tracer for the instrumented method if the channel is
	 * required to report.
	 * @param invocationType indicates the type of invocation associated with the request.
	 * @param data captures the method invocation visiting the current probe.
	 */
	public final ITracer ITracerFactory_allocateTracer(int invocationType, InvocationData data) {
        if (data.isSocketClamped()) {
            return null;
        }
        Object param = data.getInvocationObject();
	    if (param instanceof DatagramChannel) {
	        DatagramChannel channel = (DatagramChannel)param;
	        // This is null when the channel is not connected, and the lookup then treats the
	        // channel as a server.
	        InetSocketAddress address = (InetSocketAddress)channel.socket().getRemoteSocketAddress();
		    if (DatagramChannelMap.isRequired(channel, address, getAgent())) {
		        return this; 
		    }
		}
		else {
			Assertion.wilyAssert("Instrumentation error: instrumented object is not a DatagramChannel");
		}
		return null;
	}
	
	
	/**
	 * Return a data accumulator for the incoming invocation.
	 * @param data captures the method invocation used to construct the
	 * fully qualified resource name.
	 * @return ILongIntervalCounterDataAccumulator the accumulator to which
	 * the incoming data events should be added.
	 */
	protected final ILongIntervalCounterDataAccumulator createDataAccumulator(InvocationData data) {
	    String opName = formatParameterizedName(data);
	    if(opName != null) {
		    // The filter already ran at allocation, so only name formatting can make this null.
		    return createDataAccumulator(opName);
		}
		return null;
	}
}

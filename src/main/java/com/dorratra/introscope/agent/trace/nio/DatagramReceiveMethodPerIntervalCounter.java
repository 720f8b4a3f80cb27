package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/**
 * DatagramReceiveMethodPerIntervalCounter defines the functionality used by probes
 * to report the number of receive methods invoked per interval.
 */
public final class DatagramReceiveMethodPerIntervalCounter extends ChannelPerIntervalCounter implements ITracer {
	
	
	/**
	 * Constructor.
	 */
	public DatagramReceiveMethodPerIntervalCounter(IAgent agent, AttributeListing atts, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, atts, probe, sampleTracedObject);
	}
	
	
	/**
	 * Allocate a tracer for the instrumented method.
	 * @param invocationType indicates the type of invocation associated with the request.
	 * @param data captures the method invocation visiting the current probe.
	 */
	public final ITracer ITracerFactory_allocateTracer(int invocationType, InvocationData data) {
	    Object param = data.getInvocationObject();
        // The buffer must be the first argument.
        if (param instanceof DatagramChannel && data.hasInvocationParametersAvailable() && data.getInvocationParameterAsObject(0) instanceof ByteBuffer) {
	        return this; 
		}
		else {
			Assertion.wilyAssert("Instrumentation error: instrumented object is not a DatagramChannel or does not have parameter of type ByteBuffer");
			return null;
		}
	}
	
	
	/**
	 * Return a data accumulator for the incoming invocation, based on the
	 * remote address returned by the receive method.
	 * @param data captures the method invocation used to construct the
	 * fully qualified resource name.
	 * @return ILongIntervalCounterDataAccumulator the accumulator to which
	 * the incoming data events should be added.
	 */
	protected final ILongIntervalCounterDataAccumulator createDataAccumulator(InvocationData data) {
        DatagramChannel channel = (DatagramChannel)data.getInvocationObject();
        if (data.hasMethodResultAvailable()) {
            Object returnValue = data.getInvocationReturnValueAsObject();
            // A null return, when no datagram was received, yields no accumulator and nothing is
            // counted.
            if (returnValue != null) {
                if (returnValue instanceof InetSocketAddress) {
                    InetSocketAddress connectAddress = (InetSocketAddress)returnValue;
                    // The sender address returned by receive is the lookup key, so a mapping
                    // recorded for that sender decides the filter.
                    if (DatagramChannelMap.isRequired(channel, connectAddress, getAgent())) {  
                        String fullResourceName = formatParameterizedName(data);
                        if (fullResourceName != null) {
			                return createDataAccumulator(fullResourceName);
		                }
                    }
                }
                else {
                    Assertion.wilyAssert("Instrumentation error: instrumented method return value is not an InetSocketAddress");
                }
            }
        }
		return null;
	}
	
	
    public void ITracer_finishTrace(int invocationType, InvocationData data) {
        // A clamped call skips the counting done by the superclass.
        if (data.isSocketClamped()) {
            return;
        }
        super.ITracer_finishTrace(invocationType, data);
    }
}

package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

/**
 * DatagramMethodResultRateTracer defines the functionality used by client probes
 * to report method result rates for invocations on a DatagramChannel.
 */
public final class DatagramMethodResultRateTracer extends ChannelMethodResultRateTracer implements ITracer {


    /**
     * Constructor.
     */
    public DatagramMethodResultRateTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) { 
        super(agent, parameters, probe, sampleTracedObject);
    }
	

    /**
     * Allocates a tracer for the instrumented method.
     * @param invocationType indicates the type of invocation associated with the request.
     * @param data captures the method invocation visiting the current probe.
     * @return ITracer instance
     */
    public final ITracer ITracerFactory_allocateTracer(int invocationType, InvocationData data) {
        // Clamped invocations return no tracer, so nested socket probes do not count the same call
        // twice.
        if (data.isSocketClamped()) {
            return null;
        }
        Object param = data.getInvocationObject();
        if (param instanceof DatagramChannel) {
            return this; 
        }
        else {
            Assertion.wilyAssert("Instrumentation error: instrumented object is not a DatagramChannel");
            return null;
        }
    }

    /**
     * Return a data accumulator if the channel's remote address is required to report.
     */
    protected final IIntegerRateDataAccumulator createDataAccumulator(InvocationData data) {
        DatagramChannel channel = (DatagramChannel)data.getInvocationObject();
        // This is null on an unconnected channel, which then falls back to the server-side
        // local-port check.
        InetSocketAddress address = (InetSocketAddress)channel.socket().getRemoteSocketAddress();
        if (DatagramChannelMap.isRequired(channel, address, getAgent())) {
            String opName = formatParameterizedName(data);
            if(opName != null) {
                return createDataAccumulator(opName);
            }
        }
        // Null means either the channel is not required or the name could not be formatted, and
        // nothing is recorded.
        return null;
    }
}

package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

/**
 * DatagramReceiveMethodMappingTracer defines the functionality used by probes
 * to map a DatagramChannel, the InetSocketAddress returned by a receive method and a mapping name. 
 */
public final class DatagramReceiveMethodMappingTracer extends ABundledTracerFactory implements ITracer {
	
	
	// Attributes
	
	/** Reentrancy level: no clamping */
	private final ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
	
	
	/**
	 * Constructor.
	 * @param agent
	 * @param parameters
	 */
	public DatagramReceiveMethodMappingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) { 
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	
	/**
	 * This method allocates an accumulator that will be used to deal
	 * with accumulated events/samples originating at a given instrumentation site.
	 * @param formattedMetricName is a fully qualified metric name:
	 * <resource name> <delimiter> <metric component name> <delimiter> 
	 * <metric base>, where delimiters are supplied in the agent's
	 * configuration.
	 * @return IDataAccumulator based dependent upon the derived tracer
	 */
	protected final IDataAccumulator createDataAccumulator(String formattedMetricName) {
	    return getDataAccumulatorFactory().safeGetIntegerRateDataAccumulator(formattedMetricName);
	}
		
	
    /**
     * Return the reentrancy level for tracers allocated by this factory.
     */
    public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return fReentrancyLevel;
    }
    
    
    /**
     * The kill switch is never engaged for this factory.
     * @return boolean false
     */
    public final boolean ITracerFactory_isShutoff() {
        return false;
    }
    
    
    /**
     * Allocate a tracer for an incoming instrumented method call. 
     * @param invocationType indicates the type of invocation associated with the request.
     * @param data captures the method invocation visiting the current probe.
     * @return ITracer instance
     */
    public final ITracer ITracerFactory_allocateTracer(int invocationType, InvocationData data) {
        // Unlike the other factories, this one does not check the clamp here; it checks it at
        // finish instead.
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
     * Release the tracer's accumulation for this instrumentation site.
     */
    public final void ITracerFactory_releaseTracer(int invocationType, ITracer tracer) {
    }


    /**
     * Start the tracer's accumulation.
     * @param invocationType indicates the type of invocation being started.
     * @param invocation captures the method invocation visiting the current probe.
     */
    public final void ITracer_startTrace(int invocationType, InvocationData invocation) {
    }

	
	/**
	 * Finish the tracer's accumulation for this instrumentation site; records
	 * the returned remote address against the channel's local address as a server connection.
	 * @param invocationType indicates the type of invocation being conveyed to the tracer.
	 * @param data captures the method invocation visiting the current probe.
	 */
	public final void ITracer_finishTrace(int invocationType, InvocationData data) {
		// The clamp is checked after the call, so nested invocations never record a mapping.
		if (data.isSocketClamped()) {
            return;
        }
		DatagramChannel channel = (DatagramChannel)data.getInvocationObject();
	    if(data.hasMethodResultAvailable()) {
            Object returnValue = data.getInvocationReturnValueAsObject();
            // A null return is skipped without an assertion; receive returns null when no datagram
            // was available, as in non-blocking mode.
            if (returnValue != null) {
                if (returnValue instanceof InetSocketAddress) {
                    InetSocketAddress connectAddr = (InetSocketAddress)returnValue;
                    // The channel's local address and port are stored as the reported address, and
                    // the association is flagged as a server connection.
                    InetSocketAddress addr = new InetSocketAddress(channel.socket().getLocalAddress(), channel.socket().getLocalPort());
                    DatagramChannelMap.put(channel, connectAddr, getNameParameter(), addr, false);
                }
                else {
                    Assertion.wilyAssert("Instrumentation error: instrumented method return value is not an InetSocketAddress");
                }
            }
        }
        else {
            Assertion.wilyAssert("Instrumentation error: instrumented method return value is not available");
        }
	}
}

package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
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
 * DatagramMappingTracer defines the functionality used by client probes
 * to map a DatagramChannel, InetSocketAddress and a mapping name. 
 */
public final class DatagramMappingTracer extends ABundledTracerFactory implements ITracer {
	
	
	/**
	 * kAddressParameterIndexKey identifies the parameter index of the InetSocketAddress containing
	 * address and port information.
	 */
	private static final String kAddressParameterIndexKey = "addressparameterindex";
	
	
	// Attributes
	
	/** Reentrancy level: no clamping */
	private final ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
	
	/** addressParamIndex captures the parameter index for the InetSocketAddress parameter. */
	private final int addressParamIndex;
	
	
	/**
	 * Constructor: reads the address parameter index (default 0).
	 * @param agent
	 * @param parameters
	 */
	public DatagramMappingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) { 
		super(agent, parameters, probe, sampleTracedObject);
        // The index picks which method argument holds the destination address; it defaults to the
        // first argument.
        addressParamIndex  = getIntegerParameter(kAddressParameterIndexKey, 0);
	}
	
	
	/**
	 * Allocates a tracer for the instrumented method and records the
	 * channel to address mapping as a client connection.
	 * @param invocationType indicates the type of invocation associated with the request.
	 * @param invocation captures the method invocation visiting the current probe.
	 * @return ITracer instance
	 */
	public final ITracer ITracerFactory_allocateTracer(int invocationType, InvocationData invocation) {
		if (invocation.isSocketClamped()) {
	    	return null;
	    }
		Object param = invocation.getInvocationObject();
	    // The object, the parameter availability and the parameter type are all checked before
	    // casting, so a bad probe reports an assertion instead of throwing.
	    if (param instanceof DatagramChannel && invocation.hasInvocationParametersAvailable() &&
	        	invocation.getInvocationParameterAsObject(addressParamIndex) instanceof InetSocketAddress) {
		    DatagramChannel channel = (DatagramChannel)invocation.getInvocationObject();
    		InetSocketAddress address = (InetSocketAddress)invocation.getInvocationParameterAsObject(addressParamIndex);
    		// The destination is stored as both the lookup key and the reported address, and the
    		// association is flagged as a client connection. Because the first put wins, the name
    		// recorded on the first send to an address is kept.
    		DatagramChannelMap.put(channel, address, getNameParameter(), address, true);
		    // The mapping is the whole effect; the start and finish callbacks intentionally do
		    // nothing.
		    return this; 
		}                                                                                                          
		else {
			Assertion.wilyAssert("Instrumentation error: instrumented object is not a DatagramChannel or does not have parameter " + addressParamIndex + " of type InetSocketAddress");
			return null;
		}
	}
	
	
	/**
	 * Start the tracer's accumulation.
	 * @param invocationType indicates the type of invocation being started.
	 * @param invocation captures the method invocation visiting the current probe.
	 */
	public final void ITracer_startTrace(int invocationType, InvocationData invocation) {
	}

	
	/**
	 * Finish the tracer's accumulation.
	 */
	public final void ITracer_finishTrace(int invocationType, InvocationData invocation) {
	}
	
	
    /**
     * Release the tracer's accumulation for this instrumentation site.
     */
    public final void ITracerFactory_releaseTracer(int invocationType, ITracer tracer) {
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
	
	
}

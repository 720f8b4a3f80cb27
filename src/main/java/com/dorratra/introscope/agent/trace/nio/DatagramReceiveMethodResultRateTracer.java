package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/**
 * DatagramReceiveMethodResultRateTracer defines the functionality used by probes
 * to report the number of bytes written into the buffer by a receive method.
 */
public final class DatagramReceiveMethodResultRateTracer extends ABundledTracerFactory implements ITracer {
	
	
	/**
	 * POSITION_BEFORE identifies the property used to capture the buffer position before the call.
	 */
	private static final String POSITION_BEFORE = "position-before";
	
	/** Reentrancy level: no clamping */
	private final ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
	
	/**
	 * Constructor.
	 */
	public DatagramReceiveMethodResultRateTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) { 
		super(agent, parameters, probe, sampleTracedObject);
	}
	


	/**
	 * This method allocates an accumulator that will be used to deal
	 * with accumulated events/samples originating at a given instrumentation site.
	 * @param formattedMetricName is a fully qualified metric name:
	 * <resource name> <delimiter> <metric component name> <delimiter> 
	 * <metric base>, where delimiters are supplied in the agent's
	 * configuration.
	 * @return IIntegerRateDataAccumulator for the metric name
	 */
	protected final IIntegerRateDataAccumulator createDataAccumulator(String formattedMetricName) {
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
	 * Allocate a tracer for the instrumented method.
	 * @param invocationType indicates the type of invocation associated with the request.
	 * @param data captures the method invocation visiting the current probe.
	 * @return ITracer instance
	 */
	public final ITracer ITracerFactory_allocateTracer(int invocationType, InvocationData data) {
	    Object param = data.getInvocationObject();
        if (param instanceof DatagramChannel && data.hasInvocationParametersAvailable() && data.getInvocationParameterAsObject(0) instanceof ByteBuffer) {
	        return this; 
	    }
	    
	    else {
	        Assertion.wilyAssert("Instrumentation error: instrumented object is not a DatagramChannel or does not have parameter of type ByteBuffer");
	        return null;
	    }
	}

    
    /**
     * Start the tracer's accumulation.
     * @param invocationType indicates the type of invocation being started.
     * @param data captures the method invocation visiting the current probe.
     */
    public final void ITracer_startTrace(int invocationType, InvocationData data) {
        ByteBuffer buffer = (ByteBuffer)data.getInvocationParameterAsObject(0);
        // The buffer position before the call is saved so finishTrace can measure how far receive
        // advanced it.
        data.put(POSITION_BEFORE, buffer.position());
    }
    

	/**
	 * Return a data accumulator for the incoming invocation, based on the
	 * remote address returned by the receive method.
	 * @param data captures the method invocation used to construct the
	 * fully qualified resource name.
	 * @return IIntegerRateDataAccumulator the accumulator to which
	 * the incoming data events should be added.
	 */
	protected final IIntegerRateDataAccumulator createDataAccumulator(InvocationData data) {
        DatagramChannel channel = (DatagramChannel)data.getInvocationObject();
        if (data.hasMethodResultAvailable()) {
            Object returnValue = data.getInvocationReturnValueAsObject();
            if (returnValue != null) {
                if (returnValue instanceof InetSocketAddress) {
                    InetSocketAddress connectAddress = (InetSocketAddress)returnValue;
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
    
    
    /**
     * Finish the tracer's accumulation for this instrumentation site.
     * @param invocationType indicates the type of invocation being conveyed to the tracer.
     * @param data captures the method invocation visiting the current probe.
     */
    public final void ITracer_finishTrace(int invocationType, InvocationData data) {
        if (data.isSocketClamped()) {
            return;
        }
        // The accumulator is chosen after the call, because the sender is only known from the
        // return value.
        IIntegerRateDataAccumulator rate = createDataAccumulator(data);
        if (rate != null && !rate.IDataAccumulator_isShutOff()) {
            ByteBuffer buffer = (ByteBuffer)data.getInvocationParameterAsObject(0);
            Integer positionBefore = (Integer)data.get(POSITION_BEFORE);
            if(positionBefore != null) {
                int result = buffer.position();
                // The difference is the number of bytes received, for example a position of 10
                // before and 74 after gives 64. A datagram with no payload adds 0.
                int diff = result - positionBefore.intValue();
                rate.IIntegerRateDataAccumulator_addBatchIncidents(diff);
            }
            else {
                // A missing start position means startTrace did not run for this invocation, so
                // nothing is added.
                Assertion.wilyAssert("Instrumentation error: property " + POSITION_BEFORE + " missing");
            }
        }
    }


    /**
     * Release the tracer's accumulation for this instrumentation site.
     */
    public final void ITracerFactory_releaseTracer(int invocationType, ITracer tracer) {
    }


}

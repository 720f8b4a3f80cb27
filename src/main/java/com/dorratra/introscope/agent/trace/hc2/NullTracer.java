/*
 * A tracer that serves as its own factory; its start and finish do nothing, so no metrics change
 * and no transaction data is added. It reports kNone reentrancy as a constant and is never shut
 * off.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

/**
 * makes no change to the metrics. makes no decoration of the transaction.
 */
public class NullTracer extends ASingleInstanceTracerFactory implements ITracer {

    public NullTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        // empty
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        // empty
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        // This is a fixed value and, unlike other tracers, is not computed from the probe
        // parameters.
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }

}

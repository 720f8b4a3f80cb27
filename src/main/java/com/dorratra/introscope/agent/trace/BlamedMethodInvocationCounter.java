/*
 * Method invocation counter that also keeps a component on the invocation's blame stack. On entry
 * it gets the stack, runs the superclass counting, and then adds the component named by the
 * invocation's metric holder. On exit it removes that component before the superclass finishes, so
 * the blame steps wrap the counting in reverse order.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

public final class BlamedMethodInvocationCounter extends MethodInvocationCounter {
    
    public BlamedMethodInvocationCounter(IAgent tracer, AttributeListing tracerParameters, ProbeIdentification probeIdentification, Object sampleTracedObject) {
        super(tracer, tracerParameters, probeIdentification, sampleTracedObject);
    }
    
    /****************************************
     * Implements ITracer
     *******************************************/
    
	public final void ITracer_startTrace(int index, InvocationData data) {
        ComponentTracer componentTracer = getComponentTracer ();
        // Only this entry call passes true to getStack; the snapshot and finish paths pass false.
        IBlameStack blameStack = data.getStack (componentTracer, true);
        
        super.ITracer_startTrace (index, data);
        
        // Read after the superclass start has run, so the holder's component is the one added to
        // the stack.
        InvocationMetricHolder dataHolder = getInvocationMetricHolder (data);
        String component = dataHolder.getComponent ();
        componentTracer.addComponent (blameStack, component, data);
    }
	
	/**
	 * Builds the blame snapshot for this invocation's component from its current blame stack.
	 */
	protected BlameStackSnapshot getBlameStackSnapshot(InvocationData data, InvocationMetricHolder dataHolder) {
	    ComponentTracer componentTracer = getComponentTracer();
	    IBlameStack blameStack = data.getStack (componentTracer, false);
	    return componentTracer.getSnapshot (blameStack, dataHolder.getComponent());
	}

    public final void ITracer_finishTrace(int index, InvocationData data) {
        ComponentTracer componentTracer = getComponentTracer ();
        IBlameStack blameStack = data.getStack (componentTracer, false);
        InvocationMetricHolder dataHolder = getInvocationMetricHolder (data);
        // The component is removed before the superclass finish, the reverse of entry, where it is
        // added after the superclass start.
        componentTracer.removeComponent (blameStack, dataHolder.getComponent());
        
        super.ITracer_finishTrace (index, data);
    }
 }

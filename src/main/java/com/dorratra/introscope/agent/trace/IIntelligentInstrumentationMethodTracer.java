/*
 * Adds hooks on top of the method tracer contract: start and finish calls that take the
 * neighbouring tracer or an active tracer index, and methods that record a thrown exception and
 * read it back.
 */
package com.dorratra.introscope.agent.trace;

public interface IIntelligentInstrumentationMethodTracer extends IMethodTracer {
    public void IMethodTracer_startTrace(IMethodTracer prev);
    
    public void IMethodTracer_finishTrace(IMethodTracer current);
    
    public void IMethodTracer_finishTrace(int currentActiveTracerIndex);
    
    public void IIntelligentInstrumentationMethodTracer_setThrownException(Object exception_);
    
    public void IIntelligentInstrumentationMethodTracer_setThrownException(Object exception_, IMethodTracer current);
    
    public Object IIntelligentInstrumentationMethodTracer_getExceptionElement();
}

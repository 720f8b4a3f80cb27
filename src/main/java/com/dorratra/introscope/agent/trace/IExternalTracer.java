/*
 * Extends the parameterized method tracer contract with setters that attach a sustainability trace
 * and an intelligent-instrumentation helper with its id, plus a hook that sizes parameter storage
 * from a method signature.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper;
import com.dorratra.introscope.agent.sustainability.ISustainabilityServiceTrace;
import com.dorratra.util.classfile.IMethodSignature;

public interface IExternalTracer extends IParameterizedMethodTracer {
    
    public void setSustainabilityTrace(ISustainabilityServiceTrace trace);
    
    public void setIntelligentInstrumentationService(IIntelligentInstrumentationTracerHelper helper, int id);

    public void allocateSpaceForParameters(IMethodSignature sig);
    
}

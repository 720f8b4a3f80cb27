package com.dorratra.introscope.agent.trace;

import com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper;
import com.dorratra.introscope.agent.sustainability.ISustainabilityServiceTrace;
import com.dorratra.util.classfile.IMethodSignature;

/**
 * An external tracer that ignores every call and never asks for stubbing, usable where a tracer is
 * required but nothing should be recorded.
 */
public final class NoOpExternalTracer implements IExternalTracer {
	public void IMethodTracer_initialize(Object invocationObject, 
										 String className, 
										 String methodName, 
										 String fullClassName) {
		// nothing to do
	}

	public void IParameterizedMethodTracer_allocateSpace(String methodSignature) {
		// No op
	}

	public void IParameterizedMethodTracer_setParameter(int index, byte value) {
		// no op
	}

	public void IParameterizedMethodTracer_setParameter(int index, char value) {
		// no op
	}

	public void IParameterizedMethodTracer_setParameter(int index, double value) {
		// no op
	}

	public void IParameterizedMethodTracer_setParameter(int index, float value) {
		// no op
	}

	public void IParameterizedMethodTracer_setParameter(int index, int value) {
		// no op
	}

	public void IParameterizedMethodTracer_setParameter(int index, long value) {
		// no op
	}

	public void IParameterizedMethodTracer_setParameter(int index,  short value) {
		// no op
	}

	public void IParameterizedMethodTracer_setParameter(int index, boolean value) {
		// no op
	}

	public void IParameterizedMethodTracer_setParameter(int index, Object value) {
		// no op
	}

	public void IMethodTracer_startTrace() {
		// no op
	}

	public void IMethodTracer_finishTrace() {
		// no op
	}

	public void IParameterizedMethodTracer_setReturnValue(byte value) {
		// no op
	}

	public void IParameterizedMethodTracer_setReturnValue(char value) {
		// no op
	}

	public void IParameterizedMethodTracer_setReturnValue(double value) {
		// no op
	}

	public void IParameterizedMethodTracer_setReturnValue(float value) {
		// no op
	}

	public void IParameterizedMethodTracer_setReturnValue(int value) {
		// no op
	}

	public void IParameterizedMethodTracer_setReturnValue(long value) {
		// no op
	}

	public void IParameterizedMethodTracer_setReturnValue(short value) {
		// no op
	}

	public void IParameterizedMethodTracer_setReturnValue(boolean value) {
		// no op
	}

	public void IParameterizedMethodTracer_setReturnValue(Object value) {
		// no op
	}

	public void IParameterizedMethodTracer_setThrownException(Object value) {
		// no op
	}

	public void IMethodTracer_setInvocationObject(Object invocationObject) {
		// no op
	}
	
	public boolean IMethodTracer_shouldStub(){
		// Always false, so callers never stub the traced method through this tracer.
		return false;
	}
	
	public void IMethodTracer_setShouldStub(boolean shouldStub){
		// no op
	}

	public void IMethodTracer_setReentrancyOverwrite(boolean flag) {
		// no op
	}

	public void setSustainabilityTrace(ISustainabilityServiceTrace sustainabilityTrace) {
		// no op

	}

	public void setIntelligentInstrumentationService(IIntelligentInstrumentationTracerHelper iiService, int sustainedProbeHashCode) {
		// no op

	}
	public void allocateSpaceForParameters(IMethodSignature methodDescriptor) {
        // No op
    }
}

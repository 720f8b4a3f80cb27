package com.dorratra.introscope.agent.trace;

import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

/**
 * Decides for each modeled method whether it is instrumented and traced.
 */
public interface IIntelligentInstrumentationService {
	
    /**
     * Given a modeled class and method, should we instrument and trace this method?
     * 
     * @param modeledClass the class declaring the method
     * @param modeledMethod the method
     */
    boolean isMethodTraced(IModeledClass modeledClass, IModeledMethod modeledMethod);
}

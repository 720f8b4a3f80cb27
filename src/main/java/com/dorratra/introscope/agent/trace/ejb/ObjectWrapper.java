/*
 * Base class for reflective wrappers around an EJB object. Each subclass names its javax.ejb
 * interface, and the constructor resolves that interface through the EjbObjectFactory, so
 * construction throws ClassNotFoundException when the factory's loader cannot load it. Calls go
 * through invokeMethodOnObject, which looks the Method up on the interface by name via the
 * factory's cache and invokes it on the wrapped object.
 */
package com.dorratra.introscope.agent.trace.ejb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class ObjectWrapper {

    private final Object fObject;
    private final Class fInterfaceClass;
    private EjbObjectFactory fInterfaceCache;
    
    /**
     * These arrays are shared by every wrapper and passed straight to reflection, so callers must
     * not modify them.
     */
    static final Class[] kOneStringParameterClassArray = new Class[] {java.lang.String.class};
    static final Class[] kEmptyClassArray = new Class[] {};
    static final Object[] kEmptyObjectArray = new Object[] {};
    
    
    protected ObjectWrapper(EjbObjectFactory interfaceCache, Object object) throws ClassNotFoundException {
        fObject = object;
        fInterfaceCache = interfaceCache;
        // The constructor calls getInterfaceClassName before any subclass constructor body has
        // run, so overrides must not rely on subclass fields.
        fInterfaceClass = interfaceCache.getInterface(getInterfaceClassName());
    }
    	
    protected EjbObjectFactory getInterfaceCache() {
        return fInterfaceCache;
    }
    
    public Class getInterfaceClass() {
    	return fInterfaceClass;
    }
    
    public Object getObject() {
    	return fObject;
    }
    
    protected Class[] getOneStringParameterClassArray() {
        return kOneStringParameterClassArray;
    }
    
    protected Object[] getObjectArray(Object object) {
        return new Object[] {object};
    }
    
    protected Object invokeEmptyArgumentMethodOnObject(String methodName) 
    	throws SecurityException, IllegalArgumentException, ClassNotFoundException, 
    			NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    	// Invokes a no-argument method, using the shared empty arrays for both the lookup and the
    	// call.
    	return invokeMethodOnObject(methodName, kEmptyClassArray, kEmptyObjectArray);
    }
    
    /**
     * Lookup failures such as ClassNotFoundException and NoSuchMethodException, and invoke's
     * access and argument errors, propagate to the caller. A null result can mean the method
     * returned null, returned void, or threw.
     */
    protected Object invokeMethodOnObject(String methodName, Class[] parameterClasses, Object[] parameterObjects) 
    		throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Object result = null;
        
        try {
            // Take the interface class name and actually get the method.

            // First see if the interface is cached.  If not, get it.
            Method theMethod = 
            	fInterfaceCache.getInterfaceMethod(this.getInterfaceClassName(), methodName, parameterClasses);

            result = theMethod.invoke(fObject, parameterObjects);
        }
        catch (InvocationTargetException ex) {
            // Ignored; the result stays null.
        }
        
        return result;
    }
    
    public abstract String getInterfaceClassName();
    
    public String toString() {
        // Shows the wrapped object's own toString inside brackets.
        return new StringBuilder("[ObjectWrapper:").append(fObject.toString()).append("]").toString();
    }
}

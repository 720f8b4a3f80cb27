/*
 * Base for wrappers that hold one object and call methods of a named interface on it through
 * reflection. A subclass names the interface through getInterfaceClassName. The
 * ServletObjectFactory passed in resolves that name to a Class once at construction, and to a
 * Method on each invocation.
 */
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class ObjectWrapper
{
    /**
     * These static arrays are shared by every caller and every wrapper, so their contents must not
     * be changed.
     */
    static final Class[] kEmptyClassArray = {};
    static final Object[] kEmptyObjectArray = {};
    private final Object fObject;
    private final Class fInterfaceClass;
    private ServletObjectFactory fInterfaceCache;
    static final Class[] kOneStringParameterClassArray = { String.class }; 

    protected ObjectWrapper(ServletObjectFactory interfaceCache, Object object)
        throws ClassNotFoundException
    {
        fObject = object;

        // The factory and the wrapped object must both be non-null.
        Assertion.wilyAssert(interfaceCache != null);

        Assertion.wilyAssert(object != null);

        fInterfaceCache = interfaceCache;
        // getInterfaceClassName runs here, inside the base constructor, before subclass fields are
        // initialised, so overrides must not depend on instance state.
        fInterfaceClass = interfaceCache.getInterface(getInterfaceClassName());
    }

    protected ServletObjectFactory getInterfaceCache()
    {
        return fInterfaceCache;
    }

    public Class getInterfaceClass()
    {
        return fInterfaceClass;
    }

    public Object getObject()
    {
        return fObject;
    }

    @Override
    public String toString()
    {
        return new StringBuilder().append("[ObjectWrapper:").append(fObject.toString()).append("]").toString();
    }

    public abstract String getInterfaceClassName();

    protected Object invokeEmptyArgumentMethodOnObject(String methodName)
        throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException
    {
        return invokeMethodOnObject(methodName, kEmptyClassArray, kEmptyObjectArray);
    }

    /**
     * Invokes the named interface method on the wrapped object; returns null if the invoked method throws.
     */
    protected Object invokeMethodOnObject(String methodName, Class[] parameterClasses, Object[] parameterObjects)
        throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException,
            IllegalAccessException, InvocationTargetException
    {

        Object result = null;

        try
        {
            // The method name must be non-null.
            Assertion.wilyAssert(methodName != null);

            Method theMethod = fInterfaceCache.getInterfaceMethod(getInterfaceClassName(), methodName, parameterClasses);

            // The method is looked up through the factory on every call. Primitive results come
            // back boxed, and a void method yields null.
            result = theMethod.invoke(fObject, parameterObjects);
        }
        catch (InvocationTargetException e)
        {
        }
        return result;

    }

    protected Object[] getObjectArray(Object obj)
    {
        // Wraps a single argument, e.g. paired with getOneStringParameterClassArray to call a
        // one-String method.
        return new Object[] { obj };
    }

    protected Class[] getOneStringParameterClassArray()
    {
        return kOneStringParameterClassArray;
    }

}

/*
 * Two reflection shortcuts, one calling a public method by name and one reading a field by name,
 * each forcing accessibility before use.
 */
package com.dorratra.introscope.agent.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils {
	private ReflectionUtils() {
	}
	
	public static Object invokeMethodOnObject(final Object object, final String methodName, 
	                                   final Class[] parameterTypes, final Object[] args) 
	                                      throws NoSuchMethodException, SecurityException, 
	                                              IllegalArgumentException, IllegalAccessException, 
	                                              InvocationTargetException{
		Class clazz = object.getClass();
		// getMethod sees only public methods, inherited ones included, on the runtime class;
		// setAccessible lets the call go through when the declaring class itself is not public.
		Method method = clazz.getMethod(methodName, parameterTypes);	
		method.setAccessible(true);
		
		return method.invoke(object, args);
	}
	
	public static Object getFieldValueOfObject(final Class clazz, final Object obj, final String fieldName) 
	                       throws SecurityException, NoSuchFieldException, 
	                              IllegalArgumentException, IllegalAccessException {
	    // getDeclaredField searches only clazz, not its superclasses, so pass the class that
	    // declares the field; for a static field obj is ignored.
	    Field privateField = clazz.getDeclaredField(fieldName);	    
	    privateField.setAccessible(true);
	 
	    return privateField.get(obj);
	}
}

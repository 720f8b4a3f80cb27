/*
 * Instantiates a socket factory class by reflection, trying three public constructor shapes in a
 * fixed order. An exception thrown by the chosen constructor is unwrapped from
 * InvocationTargetException and rethrown, so callers see the factory's own failure.
 */
package com.dorratra.isengard.api;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/** Builds socket factories by class. */
public class SocketFactoryUtils {
	/**
	 * Uses the (IndexedProperties, IModuleFeedbackChannel) constructor, else the
	 * (IModuleFeedbackChannel) one, else the no-argument one.
	 */
	public static Object createSocketFactory(Class factoryClass, IndexedProperties properties, IModuleFeedbackChannel feedback) throws Exception {
		try {
			try {
				Constructor c = factoryClass.getConstructor(new Class[] { IndexedProperties.class, IModuleFeedbackChannel.class });
				return c.newInstance(new Object[] { properties, feedback });
			} catch (NoSuchMethodException e) {
				try {
					Constructor c = factoryClass.getConstructor(new Class[] { IModuleFeedbackChannel.class });
					return c.newInstance(new Object[] { feedback });
				} catch (NoSuchMethodException e2) {
					// Class.newInstance rethrows a constructor's exception as is, not wrapped in
					// InvocationTargetException, so the outer catch does not apply to this path.
					return factoryClass.newInstance();
				}
			}
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			// A cause that is not an Exception, such as an Error, is not unwrapped; the
			// InvocationTargetException itself is thrown instead.
			throw cause instanceof Exception ? (Exception) cause : e;
		}
	}
}

/*
 * Keeps per-thread context for the class being transformed so that related classes can be resolved
 * by name while a transform runs. A caller sets the current class and loader with
 * setInstrumentedClass, sets a redefinition delegate with setInstrumentationHelper, and clears the
 * class afterwards with unsetInstrumentedClass. findClass checks an aged cache keyed by loader
 * identifier plus class name. It then tries the current class's direct superclass or interfaces,
 * and finally the delegate. Both hits and delegate misses are written back to the cache.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.util.adt.IAgedMap;
import com.dorratra.util.classfile.IClassName;

public class ThreadLocalClassHelper {


	/**
	 * Each ThreadLocal gives every transforming thread its own value, so concurrent transforms do
	 * not see each other's class or loader.
	 */
	private static ThreadLocal threadTransformClass = new ThreadLocal();
	private static ThreadLocal kInstrumentationHandle = new ThreadLocal();
	private static ThreadLocal threadTransformClassloader = new ThreadLocal();
	private static ThreadLocal kDeepInheritanceHelper = new ThreadLocal();
	

	/**
	 * Returns the class currently being transformed on this thread if its name
	 * matches the given class name, otherwise null.
	 * 
	 * @param className
	 */

	public static Class getClass(IClassName className) {
		Class localClass = (Class) threadTransformClass.get();
		// Returns the class only on an exact name match, and a class that is set under a different
		// name gives null.
		if (localClass != null && localClass.getName().equals(className.getReflectionFriendlyQualifiedNameString()))
			return localClass;
		else
			return null;
	}
	
	
	public static void setInstrumentedClass(Class c, ClassLoader cl) {
		threadTransformClass.set(c);
		threadTransformClassloader.set(cl);
		if (c != null) {
			// Seeds the cache so later findClass calls for this name under the same loader hit
			// directly.
			IAgedMap ch = getCache();
			if (ch != null)
				ch.addAged( new StringBuilder(String.valueOf(getLoaderIdentifier(cl))).append(c.getName()).toString(), c);
		}
	}

	public static void unsetInstrumentedClass() {
		threadTransformClass.set(null);
		threadTransformClassloader.set(null);
	}

	
	public static void setInstrumentationHelper(IClassRedefinitionDelegate instrumentationHelper) {
		kInstrumentationHandle.set(instrumentationHelper);
	}

	private static IAgedMap getCache() {
		IDeepInheritanceHelper helper = getDeepInheritanceHelper();
		if (helper != null)
			return helper.getClassCache();
		else
			return null;
	}

	private static String getLoaderIdentifier(ClassLoader loader) {
		// For example, a loader printing as "L" with hash 7 gives "L;7", and the key for a.B
		// becomes "L;7a.B"; a null loader gives the key "nullLoadera.B".
		if (loader != null)
			return new StringBuilder(String.valueOf(loader.toString())).append(";").append(loader.hashCode()).toString();
		else
			return "nullLoader";
	}
	
	public static Class findClass(String className, boolean isInterface) {
		
		// Uses the loader stored by setInstrumentedClass, which is null after
		// unsetInstrumentedClass.
		return findClass(className, (ClassLoader) threadTransformClassloader.get(), isInterface);
	}

	
	public static Class findClass(String className, ClassLoader loader, boolean isInterface) {

		IAgedMap cache = getCache();
		Object result = null;
		String loaderIdentifier = getLoaderIdentifier(loader);
		if (cache != null)
			result = cache.getAged( new StringBuilder(String.valueOf(loaderIdentifier)).append(className).toString() );

		if (result == null) {
			// no cache, first strategy
			result = getClassFromThreadLocal(className, isInterface);
			if (result == null) {

				// second strategy
				Object o = kInstrumentationHandle.get();

				// Without a delegate set on this thread the result stays null and nothing is
				// cached, so the miss is not remembered.
				if (o != null && o instanceof IClassRedefinitionDelegate) {
					IClassRedefinitionDelegate delegate = (IClassRedefinitionDelegate) o;
					result = delegate.getInstrumentableClass(className, loader);
					if (result != null) {
						if (cache != null)
							cache.addAged( new StringBuilder(String.valueOf(loaderIdentifier)).append(className).toString() , result);
					} else {
						// remember the miss
						if (cache != null)
							cache.addAged( new StringBuilder(String.valueOf(loaderIdentifier)).append(className).toString() , Boolean.FALSE);
					}
				}
			} else {
				if (cache != null)
					cache.addAged( new StringBuilder(String.valueOf(loaderIdentifier)).append(className).toString(), result);
			}

		} else {
			// For a remembered miss only the thread-local strategy is retried and the delegate is
			// not called again; the cache is non-null here because the value came from it.
			if (result instanceof Boolean) {
				result = getClassFromThreadLocal(className, isInterface);
				if (result == null) {
					return null;
				} else {
					cache.addAged(new StringBuilder(String.valueOf(loaderIdentifier)).append(className).toString(), result);

				}

			}
		}

		// The result cannot be a Boolean here, because that branch either returns or replaces it
		// with a Class.
		return (Class) result;
	}


	private static Class getClassFromThreadLocal(String className, boolean isInterface) {
		Class localClass = (Class) threadTransformClass.get();
		Class result = null;

		if (localClass == null) {
			return null; // bad request scenario
		} else {
			if (isInterface) {
				Class[] interfaces = localClass.getInterfaces();
				int classNameLength = className.length();

				for (int i = 0; i < interfaces.length; i++) {
					String intf = interfaces[i].getName();
					// The length comparison is a cheap filter before the full string compare.
					if (intf != null && intf.length() == classNameLength && intf.equals(className)) {
						return interfaces[i];
					}
				}
			} else {
				Class superClass = localClass.getSuperclass();
				if (superClass != null && superClass.getName().equals(className)) {
					return superClass;
				}
			}

		}
		return result;
	}



	/**
	 * Looks the helper up lazily once per thread through the agent's transformer chain. A thrown
	 * error or a null result leaves the thread value unset, so the lookup is retried on the next
	 * call.
	 */
	public static IDeepInheritanceHelper getDeepInheritanceHelper() {
		Object o = kDeepInheritanceHelper.get();
		if (o == null) {

			try {
				o = AgentShim.getAgent().IAgent_getTransformerAdministrator()
						.getDynamicInstrumentationTransformer().getDynamicInstrumentationService()
						.getDeepInheritanceHelper();
				kDeepInheritanceHelper.set(o);
			} catch (Throwable t) {

			}
		}

		if (o != null) {
			return (IDeepInheritanceHelper) o;

		} else {
			return null;
		}
	}

}

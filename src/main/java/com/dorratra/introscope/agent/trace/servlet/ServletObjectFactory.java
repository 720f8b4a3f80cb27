package com.dorratra.introscope.agent.trace.servlet;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.adt.IWeakIdentityMap;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

public class ServletObjectFactory {
	
	/**
	 * Map of interface name to the method cache for that interface.
	 */
	private Map fInterfaceCache = new ConcurrentHashMap();

	private ClassLoader fClassLoader;

	/**
	 * This is null when the agent was not available at class initialisation.
	 */
	private static IWeakIdentityMap sInterfaceCaches = getCache("ServletObjects");

	/**
	 * Get the capped concurrent weak identity map for the given policy name from the agent's map factory.<br>
	 * 
	 * Note: this uses a concurrent map which caps the entries in the map. This avoids bloating
	 * the family of interface caches with entries. 
	 * 
	 * @param policyName
	 */
	private static final IWeakIdentityMap getCache(final String policyName) {
		try {
			IAgent agent = AgentShim.getAgent();
			IConcurrentMapFactory mapFactory = agent.IAgent_getConcurrentMapFactory();
			IWeakIdentityMap iWeakIdentityMap = mapFactory.getConcurrentCappedWeakIdentityMap(policyName);
			return iWeakIdentityMap;			
		} catch (AgentNotAvailableException ex) {
			//  the agent isn't available, so there is no cache; use null.
			return null;
		}
	}
	
	public ServletObjectFactory(final ClassLoader classloader) {
		fClassLoader = classloader;
	}
	
	/**
	 * Return a servlet object factory. Caches the factory objects in maps with keys equal to the
	 * class loaders of the request classes.
	 * 
	 * @param request
	 * @return
	 */
	public static ServletObjectFactory getServletObjectFactory(Object request) {
		ClassLoader classLoader = request.getClass().getClassLoader();
		ServletObjectFactory cache = null;
		// Factories are keyed by the identity of the request's class loader, so each web
		// application's loader gets its own factory and interface cache.
		cache = (ServletObjectFactory) sInterfaceCaches.getWeak(classLoader);
		if (cache == null) {
			// A miss and concurrent put may build more than one factory for the same loader; the
			// later put is the one kept.
			cache = new ServletObjectFactory(classLoader);
			sInterfaceCaches.putWeak(classLoader, cache);
		}
		return cache;
	}
	
	/**
	 * Return a wrapper to use with this servlet object.
	 * 
	 * @param servlet
	 * @return
	 * @throws ClassNotFoundException
	 */
	public ServletWrapper getServletWrapper(final Object servlet) throws ClassNotFoundException {
		return new ServletWrapper(this, servlet);
	}
	
	/**
	 * Return a wrapper to use with this servletConfig object.
	 * 
	 * @param servletConfig
	 * @return
	 * @throws ClassNotFoundException
	 */
	public ServletConfigWrapper getServletConfigWrapper(final Object servletConfig) throws ClassNotFoundException {
		return new ServletConfigWrapper(this, servletConfig);
	}
	
	/**
	 * Return a wrapper to use with this request object.
	 * 
	 * @param request
	 * @return
	 * @throws ClassNotFoundException
	 */
	public RequestWrapper getRequestWrapper(final Object request) throws ClassNotFoundException {
		return new RequestWrapper(this, request);
	}	
	
	/**
	 * Get the interface from cache.
	 * 
	 * @param interfaceName
	 * @return
	 * @throws ClassNotFoundException
	 */
	Class getInterface(final String interfaceName) throws ClassNotFoundException {
		// A null cache is turned into ClassNotFoundException so callers see one failure type.
		MethodCache cache = getInterfaceMethodCache(interfaceName);
		if (cache == null) { 
			throw new ClassNotFoundException();
		}
		return cache.fClazz;
	}

	/**
	 * Get the method cache for this interface. If it isn't cached yet, the interface is loaded through
	 * this factory's class loader and a new method cache for it is added to the interface cache map.
	 * 
	 * @param interfaceName
	 * @return
	 * @throws ClassNotFoundException if the interface cannot be loaded
	 */
	private MethodCache getInterfaceMethodCache(final String interfaceName) throws ClassNotFoundException {
		MethodCache result = null;
		result = (MethodCache) fInterfaceCache.get(interfaceName);
		// The check and the put are not atomic, so concurrent callers may each load the class and
		// build a cache; the last put is kept.
		if (result == null) {
			try {
				// The class is loaded and initialised through this factory's loader so that the
				// interface matches the one the container's objects were loaded with.
				Class clazz = Class.forName(interfaceName, true, fClassLoader);
				result = new MethodCache(clazz);
			} catch (final ClassNotFoundException ex) {
				// The failure is logged with the loader and the name, then rethrown, so nothing is
				// cached for a name that cannot be loaded and the next call tries again.
				AgentShim.handleDebug(fClassLoader + " cannot find " + interfaceName, ex);
				throw ex;				
			}
			fInterfaceCache.put(interfaceName, result);
		}
		return result;
	}
	
	/**
	 * Get the reflection Method for the given parameters.
	 *
	 * If the interface or method cannot be retrieved, exceptions will be thrown.
	 * 
	 * @param interfaceClassName
	 * @param methodName
	 * @param parameterClasses
	 * @return
	 * @throws ClassNotFoundException
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 */
	public Method getInterfaceMethod(String interfaceClassName, String methodName, Class[] parameterClasses) throws ClassNotFoundException, SecurityException, NoSuchMethodException {
		MethodCache methodCache = getInterfaceMethodCache(interfaceClassName);
		Method method = methodCache.getMethod(methodName, parameterClasses);
		return method;
	}
	
	/**
	 *  Map specific methods on the interface to method objects.
	 */
	private class MethodCache {
		/**
		 * Class representing the related interface for this method cache.
		 */
		private final Class fClazz;

		/**
		 * Map of method signature to method, if it was already retrieved.
		 */
		private final Map fMethods;
		
		/**
		 * Create a method cache for the given class.
		 * @param clazz
		 */
		public MethodCache(Class clazz) {
			fClazz = clazz;
			fMethods = new ConcurrentHashMap();
		}


		/**
		 * Returns the cached or newly looked up method using the given parameters.
		 * @param methodName - this code expects the name will be interned for use here.
		 * @param parameterClasses
		 * @return
		 */
		public Method getMethod(final String methodName, final Class[] parameterClasses) throws SecurityException, NoSuchMethodException {
			// A new key is built on every call; it holds the caller's array, so that array must
			// not be changed afterwards or the stored key changes with it.
			MethodKey key = new MethodKey(methodName, parameterClasses);
			Method method = null;
			method  = (Method) fMethods.get(key);
			if (method == null) {
				// On a miss the public method is looked up on the interface, and a
				// NoSuchMethodException or SecurityException reaches the caller with nothing
				// cached.
				method = fClazz.getMethod(methodName, parameterClasses);
				// Two threads that miss together both look up and put; the later put replaces the
				// earlier one with an equal Method, so the race costs only a repeated lookup.
				fMethods.put(key, method);
			}
			return method;
		}
	}
	
	/**
	 * Keys in the MethodCache.
	 */
	private class MethodKey {
		private final String fMethodName;
		private final Class[] fParameterClasses;
		
		/**
		 * Create a method key with the given name and classes. Use interned names, since names are compared by identity.
		 * @param name
		 * @param classes
		 */
		public MethodKey(final String name, final Class[] classes) {
			fMethodName = name;
			fParameterClasses = classes;
		}
		
		/**
		 * The keys perform an identity compare of the names and an array compare of the arrays.
		 */
		@Override
		public boolean equals(final Object obj) {
			// Names are compared by identity, so callers must pass interned names; an equal but
			// non-interned name misses the cache and adds another entry for the same method.
			MethodKey other = (MethodKey) obj;
			if (fMethodName == other.fMethodName &&
					Arrays.equals(fParameterClasses, other.fParameterClasses)) {
				return true;
			}
			return false;
		}

		/**
		 * Hashes on the method name only.
		 */
		@Override
		public int hashCode() {
			// Hashing only the name keeps equal keys in the same bucket; overloads with the same
			// name differ only through the array compare in equals.
			return fMethodName.hashCode();
		}
	}
	
}

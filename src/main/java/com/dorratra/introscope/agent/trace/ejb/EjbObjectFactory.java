/*
 * Keeps one factory per class loader of EJB objects and builds reflective wrappers for the
 * javax.ejb types. A wrapper is made only after checking, by interface name, that the object's
 * class implements the matching interface. Interface classes are loaded by name through the
 * factory's loader, and their Methods are looked up by name and parameter types. Factories,
 * interfaces and methods are all cached in two levels: a per-thread map is checked first, then a
 * shared map under its own lock, and a shared hit is copied into the thread's map so later calls
 * on that thread skip the lock.
 */
package com.dorratra.introscope.agent.trace.ejb;

import com.dorratra.introscope.agent.AgentShim;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class EjbObjectFactory {
    
    /**
     * Shared map from interface name to MethodCache. It is read and written only while
     * synchronized on itself.
     */
    private Map fInterfaceCache;
    /**
     * Per-thread map filled from fInterfaceCache.
     */
    private ThreadLocal fInterfaceThreadLocal;
    private ClassLoader fClassLoader;
    
    public EjbObjectFactory(ClassLoader classloader) {
        fInterfaceCache = new HashMap();
        fInterfaceThreadLocal = new ThreadLocal() {
            protected Object initialValue() {
                return new HashMap();
            }
        };
        fClassLoader = classloader;
    }
    
    /**
     * Shared map from class loader to factory, guarded by synchronizing on the map itself.
     */
    private static Map sInterfaceCaches = new HashMap();
    private static ThreadLocal sThreadLocalInterfaceCaches = new ThreadLocal() {
        protected Object initialValue() {
            return new HashMap();
        }
    };
    
    /**
     * The key is the loader of the object's runtime class. A null (bootstrap) loader is an
     * ordinary HashMap key here. The null check inside the lock means two threads that miss at the
     * same time still get one factory per loader.
     */
    public static EjbObjectFactory getEjbObjectFactory(Object ejbObject) 
    {
       
        EjbObjectFactory cache = null;
        ClassLoader classLoader = ejbObject.getClass().getClassLoader();

        // First check myself
        Map threadLocalCache = (Map)sThreadLocalInterfaceCaches.get();
        cache = (EjbObjectFactory)threadLocalCache.get(classLoader);
        
        if (cache == null) {
            // Now see if it is in the global cache.
            synchronized(sInterfaceCaches) {
                cache = (EjbObjectFactory)sInterfaceCaches.get(classLoader);
                if (cache == null) {
                    cache = new EjbObjectFactory(classLoader);
                    sInterfaceCaches.put(classLoader, cache);
                }
            }
            
            threadLocalCache.put(classLoader, cache);
        }
        
        
        return cache;
    }
    
    /**
     * Each get*Wrapper method returns null when the object's class lacks the interface. A
     * ClassNotFoundException comes from the wrapper's constructor when this factory's loader
     * cannot load the interface.
     */
    public EJBObjectWrapper getEJBObjectWrapper(Object ejbObject) throws ClassNotFoundException {
        
        if (!verifyInterface(ejbObject.getClass(), "javax.ejb.EJBObject")) {
            return null;
        }
        
        return new EJBObjectWrapper(this, ejbObject);
    
    }
    
    public EJBHomeWrapper getEJBHomeWrapper(Object ejbHome) throws ClassNotFoundException {
        
        if (!verifyInterface(ejbHome.getClass(), "javax.ejb.EJBHome")) {
            return null;
        }
        
        return new EJBHomeWrapper(this, ejbHome);
    
    }
    
    public EJBMetaDataWrapper getEJBMetaDataWrapper(Object ejbMetaData) throws ClassNotFoundException {

        if (!verifyInterface(ejbMetaData.getClass(), "javax.ejb.EJBMetaData")) {
            return null;
        }
        
        return new EJBMetaDataWrapper(this, ejbMetaData);
    
    }
    
    public SessionContextWrapper getSessionContextWrapper(Object sessionContext) throws ClassNotFoundException {
        
        if (!verifyInterface(sessionContext.getClass(), "javax.ejb.SessionContext")) {
            return null;
        }
        
        return new SessionContextWrapper(this, sessionContext);
    
    }
    
    public EntityContextWrapper getEntityContextWrapper(Object entityContext) throws ClassNotFoundException {
        
        if (!verifyInterface(entityContext.getClass(), "javax.ejb.EntityContext")) {
            return null;
        }
        
        return new EntityContextWrapper(this, entityContext);
    
    }
    
    public MessageDrivenContextWrapper getMessageDrivenContextWrapper(Object messageDrivenContext) throws ClassNotFoundException {
        
        if (!verifyInterface(messageDrivenContext.getClass(), "javax.ejb.MessageDrivenContext")) {
            return null;
        }
        
        return new MessageDrivenContextWrapper(this, messageDrivenContext);
    
    }
    
    /**
     * The match is by interface name, not by Class identity, so a copy of the interface loaded by
     * any loader counts. The order is: direct interfaces, then the whole superclass chain, then
     * the super-interfaces of each direct interface.
     */
    public boolean verifyInterface(Class clazz, String interfaceName) {
        
        if (clazz == null) {
            return false;
        }
        
        Class[] interfaces = clazz.getInterfaces();

        for (int i = 0; i < interfaces.length; i++) {
            if (interfaces[i].getName().equals(interfaceName)) {
                return true;
            }
        }     
        
        boolean result = verifyInterface(clazz.getSuperclass(), interfaceName);
        
        if (result) {
            return true;
        }

        for (int i = 0; i < interfaces.length; i++) {
            if (verifyInterface(interfaces[i], interfaceName)) {
                return true;
            }
        }           
        
        return false;
    }

    /**
     * Returns the loaded interface Class held by its MethodCache.
     */
    Class getInterface(String interfaceName) throws ClassNotFoundException {
        MethodCache cache = getInterfaceMethodCache(interfaceName);
        if (cache == null) {
            throw new ClassNotFoundException();
        }
        return cache.fClazz;
    }

    /**
     * Hits in the thread's map avoid the lock. A miss loads the class with initialisation through
     * fClassLoader. A load failure is reported through AgentShim.handleError and rethrown, and
     * nothing is stored, so a later call tries again.
     */
    private MethodCache getInterfaceMethodCache(String interfaceName) throws ClassNotFoundException {
        
        Map threadLocalCache = (Map)fInterfaceThreadLocal.get();
        MethodCache result = (MethodCache)threadLocalCache.get(interfaceName);
        if (result == null) {
            synchronized(fInterfaceCache) {
                result = (MethodCache) fInterfaceCache.get(interfaceName);
                if (result == null) {
                    try {
                        Class clazz = Class.forName(interfaceName, true, fClassLoader);
                        result = new MethodCache(clazz);   
                    }
                    catch (ClassNotFoundException ex) {
                        AgentShim.handleError(fClassLoader + " can find " + interfaceName, ex);
                        throw ex;
                    }
                    fInterfaceCache.put(interfaceName, result);
                }
               
            }
            

            // The thread's map gets the same MethodCache instance that is stored in the shared
            // map.
            threadLocalCache.put(interfaceName, result);
        }
        
        return result;
    }
    
    /**
     * Class.getMethod finds public methods, inherited ones included. NoSuchMethodException
     * propagates and is not cached.
     */
    public Method getInterfaceMethod(String interfaceClassName, String methodName, Class[] parameterClasses)
    	throws ClassNotFoundException, SecurityException, NoSuchMethodException {

        // Take the interface class name and actually get the method.

        // First see if the interface is cached.  If not, get it.
        
        MethodCache methodCache = getInterfaceMethodCache(interfaceClassName);
        Method method = methodCache.getMethod(methodName, parameterClasses);

        return method;
    }

    /**
     * Holds one interface Class and its resolved Methods, keyed by MethodKey, using the same
     * thread-map-then-shared-map lookup.
     */
    private class MethodCache {

        private final Class fClazz;
        private final Map fMethods;
        private ThreadLocal fThreadLocalCache;

        public MethodCache(Class clazz) {
            fClazz = clazz;
            fMethods = new HashMap();
            fThreadLocalCache = new ThreadLocal();
            fThreadLocalCache = new ThreadLocal() {
                protected Object initialValue() {
                    return new HashMap();
                }
            };
        }
        
        public Method getMethod(String methodName, Class[] parameterClasses)
        	throws SecurityException, NoSuchMethodException {
            

            MethodKey key = new MethodKey(methodName, parameterClasses);
            Map threadLocalCache = (Map) fThreadLocalCache.get();
            Method method = (Method) threadLocalCache.get(key);
            if (method == null) {
                synchronized(fMethods) {
                    method = (Method) fMethods.get(key);
                    if (method == null) {
                         method = fClazz.getMethod(methodName, parameterClasses);
                        fMethods.put(key, method);
                    }
                }
                
                threadLocalCache.put(key, method);
            }
            return method;
        }
        
    }
    
    /**
     * Two keys are equal when the names match and the parameter type arrays are element-wise
     * equal. The hash uses the name only, so overloads share a hash and are told apart by equals.
     * The caller's array is stored directly, so it must not be changed after the lookup.
     */
    private class MethodKey {
        
        private final String fMethodName;
        private final Class[] fParameterClasses;
        
        public MethodKey(String name, Class[] classes) {
            fMethodName = name;
            fParameterClasses = classes;
        }

        public boolean equals(Object obj) {
            MethodKey other = (MethodKey)obj;
            if (fMethodName.equals(other.fMethodName) && Arrays.equals(fParameterClasses, other.fParameterClasses)) {
                return true;
            }
            return false;
        }

        
        public int hashCode() {
            return fMethodName.hashCode();
        }
    }
}

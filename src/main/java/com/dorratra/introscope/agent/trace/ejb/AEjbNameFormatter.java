/*
 * Expands the {bean}, {interface} and {method} placeholders in a metric name pattern for a traced
 * EJB call, using the probe's class and method names and an interface name that subclasses resolve
 * through findInterfaceName. INameFormatter_format hands the invocation object and probe
 * identification to format. format reads the interface name from a weak identity cache first,
 * resolves a deferred marker through EjbDeferredContextTracer, and falls back to reflection only
 * on a miss. Two static maps, created by the first instance built, are shared by every formatter,
 * and the static accessors let other code store interface names and contexts keyed by the bean
 * object.
 */
package com.dorratra.introscope.agent.trace.ejb;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ejb.hc2.EjbDeferredContextTracer;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.adt.ConcurrentWeakIdentityThreadLocalHashMap;
import com.dorratra.util.adt.IConcurrentMapFactory15;
import com.dorratra.util.classfile.NameUtilities;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AEjbNameFormatter implements INameFormatter
{
	protected final IModuleFeedbackChannel	fFeedback;

	/**
	 * The first formatter to find a shared map unset creates it from the agent's concurrent map
	 * factory; later instances keep the map already held in the AtomicReference.
	 */
	public AEjbNameFormatter (IAgent agent)
	{
		fFeedback = agent.IAgent_getModuleFeedback();
		fLocalizer = agent.IAgent_getStringLocalizer();
		
		if(sEjbBeanClassToInterfaceMap.get() == null)        //initialize shared map
		{
			IConcurrentMapFactory15 mapFactory = (IConcurrentMapFactory15)agent.IAgent_getConcurrentMapFactory ();
			ConcurrentWeakIdentityThreadLocalHashMap<Object, String> map = mapFactory.getConcurrentWeakIdentityHashMap ("EjbBeanClassToInterfaceMap");
			sEjbBeanClassToInterfaceMap.set(map);
		}
		
		if(sEjbBeanClassToContextMap.get() == null)        //initialize shared map
		{
			IConcurrentMapFactory15 mapFactory = (IConcurrentMapFactory15)agent.IAgent_getConcurrentMapFactory ();
			ConcurrentWeakIdentityThreadLocalHashMap<Object, Object> map = mapFactory.getConcurrentWeakIdentityHashMap ("EjbBeanClassToContextMap");
			sEjbBeanClassToContextMap.set(map);
		}
	}
	
	/** 
	 * Cached interface value marking that the interface name is resolved from the deferred context.
	*/
	public static final String kEjbDeferredInterface = "com.dorratra.EjbDeferredContextTracer.DEFERRED"; 


	private static final Module	kModule	= new Module("AEjbNameFormatter");

	private final IStringLocalizer fLocalizer;
	
	private static final char[]	kClassNamePlaceHolder	= "{bean}".toCharArray();
	private static final char[]	kInterfaceNamePlaceHolder	= "{interface}".toCharArray();
	private static final char[]	kMethodNamePlaceHolder	= "{method}".toCharArray();
	
	/**
	 * Keyed weakly by the identity of the invocation object; it holds the simple interface name
	 * resolved for that object, or the kEjbDeferredInterface marker.
	 */
	private static AtomicReference<ConcurrentWeakIdentityThreadLocalHashMap<Object, String>> sEjbBeanClassToInterfaceMap = new AtomicReference(null);
	
	/**
	 * Values are WeakReference wrappers around the context, added by setContextToCache and
	 * unwrapped by getContextFromCache.
	 */
	private static AtomicReference<ConcurrentWeakIdentityThreadLocalHashMap<Object, Object>> sEjbBeanClassToContextMap = new AtomicReference(null);
	

	protected static String kEJBObjectClass = "javax.ejb.EJBObject";
	protected static String kEJBPacakgePrefix = "javax.ejb.";
	protected static String kSerializableInterface = "java.io.Serializable";
	protected static String kExternalizableInterface = "java.io.Externalizable";

	/**
	 * These names are substituted when a placeholder is present in the pattern but its value could
	 * not be found.
	 */
	private static String	kUnknownClassName	= "UnknownClass";
	private static String	kUnknownInterfaceName	= "UnknownInterface";
	private static String	kUnknownMethodName	= "UnknownMethod";
	
	/**
	 * Each thread has one builder that every format call on that thread reuses; format loads it
	 * with the pattern through setString before searching it.
	 */
	private static ThreadLocal NameFormatterBuilder = 
		new ThreadLocal() {
				protected Object initialValue () {
					return new WilyStringBuilder();
				}
			};

	public String INameFormatter_format (final String pName, InvocationData pIData)
	{
		return format(pName, pIData.getInvocationObject(), pIData.getProbeInformation().getProbeIdentification());
	}
	
	protected String format (final String pName, Object pObject, ProbeIdentification pProbeId) 
	{
	  // Starts as the pattern itself, so a null pattern, or any error below, returns pName
	  // unchanged.
	  String result = pName;
		try {
			
			if(pName != null) 
			{
				WilyStringBuilder bldr = (WilyStringBuilder)NameFormatterBuilder.get();
				bldr.setString(pName);
	
				// All three indexes are taken from the unmodified name. The replacements below
				// move the later ones as the name changes length.
				int methodNameIndex = bldr.indexOf(kMethodNamePlaceHolder);
				int interfaceNameIndex = bldr.indexOf(kInterfaceNamePlaceHolder);
				int classNameIndex = bldr.indexOf(kClassNamePlaceHolder);
	
				String methodName = null;
				
				String interfaceName = null;
	
				String className = null;
	
				if(methodNameIndex >= 0)
				{
					methodName = pProbeId.getProbeMethodName();
				}
	
				// The probe's class name fills {bean} directly and is also the name the interface
				// lookup tries to load.
				if(classNameIndex >= 0 || interfaceNameIndex >= 0)
				{
					className = pProbeId.getProbeClassName();
				}

				Class clazz = null;
				ClassLoader classLoader = null;
				
				// Resolution also runs for {bean} alone when the probe has no class name, because
				// the branch below derives one from the object's class.
				if((interfaceNameIndex >= 0) || (className == null && classNameIndex >= 0))
				{
					interfaceName = getInterfaceFromCache(pObject);
	
					// Compared by reference, so only the kEjbDeferredInterface constant itself, or
					// the same interned literal, starts the deferred lookup through the context
					// cached for this object.
					if(interfaceName == kEjbDeferredInterface)
					{
						interfaceName = EjbDeferredContextTracer.findInterfaceName(getContextFromCache(pObject), getFeedback());
					}
					
					if(interfaceName == null)
					{
						// The bean's own loader is preferred for loading the probe's class name;
						// when there is no object, this formatter's loader is used.
						if(pObject != null)
						{
							classLoader = pObject.getClass().getClassLoader();
						}
						else
						{
							classLoader = getClass().getClassLoader();
						}
	
						if(className != null)
						{
							try
							{
								// Passing false loads the class without running its static
								// initializers; a ClassNotFoundException leaves clazz null, so the
								// object's runtime class is used instead.
								clazz = Class.forName(className, false, classLoader);
							}
							catch(ClassNotFoundException e)
							{
								clazz = null;
							}
						}
	
						if(pObject != null && clazz == null)
						{
							clazz = pObject.getClass();
						}
	
						if(clazz != null)
						{
							// A class name from the probe takes precedence; otherwise the name is
							// parsed from the class that was found.
							className = (className != null) ? className : NameUtilities.parseSimpleClassName (clazz.getName());
	
							interfaceName = findInterfaceName(pObject, clazz, classLoader);
	
							if(interfaceName != null)
							{
								// Only a found name is cached here; a miss is cached as
								// kUnknownInterfaceName further down.
								setInterfaceToCache(pObject, interfaceName);
							}
						}
					}
					else if(className == null)
					{
						// Reached only on a cache hit, which getInterfaceFromCache can return only
						// for a non-null object, so pObject is not null here.
						className = NameUtilities.parseSimpleClassName (pObject.getClass().getName());
					}
				}
	
				// Fallback names are applied only for placeholders that appear in the pattern.
				methodName = (methodNameIndex >= 0 && methodName == null) ? kUnknownMethodName : methodName;
	
				className = (classNameIndex >= 0 && className == null) ? kUnknownClassName : NameUtilities.parseSimpleClassName (className);
	
				if((interfaceNameIndex >= 0 && interfaceName == null))
				{
					interfaceName = kUnknownInterfaceName;
					//really don't want to call this for every bean we can't find an interface for
					if(fFeedback.isDebugEnabled(kModule) && pObject != null && clazz != null)
					{
						// The diagnostic dump lists the class's direct interfaces, its annotation
						// classes and its superclass. It runs only when debug is enabled and a
						// class is in hand.
						fFeedback.debug(kModule, getClass().getName() + ": Unable to find interface for " + className + "(" + clazz.getName() + ")");
	
						Class interfaces[] = clazz.getInterfaces();
						if(interfaces != null && interfaces.length > 0)
						{
							for(Class c : interfaces)
							{
								fFeedback.debug(kModule, "Implements: " + c.getName());
							}
						}
	
						Annotation annotations[] = clazz.getAnnotations();
						if(annotations != null && annotations.length > 0)
						{
							for(Annotation a : annotations)
							{
								fFeedback.debug(kModule, "Annotated as: " + a.getClass().getName());
							}
						}
	
						Class superClass = clazz.getSuperclass();
						if(superClass != null)
						{
							fFeedback.debug(kModule, "Extends: " + superClass.getName());
						}
					}
	
					// Caching the unknown name means the next call for the same object takes it
					// from the cache and skips class loading, findInterfaceName and this dump.
					setInterfaceToCache(pObject, interfaceName);                
				}        
	
	
				// The replacements run from the {bean} position, then {interface}, then {method}.
				// Each replacement shifts every later index by the difference in length, so the
				// stored indexes of placeholders after the replaced text are moved by that
				// difference.
				if(classNameIndex >= 0)
				{
					bldr = bldr.replace(classNameIndex, classNameIndex + kClassNamePlaceHolder.length, className);
					// Example: the pattern {bean}.{method} has {bean} at 0 and {method} at 7.
					// Replacing {bean} with Foo gives a shift of 3 - 6 = -3, so {method} moves to
					// 4 in Foo.{method}.
					int shift = className.length() - kClassNamePlaceHolder.length;
					if(interfaceNameIndex > classNameIndex) interfaceNameIndex += shift;
					if(methodNameIndex > classNameIndex) methodNameIndex += shift;
				}
	
				if(interfaceNameIndex >= 0)
				{
					bldr = bldr.replace(interfaceNameIndex, interfaceNameIndex + kInterfaceNamePlaceHolder.length, interfaceName);
					if(methodNameIndex > interfaceNameIndex) methodNameIndex += interfaceName.length() - kInterfaceNamePlaceHolder.length;
				}
	
				if(methodNameIndex >= 0)
				{
					bldr = bldr.replace(methodNameIndex, methodNameIndex +kMethodNamePlaceHolder.length, methodName);
				}
				
				result = bldr.toString();
			}	
		} catch (ThreadDeath td) {
			// ThreadDeath is rethrown so a stopping thread is not swallowed; any other Throwable
			// is reported through the feedback channel and the pattern is returned as given.
			throw td;
		} catch (Throwable t) {
			try {
				fFeedback.error(kModule, "An error occurred formatting EJB name:" + t.getMessage());
				fFeedback.verbose (kModule, "An error occurred formatting EJB name.", t);
			} 
			catch (ThreadDeath td) {
				throw td;
			}
			catch (Throwable ignore) {}
		}
		return result;
	}
	
	/**
	 * Subclass hook called on a cache miss with the object, the class found for the probe or
	 * object, and the loader used; a null return leads to kUnknownInterfaceName.
	 */
	protected abstract String findInterfaceName(Object pObject, Class pClass, ClassLoader pClassLoader);
	
	/**
	 * @return Returns the fFeedback.
	 */
	protected IModuleFeedbackChannel getFeedback ()
	{
		return fFeedback;
	}

	
	public IStringLocalizer getFLocalizer ()
	{
		return fLocalizer;
	}
	
	
	public static String getInterfaceFromCache(InvocationData pIData)
	{
		return getInterfaceFromCache(pIData.getInvocationObject());
	}

	/**
	 * Looks the object up by identity in the weak map. A null object or an unset map gives null,
	 * and any Throwable from the lookup is only logged at debug level and also gives null.
	 */
	public static String getInterfaceFromCache(Object pObject)
	{
		String result = null;

		if(pObject != null)
		{
			try
			{
				ConcurrentWeakIdentityThreadLocalHashMap<Object, String> map = sEjbBeanClassToInterfaceMap.get();
				if(map != null)
				{
					result = map.getWeak(pObject);
				}
			}
			catch(Throwable t)
			{
				try
				{
					if(AgentShim.getAgent().IAgent_getModuleFeedback().isDebugEnabled())
					{
						AgentShim.getAgent().IAgent_getModuleFeedback().debug("Using string based cache to look up object because it fails to hash: " + t.toString());
					}
				}
				catch(AgentNotAvailableException e)
				{
			// don't worry about it
		}
			}
		}
		return result;
	}

	public static void setInterfaceToCache(InvocationData pIData, String pInterface)
	{
		setInterfaceToCache(pIData.getInvocationObject(), pInterface);
	}

	/**
	 * A null object triggers the assertion and nothing is stored; failures from the map are logged
	 * at debug level and dropped.
	 */
	public static void setInterfaceToCache(Object pObject, String pInterface) {
		if (pObject == null)
		{
			Assertion.wilyAssert("Object does not have class name.");
			return;
		}

		try {
			ConcurrentWeakIdentityThreadLocalHashMap<Object, String> map = sEjbBeanClassToInterfaceMap.get();
			if(map != null)
			{
				map.putWeak(pObject, pInterface);
			}
		} catch (Throwable t) {
			try {
				if (AgentShim.getAgent().IAgent_getModuleFeedback().isDebugEnabled()) {
					AgentShim.getAgent().IAgent_getModuleFeedback().debug("Using string based cache for object because it fails to hash: " + t.toString());
				}
			} catch (AgentNotAvailableException anae) {
				// don't worry about it
			}
		}
	}

	/**
	 * The stored WeakReference is unwrapped, so a context that has already been collected comes
	 * back as null, just like a miss.
	 */
	public static Object getContextFromCache(Object pObject)
	{
		Object result = null;
		if(pObject != null)
		{
			try
			{

				ConcurrentWeakIdentityThreadLocalHashMap<Object, Object> map = sEjbBeanClassToContextMap.get();
				if(map != null)
				{
					result = map.getWeak(pObject);
					if (result != null)
					{
						WeakReference wr = (WeakReference)result;
						result = wr.get();
					}	
				}
			}
			catch(Throwable t)
			{
				try
				{
					if(AgentShim.getAgent().IAgent_getModuleFeedback().isDebugEnabled())
					{
						AgentShim.getAgent().IAgent_getModuleFeedback().debug("Using string based cache to look up object because it fails to hash: " + t.toString());
					}
				}
				catch(AgentNotAvailableException e)
				{
					// don't worry about it
				}
			}
		}
		return result;
	}

	public static void setContextToCache(Object pObject, Object pContext) {
		if (pObject == null)
		{
			Assertion.wilyAssert("Object does not have class name.");
			return;
		}

		try
		{
			ConcurrentWeakIdentityThreadLocalHashMap<Object, Object> map = sEjbBeanClassToContextMap.get();
			if(map != null)
			{
				// Wrapping the context keeps the cache from holding it strongly, so it can be
				// collected while the bean's entry remains.
				map.putWeak(pObject, new WeakReference(pContext));
			}
		}
		catch (Throwable t)
		{
			try
			{
				if (AgentShim.getAgent().IAgent_getModuleFeedback().isDebugEnabled())
				{
					AgentShim.getAgent().IAgent_getModuleFeedback().debug("Using string based cache for object because it fails to hash: " + t.toString());
				}
			}
			catch (AgentNotAvailableException anae)
			{
				// don't worry about it
			}
		}
	}

}

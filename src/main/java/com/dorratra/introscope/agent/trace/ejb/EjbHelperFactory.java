/*
 * Hands out one IEjbHelper per class loader. The helper is made by loading the configured helper
 * class by name through a new BytecodeClassLoader and calling its public no-argument constructor.
 * setHelperClass and setHelperClasses supply the class, its loader and the class data, so they
 * must run before getEjbHelper. Otherwise helperClass is null, the lookup fails, and the failure
 * is reported to feedback. Helpers for real loaders are kept in a weak identity map, and the
 * helper for a null (system) loader is kept in a static field.
 */
package com.dorratra.introscope.agent.trace.ejb;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.servlet.BytecodeClassLoader;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.PrintWriter;
import java.io.StringWriter;

public class EjbHelperFactory
{

	
	/**
	 * Weak identity map keyed by class loader, from the agent's concurrent map factory. It is null
	 * if no agent was available when the class initialised.
	 */
	static final IWeakIdentityMap repository = getCache("EJBHelpers");

	
	static volatile Class helperClass;
	static volatile ClassLoader helperClassLoader;
	static volatile String[] helperClasses;
	static volatile IEjbHelper helperForSystemLoader;

	private static final IWeakIdentityMap getCache(String concurrencyHint)
	{
		try
		{
			IAgent agent = AgentShim.getAgent();
			IConcurrentMapFactory mapFactory = agent.IAgent_getConcurrentMapFactory();
			return mapFactory.getConcurrentCappedWeakIdentityMap(concurrencyHint);
		}
		catch (AgentNotAvailableException e)
		{
			return null;
		}
	}

	public static IEjbHelper getEjbHelper(ClassLoader cl, IModuleFeedbackChannel feedback) 
	{
		IEjbHelper result = null;
		boolean useSystemLoader = (cl==null) ? true : false;
		
		if (useSystemLoader==true)
		{
			// A null loader stands for the system loader, and its helper is cached in a field
			// rather than in the map.
			result = helperForSystemLoader;
		}
		else
		{
			result = (IEjbHelper) repository.getWeak(cl);
		}
		if (result!=null)
		{
			return result;
		}

		Object helper = null;
		try
		{

			// The new loader's parent is the caller's loader, or the system loader for null. It
			// also gets the helper class's own loader and the helper class data.
			BytecodeClassLoader newClassLoader =
				new BytecodeClassLoader(
					(useSystemLoader) ? ClassLoader.getSystemClassLoader() : cl,
					helperClassLoader,
					helperClasses,
					feedback);

			// Loads and initialises the helper class through the new loader, so each loader gets
			// its own copy of the helper class.
			Class cachedClassLoaderClass =
				Class.forName(helperClass.getName(), true, newClassLoader);

			helper = cachedClassLoaderClass.getConstructor().newInstance();
		}
		catch (Throwable t)
		{
			// Any failure, including a missing constructor or a null helperClass, is written to
			// feedback as a stack trace, and the helper stays null.
			StringWriter stack = new StringWriter();
			t.printStackTrace(new PrintWriter(stack));
			feedback.error(stack.toString());
		}

		if (helper != null)
		{
			result = (IEjbHelper) helper;
		}
		if (useSystemLoader==true)
		{
			helperForSystemLoader = result;
		}
		else
		{
			// If putWeak hands back a helper already stored for this loader, that helper is
			// returned instead of the one just built.
			IEjbHelper existingHelper = (IEjbHelper) repository.putWeak(cl, result);
			if (existingHelper != null)
			{
				result = existingHelper;
			}
		}
		return result;
	}

	public static void setHelperClass(Class class1)
	{
		helperClass = class1;
		// The helper class's loader is kept so that every later BytecodeClassLoader is given it.
		helperClassLoader = class1.getClassLoader();
	}
	public static void setHelperClasses(String[] classData)
	{
		helperClasses = classData;
	}
	
	
	
}

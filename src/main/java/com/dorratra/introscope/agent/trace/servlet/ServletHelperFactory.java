/*
 * Builds one IServletRequestHelper per application class loader. It loads the configured helper
 * class by name through a BytecodeClassLoader set up from that loader, the helper's own loader and
 * the class-name list, then creates an instance with the no-argument constructor. Helpers are kept
 * in an agent-supplied capped weak identity map keyed by loader, with a separate field for the
 * system loader. setHelperClass and setHelperClasses must run before the first getServletHelper
 * call, since it reads the fields they set.
 */
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ServletHelperFactory {
	
/**
 * Null if the agent is unavailable when this class is initialised.
 */
private static final IWeakIdentityMap repository = getCache("ServletHelpers");
	
	private static final IWeakIdentityMap getCache(String policyName) {
		try {
			IAgent agent = AgentShim.getAgent();
			IConcurrentMapFactory mapFactory = agent.IAgent_getConcurrentMapFactory();
			return mapFactory.getConcurrentCappedWeakIdentityMap(policyName);
		}
		catch (AgentNotAvailableException e) {
			return null;
		}
	}
	
	
	/**
	 * Set together with helperClassLoader by setHelperClass; volatile so that values set on one
	 * thread are visible to request threads.
	 */
	static volatile Class helperClass;
	static volatile ClassLoader helperClassLoader;
	static volatile String[] helperClasses;
	
	/**
	 * Helper cached for a null loader, which stands for the system class loader; it is kept
	 * outside the weak map.
	 */
	static volatile IServletRequestHelper helperForSystemLoader;
	
	public static IServletRequestHelper getServletHelper(ClassLoader loader, IModuleFeedbackChannel feedback) {
		boolean useSystemLoader = loader == null;
		IServletRequestHelper result = null;
		if(useSystemLoader) {
			result = helperForSystemLoader;
		}
		else {
			result = (IServletRequestHelper) repository.getWeak(loader);
		}
		if(result == null) {
			Object helper = null;
			try {
				BytecodeClassLoader newClassLoader = new BytecodeClassLoader(useSystemLoader ? ClassLoader.getSystemClassLoader() : loader, helperClassLoader, helperClasses, feedback);
				// The class is looked up by name in the new loader, not used directly, and its
				// static initialisers run there.
				Class cachedClassLoaderClass = Class.forName(helperClass.getName(), true, newClassLoader);
				helper = cachedClassLoaderClass.getConstructor().newInstance();
			}
			catch (Throwable t) {
				// This should be a serious error, since it should never happen.
				StringWriter stack = new StringWriter();
				t.printStackTrace(new PrintWriter(stack));
				feedback.error(stack.toString());
			}
			// If construction failed, result stays null; for the system loader this leaves the
			// field empty, so the next call tries again.
			if(helper != null) {
				// cast our last hope that this is something useful
				result = (IServletRequestHelper) helper;
				// and deliver the feedback channel
				result.setFeedback(feedback);
			}
			
			if(useSystemLoader) {
				helperForSystemLoader = result;
			}
			else {
				 // The value putWeak returns is treated as the entry another thread stored first.
				 IServletRequestHelper fromRepository = (IServletRequestHelper) repository.putWeak(loader, result);
				 // if we lose the race, rip out and use the guy who won the race,
				 // instead of the one we created
				 if(fromRepository != null) {
					 result = fromRepository;
				 }
			}
		}
		return result;
	}
	
	
	public static void setHelperClass(Class clazz) {
		helperClass = clazz;
		// The helper's own loader is kept for BytecodeClassLoader; clazz must not be null.
		helperClassLoader = clazz.getClassLoader();
	}
	


	public static void setHelperClasses(String[] classes) {
		helperClasses = classes;
	}
	


}

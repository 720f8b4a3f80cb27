/*
 * Hands out helper instances whose classes are defined in a HelperClassLoader, one per
 * agent-loader and application-loader pair, cached in a shared two-level map. The Object overloads
 * take each object's class loader, the Class overloads take the class name, and all paths end in
 * the ClassLoader-pair method, which looks up or creates the loader and instantiates the class
 * through its no-arg constructor. The safeGetHelper family logs a warning and returns null on
 * missing input or load failure, while getHelper throws instead. The remove methods drop cached
 * loaders so later calls build fresh ones.
 */
package com.dorratra.introscope.agent.util;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.concurrent.ConcurrentHashMap;

public class HelperFactory {
	/**
	 * Logging category used for every warning and debug message from the factory.
	 */
	private static final Module sModule = new Module("HelperFactory");

	/**
	 * Single shared instance; the constructor is private, so all callers share one repository.
	 */
	private final static HelperFactory helperFactory = new HelperFactory();

	public static HelperFactory getInstance() {
		return helperFactory;
	}

	/**
	 * Agent class loader mapped to (application class loader mapped to helper loader). Concurrent
	 * maps let threads look up and insert without locking; keys stay strongly held until a remove
	 * or clear.
	 */
	private final ConcurrentHashMap<ClassLoader, ConcurrentHashMap<ClassLoader, ClassLoader>> repository = new ConcurrentHashMap<ClassLoader, ConcurrentHashMap<ClassLoader, ClassLoader>>();

	private HelperFactory() {
	}

	/**
	 * A null agent or application object is logged and yields null rather than an exception.
	 */
	public IHelper safeGetHelper(final Class<?> helperClass, final Object agentObject, final Object applicationObject,
			IModuleFeedbackChannel feedback) {
		if (null == agentObject) {
			feedback.warn(sModule, "Agent object null");

			return null;
		}

		if (null == applicationObject) {
			feedback.warn(sModule, "Application object null");

			return null;
		}

		final ClassLoader agentClassLoader = agentObject.getClass().getClassLoader();
		final ClassLoader applicationClassLoader = applicationObject.getClass().getClassLoader();

		return safeGetHelper(helperClass, agentClassLoader, applicationClassLoader, feedback);
	}

	public IHelper safeGetHelper(final Class<?> helperClass, final ClassLoader agentClassLoader,
			final ClassLoader applicationClassLoader, final IModuleFeedbackChannel feedback) {
		if (null == helperClass) {
			feedback.warn(sModule, "Helper class null");

			return null;
		}

		return safeGetHelper(helperClass.getName(), agentClassLoader, applicationClassLoader, feedback);
	}

	public IHelper safeGetHelper(final String name, final Object agentObject, final Object applicationObject,
			final IModuleFeedbackChannel feedback) {
		if (null == agentObject) {
			feedback.warn(sModule, "Agent object null");

			return null;
		}

		if (null == applicationObject) {
			feedback.warn(sModule, "Application object null");

			return null;
		}

		final ClassLoader agentClassLoader = agentObject.getClass().getClassLoader();
		final ClassLoader applicationClassLoader = applicationObject.getClass().getClassLoader();

		return safeGetHelper(name, agentClassLoader, applicationClassLoader, feedback);
	}

	/**
	 * Each caught failure logs a warning, plus the exception when debug is on, and falls through
	 * to return null.
	 */
	public IHelper safeGetHelper(final String name, final ClassLoader agentClassLoader,
			final ClassLoader applicationClassLoader, final IModuleFeedbackChannel feedback) {
		final ClassLoader classLoader = getHelperClassLoader(agentClassLoader, applicationClassLoader, feedback);

		try {
			final Class<?> clazz = classLoader.loadClass(name);

			// A missing no-arg constructor gives InstantiationException and a non-public one
			// IllegalAccessException.
			return (IHelper) clazz.newInstance();
		} catch (ClassNotFoundException e) {
			final String msg = "Failed to find helper class '" + name + "'";

			feedback.warn(sModule, msg);

			if (feedback.isDebugEnabled(sModule))
				feedback.debug(sModule, msg, e);
		} catch (InstantiationException e) {
			final String msg = "Failed to instantiate helper class '" + name + "'";

			feedback.warn(sModule, msg);

			if (feedback.isDebugEnabled(sModule))
				feedback.debug(sModule, msg, e);
		} catch (IllegalAccessException e) {
			final String msg = "Failed to find access class '" + name + "'";

			feedback.warn(sModule, msg);

			if (feedback.isDebugEnabled(sModule))
				feedback.debug(sModule, msg, e);
		}

		return null;
	}

	/**
	 * Unlike safeGetHelper, null objects throw IllegalArgumentException and load failures
	 * propagate to the caller.
	 */
	public IHelper getHelper(final Class<?> helperClass, final Object agentObject, final Object applicationObject,
			final IModuleFeedbackChannel feedback) throws ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		if (null == agentObject)
			throw new IllegalArgumentException("Agent object null");

		if (null == applicationObject)
			throw new IllegalArgumentException("Application object null");

		final ClassLoader agentClassLoader = agentObject.getClass().getClassLoader();
		final ClassLoader applicationClassLoader = applicationObject.getClass().getClassLoader();

		return getHelper(helperClass, agentClassLoader, applicationClassLoader, feedback);
	}

	/**
	 * A null class is reported as ClassNotFoundException, not IllegalArgumentException.
	 */
	public IHelper getHelper(final Class<?> helperClass, final ClassLoader agentClassLoader,
			final ClassLoader applicationClassLoader, final IModuleFeedbackChannel feedback)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		if (null == helperClass)
			throw new ClassNotFoundException("Helper class null");

		return getHelper(helperClass.getName(), agentClassLoader, applicationClassLoader, feedback);
	}

	public IHelper getHelper(final String name, final Object agentObject, final Object applicationObject,
			final IModuleFeedbackChannel feedback) throws ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		if (null == agentObject)
			throw new IllegalArgumentException("Agent object null");

		if (null == applicationObject)
			throw new IllegalArgumentException("Application object null");

		final ClassLoader agentClassLoader = agentObject.getClass().getClassLoader();
		final ClassLoader applicationClassLoader = applicationObject.getClass().getClassLoader();

		return getHelper(name, agentClassLoader, applicationClassLoader, feedback);
	}

	/**
	 * Same path as the matching safeGetHelper but with nothing caught, so load, instantiation and
	 * access failures reach the caller.
	 */
	public IHelper getHelper(final String name, final ClassLoader agentClassLoader,
			final ClassLoader applicationClassLoader, final IModuleFeedbackChannel feedback)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		final ClassLoader classLoader = getHelperClassLoader(agentClassLoader, applicationClassLoader, feedback);
		final Class<?> clazz = classLoader.loadClass(name);

		return (IHelper) clazz.newInstance();
	}

	public ClassLoader getHelperClassLoader(final Object agentObject, final Object applicationObject,
			final IModuleFeedbackChannel feedback) {
		if (null == agentObject)
			throw new IllegalArgumentException("Agent object null");

		if (null == applicationObject)
			throw new IllegalArgumentException("Application object null");

		final ClassLoader agentClassLoader = agentObject.getClass().getClassLoader();
		final ClassLoader applicationClassLoader = applicationObject.getClass().getClassLoader();

		return getHelperClassLoader(agentClassLoader, applicationClassLoader, feedback);
	}

	/**
	 * Finds or creates the helper loader for a pair. When either loader is null no helper loader
	 * is made and the other is returned as is, so an agent class from the bootstrap loader gets
	 * the application loader directly.
	 */
	public ClassLoader getHelperClassLoader(final ClassLoader agentClassLoader,
			final ClassLoader applicationClassLoader, final IModuleFeedbackChannel feedback) {
		if (null == agentClassLoader)
			return applicationClassLoader;

		if (null == applicationClassLoader)
			return agentClassLoader;

		// Get-then-putIfAbsent: two threads may both build an inner map, but only the first insert
		// wins and the other adopts it, so every caller for one agent loader shares one inner map.
		ConcurrentHashMap<ClassLoader, ClassLoader> agentHelperClassLoaders = repository.get(agentClassLoader);

		if (null == agentHelperClassLoaders) {
			agentHelperClassLoaders = new ConcurrentHashMap<ClassLoader, ClassLoader>();

			final ConcurrentHashMap<ClassLoader, ClassLoader> existingAgentHelperClassLoadersrepository = repository
					.putIfAbsent(agentClassLoader, agentHelperClassLoaders);

			if (null != existingAgentHelperClassLoadersrepository)
				agentHelperClassLoaders = existingAgentHelperClassLoadersrepository;
		}

		// Same pattern for the loader itself; a losing thread's HelperClassLoader is discarded
		// before any class is defined in it, so one loader per pair is handed out until its entry
		// is removed.
		ClassLoader helperClassLoader = agentHelperClassLoaders.get(applicationClassLoader);

		if (null == helperClassLoader) {
			// The application loader becomes the parent, so parent-first lookup finds application
			// classes before the agent extension is consulted.
			helperClassLoader = new HelperClassLoader(applicationClassLoader, agentClassLoader, feedback);

			final ClassLoader existingAgentHelperClassLoaders = agentHelperClassLoaders.putIfAbsent(
					applicationClassLoader, helperClassLoader);

			if (null != existingAgentHelperClassLoaders)
				helperClassLoader = existingAgentHelperClassLoaders;
		}

		return helperClassLoader;
	}

	public void removeExtension(final Object agentObject) {
		if (null == agentObject)
			return;

		removeExtension(agentObject.getClass().getClassLoader());
	}

	/**
	 * Drops every helper loader cached for this agent loader; the next request for any of its
	 * pairs creates new loaders and defines the helper classes again.
	 */
	public void removeExtension(final ClassLoader agentClassLoader) {
		if (null == agentClassLoader)
			return;

		repository.remove(agentClassLoader);
	}

	public void removeHelperClassLoader(final Object agentObject, final Object applicationObject) {
		if (null == agentObject || null == applicationObject)
			return;

		final ClassLoader agentClassLoader = agentObject.getClass().getClassLoader();
		final ClassLoader applicationClassLoader = applicationObject.getClass().getClassLoader();

		removeHelperClassLoader(agentClassLoader, applicationClassLoader);
	}

	/**
	 * Drops only this pair's loader; the agent's inner map stays, even when it becomes empty.
	 */
	public void removeHelperClassLoader(final ClassLoader agentClassLoader, final ClassLoader applicationClassLoader) {
		if (null == agentClassLoader || null == applicationClassLoader)
			return;

		final ConcurrentHashMap<ClassLoader, ClassLoader> agentHelperClassLoaders = repository.get(agentClassLoader);

		if (null == agentHelperClassLoaders)
			return;

		agentHelperClassLoaders.remove(applicationClassLoader);
	}

	/**
	 * Empties the whole cache for all agents; helpers already handed out keep their existing
	 * classes and loaders.
	 */
	public void clearRepository() {
		repository.clear();
	}
}

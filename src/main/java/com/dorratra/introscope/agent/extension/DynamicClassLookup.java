package com.dorratra.introscope.agent.extension;

import com.dorratra.introscope.agent.AgentAdapter;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Classes of one expected type looked up by name: first among the registered ones (plugin
 * classes, each with an agent that speaks with the plugin's localizer), then by loading the
 * named class with the agent's own class loader.
 */
public abstract class DynamicClassLookup {
	private final IAgent fAgent;
	private final Class fExpectedType;
	private final Class[] fConstructorParameterTypes;
	/**
	 * Name to DynamicClassEntry, guarded by the map's own monitor rather than by this.
	 */
	private final Map fEntries = new HashMap();

	public DynamicClassLookup(IAgent agent, Class expectedType, Class[] constructorParameterTypes) {
		fAgent = agent;
		fExpectedType = expectedType;
		fConstructorParameterTypes = constructorParameterTypes;
	}

	public IAgent getAgent() {
		return fAgent;
	}

	public Class getExpectedType() {
		return fExpectedType;
	}

	protected Class[] getConstructorParameterTypes() {
		return fConstructorParameterTypes;
	}

	public IModuleFeedbackChannel getModuleFeedback() {
		return fAgent.IAgent_getModuleFeedback();
	}

	public IStringLocalizer getStringLocalizer() {
		return fAgent.IAgent_getStringLocalizer();
	}

	/**
	 * Registers a class under a name. It must be of the expected type and have a public
	 * constructor taking the constructor parameter types.
	 */
	public void register(String name, Class dynamicClass, IStringLocalizer localizer) throws DuplicateDynamicClassException, InvalidDynamicClassException {
		// Checked before locking, so a bad class never enters the map; a null class throws
		// NullPointerException here.
		checkClass(name, dynamicClass);
		// A null localizer keeps the lookup's own agent; otherwise instances are built with an
		// adapter speaking through the plugin's localizer.
		IAgent entryAgent = localizer == null ? fAgent : AgentAdapter.createAdapter(fAgent, localizer);
		synchronized (fEntries) {
			// Test and put under one lock, so two registrations of one name cannot both succeed;
			// the first one stays.
			if (fEntries.containsKey(name)) {
				throw new DuplicateDynamicClassException("A class is already registered as " + name);
			}
			fEntries.put(name, new DynamicClassEntry(dynamicClass, entryAgent));
		}
	}

	/**
	 * Also run on every load, because classes found by class name are not checked at lookup.
	 */
	protected void checkClass(String name, Class dynamicClass) throws InvalidDynamicClassException {
		if (!fExpectedType.isAssignableFrom(dynamicClass)) {
			throw new InvalidDynamicClassException("Class is not assignable to the expected type", new FormattedLocalizableMessage("Agent_Extension_Dynamic_Class_Wrong_Type_Error", name));
		}
		try {
			dynamicClass.getConstructor(fConstructorParameterTypes);
		} catch (NoSuchMethodException e) {
			throw new InvalidDynamicClassException("Class has no constructor with the expected parameters", new FormattedLocalizableMessage("Agent_Extension_Dynamic_Class_Invalid_Constructor_Error", name));
		}
	}

	/** The registered entry of that name, else the class of that name loaded by the agent's class loader. */
	public DynamicClassEntry loadDynamicClassEntry(String name) throws ClassNotFoundException {
		// A registered name wins over a loadable class of the same name.
		synchronized (fEntries) {
			DynamicClassEntry entry = (DynamicClassEntry) fEntries.get(name);
			if (entry != null) {
				return entry;
			}
		}
		// getClassLoader is null when this class came from the bootstrap loader; the one-argument
		// forName then resolves from the caller's loader.
		ClassLoader loader = DynamicClassLookup.class.getClassLoader();
		// The class is initialized; a missing one surfaces as ClassNotFoundException.
		Class dynamicClass = loader == null ? Class.forName(name) : Class.forName(name, true, loader);
		// Not cached: each lookup by class name builds a fresh entry with the lookup's own agent.
		return new DynamicClassEntry(dynamicClass, fAgent);
	}

	/** Takes over every class registered with the other lookup that is not registered here. */
	public void addAllExtensions(DynamicClassLookup other) {
		// Copy under the other's lock, then merge under ours, so the two monitors are never held
		// together and two lookups merging each other cannot deadlock.
		Map copy;
		synchronized (other.fEntries) {
			copy = new HashMap(other.fEntries);
		}
		synchronized (fEntries) {
			for (Iterator i = copy.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				// Names already here win; the same entry objects end up shared by both lookups.
				if (!fEntries.containsKey(e.getKey())) {
					fEntries.put(e.getKey(), e.getValue());
				}
			}
		}
	}

	/** A looked-up class and the agent to build its instances with. */
	public static class DynamicClassEntry {
		private final Class fDynamicClass;
		private final IAgent fDynamicAgent;

		public DynamicClassEntry(Class dynamicClass, IAgent dynamicAgent) {
			fDynamicClass = dynamicClass;
			fDynamicAgent = dynamicAgent;
		}

		public Class getDynamicClass() {
			return fDynamicClass;
		}

		public IAgent getDynamicAgent() {
			return fDynamicAgent;
		}
	}
}

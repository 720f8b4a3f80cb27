package com.dorratra.introscope.agent.extension;

import com.dorratra.introscope.agent.IAgent;

/** A dynamic class lookup that also builds instances, with parameters the subclass supplies. */
public abstract class InstantiableDynamicClassLookup extends DynamicClassLookup {

	public InstantiableDynamicClassLookup(IAgent agent, Class expectedType, Class[] constructorParameterTypes) {
		super(agent, expectedType, constructorParameterTypes);
	}

	/** Values for the constructor parameter types, in their order, for an instance built for dynamicAgent. */
	protected abstract Object[] getConstructorParameters(IAgent dynamicAgent);

	/** A new instance of the class of that name, or null (reported verbosely) when it cannot be built. */
	public Object load(String name) {
		try {
			DynamicClassEntry entry = loadDynamicClassEntry(name);
			// Rechecked because entries found by class name were never checked.
			checkClass(name, entry.getDynamicClass());
			// Parameters come from the entry's agent, so a registered plugin class gets its
			// localizing adapter.
			return entry.getDynamicClass().getConstructor(getConstructorParameterTypes()).newInstance(getConstructorParameters(entry.getDynamicAgent()));
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			// Any failure, ClassNotFoundException or an exception from the constructor included,
			// ends here as null.
			getModuleFeedback().verbose("Unable to load " + name + ": " + t);
			return null;
		}
	}
}

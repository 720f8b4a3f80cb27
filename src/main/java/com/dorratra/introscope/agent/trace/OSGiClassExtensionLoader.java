package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.DynamicClassLookup;

import java.lang.reflect.Constructor;

/**
 * Registers the classes contributed to an extension point of the OSGi (Eclipse) extension
 * registry. Outside an OSGi runtime the registry classes are absent and nothing is loaded. The
 * registry is reached by reflection, so the agent needs no OSGi library to run.
 */
public abstract class OSGiClassExtensionLoader extends DynamicClassLookup {

	private static final String kPlatformClassName = "org.eclipse.core.runtime.Platform";
	private static final String kClassAttribute = "class";

	private final IAgent fAgent;
	/**
	 * Kept to look up the trial constructor, so these types must match the arguments returned by
	 * getConstructorParameters.
	 */
	private final Class[] fConstructorParameterTypes;

	public OSGiClassExtensionLoader(IAgent agent, Class expectedType, Class[] constructorParameterTypes) {
		super(agent, expectedType, constructorParameterTypes);
		fAgent = agent;
		fConstructorParameterTypes = constructorParameterTypes;
	}

	/** The id of the extension point whose contributions are loaded. */
	protected abstract String getExtensionPointName();

	/**
	 * Arguments for building a trial instance of each contributed class, which must succeed for the
	 * class to be registered; null (the default) registers without a trial.
	 */
	protected Object[] getConstructorParameters(IAgent dynamicAgent) {
		return null;
	}

	/**
	 * Registers, under its class name, every contributed class of the expected type; a bad
	 * contribution is reported and skipped.
	 */
	public void loadExtensions() {
		Class platform;
		Object[] elements;
		try {
			// Outside OSGi this throws ClassNotFoundException, which ends loading without any
			// report.
			platform = Class.forName(kPlatformClassName);
			Object registry = platform.getMethod("getExtensionRegistry").invoke(null);
			// A null registry means there are no contributions to load.
			if (registry == null) {
				return;
			}
			// The registry interface is resolved through Platform's class loader, so it is the
			// same type that Platform returns.
			elements = (Object[]) osgiType(platform, "org.eclipse.core.runtime.IExtensionRegistry").getMethod("getConfigurationElementsFor", String.class)
					.invoke(registry, getExtensionPointName());
		}
		catch (ClassNotFoundException notInOSGi) {
			return;
		}
		catch (ThreadDeath td) {
			// ThreadDeath is rethrown so that a stopped thread really stops; any other failure is
			// only logged verbosely.
			throw td;
		}
		catch (Throwable t) {
			getModuleFeedback().verbose(t);
			return;
		}
		// A null element array loads nothing.
		for (int i = 0; elements != null && i < elements.length; i++) {
			// Each element is handled on its own, so one failing contribution does not stop the
			// rest.
			loadExtension(platform, elements[i]);
		}
	}

	/**
	 * The class named by the element's "class" attribute is loaded through the contributing bundle.
	 */
	private void loadExtension(Class platform, Object element) {
		try {
			Class elementType = osgiType(platform, "org.eclipse.core.runtime.IConfigurationElement");
			String className = (String) elementType.getMethod("getAttribute", String.class).invoke(element, kClassAttribute);
			Object contributor = elementType.getMethod("getContributor").invoke(element);
			String bundleName = (String) osgiType(platform, "org.eclipse.core.runtime.IContributor").getMethod("getName").invoke(contributor);
			Object bundle = platform.getMethod("getBundle", String.class).invoke(null, bundleName);
			// Loading through the contributing bundle reaches classes that only that bundle can
			// see.
			Class extensionClass = (Class) osgiType(platform, "org.osgi.framework.Bundle").getMethod("loadClass", String.class).invoke(bundle, className);
			// The type is checked before any trial instance is built.
			if (!getExpectedType().isAssignableFrom(extensionClass)) {
				getModuleFeedback().error("Ignoring extension " + className + " of " + getExtensionPointName() + ": not a " + getExpectedType().getName());
				return;
			}
			Object[] arguments = getConstructorParameters(fAgent);
			if (arguments != null) {
				Constructor constructor = extensionClass.getConstructor(fConstructorParameterTypes);
				// The instance is discarded; only whether construction succeeds matters, because a
				// failure skips registration.
				constructor.newInstance(arguments);
			}
			// Registered under the name from the "class" attribute, not under
			// extensionClass.getName().
			register(className, extensionClass, getStringLocalizer());
		}
		catch (ThreadDeath td) {
			throw td;
		}
		catch (Throwable t) {
			getModuleFeedback().error("Could not load an extension of " + getExtensionPointName() + ": " + t);
			getModuleFeedback().verbose(t);
		}
	}

	private static Class osgiType(Class platform, String name) throws ClassNotFoundException {
		// Passing false only looks the type up and does not run its static initializers.
		return Class.forName(name, false, platform.getClassLoader());
	}
}

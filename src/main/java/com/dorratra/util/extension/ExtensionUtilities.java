/*
 * Resolves a plugin's entry point class through its extension's class loader after checking that a
 * class is named and the plugin version is supported, optionally requiring a given supertype.
 * Every refusal or failure is turned into one message sent to the module feedback and, when given,
 * the validation feedback, and the caller gets null. Instantiation builds on loading.
 */
package com.dorratra.util.extension;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.IValidationFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Loads the entry point classes of plugins through their extension's class loader. Failures are
 * reported and give null.
 */
public class ExtensionUtilities {

	public static Class loadEntryPointClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin) {
		// Integer.MAX_VALUE accepts any plugin version and a null type accepts any class.
		return loadEntryPointClass(feedback, localizer, plugin, Integer.MAX_VALUE, null, null);
	}

	public static Class loadEntryPointClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin, int supportedVersion,
			Class expectedType) {
		return loadEntryPointClass(feedback, localizer, plugin, supportedVersion, expectedType, null);
	}

	/**
	 * @param supportedVersion the newest plugin version the caller supports; a plugin declaring
	 *            a newer one is refused
	 * @param expectedType the entry point class must be assignable to it (null: any)
	 */
	public static Class loadEntryPointClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin, int supportedVersion,
			Class expectedType, IValidationFeedbackChannel validationFeedback) {
		String className = plugin.IPlugin_getEntryPointClassName();
		String problem;
		Throwable cause = null;
		// Checks run in order and the first problem found is the one reported; a missing class
		// name skips the version check.
		if (className == null) {
			problem = "names no entry point class";
		} else if (plugin.IPlugin_getVersion() > supportedVersion) {
			problem = "needs version " + plugin.IPlugin_getVersion() + " but only version " + supportedVersion + " is supported";
		} else {
			try {
				// Initialization is requested, so the class's static initializers run here and
				// their failures land in the Throwable catch.
				Class result = Class.forName(className, true, plugin.IPlugin_getOwningExtension().IExtension_getClassLoader());
				if (expectedType == null || expectedType.isAssignableFrom(result)) {
					return result;
				}
				problem = "entry point class " + className + " is not a " + expectedType.getName();
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t) {
				problem = "entry point class " + className + " could not be loaded: " + t;
				cause = t;
			}
		}
		report(feedback, validationFeedback, plugin, problem, cause);
		return null;
	}

	/** Loads the entry point class and creates an instance with its no-argument constructor. */
	public static Object createEntryPointClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin, int supportedVersion,
			Class expectedType) {
		Class entryPointClass = loadEntryPointClass(feedback, localizer, plugin, supportedVersion, expectedType, null);
		if (entryPointClass == null) {
			return null;
		}
		try {
			// Needs an accessible no-argument constructor; any failure other than ThreadDeath,
			// including one thrown by the constructor, is reported and gives null.
			return entryPointClass.newInstance();
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			// Only the module feedback hears of instantiation failures, as no validation channel
			// is passed.
			report(feedback, null, plugin, "entry point class " + entryPointClass.getName() + " could not be instantiated: " + t, t);
			return null;
		}
	}

	private static void report(IModuleFeedbackChannel feedback, IValidationFeedbackChannel validationFeedback, IPlugin plugin, String problem,
			Throwable cause) {
		IExtension extension = plugin.IPlugin_getOwningExtension();
		String message = "Plugin " + plugin.IPlugin_getName() + " of extension " + extension.IExtension_getName() + " ("
				+ extension.IExtension_getSource() + ") " + problem;
		feedback.error(message);
		if (validationFeedback != null) {
			validationFeedback.error(message, cause);
		}
	}
}

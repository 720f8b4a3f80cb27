package com.dorratra.introscope.extension;

/**
 * Finds the extensions contributed to an Eclipse extension point, creates each one's "class"
 * and hands it to the callback. Outside a running platform it finds nothing. The platform is
 * reached reflectively, so the agent needs no platform classes.
 */
public class PluginLoader {

	public static void loadPlugins(String extensionPointId, IPluginLoaderCallback callback) {
		if (!PlatformCheckUtil.getInstance().isOsgiEnvironment()) {
			return;
		}
		Object[] elements;
		try {
			Class platform = Class.forName("org.eclipse.core.runtime.Platform");
			Object registry = platform.getMethod("getExtensionRegistry").invoke(null);
			elements = (Object[]) registry.getClass().getMethod("getConfigurationElementsFor", new Class[] { String.class }).invoke(registry, new Object[] { extensionPointId });
		} catch (Throwable t) {
			// Any reflective failure means no extensions are found; nothing is thrown.
			return;
		}
		for (int i = 0; elements != null && i < elements.length; i++) {
			Object extension = null;
			try {
				extension = elements[i].getClass().getMethod("createExecutableExtension", new Class[] { String.class }).invoke(elements[i], new Object[] { "class" });
			} catch (Throwable t) {
				// A failed creation still reaches the callback, with a null extension, so every
				// element is reported.
				extension = null;
			}
			callback.onExtensionFound(elements[i], extension);
		}
	}
}

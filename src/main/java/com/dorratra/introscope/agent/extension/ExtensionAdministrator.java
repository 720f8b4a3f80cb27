package com.dorratra.introscope.agent.extension;

import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.introscope.install.KIntroscopeConfigConstants;
import com.dorratra.util.extension.IExtension;
import com.dorratra.util.extension.IExtensionLocator;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.resource.IResource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The agent's extensions: the jars of the directory named by introscope.agent.extensions.directory
 * (relative paths are taken from the profile's directory), searched once at start as the locator
 * policy says. Without that property the agent has no extensions.
 */
public class ExtensionAdministrator {
	/**
	 * Shared empty result, so callers never get null.
	 */
	private static final IPlugin[] kNoPlugins = new IPlugin[0];
	private final IExtension[] fExtensions;

	public ExtensionAdministrator(EnterpriseAgent agent, IExtensionLocatorPolicy policy) {
		IExtension[] extensions = null;
		String directory = agent.IAgent_getIndexedProperties().getProperty(KIntroscopeConfigConstants.kAgentExtensionDirectoryPropertyKey);
		// A missing or blank property means no extensions at all.
		if (directory != null && directory.trim().length() > 0) {
			File dir = new File(directory.trim());
			IResource profile = agent.IAgent_getConfigurationResource();
			// Relative paths follow the profile only when it is a file; otherwise they resolve
			// against the working directory.
			if (!dir.isAbsolute() && profile != null && profile.IResource_isFileResource()) {
				dir = new File(new File(profile.IResource_getLocation()).getParentFile(), directory.trim());
			}
			if (dir.isDirectory()) {
				try {
					// Any failure of the locator leaves the agent without extensions instead of
					// failing construction.
					IExtensionLocator locator = policy.createExtensionLocator(agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer(), new ExtendedFile(dir.getAbsolutePath()));
					extensions = locator.IExtensionLocator_getExtensions();
				} catch (ThreadDeath td) {
					throw td;
				} catch (Throwable t) {
					agent.IAgent_getModuleFeedback().error("Unable to load the agent extensions from " + dir.getAbsolutePath());
					agent.IAgent_getModuleFeedback().verbose(t);
				}
			} else {
				agent.IAgent_getModuleFeedback().verbose("Agent extensions directory not found: " + dir.getAbsolutePath());
			}
		}
		// Never null, so the methods below need no check.
		fExtensions = extensions == null ? new IExtension[0] : extensions;
	}

	/** The plugins of the given type over all extensions, never null. */
	public IPlugin[] getAgentPluginsByType(String type) {
		List result = new ArrayList();
		for (int i = 0; i < fExtensions.length; i++) {
			IPlugin[] plugins = fExtensions[i].IExtension_getPlugins();
			// A null plugin array counts as none.
			for (int j = 0; plugins != null && j < plugins.length; j++) {
				// Plugins with a null type never match.
				if (type.equals(plugins[j].IPlugin_getType())) {
					result.add(plugins[j]);
				}
			}
		}
		return result.isEmpty() ? kNoPlugins : (IPlugin[]) result.toArray(new IPlugin[result.size()]);
	}

	/** Lets the server connection resolve classes of the extensions (e.g. in messages), by extension name. */
	public void registerExtensionClassloaders(IsengardServerConnectionManager connection) {
		for (int i = 0; i < fExtensions.length; i++) {
			ClassLoader loader = fExtensions[i].IExtension_getClassLoader();
			// Extensions without a class loader are skipped.
			if (loader != null) {
				connection.registerClassloader(fExtensions[i].IExtension_getName(), loader);
			}
		}
	}
}

/*
 * Supplies the locator that finds the agent's extensions in their directory.
 */
package com.dorratra.introscope.agent.extension;

import com.dorratra.util.extension.IExtensionLocator;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.text.IStringLocalizer;

/** Decides how the agent's extensions directory is searched. */
public interface IExtensionLocatorPolicy {

	/**
	 * Called once at start with a directory that exists; a failure here is logged and leaves the
	 * agent without extensions.
	 */
	public IExtensionLocator createExtensionLocator(IModuleFeedbackChannel feedback, IStringLocalizer localizer, ExtendedFile extensionDirectory);
}

/*
 * Resolves a class path resource named by a system property through the system class loader and
 * wraps its URL as a resource that is not a file, reporting the outcome to the search feedback.
 */
package com.dorratra.util.finder;

import java.net.URL;

import com.dorratra.util.resource.IResource;

/** Finds the class path resource named by a system property; the result is not a file resource. */
public class SystemResourceResourceFinder extends AResourceFinder {

	private final String fSystemPropertyKey;

	public SystemResourceResourceFinder(String systemPropertyKey, String genericNameKey) {
		super(genericNameKey);
		this.fSystemPropertyKey = systemPropertyKey;
	}

	IResource find(IResourceFinderFeedback feedback, String name) {
		String resourceName = System.getProperty(fSystemPropertyKey);
		// An unset or blank property is no match and sends no message.
		if (resourceName == null || resourceName.trim().length() == 0) {
			return null;
		}
		// Only the system class loader is searched, so resources visible only to other class
		// loaders are not found.
		final URL url = ClassLoader.getSystemResource(resourceName.trim());
		if (url == null) {
			feedback.IResourceFinderFeedback_feedbackFailure("The " + name + " named by system property " + fSystemPropertyKey
					+ " was not found on the class path: " + resourceName);
			return null;
		}
		feedback.IResourceFinderFeedback_feedbackSuccess("Using the " + name + " named by system property " + fSystemPropertyKey + ": " + url);
		// The location is the URL's external form, such as a jar: or file: URL string, so callers
		// cannot use it as a file path.
		return new IResource() {
			public String IResource_getLocation() {
				return url.toExternalForm();
			}

			public boolean IResource_isFileResource() {
				return false;
			}
		};
	}
}

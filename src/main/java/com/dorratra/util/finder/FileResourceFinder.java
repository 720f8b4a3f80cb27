/*
 * Looks up a file path in a system property and returns that file as a resource, telling the
 * search feedback whether it was found.
 */
package com.dorratra.util.finder;

import java.io.File;

import com.dorratra.util.resource.FileBasedResource;
import com.dorratra.util.resource.IResource;

/** Finds the file named by a system property. */
public class FileResourceFinder extends AResourceFinder {

	private final String fSystemPropertyKey;

	public FileResourceFinder(String systemPropertyKey, String genericNameKey) {
		super(genericNameKey);
		this.fSystemPropertyKey = systemPropertyKey;
	}

	IResource find(IResourceFinderFeedback feedback, String name) {
		String path = System.getProperty(fSystemPropertyKey);
		// An unset or blank property is no match and sends no message, so a compound search moves
		// on quietly.
		if (path == null || path.trim().length() == 0) {
			return null;
		}
		// Spaces around the property value are dropped before it is used as a path.
		File file = new File(path.trim());
		if (!file.isFile()) {
			feedback.IResourceFinderFeedback_feedbackFailure("The " + name + " named by system property " + fSystemPropertyKey
					+ " was not found: " + file.getAbsolutePath());
			return null;
		}
		feedback.IResourceFinderFeedback_feedbackSuccess("Using the " + name + " named by system property " + fSystemPropertyKey + ": "
				+ file.getAbsolutePath());
		return new FileBasedResource(file);
	}
}

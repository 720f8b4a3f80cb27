package com.dorratra.util.finder;

import java.io.File;
import java.net.URL;

import com.dorratra.util.resource.FileBasedResource;
import com.dorratra.util.resource.IResource;

/**
 * Finds a file in the installation directory: the nearest directory with the given name that
 * holds the agent's jar (or class directory), or one of that name under the working directory.
 * The file is looked for in that directory and in its <code>core/config</code> subdirectory.
 */
public class WilyDirectoryResourceFinder extends AResourceFinder {

	private final String fDirectoryName;
	private final String fFileName;

	public WilyDirectoryResourceFinder(String directoryName, String fileName, String genericNameKey) {
		super(genericNameKey);
		this.fDirectoryName = directoryName;
		this.fFileName = fileName;
	}

	IResource find(IResourceFinderFeedback feedback, String name) {
		// The installation directory is tried first, then <working dir>/<name>, which need not
		// exist.
		File[] roots = { findInstallationDirectory(), new File(System.getProperty("user.dir"), fDirectoryName) };
		for (int i = 0; i < roots.length; i++) {
			// This is null when no enclosing installation directory was found.
			if (roots[i] == null) {
				continue;
			}
			// Within each root, a file directly in the root wins over one in core/config.
			File[] candidates = { new File(roots[i], fFileName), new File(new File(new File(roots[i], "core"), "config"), fFileName) };
			for (int j = 0; j < candidates.length; j++) {
				if (candidates[j].isFile()) {
					feedback.IResourceFinderFeedback_feedbackSuccess("Using the " + name + " found at " + candidates[j].getAbsolutePath());
					return new FileBasedResource(candidates[j]);
				}
			}
		}
		// Reported once, only after every candidate in both roots has failed.
		feedback.IResourceFinderFeedback_feedbackFailure("No " + name + " (" + fFileName + ") found in the " + fDirectoryName + " directory");
		return null;
	}

	/** The nearest enclosing directory named like the installation directory, or null. */
	private File findInstallationDirectory() {
		// Any failure gives null, including a missing code source or a location that is not a file
		// URI, and the working directory is still tried.
		try {
			URL location = WilyDirectoryResourceFinder.class.getProtectionDomain().getCodeSource().getLocation();
			// The search starts at the location itself; a jar file is skipped by the isDirectory
			// check.
			for (File dir = new File(location.toURI()); dir != null; dir = dir.getParentFile()) {
				if (dir.getName().equals(fDirectoryName) && dir.isDirectory()) {
					return dir;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}
}

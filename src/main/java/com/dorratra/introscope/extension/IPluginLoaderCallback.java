package com.dorratra.introscope.extension;

/** Told of each extension found for an extension point: its configuration element and the created extension object. */
public interface IPluginLoaderCallback {

	/**
	 * extension is null when its creation failed.
	 */
	public void onExtensionFound(Object configurationElement, Object extension);
}

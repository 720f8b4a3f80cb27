package com.dorratra.util;

import com.dorratra.util.properties.IndexedProperties;

/** Hears the properties of a configuration whenever they are (re)read. */
public interface IConfigurationListener {
	/**
	 * ConfigurationWatcher calls this once when the listener is added and again after each
	 * successful re-read.
	 */
	public void onChange(IndexedProperties properties);
}

package com.dorratra.util.extension;

import com.dorratra.util.properties.AttributeListing;

/** A plugin of an extension: a named, typed entry point class with attributes. */
public interface IPlugin {
	public String IPlugin_getName();

	/** The plugin type, e.g. "tracer", "service", "agentwrapper", "socketfactory". */
	public String IPlugin_getType();

	/**
	 * May be null; the loader then reports that the plugin names no entry point class.
	 */
	public String IPlugin_getEntryPointClassName();

	/** The plugin API version the plugin was written for. */
	public int IPlugin_getVersion();

	public IExtension IPlugin_getOwningExtension();

	public AttributeListing IPlugin_getAttributes();
}

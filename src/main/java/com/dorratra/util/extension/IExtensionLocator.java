package com.dorratra.util.extension;

/** Locates the extensions of an application. */
public interface IExtensionLocator {
	/** The extensions found; an empty array when there are none. */
	public IExtension[] IExtensionLocator_getExtensions();
}

package com.dorratra.util.extension;

import com.dorratra.util.text.IStringLocalizer;

/** An extension (a jar with a manifest) holding plugins. */
public interface IExtension {
	public String IExtension_getName();

	/** Where the extension comes from (the jar path). */
	public String IExtension_getSource();

	public ClassLoader IExtension_getClassLoader();

	/**
	 * The fallback is for an extension without its own strings.
	 */
	public IStringLocalizer IExtension_getStringLocalizer(IStringLocalizer fallback);

	/**
	 * The plugins the extension declares; may be empty.
	 */
	public IPlugin[] IExtension_getPlugins();
}

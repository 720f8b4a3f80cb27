package com.dorratra.introscope.spec.server.api;

/**
 * Decides whether a property name is one it specifies.
 */
public interface IPropertySpecifier
{
	/**
	 * Takes a CharSequence, so a String or a StringBuffer can be passed.
	 */
	public boolean matches(CharSequence propertyName);
}

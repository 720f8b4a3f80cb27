package com.dorratra.introscope.spec.server.beans.properties;

/**
 * Told when server properties are added, removed or changed.
 */
public interface IPropertyNotification
{
	/**
	 * Events arrive as an array, so one call can carry several changes.
	 */
	public void handlePropertyEvents(PropertyEvent[] events);
}

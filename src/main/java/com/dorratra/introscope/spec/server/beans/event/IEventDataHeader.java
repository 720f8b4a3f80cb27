package com.dorratra.introscope.spec.server.beans.event;

/**
 * Summary of an event.
 */
public interface IEventDataHeader
{
	/**
	 * Read from the header without walking the node tree.
	 */
	public String getEventType();
}

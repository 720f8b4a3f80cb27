package com.dorratra.introscope.spec.server.beans.event;

import java.util.Set;

/**
 * An event sent by the agent, made of a header and a tree of nodes.
 */
public interface IEventData
{
	public IEventDataHeader getHeader();

	/**
	 * Sub nodes are reached from here through IEventDataNode.getSubNode.
	 */
	public IEventDataNode getRootDataNode();

	public Set getCorrelationKeys();
}

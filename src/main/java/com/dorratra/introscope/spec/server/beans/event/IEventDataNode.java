package com.dorratra.introscope.spec.server.beans.event;

import java.util.Map;

/**
 * One node of an event tree, with its resource, parameters and sub nodes.
 */
public interface IEventDataNode
{
	public String getResource();

	public Map getParameters();

	public String getParameterValue(String name);

	public int getSubNodeCount();

	/**
	 * index runs from 0 to getSubNodeCount() - 1.
	 */
	public IEventDataNode getSubNode(int index);
}

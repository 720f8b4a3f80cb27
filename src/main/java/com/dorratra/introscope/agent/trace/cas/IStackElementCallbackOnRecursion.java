package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

/**
 * Visits stack elements; returning false stops the walk.
 */
public interface IStackElementCallbackOnRecursion
{
	/**
	 * Return true to continue the walk, or false to stop at this element.
	 */
	public boolean doOnElement(IStackElement element);
}

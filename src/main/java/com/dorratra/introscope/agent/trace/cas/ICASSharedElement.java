package com.dorratra.introscope.agent.trace.cas;

/**
 * A shared element whose updates are atomic on their own (compare-and-set), so no lock is needed.
 */
public interface ICASSharedElement extends ISharedElement
{
	/**
	 * Gives the compare-and-set form of this element.
	 */
	public ICASSharedElement getCASInstance();
}

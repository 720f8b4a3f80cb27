package com.dorratra.introscope.agent.trace.cas;

/**
 * A shared element that carries its own lock: markDirty acquires it (false while held
 * elsewhere), markClean releases it.
 */
public interface IStatusBasedSharedElement extends ISharedElement
{
	/**
	 * Update the element only after this returns true, and call markClean afterwards to release
	 * it.
	 */
	public boolean markDirty();
	public void markClean();
}

package com.dorratra.util;

/**
 * What to do to each observer of an ObserverTracker.
 */
public abstract class ObserverAction {

	/**
	 * callData is the value given to forEachObserverDo, the same for every observer.
	 */
	public abstract void doAction(Object observer, Object callData);
}

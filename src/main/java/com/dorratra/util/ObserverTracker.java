package com.dorratra.util;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds observers and applies an action to each of them. An observer that throws is reported and
 * the others are still notified.
 */
public class ObserverTracker {

	private final IModuleFeedbackChannel fFeedback;

	/**
	 * Copy-on-write lets observers be added during a notification pass. The running pass does not
	 * see the newcomer.
	 */
	private final CopyOnWriteArrayList<Object> fObservers = new CopyOnWriteArrayList<Object>();

	public ObserverTracker(IModuleFeedbackChannel feedback) {
		fFeedback = feedback;
	}

	public void addObserver(Object observer) {
		// Adding the same observer twice keeps one entry, so it is notified once.
		fObservers.addIfAbsent(observer);
	}

	public void forEachObserverDo(ObserverAction action, Object callData) {
		for (Object observer : fObservers) {
			try {
				action.doAction(observer, callData);
			} catch (RuntimeException e) {
				fFeedback.error("Observer " + observer + " failed", e);
			}
		}
	}
}

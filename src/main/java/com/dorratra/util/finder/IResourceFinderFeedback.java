/*
 * Callback that finders report a search to; a null localizer leaves the generic name key as the
 * resource's name in messages.
 */
package com.dorratra.util.finder;

import com.dorratra.util.text.IStringLocalizer;

/** Receives the progress messages of a resource search. */
public interface IResourceFinderFeedback {
	public void IResourceFinderFeedback_feedbackStatus(String message);

	public void IResourceFinderFeedback_feedbackFailure(String message);

	public void IResourceFinderFeedback_feedbackSuccess(String message);

	public IStringLocalizer IResourceFinderFeedback_getStringLocalizer();
}

package com.dorratra.util.finder;

import com.dorratra.util.resource.IResource;
import com.dorratra.util.text.IStringLocalizer;

/** Base of the finders: reports the search to the feedback under the resource's generic name. */
abstract class AResourceFinder implements IResourceFinder {

	/**
	 * This is a localization key, not display text.
	 */
	private final String fGenericNameKey;

	AResourceFinder(String genericNameKey) {
		this.fGenericNameKey = genericNameKey;
	}

	/**
	 * Final, so every finder resolves the name the same way. Without a localizer, the key itself
	 * appears in messages.
	 */
	public final IResource IResourceFinder_findResource(IResourceFinderFeedback feedback) {
		IStringLocalizer localizer = feedback.IResourceFinderFeedback_getStringLocalizer();
		String name = localizer == null ? fGenericNameKey : localizer.IStringLocalizer_getLocalizedString(fGenericNameKey);
		return find(feedback, name);
	}

	/** @param name the localized generic name of the resource, for messages */
	abstract IResource find(IResourceFinderFeedback feedback, String name);
}

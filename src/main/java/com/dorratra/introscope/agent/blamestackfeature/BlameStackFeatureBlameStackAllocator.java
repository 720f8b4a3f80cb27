package com.dorratra.introscope.agent.blamestackfeature;

/** Base of the allocators whose stacks carry the administrator's current features. */
public abstract class BlameStackFeatureBlameStackAllocator {
	/**
	 * Source of the feature factories; stored as given, never checked for null.
	 */
	protected final IBlameStackFeatureAdministrator featureService;

	public BlameStackFeatureBlameStackAllocator(IBlameStackFeatureAdministrator featureService) {
		this.featureService = featureService;
	}
}

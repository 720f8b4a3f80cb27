package com.dorratra.introscope.agent.blamestackfeature;

/** Creates the feature of its kind for each new blame stack. */
public interface IBlameStackFeatureFactory {

	/**
	 * Gets the stack that the new feature will ride on.
	 */
	IBlameStackFeature newFeature(BlameStackFeatureBlameStack stack);
}

package com.dorratra.introscope.agent.blamestackfeature;

import java.util.List;

/** Holds the feature factories that new blame stacks take their features from. */
public interface IBlameStackFeatureAdministrator {

	void addFeatureFactory(IBlameStackFeatureFactory factory);

	/** A snapshot of the current factories. */
	List getFeatureFactories();

	/**
	 * Stacks created after removal no longer take a feature from this factory.
	 */
	void removeFeatureFactory(IBlameStackFeatureFactory factory);
}

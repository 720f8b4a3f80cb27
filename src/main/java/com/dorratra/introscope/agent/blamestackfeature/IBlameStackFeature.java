package com.dorratra.introscope.agent.blamestackfeature;

/** A feature riding on one (old model) blame stack, told of every push, pop and boundary. */
public interface IBlameStackFeature {

	/** The stack was empty and a transaction starts on it. */
	void reset();

	/**
	 * Called before entry goes on the stack.
	 */
	void onBeforePush(BlameStackFeatureStackEntry entry);

	/**
	 * newTopEntry is the entry left on top once poppedEntry is gone.
	 */
	void onAfterPop(BlameStackFeatureStackEntry poppedEntry, BlameStackFeatureStackEntry newTopEntry);

	void setFrontBoundary(String frontend);

	void setEndBoundary(String backend);

	void tearDown();
}

package com.dorratra.introscope.agent.transformer.dynamic;

/**
 * Receives each directory of dynamic directive files.
 */
public interface IDynamicDirectivesServiceCallback {

	/**
	 * Called with one directory path per call.
	 */
	void addToCollection(String directory);
}

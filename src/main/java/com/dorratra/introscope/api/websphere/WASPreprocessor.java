package com.dorratra.introscope.api.websphere;

import java.util.Hashtable;

/** Class preprocessor hook of WebSphere: may rewrite each class before it is defined. */
public interface WASPreprocessor {

	public void initialize(Hashtable parameters);

	/**
	 * Returns the class bytes to define for className in place of originalBytes.
	 */
	public byte[] preprocess(String className, byte[] originalBytes);
}

package com.dorratra.introscope.api.iplanet.appserver;

import java.util.Hashtable;

/** Class preprocessor hook of the iPlanet application server: may rewrite each class before it is defined. */
public interface IASPreprocessor {

	public void initialize(Hashtable parameters);

	/**
	 * Returns the class bytes to define for className in place of originalBytes.
	 */
	public byte[] preprocess(String className, byte[] originalBytes);
}

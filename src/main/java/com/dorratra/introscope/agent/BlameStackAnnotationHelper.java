package com.dorratra.introscope.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Registry of blame stack annotators by key; a feature registers its annotator once it starts. */
public class BlameStackAnnotationHelper {

	/** Key of the annotator that marks default backends (sockets, channels) on the blame stack. */
	public static final Object kDefaultBackendBlameStackAnnotator = "DefaultBackendBlameStackAnnotator";

	/**
	 * Lookups need no lock; ConcurrentHashMap rejects null keys and null annotators.
	 */
	private static final Map sAnnotators = new ConcurrentHashMap();

	/** The annotator registered under key, or null when none is registered yet. */
	public static IBlameStackAnnotator getBlameStackAnnotator(Object key) {
		return (IBlameStackAnnotator) sAnnotators.get(key);
	}

	public static void registerBlameStackAnnotator(Object key, IBlameStackAnnotator annotator) {
		// A later registration under the same key replaces the earlier one.
		sAnnotators.put(key, annotator);
	}
}

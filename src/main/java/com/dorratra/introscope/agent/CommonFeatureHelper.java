package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.feature.ErrorFeature;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Registry of the shared features of the new blame model, looked up by feature key. */
public class CommonFeatureHelper {
	private static final Map sFeatures = new ConcurrentHashMap();

	/** The feature registered under key, or null. */
	public static Object getFeature(String key) {
		return sFeatures.get(key);
	}

	public static void registerFeature(ErrorFeature feature) {
		// Keyed by the feature's own key; a feature with an equal key replaces the earlier one,
		// and a null key throws.
		sFeatures.put(feature.getFeatureKey(), feature);
	}
}

/*
 * Flags an application error like the snapshot feature, and also gives a feature key.
 */
package com.dorratra.introscope.agent.errors;

public interface ILegacyErrorFeature {
	boolean flagErrorInManagedApplication(String errorMessage);
	String getFeatureKey();
}

/*
 * Flags an error in the managed application; NullErrorSnapshotFeature always answers false.
 */
package com.dorratra.introscope.agent.errors;

public interface IErrorSnapshotFeature {
	boolean flagErrorInManagedApplication(String errorMessage);
}

package com.dorratra.introscope.agent.errors;

/** Error snapshot feature of a thread without a blame stack: it flags no error. */
public class NullErrorSnapshotFeature implements IErrorSnapshotFeature {
	public static final IErrorSnapshotFeature INSTANCE = new NullErrorSnapshotFeature();

	/**
	 * Private: the single INSTANCE is shared, since the feature keeps no state.
	 */
	private NullErrorSnapshotFeature() {
	}

	public boolean flagErrorInManagedApplication(String errorMessage) {
		return false;
	}
}

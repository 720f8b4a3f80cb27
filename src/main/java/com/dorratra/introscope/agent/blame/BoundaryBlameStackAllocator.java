/*
 * Builds a fresh BoundaryBlameStack for each allocation from the feature service's current
 * factories and wraps it in a DuplicateHandlingBlameStack; the snapshot policy argument is not
 * used.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStackAllocator;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureAdministrator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;

public class BoundaryBlameStackAllocator extends
		BlameStackFeatureBlameStackAllocator implements IBlameStackAllocator {
	public BoundaryBlameStackAllocator(
			IBlameStackFeatureAdministrator featureService) {
		super(featureService);
	}

	@Override
	public IBlameStack allocateBlameStack(BlameStackSnapshotPolicy policy) {
		IBlameStack blameStack = new DuplicateHandlingBlameStack(
				new BoundaryBlameStack(featureService.getFeatureFactories()));
		return blameStack;
	}

}

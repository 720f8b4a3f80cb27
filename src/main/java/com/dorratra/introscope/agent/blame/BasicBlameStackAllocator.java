/*
 * Allocates BasicBlameStack instances for callers that use the allocator interface, passing each
 * new stack the feature factories that the inherited featureService holds when the call is made,
 * so that factories registered later reach only stacks allocated afterwards.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStackAllocator;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureAdministrator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;

public class BasicBlameStackAllocator extends BlameStackFeatureBlameStackAllocator 
        implements IBlameStackAllocator {

    public BasicBlameStackAllocator(IBlameStackFeatureAdministrator featureAdministrator) {
        super(featureAdministrator);
    }

    @Override
    public IBlameStack allocateBlameStack(BlameStackSnapshotPolicy policy) {
        return new BasicBlameStack(policy, featureService.getFeatureFactories());
    }
}

/*
 * Supplies a blame stack that keeps the stack handling of BlameStackFeatureBlameStack and adds
 * snapshot lookup by component. The default-backend and boundary hooks do nothing, and
 * getDefaultBackendData returns null, so callers must handle a null result.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.IEventReceiver;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;

import java.util.List;

public final class BasicBlameStack extends BlameStackFeatureBlameStack implements
        IBlameStack {

    public BasicBlameStack(BlameStackSnapshotPolicy snapshotPolicy,
            List featureFactories) {
        super(featureFactories);
    }

    /**
     * This form also forwards an event receiver to the superclass; the allocator in this package
     * uses the other form.
     */
    public BasicBlameStack(BlameStackSnapshotPolicy snapshotPolicy,
            List featureFactories, 
            IEventReceiver eventReceiver) {
        super(featureFactories, eventReceiver);
    }

    /**
     * Under the stack lock, this reads the component at index getStackDepth() as the latest one.
     * If it equals the requested component, the snapshot comes from the entry one index lower, and
     * if that index is negative the empty snapshot is returned. An empty stack also yields the
     * empty snapshot.
     */
    @Override
    public BlameStackSnapshot IBlameStack_getSnapshot(String component) {
        synchronized(getLock()) {
          BlameStackSnapshot snap = BlameStackSnapshot.kEmptyBlameStackSnapshot;
          if(!IBlameStack_isEmpty()) {
            String lastComponent = getComponentAt(getStackDepth());
            if(lastComponent.equals(component)) {
              int i = getStackDepth() - 1;
              if(i >= 0) {
                snap = BlameStackSnapshot.getBlameStackSnapshot(getComponentAt(i));
              }
            } else {
              snap = BlameStackSnapshot.getBlameStackSnapshot(lastComponent);
            }
          }
          return snap;
        }
    }
    
    @Override
    public String[] getDefaultBackendData() {
        return null;
    }

    @Override
    public void setDefaultBackendComponent(String componentToReplace, String backendComponent) {
    }
    
	@Override
	public BlameStackSnapshot getDefaultBackendSnapshot() {
	    return BlameStackSnapshot.kEmptyBlameStackSnapshot;
	}
	
	@Override
	public void endBoundaryPopped(String component) {
	}

	@Override
	public void frontBoundaryPopped(String component) {
	}

	public void addMapComponent(String component) {}
}

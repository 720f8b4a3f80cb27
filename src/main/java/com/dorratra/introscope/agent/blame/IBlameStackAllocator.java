/*
 * Factory of blame stacks; ComponentTracer calls each allocator once for every new thread stack
 * and listens for its changes.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;

public interface IBlameStackAllocator {
	IBlameStack allocateBlameStack(BlameStackSnapshotPolicy policy);
	/**
	 * The default ignores the listener, so such an allocator never forces stacks to be rebuilt.
	 */
	default void addAllocatorChangeListener(IAllocatorChangeListener listener) {}
}

/*
 * Change callback that receives the transaction-recording allocator; ComponentTracer answers it by
 * marking every thread's stack stale.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.transactiontrace.TransactionRecordingBlameStackAllocator;

public interface IAllocatorChangeListener {
	void allocatorChanged(TransactionRecordingBlameStackAllocator transactionRecordingBlameStackAllocator);
}

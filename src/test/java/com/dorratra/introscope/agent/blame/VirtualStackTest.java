/*
 * Every count is taken relative to the one read at the start, so the assertions hold whatever the
 * stack already counted.
 */
package com.dorratra.introscope.agent.blame;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** External threads belong to the connection that brought them; a closed connection drops its own alone. */
public class VirtualStackTest {

	@Test
	public void invalidatingAConnectionDropsOnlyItsOwnExternalThreads() {
		VirtualStack stack = new VirtualStack(null);
		Object closed = new Object(), open = new Object();
		int before = stack.getExternalThreadCount();
		stack.setExternalThreadId("VirtualStackTest-closed", closed, true);
		stack.setExternalThreadId("VirtualStackTest-open", open, true);
		assertEquals(before + 2, stack.getExternalThreadCount());

		// Invalidating one connection removes just the one thread registered with it.
		stack.invalidateThreadsFromConnection(closed);
		assertEquals(before + 1, stack.getExternalThreadCount());
		stack.invalidateThreadsFromConnection(open);
		assertEquals(before, stack.getExternalThreadCount());
	}
}

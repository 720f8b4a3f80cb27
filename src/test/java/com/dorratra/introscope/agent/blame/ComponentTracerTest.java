/*
 * Checks how ComponentTracer picks the calling thread's blame stack. Without allocators it returns
 * the shared NullBlameStack, with one allocator a BasicBlameStack, and with several a
 * CompoundBlameStack. A stack holding a component is kept even when allocators change, and
 * teardown drops the thread's stack. A separate test shows the URL tracing context nesting by
 * count.
 */
package com.dorratra.introscope.agent.blame;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;

import java.util.Collections;

import org.junit.Test;

public class ComponentTracerTest {

	/**
	 * Each call returns a new BasicBlameStack with the given policy and an empty list.
	 */
	private static IBlameStackAllocator basicAllocator() {
		return new IBlameStackAllocator() {
			public IBlameStack allocateBlameStack(BlameStackSnapshotPolicy policy) {
				return new BasicBlameStack(policy, Collections.EMPTY_LIST);
			}
		};
	}

	@Test
	public void threadStackFollowsAllocatorsWhileNoTransactionRuns() {
		ComponentTracer tracer = new ComponentTracer(null, BlameStackSnapshotPolicy.kOneLevelBlame);
		// false only looks up the thread's stack, giving null before any was made; true makes one,
		// which is NullBlameStack while no allocator exists.
		assertNull(tracer.getCurrentThreadStack(false));
		assertSame(NullBlameStack.getInstance(), tracer.getCurrentThreadStack(true));

		tracer.addBlameStackAllocator(basicAllocator());
		IBlameStack single = tracer.getCurrentThreadStack(true);
		assertTrue(single instanceof BasicBlameStack);
		// The stack is cached, so a second request returns the same instance.
		assertSame(single, tracer.getCurrentThreadStack(true));

		tracer.addComponent(single, "Frontends|Apps|Shop");
		tracer.addBlameStackAllocator(basicAllocator());
		// With a component on it, the thread's stack survives the new allocator.
		assertSame("a running transaction keeps its stack", single, tracer.getCurrentThreadStack(true));

		tracer.removeComponent(single, "Frontends|Apps|Shop");
		assertTrue(single.IBlameStack_isEmpty());
		// Once the stack is empty, the next request rebuilds it from the two allocators, giving a
		// CompoundBlameStack.
		assertTrue(tracer.getCurrentThreadStack(true) instanceof CompoundBlameStack);

		tracer.teardown();
		assertNull(tracer.getCurrentThreadStack(false));
	}

	@Test
	public void reinitializedCompoundStackOfFourDelegatesReachesNoneOfThem() {
		ComponentTracer tracer = new ComponentTracer(null, BlameStackSnapshotPolicy.kOneLevelBlame);
		for (int i = 0; i < 4; i++) {
			tracer.addBlameStackAllocator(basicAllocator());
		}
		// Four allocators give a compound stack, so the cast holds.
		CompoundBlameStack stack = (CompoundBlameStack) tracer.getCurrentThreadStack(true);
		tracer.addComponent(stack, "Frontends|Apps|Shop");
		assertFalse(stack.IBlameStack_isEmpty());

		stack.reinitialize();
		// reinitialize leaves the compound stack without delegates, so the added component is no
		// longer seen.
		assertTrue("no delegate is left to hold the component", stack.IBlameStack_isEmpty());
	}

	@Test
	public void urlTracingContextNests() {
		ComponentTracer tracer = new ComponentTracer(null, BlameStackSnapshotPolicy.kOneLevelBlame);
		tracer.setInURLTracingContext();
		// Two sets need two clears: after one clear the context still holds, and an extra clear
		// leaves it false.
		tracer.setInURLTracingContext();
		tracer.clearInURLTracingContext();
		assertTrue(tracer.isURLTracingContext());
		tracer.clearInURLTracingContext();
		tracer.clearInURLTracingContext();
		assertFalse(tracer.isURLTracingContext());
	}
}

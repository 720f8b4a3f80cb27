/*
 * Pins down BlockingQueue semantics. interruptableDequeue throws TimeoutException on an empty
 * queue rather than returning null, a limit makes enqueue return false, order is first in first
 * out, a waiting dequeue receives a later element, and an interrupt ends the wait. JUnit creates a
 * new test instance for each method, so every test starts with its own empty fQueue.
 */
package com.dorratra.util.adt;

import static org.junit.Assert.*;

import com.dorratra.util.feedback.SimpleModuleFeedbackChannel;

import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class BlockingQueueTest {
	private final BlockingQueue fQueue = new BlockingQueue("test", new SimpleModuleFeedbackChannel("test"));

	@Test
	public void dequeueOnEmptyQueueThrowsAfterTimeoutInsteadOfReturningNull() throws Exception {
		long start = System.currentTimeMillis();
		try {
			Object o = fQueue.interruptableDequeue(30);
			fail("returned " + o);
		} catch (TimeoutException expected) {
		}
		// Checks 25 ms against the 30 ms timeout, leaving slack for clock granularity.
		assertTrue(System.currentTimeMillis() - start >= 25);
	}

	@Test
	public void limitRefusesElementsAndOrderIsFifo() throws Exception {
		// With a limit of 2, a and b are accepted and c is refused; after one dequeue there is
		// room again, and b still comes out before c.
		fQueue.setLimit(2);
		assertTrue(fQueue.enqueue("a"));
		assertTrue(fQueue.enqueue("b"));
		assertFalse(fQueue.enqueue("c"));
		assertEquals("a", fQueue.interruptableDequeue(1));
		assertTrue(fQueue.enqueue("c"));
		assertEquals("b", fQueue.interruptableDequeue(1));
		fQueue.removeAllElements();
		try {
			fQueue.interruptableDequeue(1);
			fail();
		} catch (TimeoutException expected) {
		}
	}

	@Test
	public void waitingDequeueReceivesLaterElement() throws Exception {
		// The producer sleeps 50 ms so that the dequeue below is already waiting when late
		// arrives.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
				fQueue.enqueue("late");
			}
		}.start();
		assertEquals("late", fQueue.interruptableDequeue(5000));
	}

	@Test(expected = InterruptedException.class)
	public void interruptEndsTheWait() throws Exception {
		// The interrupt flag is set before the call, so the wait must end with
		// InterruptedException instead of lasting 5 seconds.
		Thread.currentThread().interrupt();
		fQueue.interruptableDequeue(5000);
	}
}

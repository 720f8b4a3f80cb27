/*
 * Drives AgentShim through a subclass whose doCreateDelegate sets fDelegate and then blocks on a
 * latch. This lets a test hold the shim partway through initialisation and call
 * IAgentShim_getAgent from a second thread. A stateless proxy stands in as the agent, compared
 * only by identity.
 */
package com.dorratra.introscope.agent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The shim hands out its agent only once creation and initialisation have finished: another thread
 * waits for them, and an agent whose initialisation failed is never handed out.
 */
public class AgentShimTest {

	/**
	 * Every call on this proxy returns null; the tests only use its identity, in assertSame.
	 */
	private static final IAgent kAgent = (IAgent) Proxy.newProxyInstance(IAgent.class.getClassLoader(), new Class[] { IAgent.class },
			new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) {
					return null;
				}
			});

	/** Publishes its agent, then waits for the latch before initialisation ends (or fails). */
	private static final class ShimInitialisingSlowly extends AgentShim {
		final CountDownLatch fPublished = new CountDownLatch(1);
		final CountDownLatch fInitialised = new CountDownLatch(1);
		final boolean fFail;

		ShimInitialisingSlowly(boolean fail) throws InterruptedException {
			super(null);
			fFail = fail;
		}

		/**
		 * The delegate is set before the block, so a reader that did not wait for initialisation
		 * would already find it; fPublished tells the test that this point is reached.
		 */
		protected void doCreateDelegate(String mainClassName) throws Throwable {
			fDelegate = kAgent;
			fPublished.countDown();
			fInitialised.await();
			if (fFail)
				throw new IllegalStateException("initialisation failed");
		}
	}

	/**
	 * The exception is swallowed because, in the failing case, creation is expected not to hand
	 * out an agent.
	 */
	private static Thread creating(final AgentShim shim) {
		Thread t = new Thread() {
			public void run() {
				try {
					shim.IAgentShim_getAgent();
				} catch (AgentNotAvailableException e) {
				}
			}
		};
		t.start();
		return t;
	}

	@Test
	public void anotherThreadWaitsUntilTheAgentIsInitialised() throws Exception {
		final ShimInitialisingSlowly shim = new ShimInitialisingSlowly(false);
		Thread creator = creating(shim);
		shim.fPublished.await();
		final IAgent[] seen = new IAgent[1];
		final CountDownLatch answered = new CountDownLatch(1);
		new Thread() {
			public void run() {
				try {
					seen[0] = shim.IAgentShim_getAgent();
				} catch (AgentNotAvailableException e) {
				}
				answered.countDown();
			}
		}.start();
		try {
			// The 300 ms wait must time out. The finally releases the creator even when this
			// assertion fails, so neither thread stays blocked.
			assertFalse("answered while the agent was still initialising", answered.await(300, TimeUnit.MILLISECONDS));
		} finally {
			shim.fInitialised.countDown();
		}
		answered.await();
		creator.join();
		assertSame(kAgent, seen[0]);
	}

	@Test
	public void anAgentWhoseInitialisationFailedIsNotHandedOut() throws Exception {
		ShimInitialisingSlowly shim = new ShimInitialisingSlowly(true);
		shim.fInitialised.countDown();
		// setProperty returns the previous value, and null means it was unset, so the finally
		// restores or clears the property to match.
		String wizard = System.setProperty("com.dorratra.probebuilder.wizard", "true");
		try {
			creating(shim).join();
		} finally {
			if (wizard == null)
				System.clearProperty("com.dorratra.probebuilder.wizard");
			else
				System.setProperty("com.dorratra.probebuilder.wizard", wizard);
		}
		try {
			// The delegate was set before the failure, yet the shim must throw rather than return
			// it.
			shim.IAgentShim_getAgent();
			fail("the half-initialised agent was handed out");
		} catch (AgentNotAvailableException expected) {
		}
	}
}

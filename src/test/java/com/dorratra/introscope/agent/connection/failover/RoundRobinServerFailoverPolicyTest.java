/*
 * Tests RoundRobinServerFailoverPolicy only through its public calls. Each test builds a policy
 * over the shared locators, then alternates getNextFailoverServer and
 * getPauseForConnectionInMillis and asserts what each returns. The order of calls matters, because
 * the policy keeps its position in the round and a pending pause from one call to the next. The
 * last test checks that servers added from a downloaded list come before the configured ones, and
 * that a second list is refused.
 */
package com.dorratra.introscope.agent.connection.failover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.dorratra.introscope.spec.server.beans.loadbalancing.AdvancedReconnectInfo;
import com.dorratra.introscope.spec.server.beans.loadbalancing.ReconnectInfo;
import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.postofficehub.link.net.DefaultSocketFactory;
import com.dorratra.util.feedback.SimpleModuleFeedbackChannel;

import org.junit.Test;

/** The order in which the agent tries its servers, and its pauses between attempts. */
public class RoundRobinServerFailoverPolicyTest {

	/**
	 * Shared across the tests. assertSame checks identity, so the policy must hand back these very
	 * instances and not copies.
	 */
	private static final ServerInstanceLocator kFirst = locator("first", 5001);
	private static final ServerInstanceLocator kSecond = locator("second", 5002);

	/**
	 * Each locator gets its own DefaultSocketFactory, so a factory's identity shows which server's
	 * settings a downloaded entry took.
	 */
	private static ServerInstanceLocator locator(String host, int port) {
		return new ServerInstanceLocator(host, port, new DefaultSocketFactory(new SimpleModuleFeedbackChannel("Test")));
	}

	@Test
	public void triesTheServersInOrderThenPausesOnceBeforeTheNextCycle() {
		RoundRobinServerFailoverPolicy policy = new RoundRobinServerFailoverPolicy(new ServerInstanceLocator[] { kFirst, kSecond }, 10000, 3, 0);

		// While a round is still under way, no pause is pending.
		assertSame(kFirst, policy.getNextFailoverServer());
		assertEquals(0, policy.getPauseForConnectionInMillis());
		assertSame(kSecond, policy.getNextFailoverServer());
		// A null return marks the end of the round, and the cycle count then stands at 1.
		assertNull(policy.getNextFailoverServer());
		assertEquals(1, policy.getCycleCount());
		// The 10000 given to the constructor is handed out once after a full round, and the next
		// read returns 0, so reading the pause consumes it.
		assertEquals(10000, policy.getPauseForConnectionInMillis());
		assertEquals(0, policy.getPauseForConnectionInMillis());
		policy.resetFailoverCounters();
		assertSame(kFirst, policy.getNextFailoverServer());
	}

	@Test
	public void afterAConnectionTheNextRoundStartsAtTheFirstServerAndAnOnlyServerWaitsTheReconnectDelayOnce() {
		RoundRobinServerFailoverPolicy pair = new RoundRobinServerFailoverPolicy(new ServerInstanceLocator[] { kFirst, kSecond }, 10000, 3, 0);
		pair.getNextFailoverServer();
		assertSame(kSecond, pair.getNextFailoverServer());
		// After a successful connection, the next call starts at kFirst again and no pause is due,
		// even though kSecond was the last server returned.
		pair.notifyOfSuccessfulConnection();
		assertEquals(0, pair.getPauseForConnectionInMillis());
		assertSame(kFirst, pair.getNextFailoverServer());

		RoundRobinServerFailoverPolicy single = new RoundRobinServerFailoverPolicy(new ServerInstanceLocator[] { kFirst }, 10000, 3, 0);
		assertFalse(single.hasHardcodedFallbackServers());
		assertEquals(0, single.getPauseForConnectionInMillis());
		single.getNextFailoverServer();
		single.notifyOfSuccessfulConnection();
		// With one server, a success leaves a 3000 ms pause pending, handed out once.
		assertEquals(3000, single.getPauseForConnectionInMillis());
		assertEquals(0, single.getPauseForConnectionInMillis());
	}

	@Test
	public void serversDownloadedFromTheServerComeFirstWithTheSettingsOfTheOneThatSentThemAndAnOlderListIsRefused() {
		RoundRobinServerFailoverPolicy policy = new RoundRobinServerFailoverPolicy(new ServerInstanceLocator[] { kFirst, kSecond }, 10000, 3, 0);
		// One downloaded entry, "third" on port 5003. The booleans and the 100 are passed as they
		// stand.
		AdvancedReconnectInfo downloaded = new AdvancedReconnectInfo(new ReconnectInfo[] { new ReconnectInfo("third", 5003) }, false, true, true, 100);

		assertEquals(true, policy.setAdditionalFailoverServers(kSecond, downloaded));
		ServerInstanceLocator third = policy.getNextFailoverServer();
		assertEquals("third:5003", third.getHostName() + ":" + third.getPort());
		// The new locator reuses the socket factory of kSecond, the server that sent the list.
		assertSame(kSecond.getSocketFactory(), third.getSocketFactory());
		assertSame(kFirst, policy.getNextFailoverServer());
		assertSame(kSecond, policy.getNextFailoverServer());
		assertNull(policy.getNextFailoverServer());

		// A second list, with 50 in place of 100 and sent by kFirst, is refused, and the getter
		// still returns the exact object accepted earlier.
		assertFalse(policy.setAdditionalFailoverServers(kFirst, new AdvancedReconnectInfo(new ReconnectInfo[0], false, true, true, 50)));
		assertSame(downloaded, policy.getAdditionalFailoverServers());
	}
}

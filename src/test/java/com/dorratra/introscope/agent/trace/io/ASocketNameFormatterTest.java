/*
 * Checks that the socket name formatter fills {hostname} and {port} in the resource from the
 * address its subclass supplies, then appends the metric name after a colon. The agent shim is
 * forced to report no agent during the call and switched back in finally.
 */
package com.dorratra.introscope.agent.trace.io;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

public class ASocketNameFormatterTest {

	@Test
	public void fillsInTheSocketsHostNameAndPort() throws Exception {
		// An agent whose every method answers null.
		IAgent agent = (IAgent) Proxy.newProxyInstance(IAgent.class.getClassLoader(), new Class[] { IAgent.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				return null;
			}
		});
		// getByAddress stores the given host name with the address without any lookup, so the
		// formatter can read the name straight from the address.
		final InetSocketAddress address = new InetSocketAddress(InetAddress.getByAddress("db.example", new byte[] { 10, 1, 2, 3 }), 5432);
		ASocketNameFormatter formatter = new ASocketNameFormatter(agent) {
			protected ResourceAndAddress getResourceAndAddress(InvocationData data) {
				return new ResourceAndAddress("Sockets|Client|{hostname}|Port {port}", address);
			}
		};
		// no agent to ask for a DNS service: the host name comes from the address itself
		((AgentShim) AgentShim.getAgentShim()).debug_forceAgentNotAvailable(true);
		// The finally turns the forced unavailability off again, so later tests in the same JVM
		// see the agent.
		try {
			assertEquals("Sockets|Client|db.example|Port 5432:Bytes Read Per Interval", formatter.INameFormatter_format("Bytes Read Per Interval", null));
		} finally {
			((AgentShim) AgentShim.getAgentShim()).debug_forceAgentNotAvailable(false);
		}
	}
}

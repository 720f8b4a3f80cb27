/*
 * Tests which servers FailoverPolicyFactory hands out. servers builds IndexedProperties from
 * key/value pairs, asks the factory for its Isengard failover policy and renders one round as
 * "host:port socketType" text. The cases cover a connectionorder of slot names, the unsuffixed
 * keys, the numbered agentManager.url keys, and the fallback to localhost:5001 tcp.
 */
package com.dorratra.introscope.agent.enterprise;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.agent.connection.IServerFailoverPolicy;
import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.util.feedback.SimpleModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;

import org.junit.Test;

/** The servers the agent profile names, in its connection order, as the agent's failover policy hands them out. */
public class FailoverPolicyFactoryTest {

	/**
	 * Common prefix of the long property keys; the agentManager.url keys do without it.
	 */
	private static final String kPrefix = "introscope.agent.enterprisemanager.";

	/** "host:port socketType" of each server of the policy's first round. */
	private static String servers(String... keysAndValues) throws Exception {
		IndexedProperties properties = new IndexedProperties();
		// The arguments alternate key and value, so an odd count makes keysAndValues[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndValues.length; i += 2) properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		SimpleModuleFeedbackChannel feedback = new SimpleModuleFeedbackChannel("Test");
		// The localizer loads the AgentStrings bundle and shares the feedback channel with the
		// factory.
		IServerFailoverPolicy policy = new FailoverPolicyFactory(properties, new MultipleResourceBundleStringLocalizer(feedback, null,
				new String[] { "com.dorratra.introscope.agent.properties.AgentStrings" }), feedback).getIsengardFailoverPolicy();
		StringBuilder text = new StringBuilder();
		// Stops at the first null, which ends the policy's first round.
		for (ServerInstanceLocator next = policy.getNextFailoverServer(); next != null; next = policy.getNextFailoverServer()) {
			// A separator goes in only once text holds an entry, which gives strings like
			// "beta:5012 tcp, alpha:5011 tcp".
			text.append(text.length() == 0 ? "" : ", ").append(next.getHostName()).append(':').append(next.getPort()).append(' ').append(next.getSocketType());
		}
		return text.toString();
	}

	@Test
	public void theConnectionOrderListsTheServersOfItsSlots() throws Exception {
		// The slot names are trimmed and keep their listed order, so " B , A" puts beta first.
		assertEquals("beta:5012 tcp, alpha:5011 tcp", servers(kPrefix + "connectionorder", " B , A", kPrefix + "transport.tcp.host.A", "alpha",
				kPrefix + "transport.tcp.port.A", "5011", kPrefix + "transport.tcp.host.B", "beta", kPrefix + "transport.tcp.port.B", "5012"));
		// a slot without its own keys gets the default server
		assertEquals("alpha:5011 tcp, localhost:5001 tcp", servers(kPrefix + "connectionorder", "A,C", kPrefix + "transport.tcp.host.A", "alpha",
				kPrefix + "transport.tcp.port.A", "5011"));
	}

	@Test
	public void withoutAConnectionOrderTheUnsuffixedKeysNameTheServer() throws Exception {
		assertEquals("gamma:5013 tcp", servers(kPrefix + "transport.tcp.host", "gamma", kPrefix + "transport.tcp.port", "5013"));
		// With no properties at all, the default server localhost:5001 over tcp is used.
		assertEquals("localhost:5001 tcp", servers());
	}

	@Test
	public void agentManagerUrlsMakeTheOrderByTheirNumbersAndOverrideTheLongKeys() throws Exception {
		assertEquals("httpd01:5001 tcp, delta:5443 ssl", servers("agentManager.url.2", "ssl://delta:5443", "agentManager.url.1", "httpd01:5001",
				kPrefix + "connectionorder", "DEFAULT", kPrefix + "transport.tcp.host.DEFAULT", "ignored"));
	}

	@Test
	public void aConnectionOrderOfOnlyUnusableSlotsFallsBackToTheDefaultServer() throws Exception {
		// A port that is not a number leaves slot A unusable, and with no usable slot the default
		// server is used.
		assertEquals("localhost:5001 tcp", servers(kPrefix + "connectionorder", "A", kPrefix + "transport.tcp.port.A", "not-a-port"));
	}
}

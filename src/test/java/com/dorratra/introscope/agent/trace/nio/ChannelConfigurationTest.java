package com.dorratra.introscope.agent.trace.nio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.Properties;

import org.junit.Test;

public class ChannelConfigurationTest {

	@Test
	public void withoutListsEveryConnectionIsRequired() throws Exception {
		ChannelConfiguration configuration = new ChannelConfiguration(new Properties());
		assertTrue(configuration.isRequired(1, InetAddress.getByName("10.1.2.3")));
		assertTrue(configuration.isRequired(5, 8080));
	}

	@Test
	public void listsRestrictTheirSelectorOnly() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("introscope.agent.nio.socket.client.hosts", "10.1.2.3, 127.0.0.1");
		properties.setProperty("introscope.agent.nio.socket.server.ports", "8080,notaport");
		ChannelConfiguration configuration = new ChannelConfiguration(properties);

		assertTrue(configuration.isRequired(1, InetAddress.getByName("10.1.2.3")));
		assertFalse(configuration.isRequired(1, InetAddress.getByName("10.1.2.4")));
		assertFalse(configuration.isRequired(1, (InetAddress) null));
		assertTrue(configuration.isRequired(5, 8080));
		assertFalse(configuration.isRequired(5, 8081));
		// the datagram host list is not set, so it still lets everything through
		assertTrue(configuration.isRequired(0, InetAddress.getByName("10.1.2.4")));
	}
}

package com.dorratra.introscope.agent.trace.io;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.properties.IndexedProperties;

import java.net.InetAddress;

import org.junit.Test;

public class SocketConfigurationTest
{
	@Test
	public void withoutFiltersEverySocketIsRequired() throws Exception
	{
		SocketConfiguration configuration = new SocketConfiguration(new IndexedProperties());
		assertFalse(configuration.isRequiredEnabled());
		assertTrue(configuration.isRequired(0, InetAddress.getByName("10.1.2.3")));
		assertTrue(configuration.isRequired(2, 8080));
	}

	@Test
	public void filtersMatchListedHostsByAddressAndListedPorts() throws Exception
	{
		IndexedProperties properties = new IndexedProperties();
		properties.setProperty(SocketConfiguration.kFilterProperties[0], "localhost, 10.1.2.3");
		properties.setProperty(SocketConfiguration.kFilterProperties[2], "8080 9090");
		SocketConfiguration configuration = new SocketConfiguration(properties);
		assertTrue(configuration.isRequiredEnabled());
		assertTrue(configuration.isRequired(0, InetAddress.getByName("127.0.0.1")));
		assertTrue(configuration.isRequired(0, InetAddress.getByName("10.1.2.3")));
		assertFalse(configuration.isRequired(0, InetAddress.getByName("10.1.2.4")));
		assertTrue(configuration.isRequired(1, 1234));
		assertTrue(configuration.isRequired(2, 9090));
		assertFalse(configuration.isRequired(2, 8081));
	}
}

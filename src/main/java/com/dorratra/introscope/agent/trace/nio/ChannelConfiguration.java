package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Which NIO channel connections report metrics. Each selector has a property holding a comma
 * separated list of hosts or ports; a connection is required when the list is absent or holds its
 * value. Host names are resolved once, when the agent sets the configuration.
 */
public class ChannelConfiguration {

	/** Property keys by selector: 0/1 are host lists, the others port lists. */
	private static final String[] kKeys = {
		"introscope.agent.nio.datagram.client.hosts",
		"introscope.agent.nio.socket.client.hosts",
		"introscope.agent.nio.datagram.client.ports",
		"introscope.agent.nio.datagram.server.ports",
		"introscope.agent.nio.socket.client.ports",
		"introscope.agent.nio.socket.server.ports"
	};
	private static final int kLastHostSelector = 1;

	private static volatile ChannelConfiguration sConfiguration;

	/** Required values by selector; null when every value is required. */
	private final Set[] fRequired = new Set[kKeys.length];

	ChannelConfiguration(Properties properties) {
		for (int selector = 0; selector < kKeys.length; selector++) {
			String list = properties == null ? null : properties.getProperty(kKeys[selector]);
			if (list != null) {
				fRequired[selector] = parse(list, selector <= kLastHostSelector);
			}
		}
	}

	public static void setAgent(IAgent agent) {
		sConfiguration = new ChannelConfiguration(agent.IAgent_getIndexedProperties());
	}

	public static ChannelConfiguration getChannelConfiguration(IAgent agent) {
		ChannelConfiguration configuration = sConfiguration;
		if (configuration == null) {
			setAgent(agent);
			configuration = sConfiguration;
		}
		return configuration;
	}

	public boolean isRequired(int selector, InetAddress address) {
		Set required = fRequired[selector];
		return required == null || (address != null && required.contains(address.getHostAddress()));
	}

	public boolean isRequired(int selector, int port) {
		Set required = fRequired[selector];
		return required == null || required.contains(Integer.valueOf(port));
	}

	/**
	 * Hosts are kept as the textual addresses they resolve to (an unknown host matches nothing);
	 * ports that are not numbers are ignored.
	 */
	private static Set parse(String list, boolean hosts) {
		Set result = new HashSet();
		for (StringTokenizer tokens = new StringTokenizer(list, ","); tokens.hasMoreTokens();) {
			String token = tokens.nextToken().trim();
			if (token.length() == 0) {
				continue;
			}
			if (hosts) {
				try {
					InetAddress[] addresses = InetAddress.getAllByName(token);
					for (int i = 0; i < addresses.length; i++) {
						result.add(addresses[i].getHostAddress());
					}
				}
				catch (UnknownHostException e) {
					result.add(token);
				}
			}
			else {
				try {
					result.add(Integer.valueOf(token));
				}
				catch (NumberFormatException e) {
					// not a port
				}
			}
		}
		return result;
	}
}

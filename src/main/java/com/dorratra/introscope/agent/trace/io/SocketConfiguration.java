package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.IndexedProperties;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

/**
 * Which sockets the socket tracers report on, from the agent profile. Each filter is a list of
 * values separated by commas or blanks; an empty or unset list lets everything through, and when
 * all are unset filtering is off. Filter 0 holds remote hosts (names are resolved to addresses
 * once), 1 remote ports, 2 local ports.
 */
public class SocketConfiguration
{
	static final String[]	kFilterProperties	= { "introscope.agent.sockets.required.remoteHosts",
			"introscope.agent.sockets.required.remotePorts", "introscope.agent.sockets.required.localPorts" };

	private static volatile IAgent				sAgent;
	private static volatile SocketConfiguration	sConfiguration;

	private final Set[]		fFilters	= new Set[kFilterProperties.length];
	private final boolean	fRequiredEnabled;

	SocketConfiguration(IndexedProperties properties)
	{
		boolean enabled = false;
		for (int i = 0; i < fFilters.length; i++)
		{
			fFilters[i] = new HashSet();
			String[] values = (properties == null) ? new String[0] : properties.safeGetSeparatedProperty(kFilterProperties[i], ", \t", new String[0]);
			for (int j = 0; j < values.length; j++)
			{
				fFilters[i].add(values[j]);
				if (i == 0)
					addAddresses(fFilters[i], values[j]);
			}
			enabled |= !fFilters[i].isEmpty();
		}
		fRequiredEnabled = enabled;
	}

	private static void addAddresses(Set filter, String host)
	{
		try
		{
			InetAddress[] addresses = InetAddress.getAllByName(host);
			for (int i = 0; i < addresses.length; i++)
				filter.add(addresses[i].getHostAddress());
		}
		catch (Exception e)
		{
			// an unresolvable name can still match by its text
		}
	}

	/**
	 * The agent whose profile is read; the configuration is read again on next use.
	 */
	public static void setAgent(IAgent agent)
	{
		sAgent = agent;
		sConfiguration = null;
	}

	/**
	 * The configuration of the agent given to setAgent, or else of this agent; read once.
	 */
	public static SocketConfiguration getSocketConfiguration(IAgent agent)
	{
		SocketConfiguration result = sConfiguration;
		if (result == null)
		{
			IAgent source = (sAgent != null) ? sAgent : agent;
			result = new SocketConfiguration(source == null ? null : source.IAgent_getIndexedProperties());
			sConfiguration = result;
		}
		return result;
	}

	public boolean isRequiredEnabled()
	{
		return fRequiredEnabled;
	}

	public boolean isRequired(int filter, InetAddress address)
	{
		Set values = fFilters[filter];
		return values.isEmpty() || (address != null && values.contains(address.getHostAddress()));
	}

	public boolean isRequired(int filter, int port)
	{
		Set values = fFilters[filter];
		return values.isEmpty() || values.contains(Integer.toString(port));
	}
}

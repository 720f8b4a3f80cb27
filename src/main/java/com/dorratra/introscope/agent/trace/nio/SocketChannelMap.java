/*
 * Keeps a process-wide map from socket and server socket channel objects to a ChannelInfo holding
 * a resource name, an InetSocketAddress and a client flag. Tracers write the entry after a call
 * succeeds, for example a connect that returns true, and read it when deciding whether to record a
 * metric. The map sits in an AtomicReference and is created lazily from the agent's concurrent map
 * factory by put or get; while no agent is available it stays null and every later access retries.
 * All lookups go through get, so an unmapped channel yields null, -1, "Unknown Host" or false, and
 * isRequired adds the channel configuration check on top of a present entry.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.dns.IDnsService;
import com.dorratra.util.adt.ConcurrentWeakThreadLocalHashMap;
import com.dorratra.util.adt.IConcurrentMapFactory15;
import com.dorratra.wilyassert.Assertion;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class maintains a weak map of Java SocketChannel and ServerSocketChannel objects to their
 * resource name, address and connection direction.
 */

public final class SocketChannelMap
{
    /**
     * Null until a put or get first obtains the map from the agent; each caller reads it once into
     * a local variable and works on that copy.
     */
    private static AtomicReference<ConcurrentWeakThreadLocalHashMap<Object, ChannelInfo>> s_channelMapCache =
                            new AtomicReference<ConcurrentWeakThreadLocalHashMap<Object, ChannelInfo>>(null);

	/**
	 * Fetches the named weak concurrent map from the agent's map factory and publishes it; if no
	 * agent is available the exception is swallowed and the reference stays null, so callers must
	 * re-read it and handle null.
	 */
	private final static void initChannelMapCache()
	{
		try
		{
			IAgent a = AgentShim.getAgent();
	        IConcurrentMapFactory15 mapFactory = (IConcurrentMapFactory15)a.IAgent_getConcurrentMapFactory();
	        ConcurrentWeakThreadLocalHashMap<Object, ChannelInfo> socketChannelMap =
	                                mapFactory.getConcurrentWeakHashMap("ChannelMapCache");
	        s_channelMapCache.set(socketChannelMap);
		}
		catch(AgentNotAvailableException anae)
	    {
        }
	}

	/**
	 *
	 * Store a resource name string with a given Java SocketChannel.
	 */
	public static final void put(SocketChannel channel, String resourceName, InetSocketAddress address,
			                     boolean isClientConnection)
	{
		// Incomplete input is dropped without storing anything, so every stored ChannelInfo has a
		// non-null name and address.
		if ((channel != null) && (resourceName != null) && (address != null))
		{
			put(channel, new ChannelInfo(resourceName, address, isClientConnection));
		}
	}

	/**
	 *
	 * Store a resource name string with a given ServerSocketChannel.
	 */

	public static final void put(ServerSocketChannel channel, String resourceName, InetSocketAddress address, boolean isClientConnection)
	{
		if ((channel != null) && (resourceName != null) && (address != null))
		{
			put(channel, new ChannelInfo(resourceName, address, isClientConnection));
		}
	}

	/**
	 *
	 * Store the channel information for a channel object, creating the map on first use.
	 */
	private static final void put(Object channelObject, ChannelInfo channelInfo)
	{
		ConcurrentWeakThreadLocalHashMap<Object, ChannelInfo> channelMapCache = s_channelMapCache.get();
		// If the map is still missing, try to create it and re-read; when the agent is still
		// unavailable the store is skipped and the mapping is lost.
		if (channelMapCache == null)
		{
			initChannelMapCache();
			channelMapCache = s_channelMapCache.get ();
		}
		if (channelMapCache != null)
		{
			channelMapCache.putWeak(channelObject, channelInfo);
		}
	}


	/**
	 *
	 * Retrieve the channel information stored with a given channel object.
	 */
	private static final ChannelInfo get(Object socketOrChannel)
	{
		ConcurrentWeakThreadLocalHashMap<Object, ChannelInfo> channelMapCache = s_channelMapCache.get();
		// Same lazy creation as put, so a lookup made before any put can still create the map;
		// with no agent the lookup reports no entry.
		if (channelMapCache == null)
		{
			initChannelMapCache();
			channelMapCache = s_channelMapCache.get();
		}
		if (channelMapCache != null)
		{
			return channelMapCache.getWeak(socketOrChannel);
		}
		else
		{
			return null;
		}
	}

	   /**
		 *
		 * Retrieve the InetSocketAddress stored with a given channel object.
		 */
    public static final InetSocketAddress getAddress(Object socketOrChannel)
	{
    	SocketChannelMap.ChannelInfo cInfo = get(socketOrChannel);
    	if (cInfo != null)
   		{
    		return cInfo.getAddress ();
    	}
   		else
   		{
   			return null;
   		}
	}

	/**
	 * Returns -1 for a channel with no entry, which no real port can be; a channel stored with an
	 * address on port 8080 returns 8080.
	 */
	public static final int getPort(Object socketOrChannel)
	{
		InetSocketAddress address = getAddress (socketOrChannel);
		if (address != null)
		{
			return address.getPort ();
		}
		else
		{
			return -1;
		}
	}

    public static String getDnsHostName(InetAddress inIpAddress)
    {
        String dnsName;
        try
        {
            IAgent agent = AgentShim.getAgent();
            IDnsService dnsService = agent.IAgent_getDnsService();
            dnsName = dnsService.getDnsHostNameByIPAddr(inIpAddress);
        }
        catch (AgentNotAvailableException ae)
        {
        	dnsName = inIpAddress.getHostAddress ();
        }
        catch (Exception e)
        {
        	dnsName = inIpAddress.getHostAddress ();
        }
        return dnsName;
    }


	   /**
		 *
		 * Retrieve the host name for the address stored with a given channel object.
		 */
    public static final String getHost(Object socketOrChannel)
	{
    	// Uses the address stored at mapping time, not the live socket; an unmapped channel gives
    	// the literal "Unknown Host".
    	InetSocketAddress address = getAddress (socketOrChannel);
    	if (address != null)
    	{
    		InetAddress inAddr = address.getAddress ();
    		String dnsAddr = getDnsHostName (inAddr);
    		return dnsAddr;
    	}
    	else
    	{
    		return "Unknown Host";
    	}
	}

    /**
     *
     * Retrieve the resource name string stored with a given channel object.
     */
	public static final String getResourceName(Object socketOrChannel)
	{
		ChannelInfo cInfo = get(socketOrChannel);
		if (cInfo != null)
		{
			return cInfo.getResourceName ();
		}
		else
		{
			return null;
		}
	}

	/**
	 *
	 * Whether the given channel object was stored as a client connection.
	 */

	public static final boolean isClientConnection(Object socketOrChannel)
	{
		// An unmapped channel reports false, the same as a channel stored with the flag off, so
		// this result cannot tell the two apart.
		ChannelInfo cInfo = get(socketOrChannel);
		if (cInfo != null)
		{
			return cInfo.isClientConnection ();
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns true only for a channel that already has an entry and whose live socket passes
	 * ChannelConfiguration; a missing entry returns false without touching the socket, though the
	 * configuration is still fetched first on every call.
	 */
	public static final boolean isRequired(Object channelObject, IAgent agent)
	{
		// Client connections are checked against the remote host and port,
		// other socket channels and server socket channels against the local port.

		ChannelConfiguration cc = ChannelConfiguration.getChannelConfiguration(agent);
		ChannelInfo cInfo = get(channelObject);
		if (cInfo != null)
		{
			if (channelObject instanceof SocketChannel)
			{
				SocketChannel channel = (SocketChannel)channelObject;
				if (cInfo.isClientConnection ())
				{
					// Reads the socket's current remote address rather than the one stored in the
					// map; for an unconnected socket this is null and goes to the assertion
					// branch.
					SocketAddress sa = channel.socket().getRemoteSocketAddress ();
					if ((sa != null) && (sa instanceof InetSocketAddress))
					{
						InetSocketAddress remoteSocketAddress = (InetSocketAddress)sa;
						// Both configuration checks must accept; either one rejecting makes the
						// channel not required.
						if (cc.isRequired(1, remoteSocketAddress.getAddress()) &&
							cc.isRequired(4, remoteSocketAddress.getPort()))
						{
							return true;
						}
						return false;
					}
					else
					{
						// Reports the instrumentation error and treats the channel as not
						// required, so callers record nothing for it.
						Assertion.wilyAssert("Instrumentation error: socket not connected or remote address is not an InetSocketAddress");
						return false;
					}
				}
				else
				{
					// A SocketChannel stored with the client flag off is matched by its local port
					// only; the remote side is not consulted.
					SocketAddress la = channel.socket().getLocalSocketAddress();
					if ((la != null) && (la instanceof InetSocketAddress))
					{
						return (cc.isRequired(5, channel.socket().getLocalPort()));
					}
					else
					{
						Assertion.wilyAssert("Instrumentation error: socket not connected or Local address is not an InetSocketAddress");
						return false;
					}
				}
			}
			else // server socket channel
			{
				// Any key that is not a SocketChannel is cast here; the public put overloads only
				// accept SocketChannel or ServerSocketChannel keys, which keeps this cast valid
				// for mapped objects.
				ServerSocketChannel ssc = (ServerSocketChannel)channelObject;
				SocketAddress la = ssc.socket().getLocalSocketAddress();
				if ((la != null) && (la instanceof InetSocketAddress))
				{
					return (cc.isRequired(5, ssc.socket().getLocalPort()));
				}
				else
				{
					Assertion.wilyAssert("Instrumentation error: socket not connected or Local address is not an InetSocketAddress");
					return false;
				}
			}
		}
		else
		{
			return false;
		}
	}


	/**
	 * Immutable record of what was stored for one channel; instances are only created by the two
	 * public put overloads, after their null checks.
	 */
	private static final class ChannelInfo
	{
		private final String resourceName;
		private final InetSocketAddress address;
		private final boolean isClientConnection;
		private ChannelInfo(String resourceName, InetSocketAddress address, boolean isClientConnection)
	    {
			this.resourceName = resourceName;
			this.address = address;
			this.isClientConnection = isClientConnection;
		}

		private final String getResourceName()
		{
			return resourceName;
		}
		private final InetSocketAddress getAddress()
		{
			return address;
		}
		private final boolean isClientConnection()
		{
			return isClientConnection;
		}
	}
}

package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.dns.IDnsService;
import com.dorratra.util.adt.ConcurrentWeakThreadLocalHashMap;
import com.dorratra.util.adt.IConcurrentMapFactory15;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * DatagramChannelMap is a map implementation used for association of DatagramChannel with an InetSocketAddress (that 
 * identifies the remote host (either visited by the invocation or from which the payload was received) and the associated 
 * information (the resource name, the address and the client/server flag).
 */
public final class DatagramChannelMap {
    
    /**
     * sDatagramChannelMapCache is the cache used track DatagramChannel map associations.
     */
    private static AtomicReference<ConcurrentWeakThreadLocalHashMap<DatagramChannel, Map<InetSocketAddress, ChannelInfo>>> sDatagramChannelMapCache = new AtomicReference<ConcurrentWeakThreadLocalHashMap<DatagramChannel, Map<InetSocketAddress, ChannelInfo>>>(null);
    
    
    /**
     * Initializes the channel map cache from the agent's concurrent map factory.
     */
    private final static void initDatagramChannelMapCache() {
        // Any agent failure leaves the cache unset, so the next get or put tries to initialize it
        // again instead of failing for good.
        try {
            IAgent agent = AgentShim.getAgent();
            IConcurrentMapFactory15 mapFactory = (IConcurrentMapFactory15)agent.IAgent_getConcurrentMapFactory();
            ConcurrentWeakThreadLocalHashMap<DatagramChannel, Map<InetSocketAddress, ChannelInfo>> map = mapFactory.getConcurrentWeakHashMap("DatagramChannelMapCache");
            // Two threads may both find the cache unset and both set it; the later set replaces
            // the earlier map, and entries put into the earlier one are no longer found.
            sDatagramChannelMapCache.set(map);        
        } catch (AgentNotAvailableException aExc) {
            // With no agent the association is dropped: put stores nothing and every lookup
            // reports "not found".
            return;
        }
    }
    
    
    /**
     * Associates a DatagramChannel with an InetSocketAddress.
     */
    public static final void put(DatagramChannel connection, InetSocketAddress connectAddress, String sendResourceName, InetSocketAddress localAddress, boolean isClientConnection) {
        // All four values must be non-null or the call is ignored, so a null local address means
        // the association is never recorded.
        if (connection != null && connectAddress != null && sendResourceName != null && localAddress != null) {
            Map<InetSocketAddress, ChannelInfo> cMap = get(connection);
            // The per-channel map is created on the first put for a channel; a WeakHashMap lets an
            // address key go once nothing else refers to it.
            if (cMap == null) {
                 cMap = new WeakHashMap<InetSocketAddress, ChannelInfo> ();
                 // If the cache cannot be set up, this store does nothing and the new map is lost,
                 // so later lookups still return null.
                 put(connection, cMap);
            }
            ChannelInfo cInfo = cMap.get(connectAddress);
            // The first association for an address is kept; later puts for the same channel and
            // address never replace its resource name, local address or client flag.
            if(cInfo == null) {
                cMap.put(connectAddress, new ChannelInfo(sendResourceName, localAddress, isClientConnection));
            }
        }	
    }
   

    /**
     * Associates a DatagramChannel with a map of InetSocketAddress to ChannelInfo associations.
     */
    private final static void put(DatagramChannel connection, Map<InetSocketAddress, ChannelInfo> channelMap) {
        ConcurrentWeakThreadLocalHashMap<DatagramChannel, Map<InetSocketAddress, ChannelInfo>> map = (ConcurrentWeakThreadLocalHashMap<DatagramChannel, Map<InetSocketAddress, ChannelInfo>>)sDatagramChannelMapCache.get();
        if (map == null) {
            initDatagramChannelMapCache();
            map = (ConcurrentWeakThreadLocalHashMap<DatagramChannel, Map<InetSocketAddress, ChannelInfo>>)sDatagramChannelMapCache.get();
        }
        // A null cache means the agent was not available; the map is not stored in that case.
        if (map != null) {
            map.putWeak(connection, channelMap);
        }
    }
	

	/**
	 * Get the map of InetSocketAddress->ChannelInfo objects using DatagramChannel as the key.
	 * @param connection
	 * @return Map<InetSocketAddress, ChannelInfo> indexed by InetSocketAddress
	 */
    @SuppressWarnings("unchecked")
    private final static Map<InetSocketAddress, ChannelInfo> get(DatagramChannel connection) {
        ConcurrentWeakThreadLocalHashMap<DatagramChannel, Map<InetSocketAddress, ChannelInfo>> map = (ConcurrentWeakThreadLocalHashMap<DatagramChannel, Map<InetSocketAddress, ChannelInfo>>)sDatagramChannelMapCache.get();
        if (map == null) {
            initDatagramChannelMapCache();
            map = (ConcurrentWeakThreadLocalHashMap<DatagramChannel, Map<InetSocketAddress, ChannelInfo>>)sDatagramChannelMapCache.get();
        }
        if (map != null) {
            // The lookup is keyed on the channel object held weakly, so the entry is dropped once
            // the channel itself is no longer referenced.
            return (Map<InetSocketAddress, ChannelInfo>)map.getWeak(connection);
        }
        else {
            return null;
        }
    }
	
	
	/**
	 * Get the address associated with the connection.
	 * @param connection
	 * @return InetSocketAddress or null if no association was made
	 */
	public final static InetSocketAddress getAddress(DatagramChannel connection, InetSocketAddress connectAddress) {
		// A null result covers both an unknown channel and a known channel with no entry for this
		// remote address.
		ChannelInfo cInfo = getChannelInfo(connection, connectAddress);
		if(cInfo != null) {
			return cInfo.getAddress();
		}
		
		return null;
		
	}
	
	/**
	 * Get the port associated with the connection.
	 * @param connection
	 * @return int port or -1 if no association was made
	 */
	public final static int getPort(DatagramChannel connection, InetSocketAddress connectAddress) {
		InetSocketAddress addr = getAddress(connection,connectAddress);
		if (addr != null) {
			return addr.getPort();
		} else {
			// -1 is outside the valid port range 0-65535, so callers can tell it apart from any
			// real port.
			return -1;
		}
	}
	
	
	/**
	 * Get the DNS hostname of the address associated with the connection.
	 * @param connection
	 * @return String hostname, or "Unknown Host" if no association was made
	 */
	public final static String getHost(DatagramChannel connection, InetSocketAddress connectAddress) {
		InetSocketAddress addr = getAddress(connection,connectAddress);
		if (addr == null) {
			return "Unknown Host";
		}
		else {
		    try {
		        IAgent agent = AgentShim.getAgent();
		        IDnsService dnsService = agent.IAgent_getDnsService();
		        // Name resolution goes through the agent's DNS service, which returns the agent's
		        // view of the host name rather than a fresh lookup here.
		        return dnsService.getDnsHostNameByIPAddr(addr.getAddress());
		    } 
		    catch (AgentNotAvailableException aExc) {
                // Both fallbacks use the JDK resolver through getHostName, which may block on a
                // reverse lookup.
                return addr.getHostName();
            }
		    catch (Exception anExc) {
		        return addr.getHostName();
		    }
		}
	}
	
	
	/**
	 * Get the section's name for which a send/receive is required.
	 * @param connection
	 * @return String resource name or NULL if no entry was found
	 */
	public final static String getResourceName(DatagramChannel connection, InetSocketAddress connectAddress) {
		ChannelInfo cInfo = getChannelInfo(connection, connectAddress);
		if(cInfo != null) {
			return cInfo.getResourceName();
		}
		
		return null;
	}
	
	/**
	 * Return the value of the flag indicating if the association is client or server
	 * @param connection
	 * @return boolean indicating association is client or server 
	 */
    public final static boolean isClientConnection(DatagramChannel connection, InetSocketAddress connectAddress) {
        ChannelInfo cInfo = getChannelInfo(connection, connectAddress);
        if(cInfo != null) {
            return cInfo.isClientConection();
        }
        
        // An unmapped channel counts as a server connection, so isRequired checks it against the
        // local port.
        return false;
    }
    
    
    /**
     * Indicates if the connection is to be tracked by the agent.
     * @param connection
     * @param connectAddress
     * @param agent 
     * @return boolean indicating if the connection is to be tracked by the agent
     */
    public static final boolean isRequired(DatagramChannel connection, InetSocketAddress connectAddress, IAgent agent) {
        // Client associations are filtered by remote host and port; server associations are
        // filtered by the channel's local port.
        return isClientConnection(connection, connectAddress) ? isClientRequired(connection, connectAddress, agent) : isServerRequired(connection, connectAddress, agent);
    }
	
	
	/**
	 * Accessor that indicates if whether a client probe's connection
	 * is required to report iteration data (checked on remote host and port). 
	 * @param connection
	 * @return boolean indicating if the specified connection's model 
	 *         activation state is set to reporting.
	 */
	public final static boolean isClientRequired(DatagramChannel connection, InetSocketAddress connectAddress, IAgent agent) {
		ChannelConfiguration cc = ChannelConfiguration.getChannelConfiguration(agent);
		// The remote host and the remote port must both pass; failing either one excludes the
		// connection. A null connectAddress throws here.
		if(cc.isRequired(0, connectAddress.getAddress()) && cc.isRequired(2, connectAddress.getPort())) { 
			return true;
		}
		
		return false; 
	}
	
	
    /**
     * Accessor that indicates if whether a server probe's connection
     * is required to report iteration data (checked on the channel's local port). 
     * @param connection
     * @return boolean indicating if the specified connection's model 
     *         activation state is set to reporting.
     */
    public final static boolean isServerRequired(DatagramChannel connection, InetSocketAddress connectAddress, IAgent agent) {
        ChannelConfiguration cc = ChannelConfiguration.getChannelConfiguration(agent);
        // Only the local port decides; the remote address is not consulted on the server side.
        if(cc.isRequired(3, connection.socket().getLocalPort())) { 
            return true;
        }
        else {
            return false;
        }
    }
	
	
	/**
	 * Utility used to access the ChannelInfo object.
	 */
	private final static ChannelInfo getChannelInfo(DatagramChannel connection, InetSocketAddress connectAddress) {
		Map<InetSocketAddress, ChannelInfo> cMap = get(connection);
		// A null connection or address simply yields no entry.
		if(cMap!=null) {
			return (ChannelInfo)cMap.get(connectAddress);
		}
		return null;
	}
	
		
	/**
	 * Internal class that defines the information retained for each
	 * DatagramChannel -> InetSocketAddress association.
	 */
	private final static class ChannelInfo {
		
		
		// Attributes
		
		/** resourceName is the name used to perform the activation check. */
		private final String resourceName;
		
		/** address is the socket address associated with the connection. */
		private final InetSocketAddress address;
		
		/** isClientConnection is the flag that indicates the connection is client or server */
		private final boolean isClientConnection;
		

		/**
		 * Constructor.
		 * @param resourceName is the string used to look up configuration information (immutable).
		 * @param address is the socket address associated with the connection (immutable).
		 * @param isClientConnection indicates if configuration values are for client or server
		 */
		private ChannelInfo(String resourceName, InetSocketAddress address, boolean isClientConnection) {
			this.resourceName = resourceName;
			this.address = address;
			this.isClientConnection = isClientConnection;
		}
		
		
		/**
		 * Accessor for the send/receive resource name.
		 * @return String associated with the connection.
		 */
		private final String getResourceName() {
			return resourceName;
		}
		
		/**
		 * Accessor for the associated address.
		 * @return InetSocketAddress associated with the connection.
		 */
		
		private final InetSocketAddress getAddress() {
			return address;
		}
		
		/**
		 * Accessor for the connection type. 
		 * @return boolean indicating connection is client or server
		 */
		private final boolean isClientConection() {
			return isClientConnection;
		}
		
	}
	
	
}

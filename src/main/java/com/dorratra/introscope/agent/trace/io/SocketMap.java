/*
 * Keeps a process-wide weak map from Socket and ServerSocket objects to the resource name, address
 * and client flag recorded for them, and answers lookups from it. The map is fetched lazily from
 * the agent's concurrent map factory on the first put or get. While the agent is unavailable, puts
 * are dropped and lookups return null, -1, "Unknown Host" or false. isRequired combines a stored
 * entry with the socket configuration to decide whether a socket passes the filters on remote
 * address, remote port or local port.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.adt.ConcurrentWeakThreadLocalHashMap;
import com.dorratra.util.adt.IConcurrentMapFactory15;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicReference;

public final class SocketMap {

	/**
	 * Lazily initialized weak map from socket objects to their socket info
	 */
	private static AtomicReference<ConcurrentWeakThreadLocalHashMap<Object, SocketInfo>> sSocketMapCache = new AtomicReference<ConcurrentWeakThreadLocalHashMap<Object, SocketInfo>>(null); 
			
	
	public static final void put(final Socket socket, final String resourceName, final InetSocketAddress address, final boolean isClientConnection) {
		// When the socket, name or address is null, nothing is recorded, so later lookups for that
		// socket return the defaults.
		if (socket != null && resourceName != null && address != null) {
			SocketMap.put(socket, new SocketInfo(resourceName, address, isClientConnection));
		}
	}
	
	public static final void put(final ServerSocket serverSocket, final String resourceName, final InetSocketAddress address, final boolean isClientConnection) {
		if (serverSocket != null && resourceName != null && address != null) {
			SocketMap.put(serverSocket, new SocketInfo(resourceName, address, isClientConnection));
		}
	}

	
	/**
	 * An AgentNotAvailableException leaves the reference null, so the next put or get tries again.
	 */
	private final static void initSocketMapCache(){
		try {
			IAgent agent = AgentShim.getAgent();
			IConcurrentMapFactory15 mapFactory = (IConcurrentMapFactory15)agent.IAgent_getConcurrentMapFactory();
			final ConcurrentWeakThreadLocalHashMap<Object, SocketInfo> map = mapFactory.getConcurrentWeakHashMap("SocketMapCache");
			sSocketMapCache.set(map);
		}
		catch (AgentNotAvailableException e) {
			
		}
	}
	
	private final static void put(final Object socket, final SocketInfo info) {
		ConcurrentWeakThreadLocalHashMap<Object, SocketInfo> map = sSocketMapCache.get();
		// Initialisation is retried on every call for as long as the reference stays null.
		if (map == null){
			initSocketMapCache();
			map = sSocketMapCache.get();
		}
		if (map != null){
			map.putWeak(socket, info);
		}
	}
	
	private final static SocketInfo get(final Object socket) {
		ConcurrentWeakThreadLocalHashMap<Object, SocketInfo> map = sSocketMapCache.get();
		if (map == null){
			initSocketMapCache();
			map = sSocketMapCache.get();
		}
		if (map != null){
			return map.getWeak(socket);
		}
		else{
			return null;
		}
	}
	
	public final static InetSocketAddress getAddress(final Object socket) {
		SocketInfo cInfo = SocketMap.get(socket);
		return cInfo != null ? cInfo.getAddress() : null;
	}
	
	public final static int getPort(final Object socket) {
		final InetSocketAddress addr = SocketMap.getAddress(socket);
		// -1 means no entry or no address was recorded for this socket.
		return addr != null ? addr.getPort() : -1;
	}
	
	public final static String getHost(final Object socket) {
		final InetSocketAddress addr = SocketMap.getAddress(socket);
		// "Unknown Host" stands in when the socket has no mapped address.
		return addr != null ? AddressHostNameHelper.getHostName(addr) : "Unknown Host";
	}
	
	public final static String getResourceName(final Object socket) {
		SocketInfo cInfo = SocketMap.get(socket);
		return cInfo != null ? cInfo.getResourceName() : null;
	}
	
	public final static boolean isClientConnection(final Object socket) {
		SocketInfo cInfo = SocketMap.get(socket);
		return cInfo != null ? cInfo.isClientConnection() : false;
	}
	
	public static final boolean isRequired(final Object socketObject, final IAgent agent) {
		final SocketConfiguration cc = SocketConfiguration.getSocketConfiguration(agent);			
		// With required filtering disabled, every socket counts as required; with it enabled, a
		// socket that has no map entry is not required.
		if (cc.isRequiredEnabled()) {
			SocketInfo sInfo = SocketMap.get(socketObject);
			if (sInfo != null) { // make sure we have a matching entry
				if (socketObject instanceof Socket) {
					Socket socket = (Socket)socketObject;
					if(sInfo.isClientConnection()){
						SocketAddress remoteSocketAddress = socket.getRemoteSocketAddress();
						// A client socket that is not connected has no remote address, so it is
						// treated as not required.
						if( remoteSocketAddress == null )
							return false;
						if( remoteSocketAddress instanceof InetSocketAddress )
						{
							// Both the remote address and the remote port filters must pass;
							// sockets that are not client connections are checked against the
							// local port filter instead.
							final InetSocketAddress remoteAddress = (InetSocketAddress)remoteSocketAddress;
							
							// 0: remote address, 1: remote port
							return cc.isRequired(0, remoteAddress.getAddress()) &&
								cc.isRequired(1, remoteAddress.getPort());
						}
						else
							//Assert this instrumentation error for convenience
							Assertion.wilyAssert("Instrumentation error: remote address is not an InetSocketAddress");
					} else {
						// 2: local port
						return cc.isRequired(2, socket.getLocalPort());
					}
				} else {
					// Only the two public put methods add entries, so any mapped object that is
					// not a Socket is a ServerSocket.
					ServerSocket ss = (ServerSocket)socketObject;
					return cc.isRequired(2, ss.getLocalPort());
				}
			}
			// Reached when there is no entry, or after the assertion for a remote address that is
			// not an InetSocketAddress.
			return false;
		}
		return true;
	}
	
	//----------------------------------------------------------------------------
	// Socket cache shell class
	
	private final static class SocketInfo {
		private final String resourceName;
		private final InetSocketAddress address;
		private final boolean isClientConnection;

		private SocketInfo(final String resourceName, final InetSocketAddress address, final boolean isClientConnection) {
			this.resourceName = resourceName;
			this.address = address;
			this.isClientConnection = isClientConnection;
		}
		
		private final String getResourceName() {
			return resourceName;
		}
		
		private final InetSocketAddress getAddress() {
			return address;
		}
		
		private final boolean isClientConnection() {
			return this.isClientConnection;
		}
	}

	public static final ASocketNameFormatter.ResourceAndAddress getResourceAndAddressName(final Socket socket){
		ASocketNameFormatter.ResourceAndAddress rAndANameInfo = null;
		SocketInfo cInfo = SocketMap.get(socket);
		if (cInfo != null){
			// The public puts reject a null name or address, so any stored entry passes this
			// check; the result is null only when there is no entry or no map.
			if (cInfo.getResourceName() != null && cInfo.getAddress() != null){
				rAndANameInfo = new ASocketNameFormatter.ResourceAndAddress(cInfo.getResourceName(), cInfo.getAddress());
			}
		}
		return rAndANameInfo;
	}
	
}

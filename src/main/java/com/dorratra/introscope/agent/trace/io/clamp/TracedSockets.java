package com.dorratra.introscope.agent.trace.io.clamp;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.adt.ConcurrentThreadLocalHashMap;
import com.dorratra.util.adt.IConcurrentMapFactory15;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SimpleModuleFeedbackChannel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.AbstractMap;
import java.util.Iterator;

/**
 * Registry of traced socket end points
 * 
 */
public class TracedSockets{
	private static final String kDelimiter = ":";
	private final static String kClampLevelPropertyKey = "com.dorratra.introscope.agent.sockets.clamp.level";
	private final static String kSocketClampMessage = "Socket clamping applied. Sockets crossed clamp level :";
	
	private final static int kDefaultClampLevelValue = 100;
	/**
	 * Initialized before sClampLevel because getSocketClampLevel may warn through it, and static
	 * initializers run in textual order.
	 */
	private static IModuleFeedbackChannel slog = getModuleFeedbackChannel();
	/**
	 * Negative configured values fall back to the default of 100.
	 */
	private static int sClampLevel = getSocketClampLevel();
	/**
	 * Maps generateKey strings to Boolean true; only the presence of a key matters.
	 */
	private static ConcurrentThreadLocalHashMap<Object, Object> sTracedSockets = getCache("TracedSockets");
	/**
	 * Volatile so that other threads see the over-level warning as already logged.
	 */
	private static volatile boolean sClampMsgLogged = false;
 
	 private static int getSocketClampLevel() {
	        try {
	            IAgent agent = AgentShim.getAgent();
	            int i = agent.IAgent_getIndexedProperties().getIntProperty(kClampLevelPropertyKey, kDefaultClampLevelValue);
	            // Zero is accepted. With level 0, the first add succeeds on the empty map, and
	            // later adds are refused once the size exceeds 0.
	            if(i>=0){
	            	return i;
	            }
	            else{
	            	slog.warn("Invalid value was set for property com.dorratra.introscope.agent.sockets.clamp.level, agent will use the default value of " + kDefaultClampLevelValue);
	            }
	        } catch (AgentNotAvailableException e) {
	            //we opt to return the default clamp level	
	        	return kDefaultClampLevelValue;
	        }
	        
	        return kDefaultClampLevelValue;
	 }
	 
	  /**
	   * Returns the agent's concurrent map for the given policy name, or null when no agent is
	   * available.
	   */
	  private static final <K, V> ConcurrentThreadLocalHashMap<Object, Object> getCache(String policyName)
	    {
	        try {
	            IAgent agent = AgentShim.getAgent();
	            IConcurrentMapFactory15 mapFactory = (IConcurrentMapFactory15)agent.IAgent_getConcurrentMapFactory();
	            return mapFactory.getConcurrentHashMap(policyName);
	        } catch (AgentNotAvailableException e) {
	            return null;
	        }
	    }
	 

	private static IModuleFeedbackChannel getModuleFeedbackChannel() {
			try {
				return AgentShim.getAgent().IAgent_getModuleFeedback();
			} catch (AgentNotAvailableException e) {
				// Without an agent, warnings go to a standalone channel named Socket Clamp.
				return new SimpleModuleFeedbackChannel("Socket Clamp");
			}

	}

	public static boolean add(InetSocketAddress endPoint) {
		if (endPoint == null)
			return false;

		return add(endPoint.getAddress().getHostAddress(), endPoint.getPort());
	}

	private static final String kServerSocketAddress = "0.0.0.0";
	public static boolean add(int port) {
		return add(kServerSocketAddress, port);
	}

	public static boolean add(String ipAddress, int port) {
		
		if (ipAddress == null)
			return false;
		
		String key = generateKey(ipAddress, port);
		int count = sTracedSockets.size();
		// The size is checked before insertion, so the map can reach the level plus one. With
		// level 100, adds succeed while the size is 0 to 100 and fail from 101.
		if(count>sClampLevel){
			if(!sClampMsgLogged){
				slog.warn(kSocketClampMessage + count);
				sClampMsgLogged = true;
				if(slog.isTraceEnabled()){
					slog.trace( "Traced Sockets: "+ getTracedSockets());
				}
			}
			// The refusal applies to new and already-present keys alike; the managers call
			// isTraced first, so known end points are not clamped.
			return false;
		}
		//Don't override data
		sTracedSockets.putIfAbsent(key, (Boolean)true);
		
		return true;

	}

	/**
	 * Used only for the trace log message. The cast assumes the map returned by the agent is an
	 * AbstractMap.
	 */
	private static String getTracedSockets() {
		StringBuffer buffer = new StringBuffer();
		for (Iterator iter = ((AbstractMap) sTracedSockets).keySet().iterator(); iter.hasNext();) {
			Object element = iter.next();
			buffer.append(element);
			buffer.append(" , ");
		}
		return buffer.toString();
	}

	public static boolean isTraced(int port) {
		return isTraced( kServerSocketAddress , port);
	}

	public static boolean isTraced(InetSocketAddress address) {
		if (address == null)
			return false;

		InetAddress addr = address.getAddress();
		return isTraced(addr, address.getPort());

	}

	public static boolean isTraced(InetAddress addr, int port) {
		if (addr == null)
			return false;

		return isTraced(addr.getHostAddress(), port);

	}

	public static boolean isTraced(Socket socket) {
		if (socket == null)
			return false;

		InetAddress addr = socket.getInetAddress();
		return isTraced(addr, socket.getPort());
	}

	/**
	 * A null ipAddress throws from trim in generateKey; the InetSocketAddress, InetAddress and
	 * Socket overloads return false on null before reaching here.
	 */
	public static boolean isTraced(String ipAddress, int port) {
		String key = generateKey(ipAddress, port);
		return sTracedSockets.containsKey(key);

	}

	public static void clearTracedSocketList() {
	}

	protected static String generateKey(String ipAddress, int port) {
		return ("" + port) + kDelimiter + ipAddress.trim();
	}

}

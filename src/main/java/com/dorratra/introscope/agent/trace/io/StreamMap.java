package com.dorratra.introscope.agent.trace.io;

import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Remembers which socket a stream was obtained from. Streams and sockets are both held weakly
 * (a socket keeps its own streams, so a strong value would keep the entry forever).
 */
public final class StreamMap
{
	/**
	 * Weak keys let an entry go once its stream is collected; the synchronized wrapper lets tracer
	 * threads share the map.
	 */
	private static final Map sStreamToSocket = Collections.synchronizedMap(new WeakHashMap());

	private StreamMap()
	{
	}

	/**
	 * Null stream or socket is ignored.
	 */
	public static void put(Object stream, Socket socket)
	{
		if (stream != null && socket != null)
			sStreamToSocket.put(stream, new WeakReference(socket));
	}

	static Socket getSocket(Object stream)
	{
		WeakReference ref = (stream == null) ? null : (WeakReference) sStreamToSocket.get(stream);
		// The socket may already be collected while the stream's entry remains; then null is
		// returned.
		return (ref == null) ? null : (Socket) ref.get();
	}

	/**
	 * The address SocketMap recorded for the stream's socket, else the socket's remote address;
	 * null when the stream's socket is unknown.
	 */
	public static InetSocketAddress getAddress(Object stream)
	{
		Socket socket = getSocket(stream);
		if (socket == null)
			return null;
		InetSocketAddress address = SocketMap.getAddress(socket);
		if (address != null)
			return address;
		SocketAddress remote = socket.getRemoteSocketAddress();
		// An unconnected socket gives a null remote address, which fails the instanceof check, so
		// null is returned.
		return (remote instanceof InetSocketAddress) ? (InetSocketAddress) remote : null;
	}

	/**
	 * False when the stream's socket is unknown.
	 */
	public static boolean isClientConnection(Object stream)
	{
		Socket socket = getSocket(stream);
		return socket != null && SocketMap.isClientConnection(socket);
	}
}

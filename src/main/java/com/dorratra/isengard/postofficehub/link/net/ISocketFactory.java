package com.dorratra.isengard.postofficehub.link.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/** Creates the client sockets a link runs over. */
public interface ISocketFactory {
	/**
	 * Returns a socket ready for the link's streams, or throws if the host cannot be resolved or
	 * reached.
	 */
	Socket createSocket(String host, int port) throws IOException, UnknownHostException;

	Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException;

	Socket createSocket(InetAddress host, int port) throws IOException;

	/**
	 * Tunnelling factories may ignore the local address and port.
	 */
	Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException;

	/** Short name of the transport, for example "tcp" or "ssl". */
	String getSocketType();
}

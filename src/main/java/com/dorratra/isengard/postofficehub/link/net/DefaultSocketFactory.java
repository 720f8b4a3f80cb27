/*
 * Creates ordinary connected TCP sockets. Each overload passes its host, port and optional local
 * binding straight to the matching java.net.Socket constructor, and the properties and feedback
 * channel held by the base class are not consulted.
 */
package com.dorratra.isengard.postofficehub.link.net;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/** Plain TCP sockets. */
public class DefaultSocketFactory extends ASocketFactory {
	public DefaultSocketFactory(IModuleFeedbackChannel feedback) {
		super(feedback);
	}

	public DefaultSocketFactory(IndexedProperties properties, IModuleFeedbackChannel feedback) {
		super(properties, feedback);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return new Socket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return new Socket(host, port, localHost, localPort);
	}

	public Socket createSocket(InetAddress host, int port) throws IOException {
		return new Socket(host, port);
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return new Socket(address, port, localAddress, localPort);
	}

	/**
	 * Reported as the transport's short name, the same role "http" and "https" play for the
	 * tunnelling factories.
	 */
	public String getSocketType() {
		return "tcp";
	}
}

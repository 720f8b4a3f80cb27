/*
 * Builds HttpTunnelSocket instances from the factory's properties. Proxy host, port, user and
 * password are read on every createSocket call, while the scheme and SSL context come from two
 * overridable hooks that the HTTPS subclass replaces. Every overload funnels into
 * createSocket(String, int), turning InetAddress arguments into literal IP strings and dropping
 * the local address and port.
 */
package com.dorratra.isengard.postofficehub.link.net;

import com.dorratra.isengard.api.ServerInstanceLocatorPropertiesParser;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.postofficehub.link.http.HttpTunnelSocket;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;

/**
 * Sockets tunnelled through HTTP POST requests to the server's tunnelling port, optionally through
 * the proxy of the transport.http.proxy.* properties. The local address is not used.
 */
public class HttpTunnelingSocketFactory extends ASocketFactory {
	public HttpTunnelingSocketFactory(IModuleFeedbackChannel feedback) {
		super(feedback);
	}

	public HttpTunnelingSocketFactory(IndexedProperties properties, IModuleFeedbackChannel feedback) {
		super(properties, feedback);
	}

	/**
	 * Hook for subclasses, used as the URL scheme of each tunnel.
	 */
	protected String getScheme() {
		return "http";
	}

	protected SSLContext getTunnelSSLContext() throws IOException {
		// Null leaves each HTTPS connection with its default socket factory. Over plain HTTP the
		// value is not used.
		return null;
	}

	public Socket createSocket(String host, int port) throws IOException {
		IndexedProperties p = getProperties();
		// Every socket uses the default socket timeout for both connecting and reading. A proxy
		// port that is absent or empty means port 80.
		return new HttpTunnelSocket(getScheme(), host, port,
			HttpTunnelSocket.proxyOf(p.getProperty(ServerInstanceLocatorPropertiesParser.kProxyHostProperty),
				p.getProperty(ServerInstanceLocatorPropertiesParser.kProxyPortProperty)),
			p.getProperty(ServerInstanceLocatorPropertiesParser.kProxyUserNameProperty),
			p.getProperty(ServerInstanceLocatorPropertiesParser.kProxyPasswordProperty),
			getTunnelSSLContext(), TransportConfiguration.kDefaultSocketTimeout);
	}

	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return createSocket(host, port);
	}

	public Socket createSocket(InetAddress host, int port) throws IOException {
		// getHostAddress gives the literal address, so the tunnel URL names the IP rather than a
		// host name.
		return createSocket(host.getHostAddress(), port);
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return createSocket(address.getHostAddress(), port);
	}

	public String getSocketType() {
		return "http";
	}
}

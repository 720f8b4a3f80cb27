/*
 * Describes one server endpoint, with host, port and socket factory fixed at construction, plus
 * local-binding and buffer settings that can change and that createSocket applies to each socket
 * it opens. copyOf moves those settings onto another host and port. The SSL getters delegate to
 * the factory only when it is an ISSLSocketFactory and return null otherwise. Equality and
 * toString go by host, port and the factory's socket type.
 */
package com.dorratra.isengard.api;

import com.dorratra.isengard.postofficehub.link.net.ISSLSocketFactory;
import com.dorratra.isengard.postofficehub.link.net.ISocketFactory;
import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.util.properties.IndexedProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;

/** Where a server is (host and port), how to reach it (socket factory) and the socket settings. */
public class ServerInstanceLocator {
	private final String fHostName;
	private final int fPort;
	private final ISocketFactory fSocketFactory;
	/**
	 * The local host and port start at the parser's defaults, and createSocket compares against
	 * that same default host name to decide whether to bind.
	 */
	private String fLocalHostName = ServerInstanceLocatorPropertiesParser.kDefaultLocalHostName;
	private int fLocalPort = ServerInstanceLocatorPropertiesParser.kDefaultLocalPort;
	/**
	 * Both buffer sizes start at 32768 bytes and are set on every socket createSocket returns; the
	 * setters accept only positive values.
	 */
	private int fSocketSendBufferSize = 32 * 1024;
	private int fSocketReceiveBufferSize = 32 * 1024;
	private IndexedProperties fSocketCreationProperties = new IndexedProperties();

	public ServerInstanceLocator(String hostName, int port, ISocketFactory socketFactory) {
		CheckParameter.notEmptyString("Host Name", hostName);
		CheckParameter.notNull("Socket Factory", socketFactory);
		// The remote port must be 1 to 65535, so 0 is rejected here, while setLocalPort accepts 0.
		if (port < 1 || port > 65535) throw new IllegalArgumentException("port out of range: " + port);
		fHostName = hostName;
		fPort = port;
		fSocketFactory = socketFactory;
	}

	/** Same factory and socket settings as the template, other host and port. */
	public static ServerInstanceLocator copyOf(String hostName, int port, ServerInstanceLocator template) {
		ServerInstanceLocator copy = new ServerInstanceLocator(hostName, port, template.fSocketFactory);
		copy.fLocalHostName = template.fLocalHostName;
		copy.fLocalPort = template.fLocalPort;
		copy.fSocketSendBufferSize = template.fSocketSendBufferSize;
		copy.fSocketReceiveBufferSize = template.fSocketReceiveBufferSize;
		// The properties object is shared with the template, not copied: changing its entries
		// through one locator shows in the other. Calling setSocketCreationProperties on either
		// replaces only that locator's reference.
		copy.fSocketCreationProperties = template.fSocketCreationProperties;
		return copy;
	}

	public String getHostName() {
		return fHostName;
	}

	public int getPort() {
		return fPort;
	}

	public ISocketFactory getSocketFactory() {
		return fSocketFactory;
	}

	public String getSocketType() {
		return fSocketFactory.getSocketType();
	}

	public String getLocalHostName() {
		return fLocalHostName;
	}

	public void setLocalHostName(String localHostName) {
		CheckParameter.notNull("Local Host Name", localHostName);
		fLocalHostName = localHostName;
	}

	public int getLocalPort() {
		return fLocalPort;
	}

	public void setLocalPort(int localPort) {
		// Zero means no fixed local port; createSocket then binds only if a local host name other
		// than the default is set.
		if (localPort < 0 || localPort > 65535) throw new IllegalArgumentException("local port out of range: " + localPort);
		fLocalPort = localPort;
	}

	public int getSocketSendBufferSize() {
		return fSocketSendBufferSize;
	}

	public void setSocketSendBufferSize(int size) {
		CheckParameter.isPositive("Socket Send Buffer Size", size);
		fSocketSendBufferSize = size;
	}

	public int getSocketReceiveBufferSize() {
		return fSocketReceiveBufferSize;
	}

	public void setSocketReceiveBufferSize(int size) {
		CheckParameter.isPositive("Socket Receive Buffer Size", size);
		fSocketReceiveBufferSize = size;
	}

	public IndexedProperties getSocketCreationProperties() {
		return fSocketCreationProperties;
	}

	public void setSocketCreationProperties(IndexedProperties properties) {
		CheckParameter.notNull("Socket Creation Properties", properties);
		fSocketCreationProperties = properties;
	}

	/** The SSL context of an SSL factory, else null. */
	public SSLContext getSSLContext() {
		return fSocketFactory instanceof ISSLSocketFactory ? ((ISSLSocketFactory) fSocketFactory).getSSLContext() : null;
	}

	public String[] getCipherSuites() {
		// Returns null for a plain factory, matching getSSLContext.
		if (!(fSocketFactory instanceof ISSLSocketFactory)) return null;
		getSSLContext();
		return ((ISSLSocketFactory) fSocketFactory).getCipherSuites();
	}

	public String[] getProtocols() {
		if (!(fSocketFactory instanceof ISSLSocketFactory)) return null;
		getSSLContext();
		return ((ISSLSocketFactory) fSocketFactory).getProtocols();
	}

	/**
	 * Connects a socket through the factory. It is bound locally only when a local port or a
	 * local address other than the default "localhost" is configured.
	 */
	public Socket createSocket() throws IOException {
		Socket socket;
		// Example: local port 0 with the default host name leaves bind false, so the two-argument
		// factory call is used. Local port 5000 with the default host name binds with a null local
		// address on port 5000.
		boolean bind = fLocalPort != 0
			|| (fLocalHostName != null && !fLocalHostName.equals(ServerInstanceLocatorPropertiesParser.kDefaultLocalHostName));
		if (bind) {
			// A null or default host name gives a null local address. Any other name is resolved
			// here, and an unknown name throws UnknownHostException, an IOException, before any
			// socket is created.
			InetAddress localAddress = fLocalHostName == null || fLocalHostName.equals(ServerInstanceLocatorPropertiesParser.kDefaultLocalHostName)
				? null : InetAddress.getByName(fLocalHostName);
			socket = fSocketFactory.createSocket(fHostName, fPort, localAddress, fLocalPort);
		} else {
			socket = fSocketFactory.createSocket(fHostName, fPort);
		}
		// These four options are set on the socket from either branch, whatever the factory
		// returns.
		socket.setTcpNoDelay(true);
		socket.setKeepAlive(true);
		socket.setSendBufferSize(fSocketSendBufferSize);
		socket.setReceiveBufferSize(fSocketReceiveBufferSize);
		return socket;
	}

	public boolean equals(Object o) {
		if (!(o instanceof ServerInstanceLocator)) return false;
		ServerInstanceLocator other = (ServerInstanceLocator) o;
		// Two locators with the same host and port but different socket types are not equal.
		// hashCode leaves the type out, which stays consistent because equal locators always share
		// host and port. Local settings and buffer sizes count for neither.
		return fHostName.equals(other.fHostName) && fPort == other.fPort && getSocketType().equals(other.getSocketType());
	}

	public int hashCode() {
		return fHostName.hashCode() * 31 + fPort;
	}

	public String toString() {
		return fHostName + ":" + fPort + " (" + getSocketType() + ")";
	}
}

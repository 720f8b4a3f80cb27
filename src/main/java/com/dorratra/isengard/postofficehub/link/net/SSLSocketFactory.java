package com.dorratra.isengard.postofficehub.link.net;

import com.dorratra.isengard.IsengardException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;

/**
 * An SSL factory that will produce Sockets encrypted with SSL. The
 * java-supported properties, as well as the <code>serverid</code> used to
 * retrieve alternative properties are mentioned in the interface.
 */
public class SSLSocketFactory extends ASSLSocketFactory {

    public SSLSocketFactory(IndexedProperties properties, IModuleFeedbackChannel feedback) throws IsengardException {
        super(properties, feedback);
    }

    /* (non-Javadoc)
     * @see com.dorratra.isengard.postofficehub.link.net.ISocketFactory#createSocket(java.lang.String, int)
     */
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        // getSSLContext() also fills the cipher suite and protocol arrays, so it must run before
        // the getters below.
        SSLSocket socket = (SSLSocket) getSSLContext().getSocketFactory().createSocket(host, port);
	    //Initialize the cipherSuites if needed
	    String[] suites = getCipherSuites();
	    // An empty configuration leaves the socket's default cipher suites unchanged; otherwise
	    // only the listed suites are enabled.
	    if (suites.length > 0)
	    	socket.setEnabledCipherSuites(suites);
	    //Initialize the protocols if needed
	    String[] protocols = getProtocols();
	    // Names this JVM does not support make setEnabledProtocols throw IllegalArgumentException
	    // when the socket is created.
	    if (protocols.length > 0)
	    	socket.setEnabledProtocols(protocols);
        return socket;
    }

    /* (non-Javadoc)
     * @see com.dorratra.isengard.postofficehub.link.net.ISocketFactory#createSocket(java.lang.String, int, java.net.InetAddress, int)
     */
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        // Same setup as createSocket(String, int), binding to the given local address and port.
        SSLSocket socket = (SSLSocket) getSSLContext().getSocketFactory()
                .createSocket(host, port, localHost, localPort);
	    //Initialize the cipherSuites if needed
	    String[] suites = getCipherSuites();
	    if (suites.length > 0)
	    	socket.setEnabledCipherSuites(suites);
	    //Initialize the protocols if needed
	    String[] protocols = getProtocols();
	    if (protocols.length > 0)
	    	socket.setEnabledProtocols(protocols);
        return socket;
    }

    /* (non-Javadoc)
     * @see com.dorratra.isengard.postofficehub.link.net.ISocketFactory#createSocket(java.net.InetAddress, int)
     */
    public Socket createSocket(InetAddress host, int port) throws IOException {
        // The context is created before the getters are read, as in the other overloads.
        SSLSocket socket = (SSLSocket) getSSLContext().getSocketFactory().createSocket(host, port);
	    //Initialize the cipherSuites if needed
	    String[] suites = getCipherSuites();
	    if (suites.length > 0)
	    	socket.setEnabledCipherSuites(suites);
	    //Initialize the protocols if needed
	    String[] protocols = getProtocols();
	    if (protocols.length > 0)
	    	socket.setEnabledProtocols(protocols);
        return socket;
    }

    /* (non-Javadoc)
     * @see com.dorratra.isengard.postofficehub.link.net.ISocketFactory#createSocket(java.net.InetAddress, int, java.net.InetAddress, int)
     */
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        // Every overload applies the same suite and protocol restrictions, so changes must be made
        // in all four.
        SSLSocket socket = (SSLSocket) getSSLContext().getSocketFactory().createSocket(address, port,
                localAddress, localPort);
	    //Initialize the cipherSuites if needed
	    String[] suites = getCipherSuites();
	    if (suites.length > 0)
	    	socket.setEnabledCipherSuites(suites);
	    //Initialize the protocols if needed
	    String[] protocols = getProtocols();
	    if (protocols.length > 0)
	    	socket.setEnabledProtocols(protocols);
        return socket;
    }

    /* (non-Javadoc)
     * @see com.dorratra.isengard.postofficehub.link.net.ISocketFactory#getSocketType()
     */
    public String getSocketType() {
        // Identifies this factory's transport type as "ssl".
        return "ssl";
    }

}

package com.dorratra.isengard.postofficehub.link.http;

import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.util.io.FullDuplexPipe;
import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.util.properties.IndexedProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLContext;

/** This class operates as an adapter. It employs a private FullDuplexPipe
 * internally that contains an Input Stream and an Output Stream. HTTP payloads
 * are written to the Input Stream and outgoing data is read from the Output
 * Stream using this adapter object.
 *
 */

public final class HttpTransportAdapter {

    // Pipe carrying the incoming and outgoing traffic.
    private final FullDuplexPipe fPipe;

    private final String fRemoteHostName;

    private final int fRemotePort;

    // Socket send buffer size [bytes].
    private int fSocketSendBufferSize;

    // Socket receive buffer size [bytes].
    private int fSocketReceiveBufferSize;

    // Socket creation properties.
    private IndexedProperties fSocketProperties;
    
    private SSLContext fSSLContext;
    
    private String[] fCipherSuites;
    
    private String[] fProtocols;

    
    /** Constructs the adapter with the host name and port that identifies the 
     * Isengard server to which the client needs to connect.
     * 
     * @param hostName  The host name.
     * @param port      The port.
     */
    public HttpTransportAdapter(String hostName,
                                int port)
    throws IOException {
        CheckParameter.notNull("Host Name",
                               hostName);
        // Valid ports are 1 to 65535, so port 0 is rejected here even though it is a legal socket
        // port.
        checkPortRange(port);
        fRemoteHostName = hostName;
        fPipe = new FullDuplexPipe();
        fRemotePort = port;
        setSocketSendBufferSize(32 * 1024);
        setSocketReceiveBufferSize(32 * 1024);
    }


    /** Constructs the adapter with the Instance Locator which contains the host name
     * and port that identifies the Isengard server to which the client needs to connect.
     * The socket send/receive buffer sizes, socket properties, SSL context and
     * supported cipher suites/protocols are taken from the locator as well.
     * 
     * @param locator  The host name and port.
     */
    public HttpTransportAdapter(ServerInstanceLocator locator) throws IOException {
        // Host and port are checked by the delegated constructor before any locator value is read,
        // so a bad locator address fails early with the same errors as direct construction.
        this(locator.getHostName(), locator.getPort());

        // These override the 32 KiB defaults set by the delegated constructor; a locator size of
        // zero or less throws here and construction fails.
        setSocketSendBufferSize(locator.getSocketSendBufferSize());
        setSocketReceiveBufferSize(locator.getSocketReceiveBufferSize());
        // A null property set from the locator throws NullPointerException, so this constructor
        // requires the locator to supply socket properties.
        setSocketProperties(locator.getSocketCreationProperties());

        // The SSL context, cipher suites and protocols are stored as given, with no copy or null
        // check, so they stay null when built from host and port alone.
        fSSLContext = locator.getSSLContext();
        fCipherSuites = locator.getCipherSuites();
        fProtocols = locator.getProtocols();

    }

    /** Returns the socket creation properties specified for this connection.
     *
     * @return {@link IndexedProperties}
     */
    public IndexedProperties getSocketProperties() {
        // Each call returns a fresh copy, or an empty set when none were given, so callers can
        // never change the stored properties through the result.
        return fSocketProperties == null ? new IndexedProperties()
               : getDefensiveCopy(fSocketProperties);
    }


    /** Sets socket creation properties. Note that this call causes defensive
     * copying of the indexed properties.
     *
     * @param iProps The socket properties.
     */
    public void setSocketProperties(IndexedProperties iProps) {
        if (iProps == null) {
            throw new NullPointerException("Socket properties is null.");
        }

        // The copy is taken here so later changes to the caller's object do not reach this
        // adapter.
        fSocketProperties = getDefensiveCopy(iProps);
    }

    /** Get the value of the socket receive buffer size [bytes]. */
    public int getSocketReceiveBufferSize() {
        return fSocketReceiveBufferSize;
    }


    /** Set the value of the socket receive buffer size [bytes]. */
    public void setSocketReceiveBufferSize(int socketReceiveBufferSize) {
        if (socketReceiveBufferSize <= 0) {
            throw new IllegalArgumentException("illegal buffer size: "
                                               + socketReceiveBufferSize);
        }
        fSocketReceiveBufferSize = socketReceiveBufferSize;
    }


    /** Get the value of the socket send buffer size [bytes]. */
    public int getSocketSendBufferSize() {
        return fSocketSendBufferSize;
    }


    /** Set the value of the socket send buffer size [bytes]. */
    public void setSocketSendBufferSize(int socketSendBufferSize) {
        if (socketSendBufferSize <= 0) {
            throw new IllegalArgumentException("illegal buffer size: "
                                               + socketSendBufferSize);
        }
        fSocketSendBufferSize = socketSendBufferSize;
    }


    /**
     * Passes an incoming HTTP payload to the transport by writing it into
     * the pipe's InputStream.
     *
     * @param payload is a byte array that is the payload read from HTTP, both
     *        request or reply.
     *
     * @exception IOException   When an IOException occurs.
     */
    public void postHttpPayloadToTransport(byte[] payload)
    throws IOException {
        // Incoming bytes go into the pipe's input side, where getIncomingHttpTrafficStream readers
        // receive them.
        fPipe.writeToInputStream(payload);
    }


    /**
     * This method retrieves outbound information ready to be written into the socket for
     * consumption by the other side of the http protocol.
     *
     * @return byte array of information ready to be written to the socket
     *
     * @exception IOException   When an IOException occurs.
     */
    public byte[] retrieveOutgoingHttpPayloadFromTransport() throws IOException {
        // Outgoing data is drained from the pipe's output side, which getOutgoingHttpTrafficStream
        // writers fill.
        return fPipe.readFromOutputStream();
    }


    /**
     * Returns the pipe's InputStream carrying incoming HTTP traffic.
     *
     * @return InputStream
     */
    public InputStream getIncomingHttpTrafficStream() {
        return fPipe.getInputStream();
    }


    /**
     * Returns the pipe's OutputStream carrying outgoing HTTP traffic.
     *
     * @return OutputStream
     */
    public OutputStream getOutgoingHttpTrafficStream() {
        return fPipe.getOutputStream();
    }


    /** Returns the remote host name.
     *
     * @return String
     */
    public String getRemoteHostName() {
        return fRemoteHostName;
    }


    /** Returns the remote port.
     *
     * @return int
     */
    public int getRemotePort() {
        return fRemotePort;
    }


    /** Invoked to close the connection.
     * 
     */
    public void close() {
        try {
            // An IOException on close is swallowed, so close never throws to the caller.
            fPipe.close();
        }
        catch (IOException e) {
            // Ignore
        }
    }


    /** Returns a <code>String</code> containing the textual representation of
     * this object.
     * @return The string.
     */
    public String toString() {

        // Only address, port and buffer sizes are shown; socket properties and SSL settings are
        // left out.
        StringBuffer b = new StringBuffer();

        b.append("HttpTransportAdapter[addr=");
        b.append(getRemoteHostName());
        b.append(", port=");
        b.append(getRemotePort());

        b.append(", socket send buffer size [bytes]: ");
        b.append(getSocketSendBufferSize());
        b.append(", socket receive buffer size [bytes]: ");
        b.append(getSocketReceiveBufferSize());
        b.append("]");

        return b.toString();
    }


    private void checkPortRange(int port) {
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("port out of range:"
                                               + port);
        }
    }

    private IndexedProperties getDefensiveCopy(final IndexedProperties iProps) {
        return IndexedProperties.newInstance(iProps);
    }

    public SSLContext getSSLContext() {
        return fSSLContext;
    }

    /**
     * The stored array itself is returned, so changes made by the caller alter this adapter's
     * state.
     */
    public String[] getCipherSuites() {
        return fCipherSuites;
    }
    
    public String[] getProtocols() {
        return fProtocols;
    }

}

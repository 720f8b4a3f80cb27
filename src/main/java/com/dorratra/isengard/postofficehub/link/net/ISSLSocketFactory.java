package com.dorratra.isengard.postofficehub.link.net;

import javax.net.ssl.SSLContext;

/**
 * SSL variant of the socket factory; the extra getters return settings read from transport.tcp.*
 * properties.
 */
public interface ISSLSocketFactory extends ISocketFactory {

    /**
     * @return the SSLContext
     */
    public abstract SSLContext getSSLContext();

    /**
     * @return a list of optional cipher suites. This is derived from a property
     * comma separated list of cipher suites. The property is defined as:
     * <code>transport.tcp.ciphersuites.serverid</code> or
     * <code>transport.tcp.ciphersuites</code> (if no <code>serverid</code> is
     * configured).
     * 
     * If the property is not defined as an empty or zero-size
     * String[] is returned.
     */
    public abstract String[] getCipherSuites();

    /**
     * @return a list of optional supported protocols. This is derived from a property
     * comma separated list of protocols. The property is defined as:
     * <code>transport.tcp.protocols.serverid</code> or
     * <code>transport.tcp.protocols</code> (if no <code>serverid</code> is
     * configured).
     * 
     * If the property is not defined as an empty or zero-size
     * String[] is returned.
     */
    public abstract String[] getProtocols();

}

/*
 * Holds only string and integer constants for the agent's connection to its server. For each TCP,
 * key store, trust store and HTTP proxy setting there is a full property key and a matching short
 * key, plus default values for host, port, local address, local port and buffer sizes. Nothing is
 * computed here; these are the keys and fallback values that configuration lookups can use.
 */
package com.dorratra.introscope.agent.connection;

public class KIsengardConfigConstants 
{
    /**
     * Every long key shares the prefix introscope.agent.enterprisemanager.transport. and then
     * names either a tcp setting or an http.proxy setting.
     */
    public static final String kAgentConnectionServerHostNamePropertyKey				= "introscope.agent.enterprisemanager.transport.tcp.host"; 
    public static final String kAgentConnectionServerPortPropertyKey				= "introscope.agent.enterprisemanager.transport.tcp.port";
    public static final String kAgentConnectionSocketFactoryPropertyKey					= "introscope.agent.enterprisemanager.transport.tcp.socketfactory";
    public static final String kAgentConnectionLocalIPAddressPropertyKey				= "introscope.agent.enterprisemanager.transport.tcp.local.ipaddress";
    public static final String kAgentConnectionLocalPortPropertyKey					= "introscope.agent.enterprisemanager.transport.tcp.local.port";
    public static final String kAgentConnectionReadBufferPropertyKey				= "introscope.agent.enterprisemanager.transport.tcp.readBufferSize";
    public static final String kAgentConnectionWriteBufferPropertyKey				= "introscope.agent.enterprisemanager.transport.tcp.writeBufferSize";
    public static final String kAgentConnectionCipherSuitesPropertyKey				= "introscope.agent.enterprisemanager.transport.tcp.ciphersuites";
    public static final String kAgentConnectionTruststorePropertyKey				= "introscope.agent.enterprisemanager.transport.tcp.truststore";
    /**
     * These keys name where a password is configured; the constants hold key names, not the
     * passwords themselves.
     */
    public static final String kAgentConnectionTrustPasswordPropertyKey				= "introscope.agent.enterprisemanager.transport.tcp.trustpassword";
    public static final String kAgentConnectionKeystorePropertyKey					= "introscope.agent.enterprisemanager.transport.tcp.keystore";
    public static final String kAgentConnectionKeyPasswordPropertyKey				= "introscope.agent.enterprisemanager.transport.tcp.keypassword";
    public static final String kAgentConnectionHttpProxyHostPropertyKey				= "introscope.agent.enterprisemanager.transport.http.proxy.host";
    public static final String kAgentConnectionHttpProxyPortPropertyKey				= "introscope.agent.enterprisemanager.transport.http.proxy.port";
    public static final String kAgentConnectionHttpProxyUserNamePropertyKey			= "introscope.agent.enterprisemanager.transport.http.proxy.username";
    public static final String kAgentConnectionHttpProxyPasswordPropertyKey			= "introscope.agent.enterprisemanager.transport.http.proxy.password";
    public static final String kAgentConnectionHttpProxyRealmPropertyKey  			= "introscope.agent.enterprisemanager.transport.http.proxy.realm";
    /**
     * Default server address: the local host, port 5001.
     */
    public static final String kDefaultAgentConnectionHostname							= "localhost";
    public static final int kDefaultAgentConnectionPort									= 5001;

    public static final String kDefaultAgentConnectionLocalIPAddress					= "localhost";
    /**
     * Zero as a local port is the socket convention for letting the operating system choose any
     * free port.
     */
    public static final int kDefaultAgentConnectionLocalPort							= 0;
	
    /**
     * Both buffer defaults are 32768, i.e. 32 × 1024.
     */
    public static final int kDefaultAgentServerTCPWriteBufferSize						= 32768;
    public static final int kDefaultAgentServerTCPReadBufferSize						= 32768;
	
    //short names for properties
    public static final String kAgentConnectionServerHostNameShortPropertyKey		= "agentManager.host"; 
    /**
     * Each of the 17 long keys above has exactly one short form here, listed in the same order
     * under the agentManager. prefix, e.g. ...tcp.local.ipaddress becomes
     * agentManager.localIpaddress and ...http.proxy.host becomes agentManager.httpProxy.host.
     */
    public static final String kAgentConnectionServerPortShortPropertyKey				= "agentManager.port";
    public static final String kAgentConnectionSocketFactoryShortPropertyKey		= "agentManager.socketfactory";
    public static final String kAgentConnectionLocalIPAddressShortPropertyKey		= "agentManager.localIpaddress";
    public static final String kAgentConnectionLocalPortPropertyShortKey			= "agentManager.localPort";
    public static final String kAgentConnectionReadBufferPropertyShortKey			= "agentManager.readBufferSize";
    public static final String kAgentConnectionWriteBufferPropertyShortKey	 		= "agentManager.writeBufferSize";
    public static final String kAgentConnectionCipherSuitesShortPropertyKey	 		= "agentManager.cipherSuites";
    public static final String kAgentConnectionTruststoreShortPropertyKey			= "agentManager.trustStore";
    /**
     * The short password keys spell out trustStorePassword and keyStorePassword, while the long
     * keys say trustpassword and keypassword.
     */
    public static final String kAgentConnectionTrustPasswordShortPropertyKey		= "agentManager.trustStorePassword";
    public static final String kAgentConnectionKeystoreShortPropertyKey				= "agentManager.keyStore";
    public static final String kAgentConnectionKeyPasswordShortPropertyKey			= "agentManager.keyStorePassword";
    public static final String kAgentConnectionHttpProxyHostShortPropertyKey		= "agentManager.httpProxy.host";
    public static final String kAgentConnectionHttpProxyPortShortPropertyKey		= "agentManager.httpProxy.port";
    public static final String kAgentConnectionHttpProxyUserNameShortPropertyKey	= "agentManager.httpProxy.username";
    public static final String kAgentConnectionHttpProxyPasswordShortPropertyKey	= "agentManager.httpProxy.password";
    public static final String kAgentConnectionHttpProxyRealmShortPropertyKey  		= "agentManager.httpProxy.realm";
    /**
     * Private and empty so the class cannot be instantiated; it serves only as a holder of static
     * constants.
     */
    private KIsengardConfigConstants()
    {
    }
}

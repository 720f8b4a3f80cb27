package com.dorratra.isengard.api;

import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.postofficehub.link.net.ISocketFactory;
import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A parser for <code>ServerInstanceLocator</code> properties.
 */
public class ServerInstanceLocatorPropertiesParser {
	public static final String kDefaultServerHostName = "localhost";
	public static final int    kDefaultServerPort     = 5001;
	public static final String kDefaultLocalHostName  = "localhost";
	public static final int    kDefaultLocalPort      = 0;
	/**
	 * Resolved during class initialization; if the default factory class cannot be loaded, loading
	 * this class fails with NoClassDefFoundError.
	 */
	public static final String kDefaultSocketFactory  = getDefaultSocketFactoryClass().getName();
	
	public static final String kEnabledCommunicationChannelProperty = "client.enabled.channel";
	public static final String kSocketFactoryPropertyPrefix = "client.socketfactory.";
	
	public static final String kServerHostNameProperty = "transport.tcp.host";
	public static final String kServerPortProperty = "transport.tcp.port";
	public static final String kSocketLocalHostNameProperty = "transport.tcp.local.ipaddress";
	public static final String kSocketLocalPortProperty = "transport.tcp.local.port";
	public static final String kSocketSendBufferSizeProperty = "transport.tcp.writeBufferSize";
	public static final String kSocketReceiveBufferSizeProperty = "transport.tcp.readBufferSize";

	public static final String kSocketCipherSuitesProperty = "transport.tcp.ciphersuites";
	public static final String kSocketCipherSuitesPropertyPrefix = "transport.tcp.ciphersuites.";
	public static final String kSocketProtocolsProperty = "transport.tcp.protocols";
	public static final String kSocketProtocolsPropertyPrefix = "transport.tcp.protocols.";
	public static final String kSocketTruststoreProperty = "transport.tcp.truststore";
	public static final String kSocketTruststorePropertyPrefix = "transport.tcp.truststore.";
	public static final String kSocketTrustPasswordProperty = "transport.tcp.trustpassword";
	public static final String kSocketTrustPasswordPropertyPrefix = "transport.tcp.trustpassword.";
	public static final String kSocketKeystoreProperty = "transport.tcp.keystore";
	public static final String kSocketKeystorePropertyPrefix = "transport.tcp.keystore.";
	public static final String kSocketKeyPasswordProperty = "transport.tcp.keypassword";
	public static final String kSocketKeyPasswordPropertyPrefix = "transport.tcp.keypassword.";

    public static final String kProxyHostProperty = "transport.http.proxy.host";
    public static final String kProxyPortProperty = "transport.http.proxy.port";
    public static final String kProxyUserNameProperty = "transport.http.proxy.username";
    public static final String kProxyPasswordProperty = "transport.http.proxy.password";
    public static final String kProxyRealmProperty = "transport.http.proxy.realm";

	public static final String kServerIdProperty = "client.current.serverId"; 
	/**
	 * An empty id means property keys carry no server suffix.
	 */
	private static final String kDefaultServerId = "";
	
	private final static String kReconnectChannel = "auto_reconnect";
	
	private ServerInstanceLocator fServerInstanceLocator;
	private String fServerId;
	private boolean fUseDefaultValues;
	private List   fSocketFactoryClasses;
    private IModuleFeedbackChannel fFeedbackChannel;

    /** 
     * Create a new <code>ServerInstanceLocatorPropertiesParser</code>.
     * @param properties The properties to use; must not be <code>null</code>.
     * @param useDefaultValues If <code>true</code> then the default values should be used.
     * @param socketFactoryClasses A <code>List</code> of socket factory classes.
     *                             These can be in addition to the ones on the classpath.
     * @param feedback A feedback channel to be used for any messages not reported
     *                 by <code>Throwable</code>s; must not be <code>null</code>.
     * @throws IsengardException If any errors are found in the values of the properties in
     * <code>properties</code>.
     */
    public ServerInstanceLocatorPropertiesParser(IndexedProperties properties,
    		                                     boolean           useDefaultValues,
                                                 List              socketFactoryClasses,
                                                 IModuleFeedbackChannel feedback)
         throws IsengardException {
        CheckParameter.notNull("Properties", properties);
        CheckParameter.notNull("Feedback Channel", feedback);

        fFeedbackChannel = feedback;
        fServerId = kDefaultServerId;
        fUseDefaultValues = useDefaultValues;
        fSocketFactoryClasses = socketFactoryClasses;
        fServerInstanceLocator = initializeServerInstanceLocator(properties);
    }

    /**
     * Create a new <code>ServerInstanceLocatorPropertiesParser</code>.
     * @param properties The properties to use; must not be <code>null</code>.
     * @param useDefaultValues If <code>true</code> then the default values should be used.
     * @param serverId The server id appended to the property keys; must not be empty.
     * @param socketFactoryClasses A <code>List</code> of socket factory classes.
     *                             These can be in addition to the ones on the classpath.
     * @param feedback A feedback channel to be used for any messages not reported
     *                 by <code>Throwable</code>s; must not be <code>null</code>.
     * @throws IsengardException If any errors are found in the values of the properties in
     * <code>properties</code>.
     */
    public ServerInstanceLocatorPropertiesParser(IndexedProperties properties,
    		                                     boolean           useDefaultValues,
    		                                     String            serverId,
                                                 List              socketFactoryClasses,
                                                 IModuleFeedbackChannel feedback)
         throws IsengardException {
        CheckParameter.notNull("Properties", properties);
        CheckParameter.notNull("Feedback Channel", feedback);
        CheckParameter.notEmptyString("Server Id", serverId);

        fFeedbackChannel = feedback;
        fServerId = serverId;
        fUseDefaultValues = useDefaultValues;
        fSocketFactoryClasses = socketFactoryClasses;
        fServerInstanceLocator = initializeServerInstanceLocator(properties);
    }


    /** 
     * Get the fully initialized <code>ServerInstanceLocator</code>.
     * @return The server instance locator; never <code>null</code>.
     */
    public ServerInstanceLocator getServerInstanceLocator() {
        return fServerInstanceLocator;
    }
    
	/**
	 * Set the server host name property.
	 * @param properties The properties to set the host name in; must not be <code>null</code>.
	 * @param hostName The host name to set.
	 */
	public static void setServerHostNameProperty(IndexedProperties properties, String hostName) {
        CheckParameter.notNull("Properties", properties);
		CheckParameter.notNull("Server Host Name", hostName);
		
		properties.put(kServerHostNameProperty, hostName);
	}
	
	/**
	 * Set the server port property.
	 * @param properties The properties to set the port in; must not be <code>null</code>.
	 * @param port The port to set.
	 */	
	public static void setServerPortProperty(IndexedProperties properties, int port) {
        CheckParameter.notNull("Properties", properties);

        properties.put(kServerPortProperty, String.valueOf(port));
	}
	
	/**
	 * Set the socket factory class property.
	 * @param properties The properties to set the factory class name in; must not be <code>null</code>.
	 * @param className The socket factory class name to set.
	 */	
	public static void setSocketFactoryProperty(IndexedProperties properties, String className) {
        CheckParameter.notNull("Properties", properties);
		CheckParameter.notNull("Socket Factory Class Name", className);

		// The factory is always registered under the reconnect channel, and that channel is also
		// made the enabled one so initializeEnabledChannel picks it up; both keys are written
		// without any server id.
		properties.put(kEnabledCommunicationChannelProperty, kReconnectChannel);
		properties.put(kSocketFactoryPropertyPrefix + kReconnectChannel, className);
	}
	
	/**
	 * Initialize the server instance locator.
	 * @param properties The properties to use; must not be <code>null</code>.
	 * @return The server instance locator; never <code>null</code>.
	 */
	private ServerInstanceLocator initializeServerInstanceLocator(IndexedProperties properties)
	        throws IsengardException {
	    // The channel must be read before the socket factory is built, because the factory class
	    // name is looked up by the channel name.
	    String communicationChannelName = initializeEnabledChannel(properties);
	    ISocketFactory socketFactory = initializeSocketFactory(properties, communicationChannelName);
		String serverHostName = initializeServerHostName(properties);
		int serverPort = initializeServerPort(properties);

		ServerInstanceLocator locator = null;
		try {
		    // Any exception from the locator constructor is wrapped so callers see only
		    // IsengardException.
		    locator = new ServerInstanceLocator(serverHostName, serverPort, socketFactory);
		}
		catch (Exception e) {
		    throw new IsengardException("Failed to create server instance locator.", e);
		}
		
		//  Set all other creation properties, even if we use the default factory.
		locator.setSocketCreationProperties(properties);

		initializeSocketLocalHostName(properties, locator);
		initializeSocketLocalPort(properties, locator);
		initializeSocketSendBufferSize(properties, locator);
		initializeSocketReceiveBufferSize(properties, locator);

        return locator;
	}

    /**
     * Returns null when the property is absent and defaults are enabled; the socket factory lookup
     * then has no channel name to go by.
     */
    private String initializeEnabledChannel(Properties properties) throws IsengardException {
        String propertyName = appendServerIdToPropertyKey(kEnabledCommunicationChannelProperty);
        String result = StringUtils.trim(properties.getProperty(propertyName));
        // Without defaults a missing channel is an error, since the factory class name cannot be
        // resolved without it.
        if (result == null && !usingDefaultValues()) {
            throw new IsengardException("Invalid value for '" + propertyName + "' property: " + result);
        }
        return result;
    }

	private String initializeServerHostName(Properties properties) throws IsengardException {
        String propertyName = appendServerIdToPropertyKey(kServerHostNameProperty);
	    // Values are trimmed, so surrounding whitespace in the properties does not affect the host
	    // name.
	    String result = StringUtils.trim(properties.getProperty(propertyName));
		if (result == null) {
		    if (usingDefaultValues()) {
		        result = kDefaultServerHostName;
		    }
		    else {
		        throw new IsengardException("Invalid value for '" + propertyName + "' property: " + result);
		    }
		}
		return result;
	}
	
    private int initializeServerPort(Properties properties) throws IsengardException {
        String propertyName = appendServerIdToPropertyKey(kServerPortProperty);
        String strResult = StringUtils.trim(properties.getProperty(propertyName));
        int result = 0;
        // Only a missing value falls back to the default port; when defaults are off a missing
        // value reaches parseInt as null and is reported as invalid, and a present but non-numeric
        // value always fails.
        if (strResult == null && usingDefaultValues()) {
            result = kDefaultServerPort;
        }
        else {
            try {
                // A null string here throws NumberFormatException, which is reported through the
                // same invalid-value message.
                result = Integer.parseInt(strResult);
            }
            catch (Exception e) {
                throw new IsengardException("Invalid value for '" + 
                                            propertyName + "' property: " + strResult, e);
            }
        }
        return result;
    }
    
    private ISocketFactory initializeSocketFactory(IndexedProperties properties, String communicationChannelName)
            throws IsengardException {
        // The copy made here is discarded; the properties actually read and modified below are the
        // caller's own instance.
        new IndexedProperties((Map)properties);
        if (fFeedbackChannel.isDebugEnabled()) {
            fFeedbackChannel.debug("Creating socket factory for " + communicationChannelName);
        }
        String propertyName = appendServerIdToPropertyKey(kSocketFactoryPropertyPrefix);
        // The factory class is looked up by channel name under the server-specific prefix; with
        // server id "a" and channel "auto_reconnect" the key is
        // "client.socketfactory.a.auto_reconnect".
        String className = StringUtils.trim(properties.getNamedProperty(propertyName, communicationChannelName));

        try {
            //  The server id is made visible to the factory only while it is being created.
            properties.setProperty(kServerIdProperty, getServerId());
            // A null class name yields the default factory only when defaults are enabled;
            // otherwise null is passed on to createSocketFactory.
            Class socketFactoryClass = getSocketFactoryClass(className);
            return (ISocketFactory)SocketFactoryUtils.createSocketFactory(socketFactoryClass, 
                                                                          properties, 
                                                                          fFeedbackChannel);
        }
        catch (Exception e) {
            // Logged at debug before rethrowing so the original failure is visible even if the
            // wrapped message is truncated.
            fFeedbackChannel.debug("Failed to create socket factory.", e);
            throw new IsengardException("Exception creating socket factory for '" + 
                                        propertyName + communicationChannelName + "' property: " + 
                                        className + ": " + e.getMessage(), e);
        }
        finally {
            // Runs on success and on failure, so the caller's properties come back without this
            // key either way.
            properties.remove(kServerIdProperty);
        }
	}

	private Class getSocketFactoryClass(String className) throws ClassNotFoundException {
		if (className == null) {
		    if (usingDefaultValues()) {
		        return Class.forName(kDefaultSocketFactory);
		    }
		    else {
		        return null;
		    }
		}
		else {
		    if (fSocketFactoryClasses == null) {
		    	return Class.forName(className);
		    }
		    else {
		    	// Classes supplied by the caller take precedence over a classpath lookup, matched
		    	// by exact fully qualified name.
		    	Iterator socketFactoryClassesIterator = fSocketFactoryClasses.iterator();
		    	while (socketFactoryClassesIterator.hasNext()) {
		    		Class socketFactoryClass = (Class)socketFactoryClassesIterator.next();
		    		if (socketFactoryClass.getName().equals(className)) {
		    			return socketFactoryClass;
		    		}
		    	}
		    	//  If we get here, the class was not explicitly included, so try to find it anyway.
	    		return Class.forName(className);
		    }
		} 
	}

	private void initializeSocketLocalHostName(Properties properties, ServerInstanceLocator locator)
			                                     throws IsengardException {
	    String propertyName = appendServerIdToPropertyKey(kSocketLocalHostNameProperty);
	    String result = StringUtils.trim(properties.getProperty(propertyName));
		// With defaults disabled an absent local host name leaves the locator unchanged rather
		// than failing, unlike the server host name.
		if (result == null) {
		    if (usingDefaultValues()) {
		        locator.setLocalHostName(kDefaultLocalHostName);
		    }
		}
		else {
		    try {
		        locator.setLocalHostName(result);
		    }
		    catch (Exception e) {
		        throw new IsengardException("Invalid value for '" + 
                        propertyName + "' property: " + result, e);
		    }
		}
	}
	
	private void initializeSocketLocalPort(Properties properties, ServerInstanceLocator locator)
			                                     throws IsengardException {
	    String propertyName = appendServerIdToPropertyKey(kSocketLocalPortProperty);
	    String strResult = StringUtils.trim(properties.getProperty(propertyName));
		// An absent local port is optional in the same way; the default of 0 is set only when
		// defaults are enabled.
		if (strResult == null) {
		    if (usingDefaultValues()) {
		        locator.setLocalPort(kDefaultLocalPort);
		    }
		}
		else {
		    try {
			    locator.setLocalPort(Integer.parseInt(strResult));
		    }
		    catch (Exception e) {
		        throw new IsengardException("Invalid value for '" + 
                        propertyName + "' property: " + strResult, e);
		    }
		}
	}
	
	private void initializeSocketSendBufferSize(Properties properties, ServerInstanceLocator locator) throws IsengardException {
		String propertyName = appendServerIdToPropertyKey(kSocketSendBufferSizeProperty);
		String strResult = StringUtils.trim(properties.getProperty(propertyName));
		// Buffer sizes have no default; when absent the locator keeps its own setting regardless
		// of the defaults flag.
		if (strResult != null) {
			try {
				locator.setSocketSendBufferSize(Integer.parseInt(strResult));
			}
			catch (Exception e) {
				throw new IsengardException("Invalid value for '" + propertyName + "' property: " + strResult, e);
			}
		}
	}

	private void initializeSocketReceiveBufferSize(Properties properties, ServerInstanceLocator locator) throws IsengardException {
		String propertyName = appendServerIdToPropertyKey(kSocketReceiveBufferSizeProperty);
		String strResult = StringUtils.trim(properties.getProperty(propertyName));
		if (strResult != null) {
			try {
				locator.setSocketReceiveBufferSize(Integer.parseInt(strResult));
			}
			catch (Exception e) {
				throw new IsengardException("Invalid value for '" + propertyName + "' property: " + strResult, e);
			}
		}
	}
	
	private String getServerId() {
	    return fServerId;
	}
	
	private boolean usingDefaultValues() {
	    return fUseDefaultValues;
	}
	
	private String appendServerIdToPropertyKey(String propertyKey) {
	    String propertyKeyWithServerId = null;
	    // The default-id constructor leaves the id empty, so keys are used unchanged; the other
	    // constructor rejects an empty id.
	    if (getServerId().equals("")) {
	        //  If the server id is empty then no need to append anything.
	        propertyKeyWithServerId = propertyKey;
	    }
	    else {
    	    // Prefix keys keep their trailing dot so a further name can follow:
    	    // "client.socketfactory." with id "a" becomes "client.socketfactory.a.", while
    	    // "transport.tcp.port" becomes "transport.tcp.port.a".
    	    if (propertyKey.endsWith(".")) {
                propertyKeyWithServerId = propertyKey + getServerId() + ".";
    	    }
    	    else {
    	        propertyKeyWithServerId = propertyKey + "." + getServerId();
    	    }
	    }
	    return propertyKeyWithServerId;
	}
	
	/**
	 * Plain static cache without synchronization; concurrent first calls may each look the class
	 * up, which yields the same Class.
	 */
	static Class defaultSocketFactoryClass;  //Cache of the looked up default factory class.
	private static Class getDefaultSocketFactoryClass() {
		if (defaultSocketFactoryClass == null) {
			try {
				defaultSocketFactoryClass = Class.forName("com.dorratra.isengard.postofficehub.link.net.DefaultSocketFactory");
			}
			catch (ClassNotFoundException e) {
				//  If we could not find a class we NEED to find an Error has occured and there's nothing
				//  else we can really do but propagate it up.
				throw new java.lang.NoClassDefFoundError(e.getMessage());
			}
		}
		return defaultSocketFactoryClass;
	}
}

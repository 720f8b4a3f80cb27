/*
 * Turns a set of transport properties into a TransportConfiguration, built once in the
 * constructor. Each scalar setting is read by its own helper through StringUtils.trim, then either
 * parsed or replaced by a fallback value. Those results go to the TransportConfiguration
 * constructor. The remaining settings (tunneling port, high-concurrency pool values, ordered
 * executor, client pool size) are then applied through setters on the built object. A
 * useDefaultValues flag, fixed at construction, decides for only some keys whether a missing key
 * gets a built-in value or is treated as unset. On Windows, NIO can be switched off when an IPv6
 * address is configured or found on the host.
 */
package com.dorratra.isengard.api;

import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.IndexedProperties;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * Parses the transport configuration properties.
 **/
public class TransportConfigurationPropertiesParser
{
    
    /**
     * Public key, read by initializeUseOswegoConcurrencyLibrary, where an absent key means false
     * whatever the default flag says.
     */
    public static final String kUseOswegoConcurrencyLibrary = "transport.useOswegoConcurrencyLibrary";
    
    // New I/O settings 
    private static final String kTransportIsNioEnabled = "transport.enable.nio";
    /**
     * Read only by the Windows IPv6 check, to decide whether the configured address is an IPv6
     * address.
     */
    private static final String kEnterpriseManagerBindAddress = "introscope.enterprisemanager.ipaddress";
    // buffer size settings
    private static final String kTransportMaxNumInputBuffer = "transport.buffer.input.maxNum";
    /**
     * Together with the key above, caps input buffers: 600 when the plain key is absent and 4000
     * when this NIO variant is absent, in either default mode.
     */
    private static final String kTransportMaxNumInputBufferNio = "transport.buffer.input.maxNumNio";
    private static final String kTransportUseDirectBuffers = "transport.useDirectBuffers";
    /**
     * Dispatcher count, which defaults to 1 whenever the key is absent.
     */
    private static final String kTransportNumDispatchers = "transport.numDispatchers";
    
    /**
     * These queue sizes default to 3000 outgoing and 100 incoming, but only when the default flag
     * is set; the two enable flags below default to true under the same condition.
     */
    private static final String kTransportOutgoingMessageQueueSize      = "transport.outgoingMessageQueueSize";
    private static final String kTransportIncomingMessageQueueSize      = "transport.incomingMessageQueueSize";
    private static final String kTransportIsHttpTunnelingServerEnabled  = "transport.enable.isengard.http.tunneling";
    private static final String kTransportOverridingHttpTunnelingServerPort   = "transport.override.isengard.http.tunneling.port";
    private static final String kTransportIsHighConcurrencyEnabled      = "transport.enable.isengard.high.concurrency";
    
    /**
     * Four optional pool overrides. Each is applied only when high concurrency resolved to true,
     * and an absent key leaves the TransportConfiguration value untouched.
     */
    private static final String kTransportOverridingHighConcurrencyThreadPoolMaxSize   = "transport.override.isengard.high.concurrency.pool.max.size";
    private static final String kTransportOverridingHighConcurrencyThreadPoolMinSize   = "transport.override.isengard.high.concurrency.pool.min.size";
    private static final String kTransportOverridingHighConcurrencyThreadPoolQueueSize = "transport.override.isengard.high.concurrency.pool.queue.size";
    private static final String kTransportOverridingHighConcurrencyThreadPoolKeepAlive = "transport.override.isengard.high.concurrency.pool.keep.alive";
    
    /**
     * Ordered-executor switch; an absent key resolves to false in both default modes.
     */
    private static final String kTransportShouldUseOrderedExceutor = "transport.override.isengard.use.orderedexecutor";
    
    /**
     * Public key for the client thread pool size; absent or unparsable values resolve to 3.
     */
    public static final String kIsengardClientPOThreadPoolSize = "transport.isengard.client.po.threadpoolsize";
    
    /**
     * Assigned only by the constructor, so getTransportConfiguration hands back the same instance
     * on every call.
     */
    private TransportConfiguration fTransportConfiguration;
    /**
     * Read by the helpers through usingDefaultValues; it must be set before
     * initializeTransportConfiguration runs.
     */
    private boolean                fUseDefaultValues;
    
    public TransportConfigurationPropertiesParser( IndexedProperties properties,
                                                   boolean useDefaultValues )
            throws IsengardException
    {
        CheckParameter.notNull( "Properties", properties );
        
        // Set before parsing because the initialize helpers consult it; if the next line ran
        // first, they would all see false.
        fUseDefaultValues = useDefaultValues;
        
        // Any invalid value surfaces here as an IsengardException, or as a NumberFormatException
        // from the buffer-count keys, so no parser object exists with a half-built configuration.
        fTransportConfiguration = initializeTransportConfiguration( properties );
    }
    
    /**
     * Returns the instance built by the constructor, not a fresh one.
     */
    public TransportConfiguration getTransportConfiguration()
    {
        return fTransportConfiguration;
    }
    
    /**
     * Deletes each key listed below from the given properties and leaves all other entries alone.
     * Removing a key that is not present does nothing, so this is harmless on sets that never held
     * them.
     */
    public static void removeAllTransportConfigurationProperties( IndexedProperties properties )
    {
        CheckParameter.notNull( "Properties", properties );
        
        removePropertyEntry( kTransportOutgoingMessageQueueSize, properties );
        removePropertyEntry( kTransportIncomingMessageQueueSize, properties );
        removePropertyEntry( kTransportIsHttpTunnelingServerEnabled, properties );
        removePropertyEntry( kTransportOverridingHttpTunnelingServerPort, properties );
        removePropertyEntry( kTransportIsHighConcurrencyEnabled, properties );
        removePropertyEntry( kTransportIsNioEnabled, properties );
        removePropertyEntry( kUseOswegoConcurrencyLibrary, properties );
        removePropertyEntry( kTransportMaxNumInputBuffer, properties );
        removePropertyEntry( kTransportMaxNumInputBufferNio, properties );
        removePropertyEntry( kTransportUseDirectBuffers, properties );
        removePropertyEntry( kTransportNumDispatchers, properties );
        removePropertyEntry( kTransportOverridingHighConcurrencyThreadPoolMaxSize, properties );
        removePropertyEntry( kTransportOverridingHighConcurrencyThreadPoolMinSize, properties );
        removePropertyEntry( kTransportOverridingHighConcurrencyThreadPoolQueueSize, properties );
        removePropertyEntry( kTransportOverridingHighConcurrencyThreadPoolKeepAlive, properties );
    }

    /**
     * Reads every constructor argument first, so a bad queue size or dispatcher count throws
     * before anything is built. Only the constructor call is wrapped: any exception inside it
     * becomes an IsengardException with a fixed message and the original as cause. The four
     * override steps must follow construction because they write through setters, and two of them
     * test flags stored in the built object.
     */
    private TransportConfiguration initializeTransportConfiguration( 
                                                                IndexedProperties properties ) 
                                                                throws IsengardException
    {
        int     outgoingMessageQueueSize   = initializeOutgoingMessageQueueSize( properties );
        int     incomingMessageQueueSize   = initializeIncomingMessageQueueSize( properties );
        boolean isHttpTunnelingServerEnabled  = initializeIsHttpServerTunnelingEnabled( properties );
        boolean isHighConcurrencyEnabled    = initializeIsHighConcurrencyEnabled( properties );
        boolean isUseOswegoConcurrencyLibrary = initializeUseOswegoConcurrencyLibrary( properties );       
        boolean isNioEnabled                = initializeIsNioEnabled( properties );
        int     bufferMaxNum                = initializeMaxNumInputBuffer( properties );
        int     bufferMaxNumNio             = initializeMaxNumInputBufferNio( properties );
        boolean useDirectBuffers            = initializeUseDirectBuffers( properties );
        int     numDispatchers              = initializeNumDispatchers( properties );
        
        TransportConfiguration    transportConfig = null;

		try
        {
            transportConfig =
                new TransportConfiguration ( outgoingMessageQueueSize, 
                                             incomingMessageQueueSize,
                                             isHttpTunnelingServerEnabled,
                                             isHighConcurrencyEnabled,
                                             isUseOswegoConcurrencyLibrary,
                                             isNioEnabled,
                                             bufferMaxNum,
                                             bufferMaxNumNio,
                                             useDirectBuffers,
                                             numDispatchers );
        }
        catch( Exception exception )
        {
            throw new IsengardException( "Failed to create transport layer configuration.",
                                         exception );
        }
        // Tests the tunneling flag as stored in transportConfig, so the port key is ignored, even
        // if unparsable, when tunneling resolved to false.
        initializeOverridingHttpTunnelingServerPort( transportConfig, properties );
        // Likewise skipped entirely when high concurrency resolved to false.
        initializeOverridingHighConcurrencyThreadPoolValues( transportConfig, properties );
        initializeOverridingABaseServerTransportExecutor( transportConfig, properties );
        initializeIsengardClientPOThreadPoolSize( transportConfig, properties );
        return transportConfig;
    }
    
    /**
     * With defaults on, an absent key gives 3000. With defaults off, an absent key reaches
     * Integer.parseInt as null, which throws, so it is reported as invalid with "null" in the
     * message. For example, "2500" parses to 2500, while "abc" becomes an IsengardException naming
     * the key and the raw text.
     */
    private int initializeOutgoingMessageQueueSize( Properties properties )
                    throws IsengardException
    {
        String outgoingMessageQueueSize = StringUtils.trim( properties.getProperty( kTransportOutgoingMessageQueueSize ) );
        
        int          queueSize        = 0;
        if( (outgoingMessageQueueSize == null) &&
            usingDefaultValues() )
        {
            queueSize = 3000; 
        }
        else
        {
            try
            {
                queueSize = Integer.parseInt( outgoingMessageQueueSize );
            }
            catch( Exception exception )
            {
                throw new IsengardException ( new StringBuffer ( "Invalid value for '" )
                                                        .append( kTransportOutgoingMessageQueueSize )
                                                        .append( "' property: " )
                                                        .append( outgoingMessageQueueSize )
                                                        .toString(),
                                                exception );
            }
        }

        return queueSize;
    }
    
    /**
     * Same pattern as the outgoing size, with a default of 100. Zero or negative values are not
     * rejected here.
     */
    private int initializeIncomingMessageQueueSize( Properties properties )
                    throws IsengardException
    {
        String incomingMessageQueueSize = StringUtils.trim( properties.getProperty( kTransportIncomingMessageQueueSize ) );
        
        int          queueSize        = 0;
        if( (incomingMessageQueueSize == null) &&
            usingDefaultValues() )
                    
        {   
            queueSize = 100; 
        }
        else
        {
            try
            {
                queueSize = Integer.parseInt( incomingMessageQueueSize );
            }
            catch( Exception exception )
            {
                throw new IsengardException ( new StringBuffer ( "Invalid value for '" )
                                                        .append( kTransportIncomingMessageQueueSize )
                                                        .append( "' property: " )
                                                        .append( incomingMessageQueueSize )
                                                        .toString(),
                                                exception );
            }            
        }
        
        return queueSize;
    }
    
    /**
     * Only a present key changes the port; an absent key leaves whatever port transportConfig
     * already holds. A value such as "80a" fails parseInt and is rethrown with the key and the raw
     * text.
     */
    private void initializeOverridingHttpTunnelingServerPort( TransportConfiguration transportConfig,
                                                              Properties properties )
    throws IsengardException
    {
        if( transportConfig.isHttpTunnelingServerEnabled() )
        {
            String tunnelingPort = StringUtils.trim( properties.getProperty( kTransportOverridingHttpTunnelingServerPort ) );
        
            if( tunnelingPort != null )
            {
                try
                {
                    int port = Integer.parseInt( tunnelingPort );
                    transportConfig.setHttpTunnelingServerPort( port );
                }
                catch( Exception exception )
                {                    
                    throw new IsengardException ( 
                                                new StringBuffer ( "Invalid value for '" )
                                                            .append ( kTransportOverridingHttpTunnelingServerPort )
                                                            .append ( "' property: " )
                                                            .append ( tunnelingPort )
                                                            .toString(),
                                                exception );
                }
            }
        }
    }
    
    /**
     * The four keys are independent. Present keys are parsed and set in the order max, min, queue,
     * keep-alive, and absent keys are skipped. The first unparsable key throws, leaving any
     * earlier setters already applied to transportConfig. No relation between min and max is
     * checked here.
     */
    private void initializeOverridingHighConcurrencyThreadPoolValues( TransportConfiguration transportConfig,
                                                                      Properties properties )
    throws IsengardException
    {
        if( transportConfig.isHighConcurrencyTransportEnabled() )
        {
            String poolMaxSize  = StringUtils.trim( properties.getProperty( kTransportOverridingHighConcurrencyThreadPoolMaxSize ) );
            
            if( poolMaxSize != null )
            {
                try
                {
                    int size  = Integer.parseInt( poolMaxSize );
                    transportConfig.setHighConcurrencyTransportPoolMaxSize( size );
                }
                catch( Exception exception )
                {                    
                    throw new IsengardException ( 
                                                new StringBuffer ( "Invalid value for '" )
                                                            .append ( kTransportOverridingHighConcurrencyThreadPoolMaxSize )
                                                            .append ( "' property: " )
                                                            .append ( poolMaxSize )
                                                            .toString(),
                                                exception );
                }
            }
            
            String poolMinSize  = StringUtils.trim( properties.getProperty( kTransportOverridingHighConcurrencyThreadPoolMinSize ) );
            
            if( poolMinSize != null )
            {
                try
                {
                    int size  = Integer.parseInt( poolMinSize );
                    transportConfig.setHighConcurrencyTransportPoolMinSize( size );
                }
                catch( Exception exception )
                {                    
                    throw new IsengardException ( 
                                                new StringBuffer ( "Invalid value for '" )
                                                            .append ( kTransportOverridingHighConcurrencyThreadPoolMinSize )
                                                            .append ( "' property: " )
                                                            .append ( poolMinSize )
                                                            .toString(),
                                                exception );
                }
            }
            
            String poolQueueSize  = StringUtils.trim( properties.getProperty( kTransportOverridingHighConcurrencyThreadPoolQueueSize ) );
            
            if( poolQueueSize != null )
            {
                try
                {
                    int size  = Integer.parseInt( poolQueueSize );
                    transportConfig.setHighConcurrencyTransportPoolQueueSize( size );
                }
                catch( Exception exception )
                {                    
                    throw new IsengardException ( 
                                                new StringBuffer ( "Invalid value for '" )
                                                            .append ( kTransportOverridingHighConcurrencyThreadPoolQueueSize )
                                                            .append ( "' property: " )
                                                            .append ( poolQueueSize )
                                                            .toString(),
                                                exception );
                }
            }
            
            String poolKeepAlive  = StringUtils.trim( properties.getProperty( kTransportOverridingHighConcurrencyThreadPoolKeepAlive ) );
            
            if( poolKeepAlive != null )
            {
                try
                {
                    int keepAlive  = Integer.parseInt( poolKeepAlive );
                    transportConfig.setHighConcurrencyTransportPoolKeepAlive( keepAlive );
                }
                catch( Exception exception )
                {                    
                    throw new IsengardException ( 
                                                new StringBuffer ( "Invalid value for '" )
                                                            .append ( kTransportOverridingHighConcurrencyThreadPoolKeepAlive )
                                                            .append ( "' property: " )
                                                            .append ( poolKeepAlive )
                                                            .toString(),
                                                exception );
                }
            }
            
        }
    }
    
    /**
     * Gives true only when the key is absent and defaults are on. Otherwise Boolean.valueOf
     * decides, and it is true only for "true" in any letter case. So an absent key with defaults
     * off, "yes" or "1" all give false rather than an error.
     */
    private boolean initializeIsHttpServerTunnelingEnabled( Properties properties )
    {
        boolean enableTunneling = false;
        
        String isHttpTunnelingServerEnabled  = StringUtils.trim( properties.getProperty( kTransportIsHttpTunnelingServerEnabled ) );
        if( (isHttpTunnelingServerEnabled == null) &&
            usingDefaultValues() )
        {
            enableTunneling = true;
        }
        else
        {
            enableTunneling = Boolean.valueOf( isHttpTunnelingServerEnabled ).booleanValue();
        }
        
        return enableTunneling;
    }
    
    /**
     * Same rule as tunneling: an absent key with defaults on gives true, and anything else goes
     * through Boolean.valueOf, so a misspelled value turns the feature off without complaint.
     */
    private boolean initializeIsHighConcurrencyEnabled( IndexedProperties properties )
    {
        boolean enableHighConcurrency = false;
        
        String isHighConcurrencyEnabled = StringUtils.trim( properties.getProperty( kTransportIsHighConcurrencyEnabled ) );
                
        if( (isHighConcurrencyEnabled == null) &&
            usingDefaultValues() )
        {
            enableHighConcurrency = true;
        }
        else
        {
            enableHighConcurrency = Boolean.valueOf( isHighConcurrencyEnabled ).booleanValue();
        }
        
        return enableHighConcurrency;
    }
    
    /**
     * Ignores the default flag: an absent key, or any value other than case-insensitive "true",
     * yields false.
     */
    private boolean initializeUseOswegoConcurrencyLibrary( IndexedProperties properties )
    {
        boolean useOswegoConcurrencyLibrary = false;
        
        String isUseOswegoConcurrencyLibrary = StringUtils.trim( properties.getProperty( kUseOswegoConcurrencyLibrary ) );
                
        if( isUseOswegoConcurrencyLibrary == null )
        {
        	useOswegoConcurrencyLibrary = false;
        }
        else
        {
            
            useOswegoConcurrencyLibrary = Boolean.valueOf( isUseOswegoConcurrencyLibrary ).booleanValue();
        }
        
        return useOswegoConcurrencyLibrary;
    }
    
    /**
     * An absent key means true regardless of the default flag, and a present value goes through
     * Boolean.valueOf. The result then passes through the Windows check, which can only turn it
     * off.
     */
    private boolean initializeIsNioEnabled( IndexedProperties properties )
    {
        boolean enableNio = false;
        
        String isNioEnabled = StringUtils.trim( properties.getProperty( kTransportIsNioEnabled ) );
        
        if( isNioEnabled == null )
        {
            enableNio = true;
        }
        else
        {
            enableNio = Boolean.valueOf( isNioEnabled ).booleanValue();
        }
        
        // On Windows, NIO is disabled when IPv6 is in use: either the
        // introscope.enterprisemanager.ipaddress value is an IPv6 address, or it is
        // not set and the local host resolves to an IPv6 address.
        enableNio = disableNewIOPropertyOnWindowsIPv6Systems( properties, enableNio );

        return enableNio;
    }
    
    private boolean disableNewIOPropertyOnWindowsIPv6Systems( IndexedProperties properties, boolean enableNio )
    {
        if( isWindowsOS() )
        {
            String ipValue = StringUtils.trim( properties.getProperty( kEnterpriseManagerBindAddress ) ); 
            
            boolean isIPV6Enabled = false;
            if( ipValue != null && ipValue.indexOf(':') != -1 )
            {
                isIPV6Enabled = true;
            }
            else if( ipValue == null && isIPv6EnabledSystem() )
            {
                //introscope.enterprisemanager.ipaddress is not set but the host has an IPv6 address
                isIPV6Enabled = true; 
            }
            
            if( isIPV6Enabled )
            {
                // Re-reads the raw key rather than trusting enableNio, so only the absent and
                // "true" cases are overridden. For example, "TRUE" on an IPv6 Windows host ends as
                // false.
                String value = StringUtils.trim(properties.getProperty(kTransportIsNioEnabled));
                if( value == null || value.equalsIgnoreCase("true") )
                {
                    enableNio = false; 
                }
            }
        }
        
        return enableNio;
    }
    
    /**
     * Looks for "windows" anywhere in the lower-cased os.name system property, so any OS name
     * containing that word in any case qualifies.
     */
    private boolean isWindowsOS()
    {
    	String osName = System.getProperty("os.name").toLowerCase();
    	if (osName.indexOf("windows") != -1) 
    	{
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Resolves the local host name to all of its addresses and returns true at the first
     * Inet6Address; a name that resolves only to IPv4 addresses gives false. If resolution throws
     * UnknownHostException, the host is treated as IPv6, which on Windows with the address key
     * absent turns NIO off.
     */
    private boolean isIPv6EnabledSystem()
    {
    	boolean isIPv6EnabledSystem = false;
    	try
        {
            InetAddress localMachine = InetAddress.getLocalHost();
            InetAddress[] address = InetAddress.getAllByName(localMachine.getHostName() );
            for( int index = 0; index < address.length; index++ ) 
            {
                if( address[index] instanceof Inet6Address) 
                {
                    isIPv6EnabledSystem = true;
                    return isIPv6EnabledSystem;
                }
            }
        } 
        catch(UnknownHostException e) 
        {
            isIPv6EnabledSystem = true;
        }
        return isIPv6EnabledSystem;
    }
    
    /**
     * An absent key gives 600 whatever the default flag is. An unparsable value is not wrapped:
     * Integer.valueOf throws NumberFormatException. Because this read happens before the try
     * block, that exception leaves the constructor unchanged.
     */
    private int initializeMaxNumInputBuffer( IndexedProperties properties )
    {        
        String prop = StringUtils.trim( properties.getProperty( kTransportMaxNumInputBuffer ) );
        
        int bufferMaxNum;
        if( prop == null )
        {
            bufferMaxNum = 600;
        }
        else
        {
            bufferMaxNum = Integer.valueOf( prop ).intValue();
        }
        
        return bufferMaxNum;
    }
    
    /**
     * Same as the plain buffer count but with a default of 4000, and bad input throws the same
     * unwrapped NumberFormatException.
     */
    private int initializeMaxNumInputBufferNio( IndexedProperties properties )
    {
        String prop = StringUtils.trim( properties.getProperty( kTransportMaxNumInputBufferNio ) );
        
        int bufferMaxNum;
        if( prop == null )
        {
            bufferMaxNum = 4000;
        }
        else
        {
            bufferMaxNum = Integer.valueOf( prop ).intValue();
        }
        
        return bufferMaxNum;
    }
    
    /**
     * An absent key gives false regardless of the default flag; only case-insensitive "true" turns
     * direct buffers on.
     */
    private boolean initializeUseDirectBuffers( IndexedProperties properties )
    {
        boolean useDirectBuffers = false;
        
        String prop = StringUtils.trim( properties.getProperty( kTransportUseDirectBuffers ) );
        
        if( prop == null )
        {
            useDirectBuffers = false;
        }
        else
        {
            useDirectBuffers = Boolean.valueOf( prop ).booleanValue();
        }
        
        return useDirectBuffers;
    }
    
    /**
     * An absent key gives 1 regardless of the default flag. An unparsable value is wrapped in an
     * IsengardException naming the key. Zero or negative counts are not rejected here.
     */
    private int initializeNumDispatchers( IndexedProperties properties )
                    throws IsengardException
    {
        int maxDispatchers = 0;
        
        String prop = StringUtils.trim( properties.getProperty( kTransportNumDispatchers ) );
        if( prop == null )
        {
            maxDispatchers = 1;
        }
        else
        {
            try
            {
                maxDispatchers = Integer.parseInt( prop );
            }
            catch( Exception exception )
            {
                throw new IsengardException ( new StringBuffer ( "Invalid value for '" )
                                                        .append( kTransportNumDispatchers )
                                                        .append( "' property: " )
                                                        .append( prop )
                                                        .toString(),
                	                            exception );
            }                
        }
        
        return maxDispatchers;
    }

    /**
     * Both branches give false for an absent key: with defaults on it is set directly, and with
     * defaults off Boolean.valueOf(null) returns false. Only case-insensitive "true" enables the
     * ordered executor. Unlike the tunneling and pool overrides, this setter is called in every
     * case.
     */
    private void initializeOverridingABaseServerTransportExecutor( TransportConfiguration transportConfig,
    															   IndexedProperties properties) 
    {
        boolean useOrderedExecutor = false;
    	
    	String transportShouldUseOrderedExceutor = StringUtils.trim( properties.getProperty( kTransportShouldUseOrderedExceutor ) );
        
        if( (transportShouldUseOrderedExceutor == null) &&
            usingDefaultValues() )
        {   
        	useOrderedExecutor = false; 
        }
        else
        {
            useOrderedExecutor = Boolean.valueOf( transportShouldUseOrderedExceutor ).booleanValue();
        }
        
        transportConfig.setTransportShouldUseOrderedExecutor( useOrderedExecutor );
    }
    
    /**
     * Never throws. An absent key gives 3 in either default mode: with defaults off,
     * parseInt(null) fails and the catch substitutes 3. Any unparsable value such as "three" also
     * becomes 3. A parsable value, even 0 or a negative one, is passed through unchecked.
     */
    private void initializeIsengardClientPOThreadPoolSize( TransportConfiguration transportConfig,
                                                           Properties properties )
    {
        String isengardClientPOThreadPoolSize = StringUtils.trim
                      ( properties.getProperty( kIsengardClientPOThreadPoolSize ) );

        int clientPOThreadPoolSize = 0;
        if( (isengardClientPOThreadPoolSize == null) &&
            usingDefaultValues() )
        {
            clientPOThreadPoolSize = 3;
        }
        else
        {
            try
            {
                clientPOThreadPoolSize = Integer.parseInt
                                                    ( isengardClientPOThreadPoolSize );
            }
            catch( Exception exception )
            {
                clientPOThreadPoolSize = 3;
            }
        }
        transportConfig.setIsengardClientPOThreadPoolSize( clientPOThreadPoolSize );
    }
    /**
     * The only reader of the flag fixed at construction.
     */
    private boolean usingDefaultValues()
    {
        return fUseDefaultValues;
    }
    
    /**
     * Used by the static removal method; Properties.remove simply returns null when the key is not
     * present.
     */
    private static void removePropertyEntry( String key, Properties properties )
    {
        properties.remove( key );
    }

}

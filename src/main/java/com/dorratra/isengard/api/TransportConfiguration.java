package com.dorratra.isengard.api;

import com.dorratra.isengard.util.parameter.CheckParameter;

/**
 * Defines the transport configuration.  This class encapsulates the
 * message queue sizes and the properties to enable/disable the Http
 * tunneling server and the high concurrency transport and to change
 * their behavior when enabled.
 */
public class TransportConfiguration {
    
    public static final boolean kDefaultUseOswegoConcurrencyLibrary = false;
    public static final boolean kDefaultIsNioEnabled = true;
    public static final int kDefaultMaxNumInputBuffer = 600;
    public static final int kDefaultMaxNumInputBufferNio = 4000;
    public static final boolean kDefaultUseDirectBuffers = false;
    public static final int kDefaultNumDispatchers = 1;
    public static final int kDefaultOutgoingMessageQueueSize = 3000;
    public static final int kDefaultIncomingMessageQueueSize = 100;
    /**
     * The value is in milliseconds: 120000 ms is two minutes.
     */
    public static final int kDefaultSocketTimeout = 120000; // 2mins
    public static final boolean kDefaultIsHttpTunnelingServerEnabled = true;
    public static final int kDefaultHttpTunnelingServerPort = 8081;
    public static final boolean kDefaultIsHighConcurrencyTransportEnabled = true;
    public static final int kDefaultHighConcurrencyTransportPoolMaxSize =
        5;
    public static final int kDefaultHighConcurrencyTransportPoolMinSize =
        5;
    public static final int kDefaultHighConcurrencyTransportPoolQueueSize =
        100;
    public static final int kDefaultHighConcurrencyTransportPoolKeepAlive =
        60000; // 60 seconds
    public static final int kDefaultIsengardClientPOThreadPoolSize = 3;
    public static final boolean kTransportShouldUseOrderedExecutor = false;
    /**
     * The non-final fields below can change through setters after construction. The final ones are
     * fixed by the constructor.
     */
    private int fOutgoingMessageQueueSize;
    private int fIncomingMessageQueueSize;
    private final boolean fIsHttpTunnelingServerEnabled;
    private final boolean fIsHighConcurrencyTransportEnabled;
    private final boolean fUseOswegoConcurrencyLibrary;
    private final boolean fIsNioEnabled;    
    private final int fBufferMaxNum;    
    private final int fBufferMaxNumNio;    
    private final boolean fUseDirectBuffers;    
    private final int fNumDispatchers;
    
    private int fHttpTunnelingServerPort;
    private int fHighConcurrencyTransportPoolMaxSize;
    private int fHighConcurrencyTransportPoolMinSize;
    private int fHighConcurrencyTransportPoolQueueSize;
    private int fHighConcurrencyTransportPoolKeepAlive;
    private int fSerializationMode;
    private int fSocketTimeout;
    
    /**
     * Starts at 3 through this initializer rather than the constructor, so every constructor path
     * gets the same starting value.
     */
    private int fIsengardClientPOThreadPoolSize = kDefaultIsengardClientPOThreadPoolSize;
    /**
     * Starts false, the Java default for boolean, and changes only through
     * setTransportShouldUseOrderedExecutor. It does not take part in equals or hashCode.
     */
    private boolean fTransportShouldUseOrderedExecutor;
    
    
    /**
    * Constructs a TransportConfiguration with default settings.
    */
    public TransportConfiguration() {
        // Chains through the eight-argument constructor. That constructor fills in the two buffer
        // maximums (600 and 4000) before the final constructor runs.
        this(kDefaultOutgoingMessageQueueSize,
             kDefaultIncomingMessageQueueSize,
             kDefaultIsHttpTunnelingServerEnabled,
             kDefaultIsHighConcurrencyTransportEnabled,
             kDefaultUseOswegoConcurrencyLibrary,
             kDefaultIsNioEnabled,
             kDefaultUseDirectBuffers,
             kDefaultNumDispatchers);
    }
        
    /**
     * Constructs a TransportConfiguration with the specified parameters.
     * @param outgoingMessageMaximum the maximum outgoing message queue size.
     * @param incomingMessageMaximum the maximum incoming message queue size.
     * @param isHttpTunnelingServerEnabled true to enable Http Tunneling
     * @param isHighConcurrencyTransportEnabled true to enable 
     * the High Concurrency Transport
     */
    public TransportConfiguration(int outgoingMessageMaximum, 
                                  int incomingMessageMaximum,
                                  boolean isHttpTunnelingServerEnabled,
                                  boolean isHighConcurrencyTransportEnabled) {
        // Keeps the Oswego, NIO, direct-buffer and dispatcher defaults, so NIO is enabled and one
        // dispatcher is used unless a longer constructor is called.
        this(outgoingMessageMaximum, incomingMessageMaximum,
             isHttpTunnelingServerEnabled,
             isHighConcurrencyTransportEnabled,
             kDefaultUseOswegoConcurrencyLibrary,
             kDefaultIsNioEnabled,
             kDefaultUseDirectBuffers,
             kDefaultNumDispatchers);
    }

    /**
     * Constructs a TransportConfiguration with the specified parameters.
     * @param outgoingMessageMaximum the maximum outgoing message queue size.
     * @param incomingMessageMaximum the maximum incoming message queue size.
     * @param isHttpTunnelingServerEnabled true to enable Http Tunneling
     * @param isHighConcurrencyTransportEnabled true to enable 
     * the High Concurrency Transport
     * @param useOswegoConcurrencyLibrary true to use the Oswego 
     * concurrent library with the High Concurrency Transport
     * @param isNioEnabled true to enable Nio
     */
    public TransportConfiguration(int outgoingMessageMaximum, 
                                  int incomingMessageMaximum,
                                  boolean isHttpTunnelingServerEnabled,
                                  boolean isHighConcurrencyTransportEnabled,
                                  boolean useOswegoConcurrencyLibrary,
                                  boolean isNioEnabled,
                                  boolean useDirectBuffers,
                                  int numDispatchers) {
        // Supplies kDefaultMaxNumInputBuffer and kDefaultMaxNumInputBufferNio. Callers can only
        // change the buffer maximums through the ten-argument constructor.
        this(outgoingMessageMaximum, incomingMessageMaximum,
             isHttpTunnelingServerEnabled,
             isHighConcurrencyTransportEnabled,
             useOswegoConcurrencyLibrary,
             isNioEnabled,
             kDefaultMaxNumInputBuffer,
             kDefaultMaxNumInputBufferNio,
             useDirectBuffers,
             numDispatchers);
    }

    /**
     * Constructs a TransportConfiguration with the specified parameters.
     * @param outgoingMessageMaximum the maximum outgoing message queue size.
     * @param incomingMessageMaximum the maximum incoming message queue size.
     * @param isHttpTunnelingServerEnabled true to enable Http Tunneling
     * @param isHighConcurrencyTransportEnabled true to enable 
     * the High Concurrency Transport
     * @param useOswegoConcurrencyLibrary true to use the Oswego 
     * concurrent library with the High Concurrency Transport
     */
    public TransportConfiguration(int outgoingMessageMaximum, 
                                  int incomingMessageMaximum,
                                  boolean isHttpTunnelingServerEnabled,
                                  boolean isHighConcurrencyTransportEnabled,
                                  boolean useOswegoConcurrencyLibrary,
                                  boolean isNioEnabled,
                                  int maxNumInputBuffer,
                                  int maxNumInputBufferNio,
                                  boolean useDirectBuffers,
                                  int numDispatchers) {       
        // All other constructors delegate here. Only the two queue sizes are validated; buffer
        // counts, dispatcher count and the flags are stored exactly as passed.
        super();                        
        CheckParameter.isPositive("Outgoing Message Queue Size", 
                                   outgoingMessageMaximum);
        CheckParameter.isPositive("Incoming Message Queue Size",
                                   incomingMessageMaximum);
        
        fOutgoingMessageQueueSize = outgoingMessageMaximum;
        fIncomingMessageQueueSize = incomingMessageMaximum;
        fIsHttpTunnelingServerEnabled = isHttpTunnelingServerEnabled;
        // Every constructor path starts with this same mode. Only setSerializationMode changes it,
        // and the mode takes part in equals and hashCode.
        fSerializationMode = 48;
        fIsHighConcurrencyTransportEnabled =
            isHighConcurrencyTransportEnabled;
        fUseOswegoConcurrencyLibrary = useOswegoConcurrencyLibrary;
        fIsNioEnabled = isNioEnabled;
        fBufferMaxNum = maxNumInputBuffer;
        fBufferMaxNumNio = maxNumInputBufferNio;
        fUseDirectBuffers = useDirectBuffers;
        fNumDispatchers = numDispatchers;
        // The timeout is always 120000 ms, because no constructor parameter or setter changes it.
        fSocketTimeout = kDefaultSocketTimeout;
        // Must run after the flag fields are set. When tunneling is disabled the port becomes -1,
        // and it stays -1 for the object's life, because the flag is final and
        // setHttpTunnelingServerPort refuses to run while it is false.
        initializeHttpTunnelingServerPort(isHttpTunnelingServerEnabled);
        // Same pattern for the four pool values. With the transport disabled they become -1 and
        // cannot be changed later, since every pool setter throws while the final flag is false.
        initializeHighConcurrencyTransportPool(isHighConcurrencyTransportEnabled);
    }
    
    public int getOutgoingMessageQueueSize() {
        return fOutgoingMessageQueueSize;
    }
    
    /**
     * Set the OutgoingMessageQueueSize
     * @param size 
     */
    public void setOutgoingMessageQueueSize(int size) {
        // Stores the size as given. The positivity check runs only in the constructor, so this
        // setter can put in zero or a negative value.
        fOutgoingMessageQueueSize = size;
    }
    
    public int getSocketTimeout() {
        return fSocketTimeout;
    }
    
    public int getIncomingMessageQueueSize() {
        return fIncomingMessageQueueSize;
    }
    
    /**
     * Set the IncomingMessageQueueSize
     * @param size 
     */
    public void setIncomingMessageQueueSize(int size) {
        // Stores the size as given, with no check, in the same way as the outgoing setter.
        fIncomingMessageQueueSize = size;
    }
    
    /**
     * Returns whether the high concurrency transport is enabled.
     * @return whether the high concurrency transport is enabled.
     */
    public boolean isHighConcurrencyTransportEnabled() {
        return fIsHighConcurrencyTransportEnabled;
    }
    
    /**
     * Sets the max size for the HighConcurrencyTransport thread pool.
     * @param size the max size for the HighConcurrencyTransport thread pool.
     * @throws IllegalStateException if the HighConcurrencyTransport is 
     * disabled.
     */
    public void setHighConcurrencyTransportPoolMaxSize(int size) {
        // The argument is validated before the enabled state, so a non-positive size fails on the
        // parameter check even when the transport is disabled.
        CheckParameter.isPositive("Thread Pool Max Size", size);
        if(!isHighConcurrencyTransportEnabled()) {
            throw new IllegalStateException(
             new StringBuffer("High concurrency transport must be enabled ")
                .append("to set the thread pool max size to: ")
                .append(size).toString());
        }
        fHighConcurrencyTransportPoolMaxSize = size;
    }
    
    /**
     * Returns the max size for the HighConcurrencyTransport thread pool.
     * @return the max size for the HighConcurrencyTransport thread pool.
     */
    public int getHighConcurrencyTransportPoolMaxSize() {
        return fHighConcurrencyTransportPoolMaxSize;
    }
    
    /**
     * Sets the min size for the HighConcurrencyTransport thread pool.
     * @param size the min size for the HighConcurrencyTransport thread pool.
     * @throws IllegalStateException if the HighConcurrencyTransport is 
     * disabled.
     */
    public void setHighConcurrencyTransportPoolMinSize(int size) {
        // Zero is accepted for the minimum, while the maximum must be positive. The two sizes are
        // checked independently of each other.
        CheckParameter.notNegative("Thread Pool Min Size", size);
        if(!isHighConcurrencyTransportEnabled()) {
            throw new IllegalStateException(
             new StringBuffer("High concurrency transport must be enabled ")
                .append("to set the thread pool min size to: ")
                .append(size).toString());
        }
        fHighConcurrencyTransportPoolMinSize = size;
    }
    
    /**
     * Returns the min size for the HighConcurrencyTransport thread pool.
     * @return the min size for the HighConcurrencyTransport thread pool.
     */
    public int getHighConcurrencyTransportPoolMinSize() {
        return fHighConcurrencyTransportPoolMinSize;
    }
    
    /**
     * Sets the queue size for the HighConcurrencyTransport thread pool.
     * @param size the queue size for the HighConcurrencyTransport thread pool.
     * @throws IllegalStateException if the HighConcurrencyTransport is 
     * disabled.
     */
    public void setHighConcurrencyTransportPoolQueueSize(int size) {
        // Zero is accepted, so a queue size of 0 can be stored when the transport is enabled.
        CheckParameter.notNegative("Thread Pool Queue Size", size);
        if(!isHighConcurrencyTransportEnabled()) {
            throw new IllegalStateException(
             new StringBuffer("High concurrency transport must be enabled ")
                .append("to set the thread pool queue size to: ")
                .append(size).toString());
        }
        fHighConcurrencyTransportPoolQueueSize = size;        
    }
    
    /**
     * Returns the queue size for the HighConcurrencyTransport thread pool.
     * @return the queue size for the HighConcurrencyTransport thread pool.
     */
    public int getHighConcurrencyTransportPoolQueueSize() {
        return fHighConcurrencyTransportPoolQueueSize;        
    }
    
    /**
     * Sets the keep alive time in milliseconds for the 
     * HighConcurrencyTransport thread pool.  
     * @param keepAlive the keep alive time in milliseconds for the 
     * HighConcurrencyTransport thread pool.
     * @throws IllegalStateException if the HighConcurrencyTransport is 
     * disabled.
     */
    public void setHighConcurrencyTransportPoolKeepAlive(int keepAlive) {
        // Only the enabled state is checked. Any int value, including zero or a negative one, is
        // stored as given.
        if(!isHighConcurrencyTransportEnabled()) {
            throw new IllegalStateException(
             new StringBuffer("High concurrency transport must be enabled ")
                .append("to set the thread keep alive time to: ")
                .append(keepAlive).toString());
        }
        fHighConcurrencyTransportPoolKeepAlive = keepAlive;        
    }
    
    /**
     * Returns the keep alive time in milliseconds for the 
     * HighConcurrencyTransport thread pool.  
     * @return the keep alive time in milliseconds for the 
     * HighConcurrencyTransport thread pool.
     */
    public int getHighConcurrencyTransportPoolKeepAlive() {
        return fHighConcurrencyTransportPoolKeepAlive;
    }    
    
    public boolean isHttpTunnelingServerEnabled() {
        return fIsHttpTunnelingServerEnabled;
    }
    
    public boolean isUseOswegoConcurrencyLibrary() {
        return fUseOswegoConcurrencyLibrary;
    }
    
    public boolean isNioEnabled() {
        return fIsNioEnabled;
    }
    
    /**
     * Returns the value fixed at construction. Only the ten-argument constructor lets callers
     * choose it; every other path gives 600.
     */
    public int getBufferMaxNum() {
        return fBufferMaxNum;
    }
    /**
     * Returns the value fixed at construction. Only the ten-argument constructor lets callers
     * choose it; every other path gives 4000.
     */
    public int getBufferMaxNumNio() {
        return fBufferMaxNumNio;
    }
    
    public boolean useDirectBuffers() {
        return fUseDirectBuffers;
    }
    
    public int getNumDispatchers() {
        return fNumDispatchers;
    }
    
    /**
     * Sets the port for the HttpTunnelingServer.
     * @param port the port for the HttpTunnelingServer.
     * @throws IllegalStateException if the HttpTunnelingServer is disabled.
     * @throws IllegalArgumentException if port is not within valid port range.
     */
    public void setHttpTunnelingServerPort(int port) {
        // The state check comes before the range check, so an out-of-range port on a disabled
        // server reports the state error.
        if(!isHttpTunnelingServerEnabled()) {
            throw new IllegalStateException(
             new StringBuffer("Http tunneling server must be enabled ")
                .append("to set the port to: ")
                .append(port).toString());
        }
        checkPortRange(port);
        fHttpTunnelingServerPort = port;
    }
    
    /**
     * Returns the port for the HttpTunnelingServer.
     * @return the port for the HttpTunnelingServer.
     */
    public int getHttpTunnelingServerPort() {
        return fHttpTunnelingServerPort;
    }
    
    /**
     * Sets the serialization mode for incoming messages.
     * @param mode the serialization mode for incoming messages.
     */
    public void setSerializationMode(int mode) {    
        fSerializationMode = mode;
    }
    
    /**
     * Returns the serialization mode for incoming messages.
     * @return the serialization mode for incoming messages.
     */
    public int getSerializationMode() {
        return fSerializationMode;
    }
        
    /**
     * Return true if this object is equal to the specified object, 
     * false otherwise.
     * @param o the object to be compared
     * @return true if this object is equal to the specified object, 
     * false otherwise.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        
        if (!(o instanceof TransportConfiguration)) {
            return false;
        }
        
        TransportConfiguration compareTo = (TransportConfiguration)o;
        
        // Two configurations are equal when these eleven values match. hashCode mixes exactly the
        // same values, so equal objects hash alike. Any field added here must also be added there,
        // and the reverse.
        if (getOutgoingMessageQueueSize() == 
                compareTo.getOutgoingMessageQueueSize() &&
            getIncomingMessageQueueSize() ==
                compareTo.getIncomingMessageQueueSize() &&
            getSerializationMode() == 
                compareTo.getSerializationMode() &&
            isHttpTunnelingServerEnabled() ==
                compareTo.isHttpTunnelingServerEnabled() &&
            getHttpTunnelingServerPort() ==
                compareTo.getHttpTunnelingServerPort() &&
            isHighConcurrencyTransportEnabled() ==
                compareTo.isHighConcurrencyTransportEnabled() &&
            getHighConcurrencyTransportPoolMaxSize() ==
                compareTo.getHighConcurrencyTransportPoolMaxSize() &&
            getHighConcurrencyTransportPoolMinSize() ==
                compareTo.getHighConcurrencyTransportPoolMinSize() &&
            getHighConcurrencyTransportPoolQueueSize() ==
                compareTo.getHighConcurrencyTransportPoolQueueSize() &&
            getHighConcurrencyTransportPoolKeepAlive() ==
                compareTo.getHighConcurrencyTransportPoolKeepAlive() &&
            getIsengardClientPOThreadPoolSize() == compareTo.getIsengardClientPOThreadPoolSize()) {
            return true;
        }
        
        return false;
    }

    /**
     * Returns a hash code for this object.
     * @return a hash code for this object.
     */
    public int hashCode() {
        // Standard 17/37 accumulation, left to wrap on int overflow. For example, with an outgoing
        // size of 3000 the first step gives 17*37+3000 = 3629. The next step multiplies that by 37
        // and adds the incoming size.
        int result = 17;
        result = 37 * result + getOutgoingMessageQueueSize();
        result = 37 * result + getIncomingMessageQueueSize();
        result = 37 * result + getSerializationMode();
        // true maps to 0 and false to 1. The mapping is arbitrary, but it must stay the same for
        // both flags and across runs so that equal objects keep equal hashes.
        result = 37 * result + (isHttpTunnelingServerEnabled() ? 0 : 1);
        // A disabled server contributes -1 here, so enabled and disabled configurations usually
        // hash apart even when the queue sizes match.
        result = 37 * result + getHttpTunnelingServerPort();
        result = 37 * result + (isHighConcurrencyTransportEnabled() ? 0 : 1);
        result = 37 * result + getHighConcurrencyTransportPoolMaxSize();
        result = 37 * result + getHighConcurrencyTransportPoolMinSize();
        result = 37 * result + getHighConcurrencyTransportPoolQueueSize();
        result = 37 * result + getHighConcurrencyTransportPoolKeepAlive();
        result = 37 * result + getIsengardClientPOThreadPoolSize();
        return result;
    }
    
    // checks if the value lies in the valid port range
    private void checkPortRange(int port) {
        // Accepts 1 through 65535 inclusive. 0 and negative values are rejected, which also means
        // the -1 "disabled" marker can never be set through the setter.
        if (port >= 1 && port <= 65535) {
            return;
        }

        throw new IllegalArgumentException(
            new StringBuffer("port out of range:").append(port).toString());                                 
    }
        
    // initializes the port for the http tunneling server, the value -1 denotes
    // that http tunneling is NOT required
    private void initializeHttpTunnelingServerPort(
            boolean isHttpTunnelingServerEnabled) {
        if (isHttpTunnelingServerEnabled) {
            fHttpTunnelingServerPort = kDefaultHttpTunnelingServerPort;
        } else {
            // -1 marks that there is no tunneling port. It lies outside the range accepted by
            // checkPortRange.
            fHttpTunnelingServerPort = -1;
        }
    }
    
    // initializes the properties for the HighConcurrencyTransportPool
    // the value of -1 denotes that the property does not apply
    // because the HighConcurrencyTransport is disabled.
    private void initializeHighConcurrencyTransportPool(
            boolean highConcurrencyTransportEnabled) {
        if(highConcurrencyTransportEnabled) {
            fHighConcurrencyTransportPoolMaxSize = 
                kDefaultHighConcurrencyTransportPoolMaxSize;
            fHighConcurrencyTransportPoolMinSize = 
                kDefaultHighConcurrencyTransportPoolMinSize;
            fHighConcurrencyTransportPoolQueueSize = 
                kDefaultHighConcurrencyTransportPoolQueueSize;
            fHighConcurrencyTransportPoolKeepAlive = 
                kDefaultHighConcurrencyTransportPoolKeepAlive;
        } else {
            // -1 marks each pool value as not applicable. It cannot be confused with a valid
            // setting, because the max size setter requires a positive value and the min and queue
            // setters reject negatives.
            fHighConcurrencyTransportPoolMaxSize = -1;
            fHighConcurrencyTransportPoolMinSize = -1;
            fHighConcurrencyTransportPoolQueueSize = -1;
            fHighConcurrencyTransportPoolKeepAlive = -1;
        }
    }
    
    /**
     * Gets the default configuration for a client, which disables the 
     * HttpTunnelingServer and the high concurrency transport.
     */
    public static TransportConfiguration getDefaultClientConfiguration() {
        // Both the tunneling server and the high concurrency transport are off, so the port and
        // all pool values are -1 for the life of the object.
        return new TransportConfiguration(kDefaultOutgoingMessageQueueSize,
                            kDefaultIncomingMessageQueueSize,
                            false, 
                            false);
    }
    
    /**
     * Gets the default configuration for a server, which enables 
     * the HttpTunnelingServer and the high concurrency transport.
     */
    public static TransportConfiguration getDefaultServerConfiguration() {
        // Both features are on, so the port starts at 8081, the pool starts at 5/5 threads with a
        // queue of 100 and a 60000 ms keep-alive, and all of these can be changed through the
        // setters.
        return new TransportConfiguration(kDefaultOutgoingMessageQueueSize,
                            kDefaultIncomingMessageQueueSize,
                            true, 
                            true);
    }
    
    /**
     * Gets the default configuration for a server, which disables 
     * the HttpTunnelingServer but enables the high concurrency transport.
     */
    public static TransportConfiguration getDefaultServerConfigurationNoHttpTunneling() {
        // Tunneling is off, so the port is fixed at -1, while the pool values take the defaults
        // and stay settable.
        return new TransportConfiguration(kDefaultOutgoingMessageQueueSize,
                                          kDefaultIncomingMessageQueueSize,
                                          false, 
                                          true);
    }

    public void setIsengardClientPOThreadPoolSize(int fIsengardClientPOThreadPoolSize) {
        // Stores the size as given, with no range check. The value takes part in equals and
        // hashCode, so changing it alters both.
        this.fIsengardClientPOThreadPoolSize = fIsengardClientPOThreadPoolSize;
    }

    public int getIsengardClientPOThreadPoolSize() {
        return fIsengardClientPOThreadPoolSize;
    }
    
    /**
     * Returns the same constant that initializes fIsengardClientPOThreadPoolSize, without
     * reference to any instance.
     */
    public static int getDefualtIsengardClientPOThreadPoolSize(){
        return kDefaultIsengardClientPOThreadPoolSize;
    }

    public void setTransportShouldUseOrderedExecutor(boolean fTransportShouldUseOrderedExecutor) {
        this.fTransportShouldUseOrderedExecutor = fTransportShouldUseOrderedExecutor;
    }

    public boolean transportShouldUseOrderedExecutor() {
        return fTransportShouldUseOrderedExecutor;
    }    
}

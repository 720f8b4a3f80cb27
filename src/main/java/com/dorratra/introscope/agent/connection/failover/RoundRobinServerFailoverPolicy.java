package com.dorratra.introscope.agent.connection.failover;

import com.dorratra.introscope.agent.connection.IServerFailoverPolicy;
import com.dorratra.introscope.spec.server.beans.loadbalancing.AdvancedReconnectInfo;
import com.dorratra.introscope.spec.server.beans.loadbalancing.ReconnectInfo;
import com.dorratra.isengard.api.ServerInstanceLocator;

public class RoundRobinServerFailoverPolicy implements IServerFailoverPolicy
{
	/**
	 * Last state of failover process was that we finished cycling the server list.
	 */
	public static final int kFinishedCycle = 1;

	/**
	 * The locators that we were hardcoded with to failover to.
	 */
	private final ServerInstanceLocator[] fServerInstanceLocators;
    
    /**
     * The primary server that came with the last accepted set of downloaded locators.
     */
    private ServerInstanceLocator fLastAuthortativeServer;
    
	/**
	 * The locators, if any, that the Manager downloaded for us to use for failover.
	 */
	private AdvancedReconnectInfo fDownloadedInstanceLocators;
    
    /**
     * The server last reported as not accepting new connections.
     */
    private ServerInstanceLocator fLastDisallowedServer;

	/**
	 * Iterator through the downloaded locators that we use during failover
	 */
	private volatile int fNextDownloadedLocatorToReturnIndex;
	
    /**
     * Whether to bounce back to the last authoritative server in case
     * it was set.  This is set to true on reset.
     */
    private volatile boolean fBounceBackToLastAuthoritativeServer = true;

	/**
	 * Iterator through the configured fallback locators
	 */
	private volatile int fNextLocatorToReturnIndex;
    
    /**
	 * Number of completed passes through the server lists
	 */ 
	private volatile int fCycleCount;
    
    /**
     * The number of connection attempt cycles, starting at 1.
     */
    private int fAttemptCount = 1;

    /**
     * Pause happens periodically after all the fall backs have been used without
     * success.
     */
	private volatile boolean fPauseOnNextConnection;

    /**
     * The amount of time between reconnects when there is only
     * one option for server. This value does not change per server.
     */
	private final int fReconnectDelayInSeconds;

	/**
	 * Pause after a full cycle through the server lists
	 */ 
	private final long fPauseBetweenCyclesInMillis;

	/**
	 * Interval between failback attempts
	 */ 
	private final int fFailbackRetryIntervalInSeconds;

	/**
	 * Index into the configured locator list of the current connection, or -1 if there is none.
	 */
	private volatile int fCurrentConnectionIndex = -1;

	/**
	 * A flag indicating whether connected this time or the immediate preceeding time.
	 */
	private boolean fPreviouslyConnected;
    
    
	/**
	 * Construct a failover policy with the specified properties
	 * @param serverInstanceLocators the list of server locators used in failover operation,
	 * expressed in execution preference order.
	 * @param pauseBetweenCyclesInMillis the time to pause between cycle attempts 
     * @param reconnectDelayInSeconds the number of seconds between reconnect attempts
     * when there is only one server
     * @param failbackRetryIntervalInSeconds the number of seconds between attempts to
     * return to the primary Manager.
	 */
	public RoundRobinServerFailoverPolicy( 
		ServerInstanceLocator[] serverInstanceLocators, 
		long pauseBetweenCyclesInMillis,
		int reconnectDelayInSeconds,
		int failbackRetryIntervalInSeconds
	)
	{
		fServerInstanceLocators = serverInstanceLocators;
		fPauseBetweenCyclesInMillis = pauseBetweenCyclesInMillis;
		fReconnectDelayInSeconds = reconnectDelayInSeconds;
		fFailbackRetryIntervalInSeconds = failbackRetryIntervalInSeconds;

		fPreviouslyConnected = false;
        
		reset();
	}
	
	public void resetFailoverCounters() {
		fCycleCount = 0;
        fNextDownloadedLocatorToReturnIndex = 0;
		fNextLocatorToReturnIndex = 0;
	}
    
    /*
     * (non-Javadoc)
     *
     * @see com.dorratra.introscope.agent.connection.IServerFailoverPolicy#getNextFailoverServer()
     */
    public ServerInstanceLocator getNextFailoverServer()
    {
        // Downloaded locators are tried first, but only while both the downloaded list and its
        // primary server are set; a null primary sends every call straight to the configured list.
        if( 
            null != fDownloadedInstanceLocators && 
            null != fLastAuthortativeServer &&            
            fNextDownloadedLocatorToReturnIndex < fDownloadedInstanceLocators.getNumConnections() 
        )
        {
            // The post-increment means each downloaded entry is handed out once per cycle, and
            // only reset() or a newer download sets the index back to 0.
            ReconnectInfo info = fDownloadedInstanceLocators.getConnection( fNextDownloadedLocatorToReturnIndex++ );
            // Only the host and port come from the downloaded entry; every other setting of the
            // locator is taken from the last authoritative server.
            ServerInstanceLocator nextServerLocator = ServerInstanceLocator.copyOf( info.getReconnectHost(), info.getReconnectPort(), fLastAuthortativeServer );
            return nextServerLocator;
        }
        else if ( fNextLocatorToReturnIndex < fServerInstanceLocators.length )
        {
            ServerInstanceLocator nextServerLocator = fServerInstanceLocators[ fNextLocatorToReturnIndex ];
            // Only configured locators update the current connection index; a server from the
            // downloaded list leaves it unchanged.
            fCurrentConnectionIndex = fNextLocatorToReturnIndex; 
            fNextLocatorToReturnIndex++;
            return nextServerLocator;
        }
        else
        {
            // Both lists are used up, so a null return ends the cycle. The cycle and attempt
            // counts go up, and the next getPauseForConnectionInMillis call returns the full pause
            // between cycles. The indexes are not reset here, so every later call also returns
            // null and counts another cycle until reset() or resetFailoverCounters() runs.
            fCycleCount++;
            fAttemptCount++;
            fPauseOnNextConnection = true;
        }
        
        return null;
    }
    
	public int getAttemptCount() {
		return fAttemptCount;
	}

	/*
     * (non-Javadoc)
     *
     * @see com.dorratra.introscope.agent.connection.IServerFailoverPolicy#getFailbackServer()
     */
    public ServerInstanceLocator getFailbackServer()
    {
        // Index 0 is taken as the primary, so this throws if the configured array is empty and
        // fails with a NullPointerException if it is null.
        return fServerInstanceLocators[0];
    }
    
    /*
     * (non-Javadoc)
     *
     * @see com.dorratra.introscope.agent.connection.IServerFailoverPolicy#setLastAvailableServer(com.dorratra.isengard.api.ServerInstanceLocator)
     */
    public void setLastAvailableServer( ServerInstanceLocator lastDisallowedServer )
    {
        fLastDisallowedServer = lastDisallowedServer;
    }
    
    /*
     * (non-Javadoc)
     *
     * @see com.dorratra.introscope.agent.connection.IServerFailoverPolicy#getLastAvailableServer()
     */
    public ServerInstanceLocator getLastAvailableServer()
    {
        return fLastDisallowedServer;
    }
    
	/**
	 * Reset the 'current server' index to the primary configured Manager.
	 */
	public void notifyOfSuccessfulFailbackConnection() {
		// Set before reset(), which does not touch this index, so the value stays at 0 after the
		// reset.
		fCurrentConnectionIndex = 0 ; // point to primary (assumed)
		reset();
	}

    /*
     * (non-Javadoc)
     *
     * @see com.dorratra.introscope.agent.connection.IServerFailoverPolicy#getPauseForConnectionInMillis()
     */
    public long getPauseForConnectionInMillis()
    {
    	long nextPause = 0;
        // The between-cycles pause takes priority and is used only once; clearing the flag means
        // the following call does not pause again.
        if (fPauseOnNextConnection)
        {
        	fPauseOnNextConnection = false;
			nextPause = fPauseBetweenCyclesInMillis;
        }
        else if ( fPreviouslyConnected && fServerInstanceLocators.length == 1 )
        {
        	// ensure that the 'target' is only attempted again at a certain interval 
        	nextPause = fReconnectDelayInSeconds * 1000;
        	// Cleared so the reconnect delay applies once after each loss of a connection, not on
        	// every retry.
        	fPreviouslyConnected = false;
        }
        return nextPause;
    }

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dorratra.introscope.agent.connection.IServerFailoverPolicy#failbackEnabled()
	 */
	public boolean failbackEnabled()
	{
		// Zero or a negative interval turns failback off.
		if ( fFailbackRetryIntervalInSeconds > 0 )
		{  
			return true;
		}
		return false;  
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dorratra.introscope.agent.connection.IServerFailoverPolicy#getFailbackRetryIntervalInSeconds()
	 */
	public int getFailbackRetryIntervalInSeconds()
	{
		return fFailbackRetryIntervalInSeconds;
	}

    /*
     * (non-Javadoc)
     *
     * @see com.dorratra.introscope.agent.connection.IServerFailoverPolicy#getCycleCount()
     */
    public int getCycleCount()
    {
        return fCycleCount;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dorratra.introscope.agent.connection.IServerFailoverPolicy#setCycleCount(int)
     */
    public void setCycleCount( int count )
    {
        fCycleCount = count;
    }

    /*
	 * (non-Javadoc)
	 *
	 * @see com.dorratra.introscope.agent.connection.IServerFailoverPolicy#notifyOfSuccessfulConnection()
	 */
	public void notifyOfSuccessfulConnection()
	{
		fPreviouslyConnected = true;
		// reset() sets all iteration indexes and the cycle count back to 0, so the next failover
		// starts again at the top of the lists. The attempt count is not cleared by reset().
		reset();
	}	

	/**
	 * Clears the 'current server' index.
	 */
	public void notifyOfConnectionFailure()
	{
		fCurrentConnectionIndex = -1;
	}

	/**
	 * Set the additional failover servers that were downloaded from the Manager without risking
	 * future overwriting with older downloaded values. 
	 */
	public boolean setAdditionalFailoverServers( ServerInstanceLocator primaryServer, AdvancedReconnectInfo extraServers )
	{
		// A download whose timestamp is strictly older than the stored one is rejected, and the
		// stored set is kept. Equal timestamps replace it. The first set is always accepted. A
		// null extraServers causes a NullPointerException once a set is stored.
		if( null != fDownloadedInstanceLocators && ( fDownloadedInstanceLocators.getTimestamp() > extraServers.getTimestamp() ) )
		{
			return false;
		}
        
		fLastAuthortativeServer = primaryServer;
		fDownloadedInstanceLocators = extraServers;
		// Iteration through the downloaded list starts over with the new set. The configured-list
		// index and the cycle count are left as they are.
		fNextDownloadedLocatorToReturnIndex = 0;		
        
		return true;
	}
    

	/**
	 * Return the downloaded failover server data for optional retry in future 
	 */
	public AdvancedReconnectInfo getAdditionalFailoverServers()
	{
		return fDownloadedInstanceLocators;
	}
    
    /*
     * (non-Javadoc)
     *
     * @see com.dorratra.introscope.agent.connection.IServerFailoverPolicy#getAuthoritativeServer()
     */
    public ServerInstanceLocator getAuthoritativeServer()
    {
        return fLastAuthortativeServer;
    }

	private void reset()
	{
		fNextLocatorToReturnIndex = 0;
		fNextDownloadedLocatorToReturnIndex = 0;
		fCycleCount = 0;
		fPauseOnNextConnection = false;
        // The bounce-back flag is reset here, but nothing shown reads it.
        fBounceBackToLastAuthoritativeServer = true;
	}
 
    /*
     * (non-Javadoc)
     *
     * @see com.dorratra.introscope.agent.connection.IServerFailoverPolicy#hasHardcodedFallbackServers()
     */
    public boolean hasHardcodedFallbackServers()
    {
        if ( fServerInstanceLocators == null )
        {
            return false;
        }
        // The first configured entry is the primary, so fallbacks exist only when there are two or
        // more entries.
        if( fServerInstanceLocators.length > 1 )
        {
            return true;
        }
        // returns false if there are no configured servers or if there's just one which
        // is the primary 
        return false;
    }

	public void setAttemptCount(int attemptCount) {
		fAttemptCount = attemptCount;
	}
    
    public int getServerCount() {
        if (fDownloadedInstanceLocators!= null && fServerInstanceLocators != null) {
            // In this case the count is downloaded entries plus configured entries plus one. For
            // example, 3 downloaded and 2 configured gives 6.
            return  fDownloadedInstanceLocators.getNumConnections() + fServerInstanceLocators.length + 1;
        } else if (fServerInstanceLocators != null) {
            return  fServerInstanceLocators.length;
        } else {
            return 0;
        }
    }
}

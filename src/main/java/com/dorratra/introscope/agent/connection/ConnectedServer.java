package com.dorratra.introscope.agent.connection;

import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * Represents a connected server.
 */
public class ConnectedServer
{
	/** IsengardClientConnection     */
	private IsengardClientConnection fIsengardConnection;
	
	/** the server failover policy              */
	private IServerFailoverPolicy             fServerFailoverPolicy;
	
  /** The current server locator   */
  private ServerInstanceLocator        fServerLocator;
	
  /**
   * Instantiate a connected server.
   */
  public ConnectedServer(IsengardClientConnection connection,
                         IServerFailoverPolicy serverFailoverPolicy,
                         ServerInstanceLocator serverLocator)
  {
    fIsengardConnection = connection;
    fServerFailoverPolicy = serverFailoverPolicy;
    fServerLocator = serverLocator;
  }

	/**
	 * Adds a bean of the given class to the Isengard connection.
	 * 
	 * @param theClass the bean's class
	 * @param theParameter the bean's parameter
	 * 
	 * @exception BeanActivationException if the bean could not be activated.
	 */
	public void addBean(Class theClass, Object theParameter) throws BeanActivationException
	{
		fIsengardConnection.addBean(theClass, theParameter);
	}
	
	/**
	 * Determines whether there is a connection established or not.
	 * 
	 * @return whether there is an established connection
	 */
	public boolean isConnected()
	{
		return fIsengardConnection.isConnected();
	}

  /**
   * Is connected to primary EM?
   *
   * @return <code><b>true</b></code> if connected to primary EM, <code><b>false</b></code> otherwise.
   */
  public boolean isConnectedToPrimaryEM()
  {
    // A disconnected server never counts as the primary EM.
    if (!isConnected()) {
      return false;
    }

    // The primary EM is the failover policy's failback server; it matches only when both host and
    // port are equal to the current locator.
    String primaryEMHostName = getFailoverPolicy().getFailbackServer().getHostName();
    int primaryEMPort = getFailoverPolicy().getFailbackServer().getPort();

    String currentEMHostName = getServerLocator().getHostName();
    int currentEMPort = getServerLocator().getPort();

    if (primaryEMHostName.equals(currentEMHostName) && (primaryEMPort == currentEMPort)) {
      return true;
    }

    return false;
  }

  /**
   * Returns the server locator.
   *
   * @return the server locator.
   */
  public ServerInstanceLocator getServerLocator()
  {
    return fServerLocator;
  }

  /**
   * Returns the failover EM information.
   *
   * @return the failover EM information.
   */
  private IServerFailoverPolicy getFailoverPolicy()
  {
    return fServerFailoverPolicy;
  }

  public PostOffice getPostOffice() {
    return this.fIsengardConnection.getPostOffice();
  }
  
  /**
   * Tears down the connection.
   */
	public void forceDisconnect()
	{
		// Closes the underlying connection; any reconnect or failover is left to the caller.
		fIsengardConnection.tearDownConnection();
	}
}

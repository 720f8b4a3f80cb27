package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.spec.server.beans.loadbalancing.AdvancedReconnectInfo;
import com.dorratra.isengard.api.ServerInstanceLocator;

/**
 * This interface allows clients to implement different policies for how to failover or
 * reconnect to a server when the connection is lost. Instances of this interface
 * are expected to keep track of how long the client has been trying to connect, how many
 * failures in a row, etc.  Note that implementing classes are <b>not</b> expected to be
 * thread safe, so users of this interface must protect against concurrent accesses.
 *
 */
public interface  IServerFailoverPolicy
{
  
  /**
   * <P>Called when connection management on the agent is restarted, and following
   * a failed connection cycle.
   * 
   * <P>The return value should be the next server the agent should try to connect to, or
   * null if the agent should stop trying to reconnect.</P>
   *
   * @return the next server the agent should try to connect to, or null if the agent should
   * stop trying to reconnect.
   */
  ServerInstanceLocator getNextFailoverServer();
  
  /**
   * The primary server that failback tasks probe and return to.
   */
  ServerInstanceLocator getFailbackServer();

  /**
   * Set the authoritative server. This is the server where the Agent attempts to download new failover server list.
   *
   * @param authoritativeServer the authoritative server.
   */
  boolean setAdditionalFailoverServers(final ServerInstanceLocator authoritativeServer, final AdvancedReconnectInfo connectionInfo);

  /**
   * Called after a successful failback connection to the primary EM.
   */
  void notifyOfSuccessfulFailbackConnection();
  
  /**
   * <P>Called during the process of reconnecting to a different server,
   * before any attempt to connect.</P>
   *
   * @return the number of milliseconds the ConnectionThread waits to try and connect
   * again to a server.
   */
  long getPauseForConnectionInMillis();

  /**
   * @return true if failback support is enabled in configuration.
   */
  boolean failbackEnabled();

  /**
   * @return a number of seconds for Agent how long should connect to failover server before it attempts to connect to primary server again
   * 
   */
  int getFailbackRetryIntervalInSeconds();

  /**
   * The counting of the cycle count helps in implementing something like: "after failing 5 servers going cycling in order
   * Z, Y, X, back to Z and fail on Z again?"  (count would be 3).
   * @return the current cycle count (number of times we've gone around the list of servers).
   */
  int getCycleCount();

  /**
   * Set the number of times we've gone around the list of servers.
   *
   * @param cycleCount the number of times we've gone around the list of servers.
   */
  void setCycleCount(final int cycleCount);
  
  /**
   * <p>
   * Returns if the policy has hard-coded fail-over servers set.
   * </p>
   *
   * @return if the policy has hard-coded fail-over servers set.
   */
  boolean hasHardcodedFallbackServers();
  
  /**
   * <P>Called when the agent has received successful authentication credentials
   * (in other words, the agent has successfully connected to the server).</P>
   */
  void notifyOfSuccessfulConnection();
  
  /**
   * Called to allow the callee to keep track of the number of times it failed to connect,
   * if it is so inclined.
   */
  void notifyOfConnectionFailure();

  AdvancedReconnectInfo getAdditionalFailoverServers();
  
  ServerInstanceLocator getAuthoritativeServer();

  /**
   * The most recent server that answered; preferred after the list is exhausted, or null if none.
   */
  void setLastAvailableServer(final ServerInstanceLocator serverLocator);

  ServerInstanceLocator getLastAvailableServer();
  
  /**
   * Restarts iteration at the primary server.
   */
  void resetFailoverCounters();
  
  /**
   * Attempt number used for log limits; reset to 1 after any server responds.
   */
  int getAttemptCount();

  void setAttemptCount(int c);
  
  /**
   * Number of servers in the list; used so the logging-stopped notice is given once per full pass.
   */
  int getServerCount();
}

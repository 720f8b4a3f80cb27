package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.spec.server.beans.loadbalancing.AdvancedReconnectInfo;
import com.dorratra.introscope.spec.server.beans.loadbalancing.NoCollectorAvailableException;
import com.dorratra.introscope.spec.server.beans.loadbalancing.ReconnectInfo;
import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.text.IStringLocalizer;

/**
 * A class to manage the initial connection to a management module, and the periodic data send.
 * Threads started from here have to catch and deal with all their exceptions, since
 * nothing else is set up on this thread. Appropriate feedback is put in the log so someone looking
 * at the log will know what happened.
 * <P>
 * The connection thread is responsible for calling the connection manager's
 * serverWentAway() when it detects a broken connection.
 *
 */
class ConnectionThread implements Runnable
{
  private static final Module sModule = new Module("ConnectionThread");
  private static final int kMaxMessageCount = 10;
  private final IsengardServerConnectionManager fServerConnectionManager;
  private final IServerFailoverPolicy fFailoverPolicy;
  private final IModuleFeedbackChannel fFeedback;
  private final IStringLocalizer fLocalizer;
  private boolean fLostConnection;
  private boolean fIsFailbackScheduled;

  private int fServerCount = 1;

  public ConnectionThread(final IsengardServerConnectionManager serverConnectionManager)
  {
    fServerConnectionManager = serverConnectionManager;
    fFailoverPolicy = serverConnectionManager.getFailoverPolicy();
    fFeedback = serverConnectionManager.getFeedbackChannel();
    fLocalizer = serverConnectionManager.getStringLocalizer();
    setLostConnection(false);
  }

  /**
   * Main thread for the connection process.
   */
  public void run()
  {
    boolean isFirstConnection = true;

    // Never returns: connect, send until the connection is lost or harvesting stops, report the
    // loss, then reconnect as a non-first connection.
    while(true)
    {
      connect(isFirstConnection);
      sendData();

      // Sending stopped, so notify the observers that the 'current' server went away.
      getServerConnectionManager().serverWentAway();
      // Cleared after the loss is reported so the next sendData() loop does not exit at once on a
      // stale flag.
      setLostConnection(false);
      isFirstConnection = false;
    }
  }

  public synchronized void setLostConnection(final boolean lost)
  {
    fLostConnection = lost;
  }

  public synchronized void setFailbackScheduled(final boolean isScheduled)
  {
    fIsFailbackScheduled = isScheduled;
  }

  /**
   * Pause between connection attempts for the given amount of time.
   *
   * @throws InterruptedException
   *         we're don't expect any interruptions on this thread, so we'll defer
   *         handling of such problems to callers.
   */
  private void pauseBetweenAttempts() throws InterruptedException
  {
    final long kSleepTime = getFailoverPolicy().getPauseForConnectionInMillis();
    if (kSleepTime != 0)
    {
      Thread.sleep(kSleepTime);
    }
  }

  /**
   * Attempt a connection according to the given connection attempt. For advanced fail-over,
   * use the method {@link #attemptAdvancedConnection(boolean)}.
   *
   * @return true when a connection has been successfully established; false, otherwise.
   */
  private boolean attemptConnection(final boolean isFirstConnectionAttempt)
  {
    final int kAttemptCount = getFailoverPolicy().getCycleCount();

    final ServerInstanceLocator kServerLocator = getFailoverPolicy().getNextFailoverServer();
    boolean success = false;

    /*
     * Note: In order to cut down on log spamming, we only log the failing a certain number of times.
     * When the max log count is reached, we post a message that the logging has stopped; after
     * that, no more messages will be outputted unless verbose logging is enabled.
     */
    final boolean kVerbose = getFeedbackChannel().isVerboseEnabled(sModule);
    // Logging is capped once the cycle count passes kMaxMessageCount, unless verbose logging is
    // on.
    final boolean kWillLogMessage = kVerbose || (kAttemptCount <= kMaxMessageCount);
    if(kWillLogMessage)
    {
      getFeedbackChannel().verbose(sModule,
        getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
          "Agent_Enterprise_Manager_Connection_Attempt_Message", kServerLocator.toString(), Integer.toString(kAttemptCount)));
    }

    ServerInstanceLocator currentServerLocator = kServerLocator;
    boolean isLBReconnect = false;
    try
    {
      do
      {
        ReconnectInfo reconnInfo;
        try 
        {
          // A non-null ReconnectInfo means the server redirected the agent; the loop retries the
          // new host and port marked as a load-balanced reconnect until a null result or an
          // exception.
          reconnInfo = getServerConnectionManager().connectInternal(currentServerLocator, isLBReconnect);
        }
        catch(NoCollectorAvailableException e) 
        {
         // Drops the session and rethrows, so the outer catch logs it and counts a connection
         // failure.
         getFeedbackChannel().info(sModule, getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_JIP_Protocol_No_Collector_Available_Message"));

          // We have an established connection with the EMs, but the EM can't assign any collectors, we'll disconnect till EM notifies
          getServerConnectionManager().serverWentAway();
          setLostConnection(false);
          throw e; // this will cause the failover action
        }
        
        if (reconnInfo == null)
        {
          // Successful connection
          
          getFailoverPolicy().notifyOfSuccessfulConnection(); // need to notify policy that reconnection completed successfully
          
          if (getFailoverPolicy().failbackEnabled() && !isFailbackScheduled())
          {
            getFailoverPolicy().getFailbackServer();
            getFeedbackChannel().info(sModule,
              getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                "Agent_Enterprise_Manager_Failback_Attempt_Begin_Message",
                Integer.toString(getFailoverPolicy().getFailbackRetryIntervalInSeconds())));
            // TODO Get rid of this agent dependency
            final IntervalHeartbeat configHeartbeat = AgentShim.getAgent().IAgent_getConfigHeartbeat();
            final FailbackTask failbackTask = new FailbackTask(getFailoverPolicy(), this, getServerConnectionManager(), configHeartbeat);
            failbackTask.scheduleFailbackAttempts();
          } 
          
          success = true;
          break; // success - break infinite loop
        } 
        else
        {
          // reconnect host/port was returned and we are redirected, continue with the loop
          // Connected, but reconnect info returned something.
          getServerConnectionManager().serverWentAway();
          setLostConnection(false);

          final ServerInstanceLocator kOldServerLocator = currentServerLocator;
          currentServerLocator = ServerInstanceLocator.copyOf(reconnInfo.getReconnectHost(),
            reconnInfo.getReconnectPort(), currentServerLocator);
          // log just reconnection attempt with new server parameters
          // reconnect info was returned
          getFeedbackChannel().info(sModule, getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
            "Agent_Enterprise_Manager_Connection_Redirected_Message", currentServerLocator.toString(),
            kOldServerLocator.toString()));
  
          isLBReconnect = true;   
        }
      } while (true);
    }
    catch (final Throwable t)
    {
      if (kWillLogMessage)
      {
        //Connection failed.
        final String kProtocolFailedMessage = isFirstConnectionAttempt ? "Agent_JIP_Protocol_Connect_Failed_Message"
          : "Agent_JIP_Protocol_Reconnect_Failed_Message";
        
        getFeedbackChannel().warn(sModule, getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
              kProtocolFailedMessage, currentServerLocator.toString(), Integer.toString(kAttemptCount)));
      }

      if (!kVerbose && (kAttemptCount == kMaxMessageCount))
      {
        final String kLoggingStoppedMessage = isFirstConnectionAttempt ? "Agent_JIP_Protocol_Connect_Logging_Stopped_Message"
          : "Agent_JIP_Protocol_Reconnect_Logging_Stopped_Message";
        getFeedbackChannel().info(sModule, getStringLocalizer().IStringLocalizer_getLocalizedString(kLoggingStoppedMessage));
      }
      
      getFeedbackChannel().debug(t);

      getFailoverPolicy().notifyOfConnectionFailure();
    }

    return success;
  }

  /**
   * The advanced fail-over version of the method {@link #attemptConnection(boolean)}. The main difference
   * between the two versions is that this method implements the fail-back capability.
   *
   * @return true when a connection has been successfully established; false, otherwise.
   */
  private boolean attemptAdvancedConnection(final boolean isFirstConnectionAttempt)
  {
    boolean success = false;
    ServerInstanceLocator serverLocator = fFailoverPolicy.getNextFailoverServer();
    int cycleCount = fFailoverPolicy.getCycleCount();
    final int kAttemptCount = fFailoverPolicy.getAttemptCount();
    final boolean kVerbose = getFeedbackChannel().isVerboseEnabled(sModule);
    final boolean kWillLogMessage = kVerbose || (kAttemptCount <= kMaxMessageCount);

    // A null server means the list was exhausted; counters are reset and the last server that
    // answered is tried first, falling back to the head of the list with the cycle count cleared.
    if (serverLocator == null)
    {
      // pause between attempting to connect to the next server as configured
      try
      {
        if (!fFailoverPolicy.failbackEnabled())
        {
          pauseBetweenAttempts(); // pause doesn't make sense if it is a failover connection
        }
      }
      catch (final InterruptedException ie)
      {
        getFeedbackChannel().trace(sModule, "ConnectionThread interrupted while pausing between connection attempts");
      }
      
      if (cycleCount == 1 && fFailoverPolicy.failbackEnabled())
      {
        if (kWillLogMessage)
        {
          getFeedbackChannel().info(sModule, getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
            "Agent_Enterprise_Manager_Failback_Attempt_Begin_Message",
            Integer.toString(getFailoverPolicy().getFailbackRetryIntervalInSeconds())));
        }
        
        try 
        {
          // Seconds are multiplied as an int before widening, so very large intervals overflow
          // before reaching sleep().
          Thread.sleep(getFailoverPolicy().getFailbackRetryIntervalInSeconds() * 1000);
        }
        catch (final InterruptedException ie)
        {
          // ignored
        }
      }
      fFailoverPolicy.resetFailoverCounters(); // back to primary EM
      serverLocator = fFailoverPolicy.getLastAvailableServer();
      if (serverLocator == null)
      {
        cycleCount = 0;
        serverLocator = fFailoverPolicy.getNextFailoverServer();
      }
    }
    
    if (kWillLogMessage)
    {
      getFeedbackChannel().verbose(sModule,
        getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
          "Agent_Enterprise_Manager_Connection_Attempt_Message", serverLocator.toString(), Integer.toString(kAttemptCount)));
    }

    try
    { 
      // after a whole failover cycle, wait for the failback retry interval before trying to connect again.
      if (cycleCount == 1 && fFailoverPolicy.failbackEnabled())
      {
        getFeedbackChannel().info(sModule, getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
          "Agent_Enterprise_Manager_Failback_Attempt_Begin_Message",
          Integer.toString(getFailoverPolicy().getFailbackRetryIntervalInSeconds())));
        // The same failback wait can run again here if it already ran in the null-server branch
        // above, doubling the delay.
        Thread.sleep(getFailoverPolicy().getFailbackRetryIntervalInSeconds() * 1000);
      }
      final AdvancedReconnectInfo reconnInfo = getServerConnectionManager().connectInternalAdvanced(serverLocator,
        fFailoverPolicy.hasHardcodedFallbackServers());
      getFeedbackChannel().info(sModule, "New list " + reconnInfo + " downloaded from " + serverLocator);
      fFailoverPolicy.setAttemptCount(1);
      if (fFailoverPolicy.setAdditionalFailoverServers(serverLocator, reconnInfo))
      {
        getFeedbackChannel().info("New list accepted");
        if (reconnInfo.getNumConnections() > 0)
        {
          // A newly accepted list with at least one connection restarts from the primary, so the
          // cycle count is cleared.
          cycleCount = 0; // successful new list download means go to primary EM
        }
      }
      final boolean kAllowSend = reconnInfo.getAllowSend();
      fFailoverPolicy.setLastAvailableServer(serverLocator);
      
      // The session is dropped when the server disallows sending, unless this is the first cycle
      // with failback disabled; then it is kept in disallowed mode. With kAllowSend false,
      // cycleCount 1 and failback off, the connection is kept; with failback on, it is always
      // dropped.
      if (!(kAllowSend || (cycleCount == 1)) || (!kAllowSend && fFailoverPolicy.failbackEnabled()))
      {
        getServerConnectionManager().serverWentAway();
        setLostConnection(false);
      }
      else
      {
        fFailoverPolicy.notifyOfSuccessfulConnection(); // need to notify policy that reconnection completed successfully
        if (kAllowSend)
        {
          getFeedbackChannel().info(sModule, "Connected to " + serverLocator + " in allowed mode.");
        }
        else
        {
          // Forces the next connect() pass to see cycle count 1, which triggers the failback wait
          // before the next attempt.
          fFailoverPolicy.setCycleCount(1); // go straight to failback in the next cycle
          getFeedbackChannel().info(sModule, "Connected to " + serverLocator + " in disallowed mode.");
        }
        success = true;
      }
    }
    catch (final Throwable t)
    {
      if (kWillLogMessage)
      {
        //Connection failed.
        final String kProtocolFailedMessage = isFirstConnectionAttempt ? "Agent_JIP_Protocol_Connect_Failed_Message"
          : "Agent_JIP_Protocol_Reconnect_Failed_Message";
        
        getFeedbackChannel().warn(sModule, getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
              kProtocolFailedMessage, serverLocator.toString(), Integer.toString(kAttemptCount)));
      }

      // The stop-logging notice is printed only once per full server list: fServerCount advances
      // each time a server reaches the message cap, and the notice fires when it equals the
      // policy's server count.
      if (!kVerbose && (kAttemptCount == kMaxMessageCount))
      {
        if (fServerCount == fFailoverPolicy.getServerCount())
        {
          final String kLoggingStoppedMessage = isFirstConnectionAttempt ? "Agent_JIP_Protocol_Connect_Logging_Stopped_Message"
            : "Agent_JIP_Protocol_Reconnect_Logging_Stopped_Message";
          getFeedbackChannel().info(sModule, getStringLocalizer().IStringLocalizer_getLocalizedString(kLoggingStoppedMessage));
        }
        ++fServerCount;
      }
      getFeedbackChannel().debug(t);

      fFailoverPolicy.notifyOfConnectionFailure();
      // Restores the cycle count, which may have been cleared locally, after a failed attempt.
      fFailoverPolicy.setCycleCount(cycleCount);
    }
    
    return success;
  }

  /**
   * Failback to the primary EM after failing over to the additional secondary EMs
   * 
   * @throws AgentNotAvailableException if the agent's config heartbeat can't be obtained
   */
  private void scheduleFailbackAttempts() throws AgentNotAvailableException
  {
    fFailoverPolicy.notifyOfSuccessfulConnection(); // need to notify policy that reconnection completed successfully
    
    // Only schedule a task to try to failback to the primary EM, if it is enabled in the failover policy.
    // An interval heart beat task is scheduled here and only when there is a successful connection to the primary EM will the 
    // task be stopped and the flag fLostConnection will be set to true, therefore disconnecting from the failover EMs.
    if (fFailoverPolicy.failbackEnabled() && !isFailbackScheduled())
    {
      fFailoverPolicy.getFailbackServer();
      getFeedbackChannel().info(sModule, getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
          "Agent_Enterprise_Manager_Failback_Attempt_Begin_Message", Integer.toString(getFailoverPolicy()
            .getFailbackRetryIntervalInSeconds())));
      final IntervalHeartbeat configHeartbeat = AgentShim.getAgent().IAgent_getConfigHeartbeat();
      final FailbackTask failbackTask = new FailbackTask(fFailoverPolicy, this, getServerConnectionManager(), configHeartbeat);
      failbackTask.scheduleFailbackAttempts();
    }
  }

  /**
   * Attempt to connect to a server, according to the server redirection and connection
   * retry policies (implemented by the IServerFailoverPolicy).
   * @param isFirstConnectionAttempt is this the first time the failover manager has
   * tried to connect?
   */
  private void connect(final boolean isFirstConnectionAttempt)
  {
    boolean success = false;
    
    // Loops until a connection is accepted; any Throwable is logged at debug level and the attempt
    // repeats, so this thread never dies on a connection error.
    while (!success)
    {
      try
      {
        final int kPreviousCycleCount = getFailoverPolicy().getCycleCount();
        
        // pause between attempting to connect to the next server as configured
        try
        {
          if (!fFailoverPolicy.failbackEnabled())
          {
            pauseBetweenAttempts(); // pause doesn't make sense if it is a failover connection
          }
        }
        catch (final InterruptedException ie)
        {
          getFeedbackChannel().trace(sModule, "ConnectionThread interrupted while pausing between connection attempts");
        }

        success = attemptAdvancedConnection(isFirstConnectionAttempt);
        final int kNewCycleCount = getFailoverPolicy().getCycleCount();
        // A cycle count of 1 after a failed attempt marks a completed pass over the server list;
        // observers are told, then the earlier count is restored so the value does not stay at 1
        // for the next round. A connection accepted in disallowed mode keeps its count of 1.
        if (!success && kNewCycleCount == 1)
        {
          getServerConnectionManager().tellObserversAboutFailedConnectionCycle(kNewCycleCount);
          getFailoverPolicy().setCycleCount(kPreviousCycleCount);
        }
      }
      catch (final Throwable t)
      {
        getFeedbackChannel().debug(sModule, "ConnectionThread caught throwable while attempting a server connection");
      }
    }
  }

  /**
   * Attempt to send data to the MOM.
   */
  private void sendData()
  {
    try
    {
      boolean active = true;

      while (active && !lostConnection())
      {
        final long kStartTime = MasterClock.currentTimeMillis();
        active = getServerConnectionManager().harvest();

        if (!lostConnection())
        {
          long remaining = getServerConnectionManager().getAgentHarvestTimeMillis()
            - (MasterClock.currentTimeMillis() - kStartTime);

          // The sleep is clamped to 1..harvest period: a harvest that overran still sleeps 1 ms,
          // and a backwards clock cannot yield a sleep longer than one period.
          if (remaining < 1)
          {
            remaining = 1;
          }
          else if (remaining > getServerConnectionManager().getAgentHarvestTimeMillis())
          {
            remaining = getServerConnectionManager().getAgentHarvestTimeMillis();
          }

          Thread.sleep(remaining);
        }
      }
    }
    catch (final Throwable t)
    {
      getFeedbackChannel().debug(sModule, "ConnectionThread caught throwable while sending data", t);
    }
  }
  
  private synchronized boolean isFailbackScheduled()
  {
    return this.fIsFailbackScheduled;
  }

  private synchronized boolean lostConnection()
  {
    return fLostConnection;
  }
  
  private IsengardServerConnectionManager getServerConnectionManager()
  {
    return fServerConnectionManager;
  }
  
  private IServerFailoverPolicy getFailoverPolicy()
  {
    return fFailoverPolicy;
  }
  
  private IModuleFeedbackChannel getFeedbackChannel()
  {
    return fFeedback;
  }
  
  private IStringLocalizer getStringLocalizer()
  {
    return fLocalizer;
  }
  
}

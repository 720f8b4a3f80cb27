package com.dorratra.introscope.agent.connection;

import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.text.IStringLocalizer;

import java.io.IOException;
import java.net.Socket;

/**
 * The goal of this class is to maintain heart beat communication with Primary (or failed-back) EM.
 * 
 */
class FailbackTask implements ITimestampedRunnable
{
  private static Module sModule = new Module("Failback Task");
  
  private final IServerFailoverPolicy fFailoverPolicy;
  private final ConnectionThread fConnectionThread;
  private final IsengardServerConnectionManager fConnectionManager;
  private final IntervalHeartbeat fHeartbeat;

  private final IModuleFeedbackChannel fFeedback;
  private final IStringLocalizer fLocalizer;
  private IRegisteredBehavior fHandle;
  /**
   * Static, so the log cap is shared by all instances and only reset by a successful failback.
   */
  private static int attemptCounter = 0;
  private static final int kMaxAttempt = 10;
  
  public FailbackTask(final IServerFailoverPolicy policy, final ConnectionThread connectionThread,
    final IsengardServerConnectionManager connectionManager, final IntervalHeartbeat configHeartbeat)
  {
    fFailoverPolicy = policy;
    fConnectionThread = connectionThread;
    fConnectionManager = connectionManager;
    fHeartbeat = configHeartbeat;
    fFeedback = connectionManager.getFeedbackChannel();
    fLocalizer = connectionManager.getStringLocalizer();
  }
  
  /**
   * Schedule a heart beat task to be run at specific intervals to check the connectivity to the primary EM
   */
  public void scheduleFailbackAttempts()
  {
    // Set before registering so attempts in progress do not schedule a second task.
    fConnectionThread.setFailbackScheduled(true);
    final long kIntervalInMilliSeconds = fFailoverPolicy.getFailbackRetryIntervalInSeconds() * 1000;
    setHandle(fHeartbeat.addBehavior(this, "Failback Task", true, kIntervalInMilliSeconds, false));
  }

  /*
   * It is important that this method gets called on a regular basis for failback to work properly. The interval for 
   * scheduling this heart beat job determines the delay in failing back to the primary EM after it becomes available
   */
  public void ITimestampedRunnable_execute(final long timestamp)
  {
    // Runs may arrive before the handle from addBehavior() is stored; those are ignored.
    if (!isHandleSet())
    {
      return;
    }
    
    // Availability is only a plain TCP connect that is closed immediately; no protocol exchange
    // takes place.
    if(isPrimaryEMAvailable(fFailoverPolicy.getFailbackServer()))
    {
      // Regains a connection with Primary EM - Start observing the connectionManager for any notifications
      fConnectionManager.addConnectionObserver(new FailbackStateNotification(fConnectionManager));
      
      fFailoverPolicy.notifyOfSuccessfulFailbackConnection(); // notify the failover policy that a successful connection with primary EM is established
      fConnectionThread.setFailbackScheduled(false);
      
      // Setting the lost flag makes sendData() exit, so the connection thread drops the failover
      // server and reconnects.
      disconnectFromFailoverEM(); // stop the failover connection and failback to the primary EM
      fHeartbeat.removeBehavior(getHandle());
      attemptCounter = 0; //reset the counter
    }
    else
    {
      //limit the number of error messages flooding in the log for the same server
      if (++ attemptCounter <= kMaxAttempt)
      {
        fFeedback.info(sModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString("Agent_JIP_Protocol_Reconnect_Failed_Message",
          fFailoverPolicy.getFailbackServer().toString(), Integer.toString(attemptCounter)));
        if (attemptCounter == kMaxAttempt)
        {
          fFeedback.info(sModule, fLocalizer.IStringLocalizer_getLocalizedString("Agent_JIP_Protocol_Reconnect_Logging_Stopped_Message"));
        }
      }
    }
  }

  private boolean isPrimaryEMAvailable(final ServerInstanceLocator serverLocator)
  {
    boolean available = false;
    
    Socket socket = null;
    try
    {
      socket = new Socket(serverLocator.getHostName(), serverLocator.getPort());
      available = true;
      fFeedback.info(sModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString("Agent_Enterprise_Manager_Failback_Connection_Established_Message",
        serverLocator.toString()));
    }
    catch (final Exception e)
    {
      if (fFeedback.isTraceEnabled(sModule))
      {
        fFeedback.trace(sModule, "Primary EM not available: " + serverLocator);
      }
    }
    finally
    {
      closeSocket(socket);
    }
    
    return available;
  }

  private void disconnectFromFailoverEM()
  {
    //force a connection failure and then try to re-establish a new connection with the primary EM
    fConnectionThread.setLostConnection(true);
  }
  
  private void closeSocket(final Socket socket)
  {
    try
    {
      if(socket != null)
      {
        socket.close();
      }
    }
    catch (final IOException e)
    {
      // Suppress exception thrown on close()
    }
  }
 
  private synchronized boolean isHandleSet()
  {
    if(getHandle() != null)
    {
      return true;
    }
    return false;
  }
  
  private synchronized IRegisteredBehavior getHandle()
  {
    return this.fHandle;
  }
  
  private synchronized void setHandle(final IRegisteredBehavior handle)
  {
    this.fHandle = handle;
  }
  
  /**
   * This class is responsible for handling various failback notifications.
   */
  private static class FailbackStateNotification implements IServerConnectionNotification
  {
    private final IsengardServerConnectionManager fConnectionManager;
    private final IModuleFeedbackChannel fFeedback;
    private final ServerInstanceLocator fPrimaryEM;
    private final ServerInstanceLocator fFailoverEM;
    private final IStringLocalizer fLocalizer;
    
    public FailbackStateNotification(IsengardServerConnectionManager connectionManager)
    {
      this.fConnectionManager = connectionManager;
      this.fPrimaryEM = connectionManager.getFailoverPolicy().getFailbackServer();
      // Captured at creation, while still on the failover server, so connectionDown() names the
      // server being left.
      this.fFailoverEM = connectionManager.getCurrentServer();
      this.fFeedback = connectionManager.getFeedbackChannel();
      this.fLocalizer = connectionManager.getStringLocalizer();
    }
    
    public void connectionUp()
    {
      // Log a successful failback if the agent is now connected to the primary EM.
      try
      {
        if(fConnectionManager.isConnectedToPrimaryEM())
        {
          fFeedback.info(sModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString("Agent_Enterprise_Manager_Failback_Successful_Message", fPrimaryEM.toString()));
          }
      }
     finally //make sure each time after the failback attempt, the FailbackStateNotification instance is removed from the observer list of the connection manager
     {
       // Removed on every connectionUp(), whether or not the primary was reached, so each observer
       // handles at most one reconnect.
       fConnectionManager.removeConnectionObserver(this);
     }
    }
    
    public void connectionDown()
    {
      // Connection with the manager has gone down
      // Attempt to log a disconnect message from the correct server but defer to the notification handler for actual disconnect
      fFeedback.info(sModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString("Agent_Enterprise_Manager_Failback_Cleanly_Disconnected_Message", fFailoverEM.toString()));
    }
    
  }

}

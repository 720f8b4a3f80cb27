/*
 * Keeps an agent connected to a server through an Isengard client connection and carries its data
 * there. A separate connection thread drives connectInternal or connectInternalAdvanced. Each
 * opens the transport, asks the server's load balancer whether to go elsewhere, registers the
 * agent through a handshake that creates an agent bridge service, and then notifies listeners and
 * observers. Timeslices, transactions, renames and status changes become commands on a reporting
 * queue that harvest drains. Server-bound commands go on a command queue, bound to the bridge or
 * app-map service current when they were queued. Metrics and transactions whose names start with
 * the bridge routing prefix are split off and sent through separately registered named agent
 * bridges. Shared state is guarded three ways: fConnectedServer and the listener lists by the
 * instance lock, fShouldSendData by being volatile, and the named-bridge map by its own monitor.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.agent.AgentAdapter;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.ConcurrentAgentMetricPool;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.beans.autotracing.AutoTracingTriggerServiceBean;
import com.dorratra.introscope.agent.enterprise.IServerConnectionManager;
import com.dorratra.introscope.agent.enterprise.IServerConnectionObserver;
import com.dorratra.introscope.agent.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.introscope.spec.server.beans.agent.IAgentManager;
import com.dorratra.introscope.spec.server.beans.agent.IAppMapAgentService;
import com.dorratra.introscope.spec.server.beans.agent.IAsyncAgentControlChannel;
import com.dorratra.introscope.spec.server.beans.loadbalancing.AdvancedReconnectInfo;
import com.dorratra.introscope.spec.server.beans.loadbalancing.ILoadBalancer;
import com.dorratra.introscope.spec.server.beans.loadbalancing.ILoadBalancerNotificationListener;
import com.dorratra.introscope.spec.server.beans.loadbalancing.LoadBalancerNotificationCallback;
import com.dorratra.introscope.spec.server.beans.loadbalancing.NoCollectorAvailableException;
import com.dorratra.introscope.spec.server.beans.loadbalancing.ReconnectInfo;
import com.dorratra.introscope.spec.server.beans.loadbalancing.WaitException;
import com.dorratra.introscope.spec.server.beans.properties.IPropertyService;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.KTransactionTraceConstants;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.blame.BlameStackToCalledMetricConverter;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.api.IIsengardClient;
import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.pipe.AAsyncMessagePipeEndpoint;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.MessageServiceInfo;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.util.ArrayUtilities;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.ObserverAction;
import com.dorratra.util.ObserverTracker;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.task.IExecutableItem;
import com.dorratra.util.task.IExecutionQueue;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.thread.IThreadFactory;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Implements two sides: IIsengardClient, whose transport callbacks report connection loss, and
 * IServerConnectionManager, which the agent uses to report data and queue commands.
 */
public class IsengardServerConnectionManager implements IIsengardClient, IServerConnectionManager {

  /**
   * Adapts an IAgentBridgeCommand for the command queue. It binds the command to the bridge
   * service and server captured when the command was queued, so a command queued before a
   * reconnect still runs against the bridge it was created for.
   */
  private static class AgentCommandBridgeWrapper implements IConsolidatedAgentCommand {
    private final IAgentBridgeCommand fAgentBridgeCommand;
    private final IAgentBridgeService fService;
    private final ConnectedServer fServer;

    /**
     * Only the command must be non-null. The service may be null when no handshake has completed
     * yet; handleAgentCommand then reports the command as aborted without sending anything.
     */
    public AgentCommandBridgeWrapper(IAgentBridgeCommand agentBridgeCommand, IAgentBridgeService agentBridge,
                                     ConnectedServer originatingServer) {
      Assertion.wilyAssert(agentBridgeCommand != null, "Command is null");
      fAgentBridgeCommand = agentBridgeCommand;
      fService = agentBridge;
      fServer = originatingServer;
    }

    // completion codes: 0 = succeeded, 1 = aborted, 2 = failed
    public void handleAgentCommand() throws Exception {
      // With no bridge there is nothing to send to, so the command is told it was aborted (code 1)
      // and never executed.
      if (fService == null) {
        fAgentBridgeCommand.onAgentCommandCompletion(1);
      }
      else {
        try {
          fAgentBridgeCommand.handleAgentCommand(fService);
        }
        catch (com.dorratra.isengard.message.MessageUndeliverableException mue) {
          // An undeliverable message on a post office that is still open is a real delivery
          // problem, so it is rethrown to the queue without a completion call. A closed post
          // office means the connection is already gone, so it counts as an abort.
          if (!fServer.getPostOffice().isClosed()) {
            throw mue;
          }
          else {
            fAgentBridgeCommand.onAgentCommandCompletion(1);
          }
        }
        catch (Exception e) {
          // Any other failure is reported to the command as failed (code 2) before being rethrown,
          // so the command learns its outcome even though the queue also sees the exception.
          fAgentBridgeCommand.onAgentCommandCompletion(2);
          throw e;
        }
        fAgentBridgeCommand.onAgentCommandCompletion(0);
      }
    }

    /**
     * Consolidation only works when the wrapped command can merge. The other command's
     * consolidable payload, which may be null, is merged into this one. When the wrapped command
     * cannot merge, this call does nothing.
     */
    public void add(IConsolidatedAgentCommand newCommand) {
      if (fAgentBridgeCommand instanceof IConsolidableAgentCommand) {
        ((IConsolidableAgentCommand) fAgentBridgeCommand).merge(newCommand.getConsolidableAgentCommand());
      }
    }

    /**
     * Exposes the wrapped command for another wrapper's add to merge into itself. It returns null
     * when the command does not support merging.
     */
    public IConsolidableAgentCommand getConsolidableAgentCommand() {
      if (fAgentBridgeCommand instanceof IConsolidableAgentCommand) {
        return (IConsolidableAgentCommand) fAgentBridgeCommand;
      }
      else {
        return null;
      }
    }

  }

  /**
   * Counterpart of AgentCommandBridgeWrapper for commands aimed at the app-map agent service. The
   * completion codes and the exception handling are the same, but the command runs against the
   * IAppMapAgentService captured at queue time.
   */
  private static class AgentCommandAppMapServiceWrapper implements IConsolidatedAgentCommand {
    private final IAppMapAgentServiceCommand fAgentCommand;
    private final IAppMapAgentService fService;
    private final ConnectedServer fServer;

    public AgentCommandAppMapServiceWrapper(IAppMapAgentServiceCommand agentCommand, IAppMapAgentService appMapAgentService,
                                     ConnectedServer originatingServer) {
      Assertion.wilyAssert(agentCommand != null, "Command is null");
      fAgentCommand = agentCommand;
      fService = appMapAgentService;
      fServer = originatingServer;
    }

    // completion codes: 0 = succeeded, 1 = aborted, 2 = failed
    public void handleAgentCommand() throws Exception {
      // A null app-map service, for example before the first handshake, turns the command into an
      // abort (code 1) without executing it.
      if (fService == null) {
        fAgentCommand.onAgentCommandCompletion(1);
      }
      else {
        try {
          fAgentCommand.handleAgentCommand(fService);
        }
        catch (com.dorratra.isengard.message.MessageUndeliverableException mue) {
          // Same rule as the bridge wrapper: an undeliverable message is rethrown only while the
          // originating server's post office is still open.
          if (!fServer.getPostOffice().isClosed()) {
            throw mue;
          }
          else {
            fAgentCommand.onAgentCommandCompletion(1);
          }
        }
        catch (Exception e) {
          fAgentCommand.onAgentCommandCompletion(2);
          throw e;
        }
        fAgentCommand.onAgentCommandCompletion(0);
      }
    }

    public void add(IConsolidatedAgentCommand newCommand) {
      if (fAgentCommand instanceof IConsolidableAgentCommand) {
        ((IConsolidableAgentCommand) fAgentCommand).merge(newCommand.getConsolidableAgentCommand());
      }
    }

    public IConsolidableAgentCommand getConsolidableAgentCommand() {
      if (fAgentCommand instanceof IConsolidableAgentCommand) {
        return (IConsolidableAgentCommand) fAgentCommand;
      }
      else {
        return null;
      }
    }
  }

  /**
   * Holds a reference to the constant array, not a copy, so the two names share the same elements.
   * The handshake sends the transaction trace controller's list rather than this field.
   */
  public static final int[] kSupportedTransactionTraceFilterTypes;
  static {
    kSupportedTransactionTraceFilterTypes = KTransactionTraceConstants.kAgentTransactionTraceFilterTypes;
  }

  private static final Module sModule = new Module("IsengardServerConnectionManager"); //$NON-NLS-1$
  /**
   * Volatile because reportClientNameChange can replace it from any thread while the connection
   * thread reads it during the handshake and the load-balancer query.
   */
  private volatile String/*AgentName*/ fRequestedAgentName;

  /** The negotiated name. */
  private volatile String/*NegotiatedName*/ fActualAgentName;
  /**
   * Observers of type IServerConnectionObserver. They are invoked either on the execution queue
   * (asyncNotifyObservers) or on the calling thread (syncNotifyObservers).
   */
  private final ObserverTracker fClientObservers;
  /**
   * Created in the constructor but started only by connect. A Java thread can be started once, so
   * a later connect after it has ended would fail in Thread.start.
   */
  private final Thread fConnectionThread;
  private final ConnectionThread fConnectionRunnable;


  private final IModuleFeedbackChannel fFeedbackChannel;


  private final IStringLocalizer fLocalizer;
  private final TransportConfiguration fTransportConfig;
  private final IThreadFactory fThreadFactory;
  /**
   * Runs observer callbacks and name-change notifications away from the thread that raised them.
   */
  private IExecutionQueue fExecutionQueue;
  private final IServerFailoverPolicy fFailoverPolicy;
  /**
   * Replaced under the instance lock on every connection attempt. It is not cleared when the link
   * drops, so callers check isConnected on it rather than relying on it being null.
   */
  private ConnectedServer fConnectedServer;
  private final ReportingQueue fReportingQueue;
  private final CommandQueue fCommandQueue;
  private final BlameStackToCalledMetricConverter fMetricConverter;
  private final TransactionTraceController fTransactionTraceController;
  /**
   * Listeners told connectionUp or connectionDown synchronously. The list is read and written only
   * while holding the instance lock.
   */
  private final java.util.List/*IServerConnectionNotification*/ fConnectionNotification;
  /**
   * Volatile so the harvester, connection and load-balancer notification threads see each other's
   * writes without locking.
   */
  private volatile boolean/*SendEnabled*/ fShouldSendData;
  private IAgent fAgent;
  private final ClientInfo fClientInfo;
  private AsyncAgentControlChannel fAsyncAgentControlChannel;
  private SyncAgentControlChannel fSyncAgentControlChannel;
  private IAgentManager fAgentManager;
  private IAgentBridgeService fAgentBridge;
  /**
   * Null until the first addNamedAgentBridge. Once it exists, transaction and timeslice reporting
   * switch to the routing-prefix split paths. Keys are bridge names and values are
   * NamedAgentBridgeInfo, accessed while synchronized on the map itself.
   */
  private java.util.Map/*IAgentBridgeService*/ fNamedAgentBridges;
  private IAppMapAgentService fAppMapAgentService;
  /**
   * Static, so every manager in the process shares it. Maps a bridge-relative metric name to a
   * reused AgentMetric. It stays null, which disables caching, until a named bridge is first
   * added.
   */
  private static java.util.Map/*IAgentMetric*/ sNamedAgentBridgeMetricCache;
  /**
   * Upper size for the cache above. Once the cache grows past it, the whole cache is cleared and
   * the bound is re-read from the metric pool.
   */
  private static int sMetricClampSize = 10000;
  private volatile ServerInstanceLocator fServerLocator;
  private java.util.LinkedList/*NameChangeListener*/ fNameChangeListeners;
  /**
   * Name-to-loader registrations kept across connections. registerClassLoaders replays them onto
   * each new post office hub, and a second registration under the same name replaces the first.
   */
  private java.util.Map/*ClassLoader*/ fClassLoaderMap;
  /**
   * The transport connection most recently built by a connect attempt. serverWentAway tears it
   * down, and failed attempts clear it.
   */
  private IsengardClientConnection fConnectionInProgress;
  private final AgentMessageServiceRegistry fMessageServiceRegistry;
  private IAgentHarvester fHarvester;
  /**
   * 0 for the first harvest after a connect, 1 for the next, 2 from then on. reportTimeslice drops
   * type 0 and marks type 1 as the initial timeslice sent to the server.
   */
  private int/*TimesliceType*/ fTimesliceType = 0;
  /**
   * fCommandCount counts sendNextItem calls. watchDog copies it into fWatchdogCommandCount and
   * treats an unchanged value on its next visit as a stalled server.
   */
  private int/*CommandCount*/ fCommandCount;
  private int/*WatchdogCommandCount*/ fWatchdogCommandCount;
  /**
   * Marker at the start of a metric's first segment or a transaction's resource. The text between
   * it and the next bar names the bridge that should carry that data.
   */
  public static final String kBridgeRoutingPrefix = "!BRIDGE!";
  

  public IsengardServerConnectionManager(IServerFailoverPolicy failoverPolicy,
                                         String/*AgentHostname*/ hostname,
                                         String/*AgentIPAddress*/ ipAddress,
                                         String/*AgentProcessName*/ processName,
                                         String/*RequestedAgentName*/ requestedAgentName,
                                         boolean/*IsClonedAgent*/ clonedAgent,
                                         int/*EnterpriseManagerMessageSerializationMode*/ serializationMode,
                                         IModuleFeedbackChannel feedback,
                                         IStringLocalizer localizer,
                                         IThreadFactory threadFactory,
                                         IExecutionQueue executionQueue,
                                         TransactionTraceController transactionTraceController,
                                         IAgentHarvester harvester, IntervalHeartbeat heartbeat) throws IsengardException {
    // Convenience form that passes a null ConfigurationManager to both queues.
    this(failoverPolicy, hostname, ipAddress, processName, requestedAgentName, clonedAgent, serializationMode, feedback,
        localizer, threadFactory, executionQueue, transactionTraceController, harvester, heartbeat, null);
  }

  public IsengardServerConnectionManager(IServerFailoverPolicy failoverPolicy,
                                         String/*AgentHostname*/ hostname,
                                         String/*AgentIPAddress*/ ipAddress,
                                         String/*AgentProcessName*/ processName,
                                         String/*RequestedAgentName*/ requestedAgentName,
                                         boolean/*IsClonedAgent*/ clonedAgent,
                                         int/*EnterpriseManagerMessageSerializationMode*/ serializationMode,
                                         IModuleFeedbackChannel feedback,
                                         IStringLocalizer localizer,
                                         IThreadFactory threadFactory,
                                         IExecutionQueue executionQueue,
                                         TransactionTraceController transactionTraceController,
                                         IAgentHarvester harvester, IntervalHeartbeat heartbeat, ConfigurationManager configManager) throws IsengardException {
    // Builds the whole object graph but opens no connection. The command queue is started here,
    // and the observers and name listener are registered before the connection thread exists, so
    // the first connect already reaches them.
    fFeedbackChannel = feedback;
    fLocalizer = localizer;
    fHarvester = harvester;
    fMessageServiceRegistry = new AgentMessageServiceRegistry(feedback, this);
    fRequestedAgentName = requestedAgentName;
    fClientInfo = new ClientInfo(hostname, ipAddress, processName, clonedAgent);

    // The serialization mode is applied to this client configuration before any connection uses
    // it.
    fTransportConfig = TransportConfiguration.getDefaultClientConfiguration();
    fTransportConfig.setSerializationMode(serializationMode);
    fExecutionQueue = executionQueue;

    fThreadFactory = threadFactory;
    fClientObservers = new ObserverTracker(feedback);
    fConnectionNotification = new java.util.LinkedList/*IServerConnectionNotification*/();
    fNameChangeListeners = new java.util.LinkedList/*NameChangeListener*/();

    fTransactionTraceController = transactionTraceController;

    fFailoverPolicy = failoverPolicy;
    fReportingQueue = new ReportingQueue(configManager, localizer, feedback);
    fCommandQueue = new CommandQueue(configManager, threadFactory, localizer, feedback);
    // The command queue runs from construction on, so commands can be queued before the first
    // connection. Their wrappers then carry a null bridge and are aborted when executed.
    fCommandQueue.start();

    // Both queues and the registry receive server connect and disconnect events through the
    // observer tracker. The registry also follows negotiated-name changes.
    addConnectionObserver(fReportingQueue);
    addConnectionObserver(fCommandQueue);
    addConnectionObserver(fMessageServiceRegistry);
    addNegotiatedNameChangeListener(fMessageServiceRegistry);
    fConnectionRunnable = new ConnectionThread(this);
    // Only created here. connect is what starts the thread, and the thread calls back into
    // connectInternal or connectInternalAdvanced.
    fConnectionThread = threadFactory.IThreadFactory_createNewThread("Agent ServerConnection", fConnectionRunnable); //$NON-NLS-1$
    fMetricConverter = BlameStackToCalledMetricConverter.getInstance();
    fClassLoaderMap = new java.util.HashMap/*IClassloader*/();
  }

  /**
   * Needs a ConnectedServer object to host the bean. Before the first connection attempt there is
   * none, and the call fails with BeanActivationException instead of being deferred.
   */
  public void addBean(Class/*IServiceBeanInterface*/ serviceBeanInterface, Object/*IServiceBean*/ bean) throws com.dorratra.isengard.container.BeanActivationException {
    ConnectedServer server = getConnectedServer();
    if (server != null) {
      server.addBean(serviceBeanInterface, bean);
    }
    else {
      throw new com.dorratra.isengard.container.BeanActivationException("No server is connected");
    }
  }

  public com.dorratra.isengard.container.MessageServiceRegistry getMessageServiceRegistry() {
    return fMessageServiceRegistry;
  }

  /**
   * Synchronized so the reference swapped by a connect attempt is seen by other threads.
   */
  public synchronized ConnectedServer getConnectedServer() {
    return fConnectedServer;
  }

  public void addConnectionObserver(IServerConnectionObserver observer) {
    fClientObservers.addObserver(observer);
  }

  /**
   * A listener added while already connected is told connectionUp at once, under the lock, before
   * it joins the list. This way it does not miss the current state.
   */
  public synchronized void addConnectionObserver(IServerConnectionNotification notification) {
    if (isConnected()) {
      notification.connectionUp();
    }
    fConnectionNotification.add(notification);
  }

  public synchronized void removeConnectionObserver(IServerConnectionNotification notification) {
    fConnectionNotification.remove(notification);
  }

  /**
   * The isAlive check makes repeated calls harmless while the thread runs. It gives no protection
   * once the thread has finished, because a Java thread cannot be started twice.
   */
  public void connect() {
    if (!fConnectionThread.isAlive()) {
      getFeedbackChannel().trace(sModule, "connect"); //$NON-NLS-1$
      fConnectionThread.start();
    }
    else {
      getFeedbackChannel().trace(sModule, "ServerConnection thread is alive: not connecting"); //$NON-NLS-1$
    }
  }

  /**
   * Logs a warning naming the current server locator, or the text "unknown" when no server object
   * exists, then tears the connection down through serverWentAway.
   */
  public void disconnect() {
    getFeedbackChannel().trace(sModule, "disconnect"); //$NON-NLS-1$
    // add a warning as it is not usually expected that the agent would disconnect from the EM
    getFeedbackChannel().warn(sModule,
                                     getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Enterprise_Manager_Disconnect_Message", //$NON-NLS-1$
                                                                                                               getConnectedServer() == null ? "unknown" //$NON-NLS-1$
                                                                                                                                            : getConnectedServer().getServerLocator().toString()));
    serverWentAway();
  }

  /**
   * The loader is registered with the live hub only while connected, but it is always recorded in
   * the map. The next connection's registerClassLoaders then makes it known there as well.
   */
  public synchronized void registerClassloader(String loaderName, ClassLoader loader) {
    if (isConnected()) {
      PostOfficeHub poHub = this.getPostOffice().getPostOfficeHub();
      poHub.registerClassLoader(loader, loaderName);
    }
    fClassLoaderMap.put(loaderName, loader);
  }

  /**
   * The hub is told to unregister only when the name was actually registered and a connection is
   * up. An unknown name is ignored.
   */
  public synchronized void unregisterClassloader(String loaderName) {
    ClassLoader loader = (ClassLoader) fClassLoaderMap.remove(loaderName);
    if (loader != null && isConnected()) {
      PostOfficeHub poHub = this.getPostOffice().getPostOfficeHub();
      poHub.unregisterClassLoader(loader, loaderName);
    }
  }

  /**
   * The current main bridge, which may be null before the first handshake, is handed to the queue
   * along with the command.
   */
  public boolean addToReportingQueue(IAgentCommand command) {
    getFeedbackChannel().trace(sModule, "addToReportingQueue");
    return fReportingQueue.add(command, fAgentBridge);
  }

  /**
   * True only when a server object exists and reports itself connected. A leftover server from a
   * dropped connection gives false.
   */
  public boolean isConnected() {
    ConnectedServer server = getConnectedServer();
    if (server != null && server.isConnected()) {
      return true;
    }
    else {
      return false;
    }
  }

  public boolean isConnectedToPrimaryEM() {
    ConnectedServer server = getConnectedServer();
    if (server != null && server.isConnectedToPrimaryEM()) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Null before any connection attempt. Otherwise it returns the post office of the latest server
   * object, even if that connection has dropped.
   */
  public PostOffice getPostOffice() {
    ConnectedServer server = getConnectedServer();
    if (server == null) {
      return null;
    }
    else {
      return server.getPostOffice();
    }
  }

  /**
   * Nothing happens here. Connection-up work runs in connectInternal and doInitialize once the
   * handshake has succeeded.
   */
  public void connectedToIsengardServer() {
    // empty
  }

  /**
   * Order matters. Sending is switched off first so harvest stops pulling data. Then both control
   * channels are closed and listeners are told the connection is down. Finally the connection
   * runnable is flagged so its loop sees the loss.
   */
  public void lostConnectionToIsengardServer() {
    // stop trying to send data
    setStartSendingData(false);
    if (fAsyncAgentControlChannel != null) {
      fAsyncAgentControlChannel.close();
    }
    if (fSyncAgentControlChannel != null) {
      fSyncAgentControlChannel.close();
    }
    notifyListenersConnectionDown();
    fConnectionRunnable.setLostConnection(true);
  }

  /**
   * The handshake must run after fConnectedServer has been set, because the bridge and app-map
   * proxies are obtained through getPostOffice, which reads it. The agent manager creates a bridge
   * service bound to the two new control channels, and registering through that bridge returns the
   * name the server actually assigned.
   */
  private void doInitialHandshake(IsengardClientConnection connection, boolean advanced, boolean okToDisconnect) throws NoCollectorAvailableException {
    try {
      fAsyncAgentControlChannel = new AsyncAgentControlChannel(this, connection.getPostOffice());
      fSyncAgentControlChannel = new SyncAgentControlChannel(this, connection.getPostOffice());
      fAgentManager = (IAgentManager) com.dorratra.isengard.messageprimitives.service.MessageServiceFactory.getService(connection.getPostOffice(), IAgentManager.class);
      com.dorratra.isengard.messageprimitives.service.MessageServiceInfo agentBridgeInfo = fAgentManager.createNewAgentBridgeService(fAsyncAgentControlChannel.getPipeAddress(), fSyncAgentControlChannel.getServiceInfo());
      fAgentBridge = (IAgentBridgeService) com.dorratra.isengard.messageprimitives.service.MessageServiceFactory.getService(getPostOffice(), IAgentBridgeService.class, agentBridgeInfo);
      fAppMapAgentService = (IAppMapAgentService) com.dorratra.isengard.messageprimitives.service.MessageServiceFactory.getService(getPostOffice(), IAppMapAgentService.class);
      // okToDisconnect is passed straight to the server. connectInternal passes whether the
      // connection is load balanced, and doInitialize passes true.
      fActualAgentName = fAgentBridge.handleRegisterAgent(fClientInfo.getHostName(), fClientInfo.getIPAddress(), fClientInfo.getProcessName(), fRequestedAgentName, fClientInfo.isClonedAgent(), okToDisconnect,
                                                 fServerLocator.getSocketType(), getSupportedTransactionTraceFilterTypes());
      this.listenForTTSamplingRate();
      // A differing name means the server reassigned it. Name listeners are queued with the new
      // name and a warning records both names.
      if (!fRequestedAgentName.equals(getActualAgentName())) {
        // notify all of our listeners of the change
        negotiatedNameChanged(fActualAgentName);
        getFeedbackChannel().warn(sModule,
                                  getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_JIP_Protocol_Reassigned_Agent_Name_Message", //$NON-NLS-1$
                                                                                                    fRequestedAgentName,
                                                                                                    getActualAgentName())
                                  );
      }
      // The bridge is told the agent is ready only after the name and sampling settings are in
      // place. Named bridges are then registered again on the new connection.
      fAgentBridge.handleClientReadyToSendData();
      reconnectNamedAgentBridges();
    }
    catch (Exception e) {
      // Any failure, including a NumberFormatException from the sampling properties, closes
      // whichever channels were opened and is reported as NoCollectorAvailableException. Fields
      // assigned before the failure keep their new values.
      getFeedbackChannel().debug(sModule,
                                 getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Isengard_Protocol_Handshake_Exception_Message")); //$NON-NLS-1$
      getFeedbackChannel().debug(e);
      if (fAsyncAgentControlChannel != null) {
        fAsyncAgentControlChannel.close();
      }
      if (fSyncAgentControlChannel != null) {
        fSyncAgentControlChannel.close();
      }
      throw new NoCollectorAvailableException();
    }
  }

	/**
	 * Copies the controller's collection into a list and unboxes each element. Every element must
	 * be an Integer, or a ClassCastException ends the handshake.
	 */
	private int[] getSupportedTransactionTraceFilterTypes() {
    java.util.List typesList = new java.util.ArrayList(fTransactionTraceController.getSupportedTransactionTraceFilterTypes());
    int[] types = new int[typesList.size()];
    for (int i = 0; i < types.length; i++) {
      types[i] = ((Integer) typesList.get(i)).intValue();
    }
		return types;
	}

	/**
	 * Server-side sampling settings apply only when the agent has not set transaction tracing
	 * itself. For example, an interval property of "30" and no count property give a 30-second
	 * interval with 1 trace per interval. Missing or empty values fall back to 120 seconds and 1.
	 */
	private void listenForTTSamplingRate() throws ConnectionException, ServiceException {
    if (!fTransactionTraceController.isTransactionTracingSetInAgent()) {
      IPropertyService service = (IPropertyService) MessageServiceFactory.getService(getPostOffice(), IPropertyService.class);
      long samplingInterval;
      String samplingIntervalProperty = service.getProperty("introscope.agent.transactiontracer.sampling.interval.seconds");
      if ((samplingIntervalProperty != null) && samplingIntervalProperty.length() > 0) {
        samplingInterval = Integer.parseInt(samplingIntervalProperty);
      }
      else {
        samplingInterval = 120L;
      }
      int samplingPerInterval;
      String samplingPerIntervalProperty = service.getProperty("introscope.agent.transactiontracer.sampling.perinterval.count");
      if ((samplingPerIntervalProperty != null) && samplingPerIntervalProperty.length() > 0) {
        samplingPerInterval = Integer.parseInt(samplingPerIntervalProperty); 
      }
      else {
        samplingPerInterval = 1;
      }
      fTransactionTraceController.setTTSamplingProperties(samplingInterval, samplingPerInterval);
    }
  }

	ClientInfo getClientInfo() {
    return fClientInfo;
  }

  /**
   * Listeners run synchronously on the connecting thread while the lock is held. Observers are
   * only queued afterwards, so they run later on the execution queue.
   */
  private void notifyListenersConnectionUp() {
    // copy the notification list locally to prevent deadlock
    // since the listeners might need to come back to synchronize locks
    // held by other threads that are currently blocking at this spot
    synchronized (this) {
      IServerConnectionNotification[] listeners = (IServerConnectionNotification[]) fConnectionNotification.toArray(new IServerConnectionNotification[0]);
      for (int i = 0; i < listeners.length; i++) {
        listeners[i].connectionUp();
      }
    }
    asyncNotifyObservers(
                         new ObserverAction() {
                           public void doAction(Object observer, Object callData) {
                             ((IServerConnectionObserver) observer).serverConnected();
                           }
                         }
                         );
  }

  /**
   * Mirror of notifyListenersConnectionUp for connection loss, called from
   * lostConnectionToIsengardServer.
   */
  private void notifyListenersConnectionDown() {
    // copy the notification list locally to prevent deadlock
    synchronized (this) {
      IServerConnectionNotification[] listeners = (IServerConnectionNotification[]) fConnectionNotification.toArray(new IServerConnectionNotification[0]);
      for (int i = 0; i < listeners.length; i++) {
        listeners[i].connectionDown();
      }
    }
    asyncNotifyObservers(
                         new ObserverAction() {
                           public void doAction(Object observer, Object callData) {
                             ((IServerConnectionObserver) observer).serverDisconnected();
                           }
                         }
                         );
  }

  /**
   * Fetches the agent lazily and caches it once found. While it is unavailable, the result is null
   * and the next call tries again.
   */
  private IAgent getAgent() {
    try {
      if (fAgent == null) {
        fAgent = com.dorratra.introscope.agent.AgentShim.getAgent();
      }
    }
    catch (AgentNotAvailableException ex) {
      // agent isn't available; fAgent stays null
    }
    return fAgent;
  }

  /**
   * Runs one connection attempt for the connection thread. A non-null ReconnectInfo from the load
   * balancer is returned as is, with this connection left in place, so the caller can move to
   * another collector. A null return means the handshake succeeded and listeners were notified.
   * Any exception tears the connection down, clears fConnectionInProgress and is rethrown, while
   * fConnectedServer keeps pointing at the failed server.
   */
  ReconnectInfo connectInternal(ServerInstanceLocator serverLocator, boolean isLoadBalanced) throws java.io.IOException, IsengardException, NoCollectorAvailableException, Exception {
    getFeedbackChannel().trace(sModule, "connectInternal"); //$NON-NLS-1$
    // The locator is recorded before connecting because the handshake reads its socket type and
    // the success message prints it.
    fServerLocator = serverLocator;
    fConnectionInProgress = new IsengardClientConnection(getTransportConfig(), serverLocator, getThreadFactory(), getFeedbackChannel(), this);
    IsengardClientConnection localConnection = fConnectionInProgress;
    try {
      localConnection.connect();
      // Previously registered class loaders are replayed onto the new hub before any service proxy
      // is created on it.
      registerClassLoaders(localConnection.getPostOffice());
      fTimesliceType = 0;
      // The new server and the watchdog reset change together under the lock that watchDog holds.
      // Zeroing fWatchdogCommandCount gives one grace interval. For example, with fCommandCount at
      // 57, the next watchDog sees 0, which differs from 57, and only stores 57; a disconnect
      // needs a later visit that still finds 57.
      synchronized (this) {
        fConnectedServer = new ConnectedServer(localConnection, getFailoverPolicy(), fServerLocator);
        fWatchdogCommandCount = 0;
      }

      // The metric count is sent to the load balancer and stays 0 when no agent is available.
      int metricCount = 0;
      IAgent agent = getAgent();
      if (agent != null) {
        metricCount = agent.IAgent_getMetricRecordingAdministrator().getMetricCount();
      }

      ILoadBalancer loadBalancer = (ILoadBalancer) com.dorratra.isengard.messageprimitives.service.MessageServiceFactory.getServiceSafe(localConnection.getPostOffice(), ILoadBalancer.class);

      ReconnectInfo reconnectInfo = null;
      // A WaitException means the load balancer wants the agent to wait. The thread sleeps the
      // given milliseconds when positive and asks again, retrying at once when the wait is zero or
      // negative. An interrupted sleep does not end the loop.
      while (true) {
        try {
          reconnectInfo =
              loadBalancer.getCollectorToReconnectTo(fClientInfo.getHostName(),
                                                     fClientInfo.getProcessName(),
                                                     fRequestedAgentName,
                                                     metricCount,
                                                     serverLocator.getSocketType());
        }
        catch (WaitException e) {
          getFeedbackChannel().verbose(sModule, getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Enterprise_Manager_Connection_Wait_Message", //$NON-NLS-1$
                                                                                                                  String.valueOf(e.getWaitTime()),
                                                                                                                  getConnectedServer().getServerLocator().toString()));
          if (e.getWaitTime() > 0) {
            try {
              Thread.sleep(e.getWaitTime());
            }
            catch (InterruptedException anyOldIe) {
              // throw away: we were either kicked to shut down, or are willing to wait until the system goes quiet
            }
          }
          continue;
        }
        break;
      }

      // Non-null means the balancer chose another collector, so no handshake is done here.
      if (reconnectInfo != null) {
        return reconnectInfo;
      }
      // Transaction trace recording is restarted before registration so traces start fresh on the
      // new connection.
      fTransactionTraceController.restartRecording();

      // The load-balanced flag becomes okToDisconnect in the agent registration.
      doInitialHandshake(localConnection, false, isLoadBalanced);
      getFeedbackChannel().info(sModule,
                                getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_JIP_Protocol_Connection_Successful_Message", //$NON-NLS-1$
                                                                                                  getCurrentServer().toString(),
                                                                                                  fClientInfo.getHostName(),
                                                                                                  fClientInfo.getProcessName(),
                                                                                                  getActualAgentName())
                                );
      notifyListenersConnectionUp();
    }
    catch (Exception e) {
      localConnection.tearDownConnection();
      fConnectionInProgress = null;
      throw e;
    }
    return null;
  }

  
  /**
   * Variant that obtains a full reconnect list from the load balancer, sending the IP address and
   * whether fallbacks exist. Its allow-send flag decides in doInitialize whether the agent
   * registers and sends, and the list itself is always returned to the caller. The exception
   * handling is the same as in connectInternal.
   */
  AdvancedReconnectInfo connectInternalAdvanced(ServerInstanceLocator serverLocator, boolean hasFallbacks) throws java.io.IOException, IsengardException, NoCollectorAvailableException, Exception {
    getFeedbackChannel().trace(sModule, "connectInternalAdvanced"); //$NON-NLS-1$
    fServerLocator = serverLocator;
    fConnectionInProgress = new IsengardClientConnection(getTransportConfig(), serverLocator, getThreadFactory(), getFeedbackChannel(), this);
    IsengardClientConnection localConnection = fConnectionInProgress;
    try {
      localConnection.connect();
      registerClassLoaders(localConnection.getPostOffice());
      fTimesliceType = 0;
      int metricCount = 0;
      synchronized (this) {
        fConnectedServer = new ConnectedServer(localConnection, getFailoverPolicy(), fServerLocator);
        fWatchdogCommandCount = 0;
      }
      // The agent is fetched straight from AgentShim here, not through the cached getAgent. An
      // unavailable agent leaves the count at 0.
      try{
      	metricCount = AgentShim.getAgent().IAgent_getMetricRecordingAdministrator().getMetricCount();        	
      }catch(AgentNotAvailableException ex){
      	//do nothing...metricCount stays 0
      }

      ILoadBalancer loadBalancer = (ILoadBalancer) com.dorratra.isengard.messageprimitives.service.MessageServiceFactory.getServiceSafe(localConnection.getPostOffice(), ILoadBalancer.class);

      AdvancedReconnectInfo advancedReconnectInfo = null;
      while (true) {
        try {
        	advancedReconnectInfo =
              loadBalancer.getCollectorReconnectList(fClientInfo.getHostName(),
            		  fClientInfo.getIPAddress(),     
            		  fClientInfo.getProcessName(),
                                               fRequestedAgentName,
                                               metricCount,
                                               serverLocator.getSocketType(),
                                               hasFallbacks);
        }
        catch (WaitException e) {
          getFeedbackChannel().verbose(sModule, getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Enterprise_Manager_Connection_Wait_Message", //$NON-NLS-1$
                                                                                                                  String.valueOf(e.getWaitTime()),
                                                                                                                  getConnectedServer().getServerLocator().toString()));
          if (e.getWaitTime() > 0) {
            try {
              Thread.sleep(e.getWaitTime());
            }
            catch (InterruptedException anyOldIe) {
              // throw away: we were either kicked to shut down, or are willing to wait until the system goes quiet
            }
          }
          continue;
        }
        break;
      }
      // Connecting while sending is disallowed is still a success: the connection stays open
      // without a handshake.
      boolean sendData = advancedReconnectInfo.getAllowSend();
      doInitialize(localConnection, loadBalancer, sendData);
      return advancedReconnectInfo;
    }
    catch (Exception e) {
      localConnection.tearDownConnection();
      fConnectionInProgress = null;
      throw e;
    }
  }

  /**
   * With sendData false, no handshake happens and no bridge is registered, yet listeners are told
   * the connection is up and sending stays off. In both cases a load-balancer callback is
   * registered under host|process|agent, so later list updates reach
   * LoadBalancerNotificationListener.
   */
  private void doInitialize(IsengardClientConnection localConnection, ILoadBalancer loadBalancer, boolean sendData) throws ConnectionException, com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException, NoCollectorAvailableException {
    fTransactionTraceController.restartRecording();
    if (sendData) {
      doInitialHandshake(localConnection, true, true);
    }

    setStartSendingData(sendData);

    notifyListenersConnectionUp();

    // Without a handshake the actual name may still be null, so the requested name stands in for
    // the qualified name and the log message.
    String agentName = fActualAgentName == null ? fRequestedAgentName : fActualAgentName;
    String qualifiedAgentName = getQualifiedAgentName(fClientInfo.getHostName(), fClientInfo.getProcessName(), agentName);

    LoadBalancerNotificationCallback callback = new LoadBalancerNotificationCallback(
        localConnection.getPostOffice(), new LoadBalancerNotificationListener());

    loadBalancer.registerLoadBalancerNotification(callback, qualifiedAgentName);

    getFeedbackChannel().info(sModule, 
        getStringLocalizer()
            .IStringLocalizer_getFormattedLocalizedString(
                "Agent_JIP_Protocol_Advanced_Connection_Successful_Message", //$NON-NLS-1$
                getCurrentServer().toString(),
                fClientInfo.getHostName(),
                fClientInfo.getProcessName(), 
                agentName,
                String.valueOf(sendData)));
  }
  
  
  /**
   * Joins the three parts with bars. For example, host "h1", process "p", agent "A" give "h1|p|A".
   * StringBuffer writes a null part as the text "null".
   */
  private String getQualifiedAgentName(String agentHost, String agentProcess,
		  String agentName) {
	  	StringBuffer qualifiedAgentName = new StringBuffer();
	    qualifiedAgentName.append(agentHost);
	    qualifiedAgentName.append("|"); //$NON-NLS-1$
	    qualifiedAgentName.append(agentProcess);
	    qualifiedAgentName.append("|"); //$NON-NLS-1$
	    qualifiedAgentName.append(agentName);
	  return qualifiedAgentName.toString();
  }

/**
 * Synchronized with register/unregisterClassloader, so the map cannot change during this
 * iteration.
 */
private final synchronized void registerClassLoaders(PostOffice po) {
    PostOfficeHub poHub = po.getPostOfficeHub();
    for (java.util.Iterator iter = fClassLoaderMap.entrySet().iterator(); iter.hasNext(); ) {
      java.util.Map.Entry entry = (java.util.Map.Entry) iter.next();
      poHub.registerClassLoader((ClassLoader) entry.getValue(), (String) entry.getKey());
    }
  }

  /**
   * Logs the loss of the connection made (whose link may already have closed itself), tears it down
   * and clears the reference. Without one (a failed attempt clears it) it does nothing beyond tracing.
   */
  void serverWentAway() {
    getFeedbackChannel().trace(sModule, "serverWentAway"); //$NON-NLS-1$
    // Only the transport connection is torn down here. fConnectedServer is left as it was and
    // reports not connected afterwards.
    synchronized (this) {
      if (fConnectionInProgress != null) {
        // in some odd case we forced a disconnect when no connection was in progress
        getFeedbackChannel().warn(sModule,
                                  getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_JIP_Protocol_Connection_Lost_Message", //$NON-NLS-1$
                                                                                                    fConnectionInProgress.getClientTransportString())
                                  );
        fConnectionInProgress.tearDownConnection();
        fConnectionInProgress = null;
      }
    }
    getFeedbackChannel().trace(sModule, "serverWentAway after tearing down connection"); //$NON-NLS-1$
  }

  // the field is volatile to ensure proper propagation to other threads
  void setStartSendingData(boolean sendData) {
    // Read by harvest, by lazy named-bridge connection and by the load-balancer listener when
    // comparing allow-send states.
    fShouldSendData = sendData;
  }

  // used by harvester thread as well 
  public boolean shouldSendData() {
    return fShouldSendData;
  }

  /**
   * The queue's result decides whether harvest keeps looping. The counter that watchDog treats as
   * progress is bumped after every call that returns, whatever its result, but not when the queue
   * throws.
   */
  boolean sendNextItem() throws Exception {
    getFeedbackChannel().trace(sModule, "sendNextItem"); //$NON-NLS-1$
    boolean isSuccessful = fReportingQueue.handleNextAgentCommand();
    synchronized (this) {
      ++fCommandCount;
    }
    return isSuccessful;
  }

  /**
   * Server-pushed rename. The field is set before notifying because negotiatedNameChanged hands
   * each listener the value read back from the field.
   */
  void handleReceiveActualAgentName(String newAgentName) {
    fActualAgentName = newAgentName;
    negotiatedNameChanged(newAgentName);
    getFeedbackChannel().info(sModule,
                              getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_JIP_Protocol_Actual_Agent_Name_Change_Message", //$NON-NLS-1$
                                                                                                getActualAgentName())
                              );
  }

  /**
   * One ObserverAction is chosen by the flag and run for every observer on the execution queue, so
   * observers learn of the change after this call returns.
   */
  void tellObserversAboutMetricShutoff(final AgentMetric metric,
                                       boolean isShutoff) {
    getFeedbackChannel().trace(sModule, "tellObserversAboutMetricShutoff : metric = " + metric.toString() + " ; isShutoff = " + isShutoff); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    ObserverAction action = null;
    if (isShutoff) {
      action = new ObserverAction() {
        public void doAction(Object observer, Object callData) {
          IServerConnectionObserver typedObserver = (IServerConnectionObserver) observer;
          typedObserver.agentControlStopReportingMetric(metric);
        }
      };
    }
    else {
      action = new ObserverAction() {
        public void doAction(Object observer, Object callData) {
          IServerConnectionObserver typedObserver = (IServerConnectionObserver) observer;
          typedObserver.agentControlStartReportingMetric(metric);
        }
      };
    }
    asyncNotifyObservers(action);
  }

  /**
   * Same dispatch pattern for adding or removing a transaction trace filter, driven by the flag.
   */
  void tellObserversToUpdateTTFilter(final ITransactionTraceFilter filter, final boolean add) {
    ObserverAction action = null;
    if (add) {
      getFeedbackChannel().trace(sModule, "tellObserversToAddTransactionTraceFilter"); //$NON-NLS-1$
      action = new ObserverAction() {
        public void doAction(Object observer, Object callData) {
          IServerConnectionObserver typedObserver = (IServerConnectionObserver) observer;
          typedObserver.agentControlAddTTFilter(filter);
        }
      };
    }
    else {
      getFeedbackChannel().trace(sModule, "tellObserversToRemoveTransactionTraceFilter"); //$NON-NLS-1$
      action = new ObserverAction() {
        public void doAction(Object observer, Object callData) {
          IServerConnectionObserver typedObserver = (IServerConnectionObserver) observer;
          typedObserver.agentControlRemoveTTFilter(filter);
        }
      };
    }
    asyncNotifyObservers(action);
  }

  /**
   * Broadcasts the server's reporting on/off decision to observers asynchronously.
   */
  void tellObserversAboutEnablingChange(final boolean isEnabled) {
    getFeedbackChannel().trace(sModule, "tellObserversAboutEnablingChange : isEnabled = " + isEnabled); //$NON-NLS-1$
    asyncNotifyObservers(
                         new ObserverAction() {
                           public void doAction(Object observer, Object callData) {
                             IServerConnectionObserver typedObserver = (IServerConnectionObserver) observer;
                             typedObserver.agentControlSetReportingState(isEnabled);
                           }
                         }
                         );
  }

  /**
   * Lets observers react to a full failed round of connection attempts, with the number of that
   * round.
   */
  void tellObserversAboutFailedConnectionCycle(final int cycleCount) {
    getFeedbackChannel().trace(sModule, "tellObserversAboutFailedConnectionCycle"); //$NON-NLS-1$
    asyncNotifyObservers(
                         new ObserverAction() {
                           public void doAction(Object observer, Object callData) {
                             IServerConnectionObserver typedObserver = (IServerConnectionObserver) observer;
                             typedObserver.serverConnectionCycleFailed(cycleCount);
                           }
                         }
                         );
  }

  IServerFailoverPolicy getFailoverPolicy() {
    return fFailoverPolicy;
  }

  IModuleFeedbackChannel getFeedbackChannel() {
    return fFeedbackChannel;
  }

  IStringLocalizer getStringLocalizer() {
    return fLocalizer;
  }

  ServerInstanceLocator getCurrentServer() {
    return fServerLocator;
  }

  public TransportConfiguration getTransportConfig() {
    return fTransportConfig;
  }

  private IThreadFactory getThreadFactory() {
    return fThreadFactory;
  }

  /**
   * Each action is wrapped as one queue item. All observers receive it when the queue runs that
   * item, in the queue's order relative to other items.
   */
  void asyncNotifyObservers(ObserverAction action) {
    getExecutionQueue().IExecutionQueue_addExecutableItem(new AsyncObserverCallback(this, action));
  }

  /**
   * Runs the action for every observer immediately on the calling thread, with null call data.
   */
  void syncNotifyObservers(ObserverAction action) {
    fClientObservers.forEachObserverDo(action, null);
  }

  public String getActualAgentName() {
    return fActualAgentName;
  }

  /**
   * A listener added after a name has been negotiated gets a queued notification with that name,
   * so it catches up without waiting for the next change.
   */
  public synchronized void addNegotiatedNameChangeListener(INameChangeListener listener) {
    fNameChangeListeners.add(listener);
    if (fActualAgentName != null) {
      fExecutionQueue.IExecutionQueue_addExecutableItem(new NotifyNameChange(listener, fActualAgentName));
    }
  }

  public synchronized void removeNegotiatedNameChangeListener(INameChangeListener listener) {
    fNameChangeListeners.remove(listener);
  }

  /**
   * Queues one notification per listener, each carrying the name read from fActualAgentName. Every
   * caller assigns that field first, so it matches newName.
   */
  public synchronized void negotiatedNameChanged(String newName) {
    for (java.util.Iterator i = fNameChangeListeners.iterator(); i.hasNext();) {
      fExecutionQueue.IExecutionQueue_addExecutableItem(new NotifyNameChange((INameChangeListener) i.next(), getActualAgentName()));
    }
  }

  /**
   * Once any named bridge exists, every batch goes through the routing split, even when no
   * transaction carries the prefix.
   */
  public void reportTransactions(TransactionComponentData[] transactions) {
    getFeedbackChannel().trace(sModule, "reportTransactions"); //$NON-NLS-1$
    if (fNamedAgentBridges != null) {
      reportTransactionsForNamedAgentBridges(transactions);
    }
    else {
      addToReportingQueue(new TransactionAgentCommand(fAgentBridge, transactions));
    }
  }

  /**
   * Groups transactions by the bridge named in their resource. For example, resource
   * "!BRIDGE!b1|Servlets|X" goes to bridge "b1" with resource "Servlets|X". A prefixed transaction
   * is cleaned in place before the bridge is looked up. Its group is queued only when that name
   * exists and has a connected bridge; otherwise it is neither sent nor added to the regular list.
   */
  private void reportTransactionsForNamedAgentBridges(TransactionComponentData[] transactions) {
    java.util.List/*TransactionComponentData*/ regularTransactionList = new java.util.ArrayList();
    java.util.Map/*List TransactionComponentData*/ txListMap = new java.util.HashMap();

    for (int i = 0; i < transactions.length; i++) {
      TransactionComponentData root = transactions[i];
      String component = root.getResource();
      String name = null;
      if (component.startsWith(kBridgeRoutingPrefix)) {
        // The prefix itself contains no bar, so a bar found here lies after the prefix and ends
        // the name. Without one, the whole rest of the resource is the name.
        int index = component.indexOf("|");
        if (index > 0) {
          name = component.substring(kBridgeRoutingPrefix.length(), index);
        }
        else {
          name = component.substring(kBridgeRoutingPrefix.length());
        }
        java.util.List/*TransactionComponentData*/ l = (java.util.List) txListMap.get(name);
        if (l == null) {
          l = new java.util.ArrayList();
          txListMap.put(name, l);
        }
        cleanBridgeRoutingPrefix(root);
        l.add(root);
      }
      if (name == null) {
        regularTransactionList.add(root);
      }
    }
    for (java.util.Iterator it = txListMap.entrySet().iterator(); it.hasNext();) {
      java.util.Map.Entry/*String,List TransactionComponentData*/ e = (java.util.Map.Entry/*String,List TransactionComponentData*/) it.next();
      String/*Name*/ name = (String) e.getKey();
      java.util.List/*TransactionComponentData*/ txs = (java.util.List) e.getValue();
      // The map is locked per name so concurrent add or remove calls cannot change an entry while
      // its bridge is read.
      synchronized (fNamedAgentBridges) {
        NamedAgentBridgeInfo entry = (NamedAgentBridgeInfo) fNamedAgentBridges.get(name);
        if (entry != null) {
          IAgentBridgeService bridge = entry.getAgentBridge();
          if (bridge != null && txs != null && !txs.isEmpty()) {
            TransactionComponentData[] array = (TransactionComponentData[]) txs.toArray(new TransactionComponentData[0]);
            addToReportingQueue(new TransactionAgentCommand(bridge, array));
          }
        }
      }
    }
    // Unprefixed transactions go to the main bridge as one command, and only if there are any.
    if (!regularTransactionList.isEmpty()) {
      TransactionComponentData[] array = (TransactionComponentData[]) regularTransactionList.toArray(new TransactionComponentData[0]);
      addToReportingQueue(new TransactionAgentCommand(fAgentBridge, array));
    }
  }
  
  // e.g. !BRIDGE!bridge_name|name1|name2 -> name1|name2
  public static String cleanBridgeRoutingPrefix(String path)
  {
    // With no bar after the prefix, only the prefix is removed, so "!BRIDGE!b1" becomes "b1". A
    // path ending in a bar becomes "", and paths without the prefix are returned unchanged.
    String cleanedPath = path;
    if (path.startsWith(kBridgeRoutingPrefix)) {
      int index = path.indexOf("|");
      if (index > 0 && index < path.length()) {
        cleanedPath = path.substring(index + 1);
      }
      else {
        cleanedPath = path.substring(kBridgeRoutingPrefix.length());
      }
    }
    return cleanedPath;
  }
  
  /**
   * Modifies the whole tree in place. The resource and the Error Message, Resource Name and
   * Exception parameters of each node are cleaned, then every sub-node is handled recursively.
   * Absent parameters are left alone.
   */
  static void cleanBridgeRoutingPrefix(TransactionComponentData root)
  {
    String component = root.getResource();
    root.setResource(cleanBridgeRoutingPrefix(component));
    String param;
    param = root.getParameterValue("Error Message");
    if (param != null)
    {
      root.setParameterValue("Error Message", cleanBridgeRoutingPrefix(param));
    }
    param = root.getParameterValue("Resource Name");
    if (param != null)
    {
      root.setParameterValue("Resource Name", cleanBridgeRoutingPrefix(param));
    }
    param = root.getParameterValue("Exception");
    if (param != null)
    {
      root.setParameterValue("Exception", cleanBridgeRoutingPrefix(param));
    }
    for (int i = 0; i < root.getSubNodeCount(); i++)
    {
      cleanBridgeRoutingPrefix(root.getSubNodes()[i]);
    }
  }

  /**
   * Sends at once on the calling thread through the current main bridge, bypassing the reporting
   * queue. Exceptions go to the caller.
   */
  public void reportTransactionsINTERNAL(TransactionComponentData[] transactions) throws Exception {
    new TransactionAgentCommand(fAgentBridge, transactions).handleAgentCommand();
  }

  /**
   * Blamed metric bindings are generated for every harvest, then merged with the timesliced ones.
   * If aggregation throws, the two arrays are simply concatenated. Only types 1 and 2 are sent,
   * and type 1 is flagged as the initial timeslice.
   */
  public void reportTimeslice(AgentMetric[] newMetrics, AgentMetricData[] timeslicedBindings, AgentMetric[] deadMetrics, int/*TimesliceType*/ timesliceType) {
    getFeedbackChannel().trace(sModule, "reportTimeslice, timeslice type =" + timesliceType);
    // generate blamed metrics 
    AgentMetricData[] calledMetricBindings = fMetricConverter.generateBlamedMetricBindingsNonSync(getFeedbackChannel(), timeslicedBindings);
    AgentMetricData[] allbindings = null;
    try {
            allbindings = getAllBindings(timeslicedBindings, calledMetricBindings);
    } catch (Exception e) {
                fFeedbackChannel.error("An error occurred while filtering metrics");
                fFeedbackChannel.verbose(e);
                allbindings = (AgentMetricData[]) ArrayUtilities.append(timeslicedBindings, calledMetricBindings, AgentMetricData.class);
    }
    // we should not send the metrics of the initial timeslice (type 0); type 1 is the first one sent
    if (timesliceType != 0) { 
      if (fNamedAgentBridges != null) {
        reportTimeslicesForNamedAgentBridges(allbindings, deadMetrics, timesliceType);
      }
      else {
        addToReportingQueue(new TimesliceAgentCommand(fAgentBridge, allbindings, deadMetrics, timesliceType == 1)); 
      }
    }
  }
      
	   
	/**
	 * Merges repeated bindings of the same metric when their value has the special-case type. The
	 * first occurrence keeps its slot and gets the aggregate; later ones are nulled and removed
	 * from the result, and the called bindings are appended. For example, [A, B, A] with two
	 * special A values plus called [C] gives [A', B, C], length 3-1+1. The caller's array is
	 * written into.
	 */
	private AgentMetricData[] getAllBindings(AgentMetricData[] timeslicedBindings, AgentMetricData[] calledBindings) {
	    // look for IntegerTimesliceInfo's 
	    java.util.Map metricToTimeslices = null;
	    AgentMetricData[] result = null;
	    int nAggregatedAway = 0;
	    for (int i = 0; i < timeslicedBindings.length; i++) {
	        
		ATimeslicedValue val = (ATimeslicedValue)timeslicedBindings[i].getTimeslicedValue();
		// Values that are not special-case are never grouped, even when their metric repeats.
		if (isSpecialCaseTimeslice(val)) {
		    if (metricToTimeslices == null) {
		        metricToTimeslices = new HashMap(2);
		    }
		    AgentMetric metric = timeslicedBindings[i].getAgentMetric();
		    CachedTimesliceInfo info = (CachedTimesliceInfo) metricToTimeslices.get(metric);
		    if (info == null) {
			    // first
			    info = new CachedTimesliceInfo(i, timeslicedBindings[i], val.getClass());
			    metricToTimeslices.put(metric, info);
		    } else {
			    nAggregatedAway++;
			    timeslicedBindings[i] = null;
		    }
		    // The first occurrence's value is also added, so the aggregate covers every
		    // occurrence, not just the repeats.
		    info.timeslices.add(val);
		}

	    }
	    
	    // When no metric repeated, no aggregate is built and the arrays are concatenated
	    // unchanged.
	    if (nAggregatedAway != 0) {
		// then we have some things that have been aggregated away
		for (Iterator it = metricToTimeslices.values().iterator(); it.hasNext();) {
		    CachedTimesliceInfo info = (CachedTimesliceInfo) it.next();
		    ATimeslicedValue newVal = info.aggregate();
		    AgentMetricData newData = new AgentMetricData(info.metric.getAgentMetric(),
				    info.metric.getFrequency(),
				    newVal);
		    timeslicedBindings[info.position] = newData;
		}

		// now assemble the final result
		int timesliceLength = timeslicedBindings.length - nAggregatedAway;
		int newSize = timesliceLength + calledBindings.length;
		result = new AgentMetricData[newSize];
		int destIndex = 0;
		for (int i = 0; i < timeslicedBindings.length; i++) {
		    if (timeslicedBindings[i] != null) {
			result[destIndex++] = timeslicedBindings[i];
		    } 
		}
		System.arraycopy(calledBindings, 0, result, destIndex, calledBindings.length);
		
	    } else {
		result = (AgentMetricData[]) ArrayUtilities.append(timeslicedBindings, calledBindings, AgentMetricData.class);
	    }
	    return result;
	}


	/**
	 * Only values with this one type code take part in aggregation.
	 */
	private boolean isSpecialCaseTimeslice(ATimeslicedValue val) {
	    if (val.getType() == 385) {                  
		// the aggregation algorithm will have to be updated in the future if any other special case is added
		return true;
	    }
	    return false;
	}

	
	/**
	 * Per-metric collection of special-case values. It records the slot and binding of the first
	 * occurrence, which supply the metric and frequency of the rebuilt binding, and the concrete
	 * class of the first value.
	 */
	private static class CachedTimesliceInfo {
	        List timeslices = new ArrayList(2);
		
		int position;
		AgentMetricData metric;
		Class specificType;
		
		CachedTimesliceInfo(int position, AgentMetricData metric, Class specificType) {
		    this.position = position;
		    this.metric = metric;
		    this.specificType = specificType;
		}
		    
		/**
		 * The assertion requires the first value's class to be exactly IntegerTimeslicedValue; a
		 * subclass fails it.
		 */
		ATimeslicedValue aggregate() {

		    Assertion.wilyAssert(specificType.equals(IntegerTimeslicedValue.class), "Illegal type: can't aggregate"); 
		    return aggregateIntVals();
		}

		/**
		 * Combines the values: latest start and latest stop time (both compared from 0), summed
		 * data point counts, absent only if every value is absent, and summed values with overall
		 * min and max. For example, counts 3 and 2, values 10 and 4, mins 2 and 1, and maxes 5 and
		 * 3 give 5, 14, 1 and 5. The int sum wraps on overflow. The blame stack becomes the empty
		 * snapshot.
		 */
		IntegerTimeslicedValue aggregateIntVals() {
		    long startTime = 0;
		    long endTime = 0;
		    long dataPointCount = 0;
		    boolean dataIsAbsent = true;
		    int val = 0;
		    int min = Integer.MAX_VALUE;
		    int max = Integer.MIN_VALUE;
		    IntegerTimeslicedValue example = null;
		    
		    for (Iterator it = timeslices.iterator(); it.hasNext();) {
			Object obj = it.next();
			if (obj instanceof IntegerTimeslicedValue) {
			    IntegerTimeslicedValue iVal = (IntegerTimeslicedValue) obj;
			    example = iVal;
			    if (iVal.getStartTimestampInMillis() > startTime) {
				startTime = iVal.getStartTimestampInMillis();
			    }
			    if (iVal.getStopTimestampInMillis() > endTime) {
				endTime = iVal.getStopTimestampInMillis(); 
			    }
			    dataPointCount += iVal.getDataPointCount();
			    dataIsAbsent &= iVal.dataIsAbsent(); 
			    val += iVal.getValue();
			    min = Math.min(min, iVal.getMinimum());
			    max = Math.max(max, iVal.getMaximum());
                                        
			}
                                
		    }
		    
		    // The type code comes from the last integer value seen. The first value is always an
		    // IntegerTimeslicedValue once aggregate's assertion passes, so one exists.
		    return new IntegerTimeslicedValue(example.getType(), startTime, endTime, BlameStackSnapshot.kEmptyBlameStackSnapshot, 
			    			      dataPointCount, dataIsAbsent, val, min, max);
		}
	}
		    
  /**
   * 50000 unless the pool is a ConcurrentAgentMetricPool reporting a positive clamp, which then
   * wins.
   */
  private static int getMetricClampSize() {
    com.dorratra.introscope.spec.metric.AgentMetric.IAgentMetricPool pool = AgentMetric.getAgentMetricPool();
    int clamp = 50000;
    if (pool instanceof ConcurrentAgentMetricPool) {
      int value = ((ConcurrentAgentMetricPool)pool).getMetricClamp();
      if (value > 0) {
        clamp = value;
      }
    }
    return clamp;
  }

  /**
   * Reuses metric objects per name while the cache exists. A name missing from the cache that
   * arrives when the size is already past the clamp empties the whole cache first; for example,
   * 10001 entries against a clamp of 10000 triggers the clear. Lookups use the name only, so a
   * cached metric is returned whatever metricType is requested.
   */
  private static AgentMetric getAgentBridgeMetric(String name, int metricType) throws BadlyFormedNameException {
    AgentMetric m = AgentMetric.kNullAgentMetric;
    if (sNamedAgentBridgeMetricCache != null) {
      m = (AgentMetric) sNamedAgentBridgeMetricCache.get(name);
      if (m == null) {
        if (sNamedAgentBridgeMetricCache.size() > sMetricClampSize) {
          sNamedAgentBridgeMetricCache.clear();
          sMetricClampSize = getMetricClampSize();
        }
        m = new AgentMetric(name, metricType);
        sNamedAgentBridgeMetricCache.put(name, m);
      }
    }
    else 
    {
      m = new AgentMetric(name, metricType);
    }
    return m;
  }

  /**
   * Sorts bindings by the first segment of their metric prefix. Prefixed ones are grouped under
   * the bridge name and rebuilt with the first segment and the one character after it removed. For
   * example, a URL built by NamedAsyncAgentControlChannel as "!BRIDGE!b1|" plus "X:Y" yields name
   * "b1" and metric "X:Y". Everything else is appended to the caller's regularBindings list.
   */
  static java.util.Map/*List AgentMetricData*/ separateMetricBindingArrays(AgentMetricData[] bindings, java.util.List/*AgentMetricData*/ regularBindings) throws BadlyFormedNameException {
      java.util.Map/*List AgentMetricData*/ bindingsMap = new java.util.HashMap();

      for (int i = 0; i < bindings.length; i++) {
        AgentMetricData b = bindings[i];
        if (b.getAgentMetricPrefix().getSegmentCount() > 0) {
            String firstSegment = b.getAgentMetricPrefix().getSegment(0);
            if (firstSegment.startsWith(IsengardServerConnectionManager.kBridgeRoutingPrefix)) {
              String name = firstSegment.substring(IsengardServerConnectionManager.kBridgeRoutingPrefix.length());
              java.util.List/*AgentMetricData*/ l = (java.util.List) bindingsMap.get(name);
              if (l == null) {
                  l = new java.util.ArrayList/*AgentMetricData*/(100);
                  bindingsMap.put(name, l);
              }
              AgentMetric nm = getAgentBridgeMetric(b.getAgentMetric().getAttributeURL().substring(firstSegment.length() + 1), b.getAttributeType());
              AgentMetricData nb = new AgentMetricData(nm, b.getFrequency(), b.getDataValue());
              l.add(nb);
            }
            else {
              regularBindings.add(b);
            }
        }
        else {
          regularBindings.add(b);
        }
    }
    return bindingsMap;
  }

  /**
   * Same split for dead metrics, which carry no values, returning per-name lists of rebuilt
   * metrics and filling the caller's regularMetrics list.
   */
  static java.util.Map/*List leafnames*/ separateMetricArrays(AgentMetric[] metrics, java.util.List/*AgentMetric*/ regularMetrics) throws BadlyFormedNameException {
      java.util.Map/*List AgentMetric*/ metricsMap = new java.util.HashMap();

      for (int i = 0; i < metrics.length; i++) {
        AgentMetric m = metrics[i];
        if (m.getAgentMetricPrefix().getSegmentCount() > 0) {
            String firstSegment = m.getAgentMetricPrefix().getSegment(0);
            if (firstSegment.startsWith(IsengardServerConnectionManager.kBridgeRoutingPrefix)) {
              String name = firstSegment.substring(IsengardServerConnectionManager.kBridgeRoutingPrefix.length());
              java.util.List/*leafnames*/ l = (java.util.List) metricsMap.get(name);
              if (l == null) {
                  l = new java.util.ArrayList();
                  metricsMap.put(name, l);
              }
              AgentMetric nm = getAgentBridgeMetric(m.getAttributeURL().substring(firstSegment.length() + 1), m.getAttributeType());
              l.add(nm);
            }
            else {
              regularMetrics.add(m);
            }
        }
        else {
          regularMetrics.add(m);
        }
    }
    return metricsMap;
  }

  /**
   * Dead metrics travel only alongside bindings. The regular dead list is queued only when regular
   * bindings exist, and a name's dead list only with that name's non-empty bindings. A named
   * bridge not yet connected is connected lazily here while sending is on. A malformed name ends
   * the split; commands already queued stay queued.
   */
  private void reportTimeslicesForNamedAgentBridges(AgentMetricData[] allbindings, AgentMetric[] deadMetrics, int /*TimesliceType*/ timesliceType) {
    try {
      ArrayList/*AgentMetricData*/ regularArray = new ArrayList/*AgentMetricData*/(100);
      AgentMetric[] emptyArray = new AgentMetric[0];
      java.util.Map/*List AgentMetricValueBinding*/ bindingsMap = separateMetricBindingArrays(allbindings, regularArray);
      java.util.Map/*List leafnames*/ deadMetricsMap = null;
      ArrayList/*AgentMetric*/ regularDeadMetricArray = null;
      if (deadMetrics != null && deadMetrics.length > 0) {
        regularDeadMetricArray = new ArrayList/*AgentMetric*/();
        deadMetricsMap = IsengardServerConnectionManager.separateMetricArrays(deadMetrics, regularDeadMetricArray);
      }

      if (!regularArray.isEmpty()) {
        AgentMetricData[] array = (AgentMetricData[]) regularArray.toArray(new AgentMetricData[0]);
        AgentMetric[] dead = regularDeadMetricArray != null ? (AgentMetric[])regularDeadMetricArray.toArray(emptyArray) : emptyArray;
        addToReportingQueue(new TimesliceAgentCommand(fAgentBridge, array, dead, timesliceType == 1)); 
      }

      for (java.util.Iterator it = bindingsMap.entrySet().iterator(); it.hasNext();) {
        java.util.Map.Entry/*String,List AgentMetricValueBinding*/ e = (java.util.Map.Entry/*String,List AgentMetricValueBinding*/) it.next();
        String/*Name*/ name = (String) e.getKey();
        java.util.List/*AgentMetricValueBinding*/ bindings = (java.util.List) e.getValue();
        synchronized (fNamedAgentBridges) {
          NamedAgentBridgeInfo entry = (NamedAgentBridgeInfo) fNamedAgentBridges.get(name);
          if (entry != null) {
            IAgentBridgeService bridge = entry.getAgentBridge();
            // Lazy connection covers bridges added while disconnected or not sending, and earlier
            // attempts that failed.
            if (bridge == null && shouldSendData()) {
              connectNamedAgentBridge(entry);
              bridge = entry.getAgentBridge();
            }
            
            if (bridge != null && bindings != null && !bindings.isEmpty()) {
              AgentMetricData[] array = (AgentMetricData[]) bindings.toArray(new AgentMetricData[0]);
              java.util.List/*leafnames*/ deadList = deadMetricsMap != null ? (java.util.List)deadMetricsMap.get(name) : null;
              AgentMetric[] dead = deadList != null ? (AgentMetric[])deadList.toArray(emptyArray) : emptyArray;
              addToReportingQueue(new TimesliceAgentCommand(bridge, array, dead, timesliceType == 1)); 
            }
          }
        }
      }
    }
    catch (BadlyFormedNameException e) {
      getFeedbackChannel().debug(sModule, "Failed to build metric name: " + e.getMessage()); //$NON-NLS-1$
      getFeedbackChannel().debug(e);
    }
  }

  /**
   * Sends the given timeslice immediately through the main bridge, skipping blame conversion,
   * aggregation, routing and the queue.
   */
  public void reportTimesliceINTERNAL(AgentMetric[] newMetrics, AgentMetricData[] timeslicedBindings, AgentMetric[] deadMetrics, boolean initialTimeslice) throws Exception {
      new TimesliceAgentCommand(fAgentBridge, timeslicedBindings, deadMetrics, initialTimeslice).handleAgentCommand();
  }

  public void reportClientNameChange(final String newName) {
    getFeedbackChannel().trace(sModule, "reportClientNameChange"); //$NON-NLS-1$
    // The requested name changes at once, so the next handshake asks for it. The rename command
    // carries both the new requested and the current actual name.
    fRequestedAgentName = newName;
    addToReportingQueue(new RenameAgentCommand(fAgentBridge, fRequestedAgentName, getActualAgentName(), fClientInfo, getFeedbackChannel(), getStringLocalizer()));
  }
  
  /**
   * Callback notified once a queued report has been sent.
   */
  public interface IReportQueueCallback {
     /** report success to user callback */
     void noticeSuccess();
  }
  
  /**
   * The anonymous command reads fAgentBridge when it runs, not when it is queued. The callback,
   * which must be non-null, is called only after the bridge call returns normally.
   */
  public void reportDynamicInstrumentationStatusChanged(final int newStatus, final IReportQueueCallback callback) {
    getFeedbackChannel().trace(sModule, "reportDynamicInstrumentationStatusChange"); //$NON-NLS-1$
    addToReportingQueue(new IAgentCommand() {
			public void handleAgentCommand() throws Exception {
        fAgentBridge.handleClientDynamicStatusChanged(newStatus);
        callback.noticeSuccess();
			}});
  }

  /**
   * Binds the command to the bridge and server current at queue time. A null command is logged and
   * rejected with false.
   */
  public boolean addToCommandQueue(IAgentBridgeCommand command) {
    if (command != null) {
      AgentCommandBridgeWrapper wrapper = new AgentCommandBridgeWrapper(command, fAgentBridge, fConnectedServer);
      return fCommandQueue.add(wrapper);
    }
    else {
      getFeedbackChannel().debug(sModule, "Attempt to queue null command ignored."); //$NON-NLS-1$
      return false;
    }
  }

  /**
   * Same as the bridge overload, but binds the app-map agent service.
   */
  public boolean addToCommandQueue(IAppMapAgentServiceCommand command) {
    if (command != null) {
      AgentCommandAppMapServiceWrapper wrapper = new AgentCommandAppMapServiceWrapper(command, fAppMapAgentService, fConnectedServer);
      return fCommandQueue.add(wrapper);
    }
    else {
      getFeedbackChannel().debug(sModule, "Attempt to queue null command ignored."); //$NON-NLS-1$
      return false;
    }
  }

  private IExecutionQueue getExecutionQueue() {
    return fExecutionQueue;
  }

  /**
   * Carries the name fixed at creation, so a listener gets the name as it was when the
   * notification was queued.
   */
  private class NotifyNameChange implements IExecutableItem {
    private final INameChangeListener fListener;
    private final String fName;

    public NotifyNameChange(INameChangeListener listener, String name) {
      fListener = listener;
      fName = name;
    }

    /**
     * @see com.dorratra.util.task.IExecutableItem#IExecutableItem_shouldStillExecute()
     */
    public boolean IExecutableItem_shouldStillExecute() {
      // Never cancelled: every queued name notification is delivered.
      return true;
    }

    /**
     * @see com.dorratra.util.task.IExecutableItem#IExecutableItem_executionAborted()
     */
    public void IExecutableItem_executionAborted() {
      // do nothing
    }

    /**
     * @see com.dorratra.util.task.IExecutableItem#IExecutableItem_execute()
     */
    public void IExecutableItem_execute() {
      fListener.INameChangeListener_nameChanged(fName);
    }
  }

  /**
   * Like the status-change command, this reads fAgentBridge when executed, so it reaches whichever
   * main bridge exists then.
   */
  public void setMetricShutoffState(final AgentMetric metric, final boolean isShutoff) {
    getFeedbackChannel().trace(sModule, "setMetricShutoffState"); //$NON-NLS-1$
    addToReportingQueue(new IAgentCommand() {
			public void handleAgentCommand() throws Exception {
				fAgentBridge.setMetricShutoffState(metric, isShutoff);
			}});
  }

  /**
   * Harvest, then send queued items until the queue reports no more to send or an error occurs.
   */
  public boolean harvest() {
    // Harvesting happens only while sending is on. The queue is drained in either case.
    if (shouldSendData()) {
      // bring in the data via push
      fHarvester.harvest(MasterClock.currentTimeMillis(), fTimesliceType);
      // advance the timeslice type: 0 -> 1 -> 2, after which it stays at 2
      if (fTimesliceType == 0) {
        fTimesliceType = 1;
      }
      else if (fTimesliceType == 1) {
        fTimesliceType = 2;
      }
    }
    boolean keepSending = true;
    // Loops until the queue returns false. Any exception stops the drain and returns false; an
    // undeliverable message is logged only if the server's post office is still open.
    while (keepSending) {
      try {
        keepSending = sendNextItem();
      }
      catch (com.dorratra.isengard.message.MessageUndeliverableException mue) {
        if (!getConnectedServer().getPostOffice().isClosed()) {
          getFeedbackChannel().error(sModule,
                                             getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_JIP_Protocol_Reporter_Exception_Message")); //$NON-NLS-1$
          if (getFeedbackChannel().isVerboseEnabled(sModule))
              getFeedbackChannel().verbose(mue);

        }
        return false;
      }
      catch (Exception e) {
        getFeedbackChannel().error(sModule,
                                           getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_JIP_Protocol_Reporter_Exception_Message")); //$NON-NLS-1$
        if (getFeedbackChannel().isVerboseEnabled(sModule)) {
          getFeedbackChannel().verbose(e);
        }
        return false;
      }
    }

    return true;
  }

  /**
   * Delegates the harvest period to the harvester.
   */
  public long/*msec*/ getAgentHarvestTimeMillis() {
    return fHarvester.getHarvestPeriodInMillis();
  }

  /**
   * Called periodically. If no sendNextItem call returned since the previous visit while
   * connected, the server is forcibly disconnected. For example, counts 40 then 40 trigger a
   * disconnect, while 40 then 41 only store 41. Nothing is checked while disconnected.
   */
  public synchronized void watchDog() {
    ConnectedServer server = getConnectedServer();
    if (server != null && server.isConnected()) {
      if (fWatchdogCommandCount == fCommandCount) {
        getFeedbackChannel().warn("Enterprise Manager responding too slowly, disconnecting"); //$NON-NLS-1$
        server.forceDisconnect();
      }
      fWatchdogCommandCount = fCommandCount;
    }
  }

	/**
	 * Receives pushed collector-list updates registered by doInitialize. A rejected list changes
	 * nothing.
	 */
	private class LoadBalancerNotificationListener implements ILoadBalancerNotificationListener{

		public void closing() throws ConnectionException {
			// Do nothing
		}

		public void noticeLoadBalancerUpdated(AdvancedReconnectInfo reconnectInfo) throws ConnectionException {
			getFeedbackChannel().info( new StringBuilder("New list via update: ").append(reconnectInfo).toString() );
			boolean newListWasAccepted = fFailoverPolicy.setAdditionalFailoverServers(fFailoverPolicy.getAuthoritativeServer(), reconnectInfo);
			if (newListWasAccepted) {
				getFeedbackChannel().info("New list accepted");			
					// When allow-send flips, for example from sending true to allowSend false, the
					// connection is marked lost so reconnecting lets the collector rebalance.
					// Otherwise the connection is kept or dropped according to the stay-connected
					// flag. The send flag is updated afterwards in both cases.
					if (shouldSendData() != reconnectInfo.getAllowSend()) {
					 	// Agent needs to disconnect so that when re-establishing connection the collector will make a load
						// balancing happen
						 fConnectionRunnable.setLostConnection(true);
					} else {
						fConnectionRunnable.setLostConnection(!reconnectInfo.getStayConnected());
					}
					setStartSendingData(reconnectInfo.getAllowSend());
			}
		}
	}
	  
  /**
   * Control channel for a named agent bridge; metric names are given the bridge routing prefix.
   */
  public class NamedAsyncAgentControlChannel extends AAsyncMessagePipeEndpoint implements IAsyncAgentControlChannel {

    private IsengardServerConnectionManager fConnectionManager;
    private final String fNamedPrefix;

    public NamedAsyncAgentControlChannel(IsengardServerConnectionManager connectionManager, PostOffice po, String name) throws InvalidIsengardInterface {
      super(po, IAsyncAgentControlChannel.class);
      // For bridge name "b1" the prefix is "!BRIDGE!b1|", matching the form the split methods
      // strip on the way out.
      fNamedPrefix = kBridgeRoutingPrefix + name + "|"; //$NON-NLS-1$
      fConnectionManager = connectionManager;
    }

    /**
     * @see IAsyncAgentControlChannel#setMetricShutoff(com.dorratra.introscope.spec.metric.AgentMetric, boolean)
     */
    public void setMetricShutoff(AgentMetric metric, boolean isOff) {
      try {
        // Shutoff requests arrive with bridge-relative names, so the prefix is put back. Observers
        // then see the same full name the agent reports.
        AgentMetric prefixedMetric = new AgentMetric(fNamedPrefix + metric.getAttributeURL(), metric.getAttributeType());
        fConnectionManager.tellObserversAboutMetricShutoff(prefixedMetric, isOff);
      }
      catch (BadlyFormedNameException e) {
        getFeedbackChannel().debug(sModule, "Failed to build metric name: " + e.getMessage()); //$NON-NLS-1$
        getFeedbackChannel().debug(e);
      }
    }

    /**
     * @see IAsyncAgentControlChannel#updateTTFilter(ITransactionTraceFilter, boolean)
     */
    public void updateTTFilter(ITransactionTraceFilter filter, boolean add) {
      fConnectionManager.tellObserversToUpdateTTFilter(filter, add);
    }

    /**
     * @see IAsyncAgentControlChannel#startSendingData()
     */
    public void startSendingData() {
    }

    /**
     * @see IAsyncAgentControlChannel#handleAckRefreshConnection()
     */
    public void handleAckRefreshConnection() {
    }

    /**
     * @see IAsyncAgentControlChannel#setActualName(String)
     */
    public void setActualName(String actualName) {
    }

    /**
     * @see IAsyncAgentControlChannel#setReportingState(boolean)
     */
    public void setReportingState(boolean isEnabled) {
    }
    
    @Override
    public void close() {
      super.close();
    }
    
  }

  /**
   * Presents a named bridge's identity to code given this adapter: its name and host/process/agent
   * triple come from the bridge info, and the remaining behaviour comes from AgentAdapter built on
   * the delegate.
   */
  public static class NamedAgentAdapter extends AgentAdapter {
    private final NamedAgentBridgeInfo fInfo;
    public NamedAgentAdapter(IAgent delegate, NamedAgentBridgeInfo namedInfo) {
      super(delegate);
      fInfo = namedInfo;
    }
    public String IAgent_getName() {
      return fInfo.getAgentName();
    }
    /**
     * Host is read when called, so a host defaulted in connectNamedAgentBridge shows up here.
     */
    public String[] IAgent_getHostProcessAgentTriplet() {
      String[] result = new String[3];
      result[0] = fInfo.getHost();
      result[1] = fInfo.getProcess();
      result[2] = fInfo.getAgentName();
      return result;
    }
    public String getName() {
      return fInfo.getName();
    }
  }
  
  /**
   * Per-name record of a named bridge. The bridge and control channel stay null until connected
   * and are replaced on each reconnect. fInstanceCount counts add calls minus remove calls, so the
   * entry is removed only when the last user removes it.
   */
  private static class NamedAgentBridgeInfo {

    private String fName;
    private String fHost;
    private String fIpaddr;
    private String fProcess;
    private String fAgentName;
    private IAgentBridgeService fAgentBridge;
    private NamedAsyncAgentControlChannel fAsyncControlChannel;
    private int fInstanceCount;
    private IAgent fAgent;

    public NamedAgentBridgeInfo(String name, String host, String ipaddr, String process, String agentName, IAgentBridgeService agentBridge, NamedAsyncAgentControlChannel asyncControlChannel) {
      fName = name;
      fHost = host;
      fIpaddr = ipaddr;
      fProcess = process;
      fAgentName = agentName;
      fAgentBridge = agentBridge;
      fAsyncControlChannel = asyncControlChannel;
      fInstanceCount = 1; // because this instance is required when the info is created
      fAgent = null;
    }

    public String getName() {
      return fName;
    }
    
    public String getHost() {
      return fHost;
    }

    public String getIpaddr() {
      return fIpaddr;
    }

    public String getProcess() {
      return fProcess;
    }

    public String getAgentName() {
      return fAgentName;
    }

    public IAgentBridgeService getAgentBridge() {
      return fAgentBridge;
    }

    public IAgent getAgent() {
      return fAgent;
    }

    public NamedAsyncAgentControlChannel getAsyncControlChannel() {
      return fAsyncControlChannel;
    }

    public void setHost(String name) {
      fHost = name;
    }
    
    public void setIpaddr(String ipaddr) {
      fIpaddr = ipaddr;
    }

    public void setAgentBridge(IAgentBridgeService bridge) {
      fAgentBridge = bridge;
    }

    public void setAgent(IAgent agentWrapper) {
      fAgent = agentWrapper;
    }

    public void setAsyncControlChannel(NamedAsyncAgentControlChannel asyncAgentControlChannel) {
      fAsyncControlChannel = asyncAgentControlChannel;
    }

  }

  /**
   * Requires a completed main handshake, because it reuses the main channels' post office and
   * fAgentManager. It creates a new control channel pair and bridge for the entry and registers
   * with okToDisconnect false. The agent adapter is created once and then kept. The four listed
   * failures are logged only, and the entry keeps its previous bridge, so a null bridge is retried
   * on a later timeslice.
   */
  private void connectNamedAgentBridge(NamedAgentBridgeInfo entry) {
    try {
      ConnectedServer server = getConnectedServer();
      NamedAsyncAgentControlChannel asyncAgentControlChannel = new NamedAsyncAgentControlChannel(this, fAsyncAgentControlChannel.getPostOffice(), entry.getName());
      SyncAgentControlChannel syncAgentControlChannel = new SyncAgentControlChannel(this, fSyncAgentControlChannel.getPostOffice());
      MessageServiceInfo info = fAgentManager.createNewAgentBridgeService(asyncAgentControlChannel.getPipeAddress(), syncAgentControlChannel.getServiceInfo());
      IAgentBridgeService bridge = (IAgentBridgeService) MessageServiceFactory.getService(getPostOffice(), IAgentBridgeService.class, info);
      // fall back to this client's host and address when the bridge did not supply them
      if (entry.getHost() == null) entry.setHost(fClientInfo.getHostName());
      if (entry.getIpaddr() == null) entry.setIpaddr(fClientInfo.getIPAddress());
      bridge.handleRegisterAgent(entry.getHost(), entry.getIpaddr(), entry.getProcess(), entry.getAgentName(), fClientInfo.isClonedAgent(), false, fServerLocator.getSocketType(), getSupportedTransactionTraceFilterTypes());
      entry.setAgentBridge(bridge);
      entry.setAsyncControlChannel(asyncAgentControlChannel);
      // publish the per-instance agent adapter to tracers; set up the agent name as registered
      IAgent agent = entry.getAgent();
      if (agent == null) {
        entry.setAgent(new NamedAgentAdapter(getAgent(), entry));
      }
      // The adapter is published as the auto-tracing trigger bean on the current server each time
      // the bridge connects.
      server.addBean(AutoTracingTriggerServiceBean.class, entry.getAgent());
    }
    catch (com.dorratra.isengard.messageprimitives.ConnectionException e) {
      getFeedbackChannel().error(sModule, "Failed to connect agent bridge: " + e.getMessage()); //$NON-NLS-1$
      getFeedbackChannel().debug(e);
    }
    catch (com.dorratra.isengard.messageprimitives.service.ServiceException e) {
      getFeedbackChannel().error(sModule, "Failed to connect agent bridge: " + e.getMessage()); //$NON-NLS-1$
      getFeedbackChannel().debug(e);
    }
    catch (InvalidIsengardInterface e) {
      getFeedbackChannel().error(sModule, "Failed to connect agent bridge: " + e.getMessage()); //$NON-NLS-1$
      getFeedbackChannel().debug(e);
    }
    catch (BeanActivationException e) {
      getFeedbackChannel().error(sModule, "Failed to connect agent bridge: " + e.getMessage()); //$NON-NLS-1$
      getFeedbackChannel().debug(e);
    }
  }

  /**
   * The first call creates the map and the shared metric cache and reads the clamp. A repeated
   * name only increments its instance count and keeps the host, address, process and agent name
   * from the first call. Connection happens immediately only while connected and sending;
   * otherwise it happens lazily or at the next handshake.
   */
  public void addNamedAgentBridge(String name, String host, String ipaddr, String process, String agent) {
    if (fNamedAgentBridges == null) {
      fNamedAgentBridges = new java.util.HashMap/*NamedAgentBridgeInfo*/();
      sNamedAgentBridgeMetricCache = new java.util.HashMap();
      sMetricClampSize = getMetricClampSize();
    }
    synchronized (fNamedAgentBridges) {
      NamedAgentBridgeInfo entry = (NamedAgentBridgeInfo) fNamedAgentBridges.get(name);
      if (entry == null) {
        entry = new NamedAgentBridgeInfo(name, host, ipaddr, process, agent, null, null);
        ConnectedServer server = getConnectedServer();
        if (server != null && server.isConnected() && shouldSendData()) {
          connectNamedAgentBridge(entry);
        }
        fNamedAgentBridges.put(name, entry);
      }
      else {
        entry.fInstanceCount += 1;
      }
    }
  }
  
  /**
   * Only the last removal of a name disconnects its bridge. The entry is removed even when that
   * disconnect fails. An unknown name is ignored.
   */
  public void removeNamedAgentBridge(String name) {
    if (fNamedAgentBridges == null) {
      return;
    }
    synchronized (fNamedAgentBridges) {
      NamedAgentBridgeInfo entry = (NamedAgentBridgeInfo) fNamedAgentBridges.get(name);
      if (entry == null) return;
      if (entry.fInstanceCount > 1) {
        entry.fInstanceCount -= 1;
        return;
      }
      IAgentBridgeService bridge = entry.getAgentBridge();
      try {
        if (bridge != null) {
          bridge.handleClientDisconnect();
        }
      }
      catch (ConnectionException e) {
        getFeedbackChannel().error(sModule, "Failed to disconnect agent bridge: " + e.getMessage()); //$NON-NLS-1$
        getFeedbackChannel().debug(e);
      }
      fNamedAgentBridges.remove(name);
    }
  }

  /**
   * Called at the end of every successful handshake. Each entry gets a new bridge on the new
   * connection, whether or not it had one before.
   */
  private void reconnectNamedAgentBridges() {
    if (fNamedAgentBridges == null) {
      return;
    }
    synchronized (fNamedAgentBridges) {
      for (java.util.Iterator it = fNamedAgentBridges.entrySet().iterator(); it.hasNext();) {
        java.util.Map.Entry mapEntry = (java.util.Map.Entry) it.next();
        NamedAgentBridgeInfo entry = (NamedAgentBridgeInfo)mapEntry.getValue();
        connectNamedAgentBridge(entry);
      }
    }
  }

}

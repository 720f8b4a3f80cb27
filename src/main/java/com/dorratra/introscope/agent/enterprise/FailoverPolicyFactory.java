package com.dorratra.introscope.agent.enterprise;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.IServerFailoverPolicy;
import com.dorratra.introscope.agent.connection.failover.RoundRobinServerFailoverPolicy;
import com.dorratra.introscope.agent.server.property.ServerHostProperty;
import com.dorratra.introscope.agent.server.property.ServerPortProperty;
import com.dorratra.introscope.agent.server.property.ServerSocketFactoryProperty;
import com.dorratra.introscope.agent.server.property.ServerUrlCompositeProperty;
import com.dorratra.introscope.agent.server.property.ServerUrlProperty;
import com.dorratra.introscope.agent.util.AgentConnectionOrderParser;
import com.dorratra.introscope.extensions.agent.socketfactory.SocketFactoryAdministrator;
import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.api.ServerInstanceLocatorPropertiesParser;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.MultiPropertyKeyAdapter;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.text.IStringLocalizer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Generates a {@link IServerFailoverPolicy} based on the Introscope Agent's properties.
 * <p>
 * Concretely, this class converts the agent's property set into an Isengard property set.
 * </p>
 */
class FailoverPolicyFactory
{
  /**
   * Time in millis to wait for next Enterprise Manager connection attempt, if all previous attempts time out.
   */
  private static final int kPauseBetweenEMConnectionCyclesInMillis = 10000;

  private static final String kListSeparator = ","; //$NON-NLS-1$

  private IndexedProperties fProperties;
  private IndexedProperties fIsengardProperties;
  private IStringLocalizer fLocalizer;
  private IModuleFeedbackChannel fFeedback;
  private Module fIsengardModule;
  private List fSocketFactoryClasses = new ArrayList();
  private static final String fSSLStorePath = "introscope.ssl.storepath";

  /**
   * Creates the factory from the properties, localizer and feedback channel of the given agent,
   * and collects the agent's socket factory classes.
   * 
   * @param agent The active agent instance
   */
  public FailoverPolicyFactory(IAgent agent)
  {
    this(
        agent.IAgent_getIndexedProperties(),
        agent.IAgent_getStringLocalizer(),
        agent.IAgent_getModuleFeedback(),
        agent);

    // This runs after the four-argument constructor has already translated the properties. The
    // socket factory classes are used only later, when a locator is built per slot in
    // addNextFailoverServerLocator.
    SocketFactoryAdministrator socketFactoryAdministrator = new SocketFactoryAdministrator(agent);
    fSocketFactoryClasses = socketFactoryAdministrator.getSocketFactoryClasses();
  }

  /**
   * Creates the factory, given the properties to be processed.
   * 
   * @param properties the Introscope agent's current properties
   * @param localizer the service used to localize human-readable messages
   * @param feedback the service used to log user-visible messages
   */
  public FailoverPolicyFactory(IndexedProperties properties, IStringLocalizer localizer, IModuleFeedbackChannel feedback)
  {
    fProperties = properties;
    fFeedback = feedback;
    fIsengardModule = new Module("Isengard");
    // fFeedback must be set before this call, because the translation logs through the feedback
    // channel.
    fIsengardProperties = translateToIsengardProperties(properties);
    fLocalizer = localizer;

  }

  /**
   * Creates the factory, given the properties to be processed.
   * 
   * @param properties the Introscope agent's properties.
   * @param localizer The localizer object to localize strings.
   * @param feedback the module feedback instance
   * @param agent the agent whose configuration resource locates the SSL store
   */
  public FailoverPolicyFactory(IndexedProperties properties, IStringLocalizer localizer, IModuleFeedbackChannel feedback, IAgent agent)
  {
    fProperties = properties;
    // This must run before translateToIsengardProperties so that the SSL store path is present in
    // the agent's properties when they are translated.
    addAgentHomeProperty(properties, agent);
    fIsengardModule = new Module("Isengard");
    fFeedback = feedback;
    fIsengardProperties = translateToIsengardProperties(properties);
    fLocalizer = localizer;

  }

  private void addAgentHomeProperty(IndexedProperties props, IAgent agent)
  {
    ExtendedFile sslStore = null;

    IResource resource = agent.IAgent_getConfigurationResource();

    String sslStorePath = null;
    // The store path is set only when the configuration is a file. It is that file's parent
    // directory, canonicalized.
    if (resource != null && resource.IResource_isFileResource()) {

      sslStore = new ExtendedFile(new File(resource.IResource_getLocation()).getParent());

      try {
        // When canonicalization fails, the path stays null and that null is passed to
        // addIndexedProperty.
        sslStorePath = sslStore.getCanonicalPath();
      } catch (IOException e) {
      }

      agent.IAgent_getIndexedProperties().addIndexedProperty(fSSLStorePath, sslStorePath);
    }

  }

  /**
   * Generates a IServerFailoverPolicy object, which can be used to access the host and port properties needed to
   * establish a
   * connection to an Introscope Enterprise Manager.
   * The detailed strategy used to determine which Enterprise Manager instance to try connecting to, and when to switch
   * instances,
   * is embedded in the failover policy.
   * 
   * @return An IServerFailoverPolicy instance that can be polled for host and port info of an Introscope Enterprise
   *         Manager
   *         or indicate that the attempted host:port is unavailable. Cannot be null.
   */
  public IServerFailoverPolicy getIsengardFailoverPolicy() throws Exception
  {
    String connectionOrder = getIsengardProperties().getProperty("introscope.agent.enterprisemanager.connectionorder");

    // With no connection order, a single unsuffixed locator is built from the default TCP keys.
    if (connectionOrder == null) {
      getFeedbackChannel().info(
          fIsengardModule,
          getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
              "Agent_Enterprise_Manager_Connection_No_Connection_Order_Message",
              "introscope.agent.enterprisemanager.connectionorder",
              "IntroscopeAgent.profile"));

      return getDefaultTCPServerFailoverPolicy();
    }

    String[] connectionList = StringUtils.parseAndTrimList(connectionOrder, kListSeparator);
    List serverLocatorList = new ArrayList(connectionList.length);
    for (int i = 0; i < connectionList.length; i++) {
      String emIdentifier = connectionList[i];
      // A slot whose settings fail to parse is logged and skipped, so the list can end up shorter
      // than the connection order, or empty.
      addNextFailoverServerLocator(emIdentifier, serverLocatorList);
    }

    IServerFailoverPolicy policyToReturn = null;
    // An order that names only invalid slots falls back to the default single-locator policy
    // instead of failing.
    if (serverLocatorList.isEmpty()) {
      getFeedbackChannel()
          .warn(
              fIsengardModule,
              getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                  "Agent_Enterprise_Manager_Connection_Invalid_Connection_Order_Message",
                  "introscope.agent.enterprisemanager.connectionorder",
                  "IntroscopeAgent.profile"));

      policyToReturn = getDefaultTCPServerFailoverPolicy();
    } else {
      ServerInstanceLocator[] serverLocatorArray =
          (ServerInstanceLocator[]) serverLocatorList.toArray(new ServerInstanceLocator[serverLocatorList.size()]);
      int agentFailbackRetryIntervalInSeconds = 0;
      // The list is non-empty here, so this condition always holds and the failback interval is
      // always read.
      if (serverLocatorArray.length >= 1) {
        agentFailbackRetryIntervalInSeconds = getFailbackRetryIntervalInSecondsFromProperties();
      }
      policyToReturn =
          new RoundRobinServerFailoverPolicy(
              serverLocatorArray,
              kPauseBetweenEMConnectionCyclesInMillis,
              getReconnectDelayInSecondsProperties(fIsengardModule),
              agentFailbackRetryIntervalInSeconds);
    }

    return policyToReturn;
  }

  /**
   * Generates a IServerFailoverPolicy object, that contains the parsed default TCP host and port info
   * needed to
   * establish a connection to an Introscope Enterprise Manager.
   * The host and port are as specified in the Isengard properties, or as defaulted.
   * 
   * @return An IServerFailoverPolicy instance that contains the parsed default TCP host and port info
   * @throws IsengardException if the provided properties are unable to be parsed.
   */
  private IServerFailoverPolicy getDefaultTCPServerFailoverPolicy() throws IsengardException
  {
    ServerInstanceLocatorPropertiesParser serverLocatorParser =
        new ServerInstanceLocatorPropertiesParser(
            getIsengardProperties(),
            true,
            null,
            getFeedbackChannel());

    ServerInstanceLocator serverLocator = serverLocatorParser.getServerInstanceLocator();

    // A local port of 0 means no local port was bound. The warning fires when a local host other
    // than "localhost" is set without a port.
    if (serverLocator.getLocalPort() == 0) {
      if (!serverLocator.getLocalHostName().equals(
          "localhost")) {
        getFeedbackChannel().warn(
            fIsengardModule,
            getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                "Agent_Enterprise_Manager_Connection_Invalid_Local_Host_Port_Message",
                ""));
      }

      getFeedbackChannel().info(
          fIsengardModule,
          getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
              "Agent_Enterprise_Manager_Connection_Parameters_Message",
              "FIXME",
              serverLocator.getHostName(),
              Integer.toString(serverLocator.getPort()),
              Integer.toString(serverLocator.getSocketReceiveBufferSize()),
              Integer.toString(serverLocator.getSocketSendBufferSize())));
    } else {
      getFeedbackChannel().info(
          fIsengardModule,
          getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
              "Agent_Enterprise_Manager_Connection_Parameters_Message2",
              "FIXME",
              serverLocator.getHostName(),
              Integer.toString(serverLocator.getPort()),
              Integer.toString(serverLocator.getLocalPort()),
              serverLocator.getLocalHostName(),
              Integer.toString(serverLocator.getSocketReceiveBufferSize()),
              Integer.toString(serverLocator.getSocketSendBufferSize())));
    }

    return new RoundRobinServerFailoverPolicy(
        new ServerInstanceLocator[] {serverLocator},
        kPauseBetweenEMConnectionCyclesInMillis,
        getReconnectDelayInSecondsProperties(fIsengardModule),
        0);
  }

  /**
   * Get the reconnect delay from properties
   * 
   * @param module for feedback messaging
   * @return the reconnect delay in seconds
   */
  private int getReconnectDelayInSecondsProperties(Module module)
  {
    // The default is 15 seconds when the property is absent or unreadable. Unlike the other
    // settings read here, the value is not range-checked.
    int delay =
        getProperties().safeGetIntProperty(
            "introscope.agent.reconnectDelayInSeconds",
            15,
            getFeedbackChannel(),
            getStringLocalizer());

    getFeedbackChannel().info(
        module,
        getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
            "Agent_Reconnect_Delay_Default_Changed",
            Integer.toString(delay)));

    return delay;
  }

  /**
   * Worker method to extract the failback retry interval from the agent properties
   */
  private int getFailbackRetryIntervalInSecondsFromProperties()
  {
    int retryInterval =
        getProperties().safeGetIntProperty(
            "introscope.agent.enterprisemanager.failbackRetryIntervalInSeconds",
            0,
            getFeedbackChannel(),
            getStringLocalizer());

    // A negative interval is reported and clamped to 0. A value of 0 means failback is disabled.
    if (retryInterval < 0) {
      getFeedbackChannel().warn(
          getStringLocalizer().IStringLocalizer_getLocalizedString(
              "Agent_Enterprise_Manager_Failback_Interval_Error_Message"));
      retryInterval = 0;
    } else if (retryInterval == 0) {
      getFeedbackChannel().info(
          getStringLocalizer().IStringLocalizer_getLocalizedString(
              "Agent_Enterprise_Manager_Failback_Disabled_Message"));
    } else {
      getFeedbackChannel().info(
          getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
              "Agent_Enterprise_Manager_Failback_Enabled_Message",
              Integer.toString(retryInterval)));
    }

    return retryInterval;
  }

  /**
   * Worker method to extract the socket read timeout, in millis, from the agent properties
   */
  private int getSocketReadTimeoutFromProperties(Module module)
  {
    // The seconds value is scaled to millis, so 60 becomes 60000. A negative input is replaced by
    // 60000, and 0 disables the timeout.
    int timeOutInMillis =
        1000
            * getProperties()
                .safeGetIntProperty(
                    "introscope.agent.enterprisemanager.transport.tcp.socketReadTimeoutInSeconds",
                    60,
                    getFeedbackChannel(),
                    getStringLocalizer());

    if (timeOutInMillis < 0) {
      getFeedbackChannel().warn(
          module,
          getStringLocalizer().IStringLocalizer_getLocalizedString(
              "Agent_JIP_Protocol_TCP_Socket_Read_Timeout_Invalid_Message"));
      timeOutInMillis = 60000;
    } else if (timeOutInMillis == 0) {
      getFeedbackChannel().warn(
          module,
          getStringLocalizer().IStringLocalizer_getLocalizedString(
              "Agent_JIP_Protocol_TCP_Socket_Read_Timeout_Disabled_Message"));
    } else {
      getFeedbackChannel().info(
          module,
          getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
              "Agent_JIP_Protocol_TCP_Socket_Read_Timeout_Enabled_Message",
              Integer.toString(timeOutInMillis / 1000)));
    }

    return timeOutInMillis;
  }

  /**
   * Generate and add a single failover server locator to the given List
   * based on the Enterprise Manager connection identifier.
   * 
   * @param emIdentifier - identifier aka slot name for the Enterprise Manager connection
   * @param serverLocatorList - list containing failover server locators of Enterprise Manager connections
   */
  private void addNextFailoverServerLocator(String emIdentifier, List serverLocatorList)
  {
    try {
      // The parser reads the Isengard keys suffixed with this slot name and can use the collected
      // socket factory classes.
      ServerInstanceLocatorPropertiesParser serverLocatorParser =
          new ServerInstanceLocatorPropertiesParser(
              getIsengardProperties(),
              true,
              emIdentifier,
              fSocketFactoryClasses,
              getFeedbackChannel());
      ServerInstanceLocator serverLocator = serverLocatorParser.getServerInstanceLocator();
      serverLocatorList.add(serverLocator);
    } catch (IsengardException e) {
      getFeedbackChannel().warn(
          fIsengardModule,
          getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
              "Agent_Enterprise_Manager_Enterprise_Manager_Config_Error_Message",
              emIdentifier,
              e.getMessage()));
    }
  }

  /**
   * <code>translateToIsengardProperties</code> translates the introscope agent property transport property keys
   * into key stings and values compatible with Isengard's <code>SeverInstanceLocator</code> property parser.
   * 
   * @param properties introscope agent properties
   * @return isengard server instance property translation of override + defaults, combined via a
   *         {@link MultiPropertyKeyAdapter}.
   */
  private IndexedProperties translateToIsengardProperties(IndexedProperties properties)
  {
    IndexedProperties translatedProps = null;

    /* try to get the connection order from the agentManager.url.n properties
     * if agentManager.url.n properties have been set, the EM connection
     * order will be inferred from them 
     */
    boolean ignoreNewProperties = false;
    // This call has a side effect: when agentManager URL keys exist, it overwrites the
    // connectionorder property in the given properties.
    String connectionOrder = buildAgentConnectionOrder(properties);
    if (connectionOrder == null) {
      //use old connection order and old properties
      ignoreNewProperties = true;
      connectionOrder = properties.getProperty("introscope.agent.enterprisemanager.connectionorder");
    } else {
      getFeedbackChannel().info(
          fIsengardModule,
          "Found new short EM connection properties in agent profile file. Will Override all old property values with new values");
    }

    if (connectionOrder != null) {
      String[] connectionList = StringUtils.parseAndTrimList(connectionOrder, kListSeparator);
      // create the translated set of properties
      MultiPropertyKeyAdapter adapter = new MultiPropertyKeyAdapter(properties);

      for (int i = 0; i < connectionList.length; i++) {
        String emIdentifier = connectionList[i];

        // Shortcut mappings are registered before the long-form mappings for the same slot. Which
        // one wins when both name the same Isengard key is decided by MultiPropertyKeyAdapter.
        if (!ignoreNewProperties) { //translate the new server connection shortcut properties
          translateAgentConnShortKeys(emIdentifier, adapter, getFeedbackChannel());
        }

        translateKeys(emIdentifier, adapter);
      }

      // The adapted properties are snapshotted only after every slot's mappings have been
      // registered. Mappings added afterwards would not be seen.
      translatedProps = new IndexedProperties((Map) adapter.getAdaptedProperties());

      for (int i = 0; i < connectionList.length; i++) {
        String emIdentifier = connectionList[i];

        // Each listed slot gets a "client.enabled.channel.<slot>" entry set to "default", matching
        // the "client.socketfactory.<slot>.default" key built in translateKeys.
        translatedProps.setProperty("client.enabled.channel." + emIdentifier, "default");
      }

      return translatedProps;
    }

    // This path runs only when no connection order exists at all. ignoreNewProperties is then
    // always true, so only the long-form keys are translated, without a slot suffix.
    MultiPropertyKeyAdapter adapter = new MultiPropertyKeyAdapter(properties);

    if (!ignoreNewProperties) { //translate the new server connection shortcut properties
      translateAgentConnShortKeys(null, adapter, getFeedbackChannel());
    }

    translateKeys(null, adapter);

    translatedProps = new IndexedProperties(adapter.getAdaptedProperties());
    // The single unsuffixed channel mirrors "client.socketfactory.default" in the unsuffixed
    // mapping.
    translatedProps.setProperty("client.enabled.channel", "default");

    return translatedProps;
  }

  /**
   * Checks for a list of indexed agentManager.url.<slotname> properties
   * The slotnames are combined to form a connection order. A non null connection order
   * can thus be built, it indicates that the new shortcut properties must be used for EM connection.
   * All old properties for connections will be ignored.
   * 
   * @param properties agent properties, also receiving the built connection order
   * @return the connection order, or null if none could be built
   */
  private String buildAgentConnectionOrder(IndexedProperties properties)
  {
    String connectionOrder = null;
    List urls = new ArrayList();
    getIndexedUrlProperties(urls, "agentManager.url", properties);
    // System properties are scanned after the agent properties, so a slot defined only on the
    // command line still takes part in the connection order.
    getIndexedUrlProperties(urls, "agentManager.url", System.getProperties());
    try {
      connectionOrder = AgentConnectionOrderParser.buildConnectionOrder(urls);
    } catch (Exception e) {
      fFeedback.debug(
          fIsengardModule,
          "Exception seen when building Connection Order from new agentManager keys" + e.getMessage());
    }
    if (connectionOrder != null) {
      fFeedback.info(
          fIsengardModule,
          "Connection Order '" + connectionOrder + "' determined from agentManager URL's , will be used by agent");
      // The derived order is written back into the agent properties. getIsengardFailoverPolicy
      // later reads "introscope.agent.enterprisemanager.connectionorder" from the translated set
      // and then sees this order, not the profile's own value.
      properties.setProperty("introscope.agent.enterprisemanager.connectionorder", connectionOrder);
    }
    return connectionOrder;
  }

  /**
   * gets the list of properties starting with the given base key
   * 
   * @param urlKeys list the matching keys are added to
   * @param key base key to match
   * @param properties search properties
   * @return the given list of keys
   */
  private List getIndexedUrlProperties(List urlKeys, String key, Properties properties)
  {
    Enumeration keys = properties.propertyNames();

    while (keys.hasMoreElements()) {
      String nextKey = (String) keys.nextElement();

      // Keys already collected are skipped, so one key set both in the profile and as a system
      // property is listed once. Matching is a plain prefix test, so any key starting with the
      // base key is taken.
      if (nextKey.startsWith(key) && !urlKeys.contains(nextKey)) {
        urlKeys.add(nextKey);
      }
    }

    /*
     * don't forget to add the (optional) agentManager property which also defines a connection url
     */
    String agentManager = properties.getProperty("agentManager");
    if (agentManager != null && agentManager.length() > 0) {
      // A non-empty "agentManager" counts as slot 1. Adding it as "agentManager.url.1" lets the
      // connection order parser treat it like an indexed URL key. The contains check stops it
      // being listed twice when agentManager.url.1 is also set.
      String url = "agentManager.url.1";
      if (!urlKeys.contains(url)) {
        urlKeys.add(url);
      }
    }
    return urlKeys;
  }

  /**
   * Maps the agent profile transport keys to the Isengard transport keys for the given connection
   */
  private void translateKeys(String emIdentifier, MultiPropertyKeyAdapter adapter)
  {
    String suffix = "";
    if (emIdentifier != null) {
      suffix = "." + emIdentifier;
    }

    adapter.setKeyMapping(
        "introscope.agent.enterprisemanager.transport.tcp.host" + suffix,
        "transport.tcp.host" + suffix);

    adapter.setKeyMapping(
        "introscope.agent.enterprisemanager.transport.tcp.port" + suffix,
        "transport.tcp.port" + suffix);

    // Without a slot, the socket factory key maps to "client.socketfactory.default". With a slot
    // "a", it maps to "client.socketfactory.a.default", so the slot sits before "default" rather
    // than at the end.
    if (emIdentifier == null) {
      adapter.setKeyMapping(
          "introscope.agent.enterprisemanager.transport.tcp.socketfactory",
          "client.socketfactory.default");
    } else {
      adapter.setKeyMapping(
          "introscope.agent.enterprisemanager.transport.tcp.socketfactory" + suffix,
          "client.socketfactory" + "." + emIdentifier
              + "."
              + "default");
    }

    adapter.setKeyMapping(
        "introscope.agent.enterprisemanager.transport.tcp.local.ipaddress" + suffix,
        "transport.tcp.local.ipaddress" + suffix);

    adapter.setKeyMapping(
        "introscope.agent.enterprisemanager.transport.tcp.local.port" + suffix,
        "transport.tcp.local.port" + suffix);

    adapter.setKeyMapping(
        "introscope.agent.enterprisemanager.transport.tcp.readBufferSize" + suffix,
        "transport.tcp.readBufferSize" + suffix);

    adapter.setKeyMapping(
        "introscope.agent.enterprisemanager.transport.tcp.writeBufferSize" + suffix,
        "transport.tcp.writeBufferSize" + suffix);

    adapter.setKeyMapping(
        "introscope.agent.enterprisemanager.transport.tcp.ciphersuites" + suffix,
        "transport.tcp.ciphersuites" + suffix);

    adapter.setKeyMapping(
        "introscope.agent.enterprisemanager.transport.tcp.truststore" + suffix,
        "transport.tcp.truststore" + suffix);

    adapter.setKeyMapping(
        "introscope.agent.enterprisemanager.transport.tcp.trustpassword" + suffix,
        "transport.tcp.trustpassword" + suffix);

    adapter.setKeyMapping(
        "introscope.agent.enterprisemanager.transport.tcp.keystore" + suffix,
        "transport.tcp.keystore" + suffix);

    adapter.setKeyMapping(
        "introscope.agent.enterprisemanager.transport.tcp.keypassword" + suffix,
        "transport.tcp.keypassword" + suffix);

    // The HTTP proxy keys never carry a slot suffix. Every slot shares one proxy setting, and the
    // same mapping is registered again for each slot.
    adapter.setKeyMapping(
        "introscope.agent.enterprisemanager.transport.http.proxy.host",
        "transport.http.proxy.host");

    adapter.setKeyMapping(
        "introscope.agent.enterprisemanager.transport.http.proxy.port",
        "transport.http.proxy.port");

    adapter.setKeyMapping(
        "introscope.agent.enterprisemanager.transport.http.proxy.username",
        "transport.http.proxy.username");

    adapter.setKeyMapping(
        "introscope.agent.enterprisemanager.transport.http.proxy.password",
        "transport.http.proxy.password");

    adapter.setKeyMapping(
        "introscope.agent.enterprisemanager.transport.http.proxy.realm",
        "transport.http.proxy.realm");

  }

  /**
   * Maps the agentManager shortcut keys to the Isengard transport keys for the given connection
   */
  private void translateAgentConnShortKeys(String emIdentifier, MultiPropertyKeyAdapter adapter,
      IModuleFeedbackChannel feedbackChannel)
  {
    String suffix = null;
    if (emIdentifier != null) {
      suffix = "." + emIdentifier;
    }

    /* first, try to take information from the url split into its components. 
     * If that fails try to look for old, split EM addressing info
     */
    ServerUrlCompositeProperty compositeProp = getServerUrlCompositeProperty(suffix, adapter, feedbackChannel);

    // Host, port and socket factory are taken from the URL only when it parsed to a value.
    // Otherwise the long-form host and port keys for the same suffix, mapped in translateKeys, are
    // left to supply them.
    if (compositeProp.hasValue()) {

      adapter.setKeyMapping(
          new ServerHostProperty("agentManager.host" + suffix, compositeProp),
          "transport.tcp.host" + suffix);

      adapter.setKeyMapping(
          new ServerPortProperty("agentManager.port" + suffix, compositeProp),
          "transport.tcp.port" + suffix);

      // Without a slot, the long-form socket factory key name is reused as the property name, so
      // both key styles feed "client.socketfactory.default".
      if (suffix == null) {
        adapter.setKeyMapping(
            new ServerSocketFactoryProperty("introscope.agent.enterprisemanager.transport.tcp.socketfactory", compositeProp),
            "client.socketfactory.default");
      } else {
        adapter.setKeyMapping(
            new ServerSocketFactoryProperty("agentManager.socketfactory" + suffix, compositeProp),
            "client.socketfactory" + "." + emIdentifier
                + "."
                + "default");
      }
    } else {
      //look for properties old properties with the same suffix
      fFeedback.info(fIsengardModule, "Unable to dertermine valid EM connection properties from agentManager url :"
          + compositeProp.getPropertyName()
          + ".Agent will now"
          + "check for older properties having same suffix " + suffix);
    }

    /* --------------  THE FOLLOWNG PROPERTRES CAN BE USED TOGETHER WITH NEW AND OLD EM CONNECTION ADDRESSING INFO -- *
     */
    adapter.setKeyMapping(
        "agentManager.localIpaddress" + suffix,
        "transport.tcp.local.ipaddress" + suffix);

    adapter.setKeyMapping(
        "agentManager.localPort" + suffix,
        "transport.tcp.local.port" + suffix);

    adapter.setKeyMapping(
        "agentManager.readBufferSize" + suffix,
        "transport.tcp.readBufferSize" + suffix);

    adapter.setKeyMapping(
        "agentManager.writeBufferSize" + suffix,
        "transport.tcp.writeBufferSize" + suffix);

    adapter.setKeyMapping(
        "agentManager.cipherSuites" + suffix,
        "transport.tcp.ciphersuites" + suffix);

    adapter.setKeyMapping(
        "agentManager.trustStore" + suffix,
        "transport.tcp.truststore" + suffix);

    adapter.setKeyMapping(
        "agentManager.trustStorePassword" + suffix,
        "transport.tcp.trustpassword" + suffix);

    adapter.setKeyMapping(
        "agentManager.keyStore" + suffix,
        "transport.tcp.keystore" + suffix);

    adapter.setKeyMapping(
        "agentManager.keyStorePassword" + suffix,
        "transport.tcp.keypassword" + suffix);

    adapter.setKeyMapping(
        "agentManager.httpProxy.host",
        "transport.http.proxy.host");

    adapter.setKeyMapping(
        "agentManager.httpProxy.port",
        "transport.http.proxy.port");

    adapter.setKeyMapping(
        "agentManager.httpProxy.username",
        "transport.http.proxy.username");

    adapter.setKeyMapping(
        "agentManager.httpProxy.password",
        "transport.http.proxy.password");

    adapter.setKeyMapping(
        "agentManager.httpProxy.realm",
        "transport.http.proxy.realm");

  }

  private ServerUrlCompositeProperty getServerUrlCompositeProperty(String suffix, MultiPropertyKeyAdapter adapter,
      IModuleFeedbackChannel feedbackChannel)
  {
    String value = null;
    String urlKey = "agentManager.url" + suffix;
    // Only the first slot also reads the bare "agentManager" property. The key is mapped onto
    // itself before "agentManager" is mapped to it, so an explicit agentManager.url.1 is the one
    // looked up first. This relies on the adapter's mapping order, which is not shown here.
    if (suffix.endsWith(".1")) { //also take the "old" agentManager property into consideration
      adapter.setKeyMapping(urlKey, urlKey);
      adapter.setKeyMapping("agentManager", urlKey);
      value = adapter.getMappedPropertyValue(urlKey);
    }
    // When the adapter yields nothing, including for every slot other than ".1", the trimmed value
    // is read straight from the agent properties.
    if (value == null) {
      value = fProperties.getTrimmedProperty(urlKey);
    }
    return new ServerUrlProperty(urlKey, value, feedbackChannel);
  }

  private IndexedProperties getProperties()
  {
    return fProperties;
  }

  private IndexedProperties getIsengardProperties()
  {
    return fIsengardProperties;
  }

  private IStringLocalizer getStringLocalizer()
  {
    return fLocalizer;
  }

  private IModuleFeedbackChannel getFeedbackChannel()
  {
    return fFeedback;
  }

  /**
   * used for JUnit testing of isengard properties
   * 
   * @return a copy of the translated Isengard properties
   */
  IndexedProperties getIsengardProperties_UseOnlyForUT()
  {
    // A fresh copy is returned, so tests cannot change the factory's own translated properties.
    IndexedProperties properties = new IndexedProperties();
    properties.putAll(fIsengardProperties);
    return properties;
  }
}

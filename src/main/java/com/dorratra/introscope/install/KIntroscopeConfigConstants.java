package com.dorratra.introscope.install;

import java.io.File;

/**
 * Holds only constants, so nothing creates an instance, and other classes read the keys and
 * defaults as static fields. The keys are property names that are looked up at run time, so
 * changing the text of a key breaks every existing configuration file or -D setting that uses the
 * old name.
 */
public abstract class KIntroscopeConfigConstants
{
  public static final String kProtocolTCP = "TCP";
  public static final String kProtocolUUDP = "UUDP";
  public static final String kAgentTurnOn = "com.dorratra.introscope.agentTurnOn";

  /**
   * Full system-property name for the agent profile location. kAgentProfilePathShortKey is the
   * short form of the same setting.
   */
  public static final String kAgentProfilePathKey = "com.dorratra.introscope.agentProfile";
  public static final String kAgentProfilePathShortKey = "agentProfile";
  /**
   * Relative path, so it resolves against the JVM working directory and not against the install
   * directory.
   */
  public static final String kDefaultAgentProfilePathKey = "./IntroscopeAgent.profile";
  public static final String kAgentProfileResourceLocationKey = "com.dorratra.introscope.agentResource";

  public static final String kAgentPathKey = "com.dorratra.introscope.agentLocation";
  public static final String kAgentName = "Agent.jar";
  public static final String kDefaultAgentPathKey = "./Agent.jar";
  public static final String kDisplayVirtualMachines = "com.dorratra.introscope.displayVirtualMachines";
  public static final String kVirtualMachineDisplayName = "com.dorratra.introscope.virtualMachineDisplayName";
  public static final String kVirtualMachineId = "com.dorratra.introscope.virtualMachineId";
  public static final String kAgentDeactivated = "com.dorratra.introscope.agentDeactivated";
  public static final String kAgentAttach = "com.dorratra.introscope.agentAttach";
  public static final String kAgentRedefineClasses = "com.dorratra.introscope.agentRedefineClasses";

  /**
   * Argument properties are passed into the agent from the main program command line and are used by
   * the agent installation process.
   */
  public static final String kArgumentPropertySplitter = ",";
  /**
   * Separates a name from its value inside one argument entry, and kArgumentPropertySplitter
   * separates the entries. For example, "agentName=Foo,agentProfile=x.profile" splits into two
   * pairs.
   */
  public static final String kArgumentPropertySeparator = "=";

  public static final String kAgentPlatformMonitorSystemPropertyKey = "introscope.agent.platform.monitor.system";
  public static final String kAgentPlatformMonitorValidateCheckCount =
      "introscope.agent.platform.validateCheckCount";
  public static final String kAgentSocketsReportRateMetrics = "introscope.agent.sockets.reportRateMetrics";
  public static final String kAgentMetricClamp = "introscope.agent.metricClamp";

  /**
   * For figuring out a process identifier, when there is no system property "sun.java.command".
   * Leading char is maybe not needed for IntroscopeAgent implementation, but is needed for editor support.
   */
  public static final char kAgentUniqueNameSeparatorChar = '%';
  /**
   * Characters used to replace parts of a generated agent or process name: a blank for a process
   * part that cannot be used, and an underscore for an invalid name character.
   */
  public static final char kAgentInvalidProcessFallbackChar = ' ';
  public static final char kAgentInvalidNameFallbackChar = '_';
  /**
   * Meant to be placed in front of a generated name whose first character cannot start a valid
   * name.
   */
  public static final char kAgentValidFirstCharacter = 'A';
  /**
   * Marker strings for classes with no package or namespace and for an unknown assembly. The angle
   * brackets keep them from matching any real package name.
   */
  public static final String kAgentPackageForClassWithNoPackage = "<Unnamed Package>";
  public static final String kAgentNamespaceForClassWithNoPackage = "<Unnamed Namespace>";
  public static final String kAgentUnknownAssembly = "<Unknown Assembly>";
  public static final char kAgentClonedNameSeparatorChar = '-';
  public static final String kClonedAgentPropertyKey = "introscope.agent.clonedAgent";
  /**
   * Cloned-agent behaviour stays off unless kClonedAgentPropertyKey turns it on.
   */
  public static final boolean kClonedAgentDefaultValue = false;

  public static final String kAgentServerConnectionOrderPropertyKey = "introscope.agent.enterprisemanager.connectionorder";
  public static final String kAgentServerTCPHostnamePropertyKey = "introscope.agent.enterprisemanager.transport.tcp.host";
  public static final String kAgentServerTCPPortPropertyKey = "introscope.agent.enterprisemanager.transport.tcp.port";
  public static final String kAgentServerTCPLocalPortPropertyKey = "introscope.agent.enterprisemanager.transport.tcp.local.port";
  public static final String kAgentServerTCPLocalIPAddressPropertyKey =
      "introscope.agent.enterprisemanager.transport.tcp.local.ipaddress";
  public static final String kAgentServerTCPReadBufferPropertyKey =
      "introscope.agent.enterprisemanager.transport.tcp.readBufferSize";
  public static final String kAgentServerTCPWriteBufferPropertyKey =
      "introscope.agent.enterprisemanager.transport.tcp.writeBufferSize";
  public static final String kAgentServerTCPSocketReadTimeoutInSecondsPropertyKey =
      "introscope.agent.enterprisemanager.transport.tcp.socketReadTimeoutInSeconds";
  public static final String kAgentServerTCPCipherSuitesPropertyKey = "introscope.agent.enterprisemanager.transport.tcp.ciphersuites";
  public static final String kAgentServerTCPTruststorePropertyKey = "introscope.agent.enterprisemanager.transport.tcp.truststore";
  public static final String kAgentServerTCPTrustPasswordPropertyKey = "introscope.agent.enterprisemanager.transport.tcp.trustpassword";
  public static final String kAgentServerTCPKeystorePropertyKey = "introscope.agent.enterprisemanager.transport.tcp.keystore";
  public static final String kAgentServerTCPKeyPasswordPropertyKey = "introscope.agent.enterprisemanager.transport.tcp.keypassword";

  public static final String kAgentServerTransportPropertyKey = "introscope.agent.enterprisemanager.transport";
  /**
   * The agentManager.* keys are short aliases for the longer introscope.agent.enterprisemanager.*
   * keys above, for example agentManager.host against ...transport.tcp.host. If a long key is
   * renamed, keep the short alias that matches it.
   */
  public static final String kAgentEMServerConnectionUrlPropertyKey = "agentManager.url";
  /**
   * Short name for the manager URL setting on the command line, as opposed to the property-file
   * key agentManager.url.
   */
  public static final String kAgentEMServerConnectionUrlCmdPropertyKey = "agentManager";
  public static final String kAgentServerTCPHostnameShortPropertyKey = "agentManager.host";
  public static final String kAgentServerTCPPortShortPropertyKey = "agentManager.port";
  public static final String kAgentServerTransportShortPropertyKey = "agentManager.transport";
  public static final String kAgentServerTCPSocketFactoryShortPropertyKey =
      "agentManager.socketfactory";
  public static final String kAgentServerTCPLocalPortShortPropertyKey = "agentManager.localPort";
  public static final String kAgentServerTCPLocalIPAddressShortPropertyKey =
      "agentManager.localIpaddress";
  public static final String kAgentServerTCPReadBufferShortPropertyKey = "agentManager.readBufferSize";
  public static final String kAgentServerTCPWriteBufferShortPropertyKey = "agentManager.writeBufferSize";
  public static final String kAgentServerTCPSocketReadTimeoutInSecondsShortPropertyKey =
      "agentManager.socketReadTimeoutInSeconds";
  public static final String kAgentServerTCPKeystoreShortPropertyKey = "agentManager.keyStore";
  public static final String kAgentServerTCPKeyPasswordShortPropertyKey =
      "agentManager.keyStorePassword";
  public static final String kAgentServerTCPCipherSuitesShortPropertyKey =
      "agentManager.cipherSuites";
  public static final String kAgentServerTCPTruststorePropertyShortKey =
      "agentManager.trustStore";
  public static final String kAgentServerTCPTrustPasswordShortPropertyKey =
      "agentManager.trustStorePassword";
  public static final String kAgentServerProxyHostShortPropertyKey = "agentManager.httpProxy.host";
  public static final String kAgentServerProxyPortShortPropertyKey = "agentManager.httpProxy.port";
  public static final String kAgentServerProxyUserShortPropertyKey = "agentManager.httpProxy.username";
  public static final String kAgentServerProxyPwdShortPropertyKey = "agentManager.httpProxy.password";
  public static final String kAgentServerProxyRealmShortPropertyKey = "agentManager.httpProxy.realm";
  /**
   * Suffix added to a connection key to name the first connection in the default order, for
   * example host key + ".1".
   */
  public static final String kAgentDefaultServerConnectionUrlSuffixKey = ".1"; 

  /**
   * Lower-case scheme names that select among the socket factory class names below: tcp selects
   * the default factory, ssl the SSL factory, and http or https the tunnelling factories.
   */
  public static final String kHttpsProtocol = "https";
  public static final String kHttpProtocol = "http";
  public static final String kSSLProtocol = "ssl";
  public static final String kTcpProtocol = "tcp";
  /**
   * Fully qualified class names that are probably loaded by name, so they must match the real
   * classes exactly. The compiler cannot check them.
   */
  public static final String kAgentServerTCPSocketFactory = "com.dorratra.isengard.postofficehub.link.net.DefaultSocketFactory";
  public static final String kAgentServerSSLSocketFactory = "com.dorratra.isengard.postofficehub.link.net.SSLSocketFactory";
  public static final String kAgentServerHttpSocketFactory = "com.dorratra.isengard.postofficehub.link.net.HttpTunnelingSocketFactory";
  public static final String kAgentServerHttpsSocketFactory = "com.dorratra.isengard.postofficehub.link.net.HttpsTunnelingSocketFactory";
  public static final String kAgentServerObfuscatedSocketFactory = "com.dorratra.isengard.postofficehub.link.net.ObfuscatedSocketFactory";

  public static final String kAgentLoggerDelayPropertyKey = "introscope.agent.logger.delay";
  /**
   * Logger delay default of 0, which means no delay is applied. The constant is an int value even
   * though its name ends in PropertyKey.
   */
  public static final int kAgentDefaultLoggerDelayPropertyKey = 0;

  public static final String kAgentDefaultConnectionKey = "DEFAULT";

  public static final String kAgentServerFailbackRetryIntervalPropertyKey =
      "introscope.agent.enterprisemanager.failbackRetryIntervalInSeconds";
  /**
   * A failback retry interval of 0 is the default. What 0 means, whether off or immediate, is
   * decided by the code that reads it.
   */
  public static final int kDefaultAgentServerFailbackRetryInterval = 0;

  public static final String kDefaultAgentProfileFileName = "IntroscopeAgent.profile";
  /**
   * Taken from kProtocolTCP, so the default transport always stays the same as that constant.
   */
  public static final String kDefaultAgentServerTransport = KIntroscopeConfigConstants.kProtocolTCP;

  public static final String kDefaultAgentServerTCPHostname = "localhost";
  public static final String kDefaultAgentServerTCPLocalIP = "localhost";
  public static final int kDefaultAgentServerTCPPort = 5001;
  /**
   * A local port of -1 means no fixed local port is requested, so the system picks one.
   */
  public static final int kDefaultAgentServerTCPLocalPort = -1;
  /**
   * The default write buffer is 32768 bytes, which is 32 KiB. The read buffer default is much
   * smaller at 1024 bytes.
   */
  public static final int kDefaultAgentServerTCPWriteBufferSize = 32768;
  public static final int kDefaultAgentServerTCPReadBufferSize = 1024;
  public static final int kDefaultAgentServerTCPSocketReadTimeoutInSeconds = 60;

  public static final int kAgentReconnectDefaultDelayInSeconds = 15;

  /**
   * Default number of validate checks for platform-monitor validation. It goes with
   * kAgentPlatformMonitorValidateCheckCount.
   */
  public static final int kDefaultPlatformMonitorValidateCheckCount = 24;

  public static final String kReduceAgentMemoryOverhead = "introscope.agent.reduceAgentMemoryOverhead";

  public static final String kAgentForceMainClassNamePropertyKey = "introscope.agent.customProcessName";
  public static final String kAgentFallbackMainClassNamePropertyKey = "introscope.agent.defaultProcessName";
  public static final String kDefaultAgentFallbackMainClassName = "UnknownProcess";
  public static final String kAgentAutoNamingEnabledKey = "introscope.agent.agentAutoNamingEnabled";
  public static final boolean kDefaultAutoNamingEnabled = false;
  public static final String kAgentAutoNamingMaximumConnectionDelayInSeconds =
      "introscope.agent.agentAutoNamingMaximumConnectionDelayInSeconds";
  /**
   * Delays are in seconds and the renaming interval is in minutes, as the key names say.
   */
  public static final int kDefaultAgentAutoNamingMaximumConnectionDelay = 120;
  public static final String kAgentAutoRenamingIntervalInMinutes =
      "introscope.agent.agentAutoRenamingIntervalInMinutes";
  public static final int kDefaultAgentAutoRenamingInterval = 10;
  public static final String kAgentNameSystemPropertyKey = "introscope.agent.agentNameSystemPropertyKey";
  public static final String kAgentNamePropertyKey = "introscope.agent.agentName";
  public static final String kAgentNamePropertyShortKey = "agentName";
  public static final String kDefaultAgentName = "UnknownAgent";
  public static final String kUnnamedAgentName = "UnnamedAgent";
  public static final String kAgentReconnectDelayInSeconds = "introscope.agent.reconnectDelayInSeconds";

  public static final String kAgentThreadPriorityPropertyKey = "introscope.agent.thread.all.priority";
  /**
   * 5 is the same value as Thread.NORM_PRIORITY.
   */
  public static final int kAgentDefaultThreadPriority = 5;
  public static final String kShowTotalDuration = "introscope.workstation.transactiontracer.showTotalDuration";
  public static final String kSumAllTraceComponents = "introscope.workstation.transactiontracer.showTotalDuration.sumAllTraceComponents";
  public static final String kDeepCorrelation = "introscope.workstation.transactiontracer.deep.correlation";
  public static final String kShowMicroSecondLabel = "introscope.workstation.transactiontracer.enableMicroSecondFeature";

  /**
   * Disables the automatic generation the log file name for different logs.
   */
  public static final String kAgentDisableLogFileAutoNamingKey = "introscope.agent.disableLogFileAutoNaming";
  public static final boolean kDefaultDisableLogFileAutoNaming = false;
  public static final String kAgentExtensionDirectoryPropertyKey = "introscope.agent.extensions.directory";
  public static final String kAgentExtensionDirectoryPropertyMessage = "Agent Extensions Directory";
  public static final String kAgentCommonDirectoryPropertyKey = "introscope.agent.common.directory";
  public static final String kAgentJMXNamePrimaryKeysPropertyKey = "introscope.agent.jmx.name.primarykeys";
  public static final String kAgentJMXNameJSR77PropertyKey = "introscope.agent.jmx.name.jsr77.disable";
  public static final String kAgentJMXNameJSR77LegacyPropertyKey = "introscope.agent.jmx.name.jsr77.legacy.enable";
  public static final String kAgentJMXAttributeIgnorePropertyKey = "introscope.agent.jmx.ignore.attributes";
  public static final String kAgentJMXFilterPropertyKey = "introscope.agent.jmx.name.filter";
  public static final String kAgentJMXRateCounterFilterPropertyKey =
      "introscope.agent.jmx.ratecounter.name.filter";
  /**
   * The same comma is used to split the JMX filter, key and attribute list values.
   */
  public static final String kAgentJMXPropertySeparator = ",";
  public static final String kAgentJMXFilterNoSubStrMatchPropertyKey = "introscope.agent.jmx.filter.nosubstringmatch";
  /**
   * Prefix, not a full key. A module name is added to the end to form the complete enable key.
   */
  public static final String kAgentPMIModuleEnablingPrefix = "introscope.agent.pmi.enable.";
  public static final String kAgentTransactionTracerUserIDMethodPropertyKey =
      "introscope.agent.transactiontracer.userid.method";
  public static final String kAgentTransactionTracerUserIDKeyPropertyKey =
      "introscope.agent.transactiontracer.userid.key";
  public static final String kAgentTransactionTracerReportingLimitConfigKey =
      "introscope.agent.transactiontracer.antifloodthreshold";
  /**
   * Clamp keys set upper limits. kAgentMetricClamp and kAgentMetricCountLimitKey are the same key
   * string, "introscope.agent.metricClamp".
   */
  public static final String kAgentTransactionTracerClamp = "introscope.agent.ttClamp";
  public static final String kAgentTransactionTracerWatchedHttpRequestHeadersPropertyKey =
      "introscope.agent.transactiontracer.parameter.httprequest.headers";
  public static final String kAgentTransactionTracerWatchedHttpRequestParametersPropertyKey =
      "introscope.agent.transactiontracer.parameter.httprequest.parameters";
  public static final String kAgentTransactionTracerWatchedHttpRequestAttributesPropertyKey =
      "introscope.agent.transactiontracer.parameter.httprequest.attributes";
  public static final String kAgentTransactionTracerWatchedHttpSessionAttributesPropertyKey =
      "introscope.agent.transactiontracer.parameter.httpsession.attributes";
  public static final String kAgentTransactionTracerHttpSessionIdCapturePropertyKey =
      "introscope.agent.transactiontracer.parameter.capture.sessionid";
  public static final String kAgentTransactionTracerSamplingPeriodInSecondsConfigKey =
      "introscope.agent.transactiontracer.sampling.periodinseconds";

  public static final String kAgentTransactionTracerRandomizedSamplingEnabledKey =
      "introscope.agent.transactiontracer.sampling.randomize";

  public static final String kAgentTransactionTracerSamplingEnabledKey =
      "introscope.agent.transactiontracer.sampling.enabled";

  public static final String kSamplingPerIntervalKey = "introscope.agent.transactiontracer.sampling.perinterval.count";
  /**
   * Sampling defaults: 1 trace per 120-second interval. The duration is a long value, unlike the
   * int count.
   */
  public static final int kDefaultSamplingPerInterval = 1;
  public static final String kSamplingIntervalDurationKey =
      "introscope.agent.transactiontracer.sampling.interval.seconds";
  public static final long kDefaultSamplingIntervalDuration = 120;

  public static final String kTransactionTraceComponentCountLimit =
      "introscope.agent.transactiontrace.componentCountClamp";
  public static final String kTransactionTraceHeadFilterLimit =
      "introscope.agent.transactiontrace.headFilterClamp";
  /**
   * Default component-count limit of 5000 per trace, and a head-filter limit of 30.
   */
  public static final int kTransactionTraceComponentCountDefaultLimit = 5000;
  public static final int kTransactionTraceHeadFilterDefaultLimit = 30;
  public static final int kTransactionTraceMaxHelpers = 16;

  public static final String kAgentSyntheticTransactionTracerHeaderNamesPropertyKey =
      "introscope.agent.synthetic.header.names";
  public static final String kAgentSyntheticTransactionTracerUserNamePropertyKey =
      "introscope.agent.synthetic.user.name";
  public static final String kAgentSyntheticTransactionTracerSyntheticNodeNamePropertyKey =
      "introscope.agent.synthetic.node.name";
  public static final String kAgentSyntheticTransactionTracerNonSyntheticNodeNamePropertyKey =
      "introscope.agent.non.synthetic.node.name";

  public static final String kAgentDebugModeActivationKey = "introscope.agent.debug.activate";
  public static final String kAgentPMIActivationKey = "introscope.agent.pmi.enable";
  public static final String kAgentJMXActivationKey = "introscope.agent.jmx.enable";
  public static final String kAgentJMXMaxPollDurationActivationKey = "introscope.agent.jmx.maxpollingduration.enable";
  public static final String kAgentJMXRateCounterActivationKey = "introscope.agent.jmx.ratecounter.enable";
  public static final String kAgentJMXRateCounterResetActivationKey = "introscope.agent.jmx.ratecounter.reset.enable";
  public static final String kAgentJMXCompositeDataActivationKey = "introscope.agent.jmx.compositedata.enable";
  public static final String kAgentWLDFActivationKey = "introscope.agent.wldf.enable";
  public static final String kAgentJRockitActivationKey = "introscope.agent.jrockit.enable";
  public static final String kDisableAggregateCPUUtilization = "introscope.agent.disableAggregateCPUUtilization";
  public static final String kDisableProcessCPUUtilization = "introscope.agent.disableProcessCPUUtilization";

  /**
   * Metric aging settings
   */
  public static final String kAgentMetricExplosionTurnOn = "introscope.agent.metricAging.turnOn";
  public static final boolean kDefaultAgentMetricExplosionTurnOn = false;
  public static final String kAgentMetricExplosionOverride = "introscope.agent.metricAging.hidden.overrride.defaults";
  public static final boolean kDefaultAgentMetricExplosionOverride = false;
  public static final String kAgentMetricExplosionHeartbeatInteval =
      "introscope.agent.metricAging.heartbeatInterval";
  /**
   * 86400 seconds equals 24 hours, the default heartbeat interval for metric aging.
   */
  public static final int kDefaultAgentMetricExplosionHeartbeatInterval = 86400;

  /**
   * Must use this if you change default values
   */
  public static final int kLowAgentMetricExplosionHeartbeatInterval = 120;
  public static final String kAgentMetricExplosionDataChunk = "introscope.agent.metricAging.dataChunk";
  public static final int kDefaultAgentMetricExplosionDataChunk = 500;
  public static final String kDefaultAgentMetricExplosionExclusionList =
      "introscope.agent.metricAging.metricExclude.ignore";
  /**
   * Default number of timeslices for metric aging.
   */
  public static final int kDefaultAgentMetricExplosionTimeslices = 180000;
  public static final String kAgentMetricExplosionTimeslices =
      "introscope.agent.metricAging.numberTimeslices";

  //
  // SQLAgent layered under EM Level
  //
  public static final String kSQLAgentMaxNormalizedSQLLengthConfigKey =
      "introscope.agent.sqlagent.sql.maxlength";
  /**
   * Normalized SQL text longer than this many characters is limited to 990 by default.
   */
  public static final int kSQLAgentDefaultNormalizedMaxSQLLength = 990;
  public static final String kSQLAgentParticipateInBlameConfigKey = "introscope.agent.sqlagent.useblame";
  public static final boolean kSQLAgentDefaultParticipateInBlame = true;
  public static final String kSQLAgentNormalizerExtensionName =
      "introscope.agent.sqlagent.normalizer.extension";
  public static final String kSQLAgentNormalizerExtensionErrorCount =
      "introscope.agent.sqlagent.normalizer.extension.errorCount";
  /**
   * Default number of normalizer extension errors allowed.
   */
  public static final int kSQLAgentDefaultNormalizerExtensionErrorCount = 5;
  public static final String kSQLAgentNormalizerExtensionRunPredefinedScheme =
      "introscope.agent.sqlagent.normalizer.extension.runPredefinedScheme";
  public static final boolean kSQLAgentDefaultNormalizerExtRunPredefinedScheme = true;
  public static final String kSQLAgentTurnOffMetricsKey = "introscope.agent.sqlagent.sql.turnoffmetrics";

  /**
   * These defaults are boxed Boolean values instead of primitive booleans, so they can be passed
   * directly where an Object is expected.
   */
  public static final Boolean kSQLAgentDefaultTurnOffMetrics = Boolean.FALSE;
  public static final String kSQLAgentReportOnlyARTMetricKey = "introscope.agent.sqlagent.sql.artonly";

  public static final Boolean kSQLAgentDefaultReportOnlyARTMetric = Boolean.FALSE;
  public static final String kSQLAgentRawSqlInTraceKey = "introscope.agent.sqlagent.sql.rawsql";
  public static final Boolean kSQLAgentDefaultRawSqlInTrace = Boolean.FALSE;
  public static final String kSQLAgentTurnOffTraceKey = "introscope.agent.sqlagent.sql.turnofftrace";
  public static final Boolean kSQLAgentDefaultTurnOffTrace = Boolean.FALSE;

  public static final String kRegexGroupPrefix = "introscope.agent.sqlagent.normalizer.regex";
  /**
   * Built from kRegexGroupPrefix, so it reads "introscope.agent.sqlagent.normalizer.regex.keys".
   * Changing the prefix renames every derived key.
   */
  public static final String kRegexGroupKeys = kRegexGroupPrefix + ".keys";
  public static final String kRegexMatchFallThrough = kRegexGroupPrefix + ".matchFallThrough";

  /**
   * Suffixes joined with kPropSeparator after a regex group key. For example, prefix + "." + group
   * + "." + "pattern".
   */
  public static final String kRegexCaseSensitiveSuffix = "caseSensitive";
  public static final String kPatternMatchSuffix = "pattern";
  public static final String kReplaceAllSuffix = "replaceAll";
  public static final String kReplaceFormatSuffix = "replaceFormat";
  public static final String kPropSeparator = ".";
  /**
   * Component id constant with the value 1.
   */
  public static final int kSQLAgentComponent = 1;

  public static final Boolean kSQLAgentDefaultRegexMatchFallThrough = Boolean.FALSE;
  public static final Boolean kSQLAgentDefaultRegexReplaceAll = Boolean.FALSE;
  public static final Boolean kSQLAgentDefaultRegexCaseSensitive = Boolean.FALSE;

  public static final String kServerDebugPingTimeDelayInMillisecondsKey = "introscope.enterprisemanager.debug.pingtime.delayInMilliseconds";
  public static final String kServerDebugPerformBundlePermissionCheckPropertyKey =
      "introscope.enterprisemanager.managementModules.preflightCheck.enable";

  /**
   * When normal class loaders get linkage errors, the EM makes a final indication, and this is sometimes used in the first
   * phase of change application to establish which bundles have created the linkage errors. If this property is present (values true, on, and yes are
   * also valid) then the first phase results in the user being able to 'unassign' bundles that should not have been supplied
   */
  public static final String kServerManagementModulesInvalidReferencesAsErrorsPropertyKey =
      "introscope.enterprisemanager.managementModules.invalid.references.as.errors";
  public static final boolean kServerManagementModulesInvalidReferencesAsErrorsDefault = false;
  public static final String kBundleKeyedClassLoaderAllowarraymodify = "introscope.bundlekeyedclassloader.allowarraymodify";

  public static final String kAppMetricBeanAllowCollectorAggregation = "introscope.AppMapMetrics.allowcollectorlevelaggregation";

  public static final String kAppMapFeatureEnabledKey = "introscope.apm.feature.enabled";
  public static final String kApmServerFeatureEnabledKey = "introscope.apmserver.feature.enabled";

  public static final String kApmServerAlertClampKey = "introscope.apmserver.alert.clamp";
  public static final String kApmServerUvbClampKey = "introscope.apmserver.uvb.clamp";

    public static final String kApmServerUIConfigurationNameKey = "introscope.apmserver.ui.configuration.name";
    public static final String kApmServerUIConfigurationValueKey = "introscope.apmserver.ui.configuration.value";

    public static final String kApmServerEventsClampKey = "introscope.apmserver.events.clamp";
    /**
     * Defaults stored as strings, so they can be passed straight in as Properties default values.
     * The delay and wait values are in milliseconds, for example 5000 ms equals 5 seconds, and 500
     * to 60000 ms is the error wait range.
     */
    public static final String kApmServerEventsClampDefaultValue = "100000";

    public static final String kApmServerEventsAGCSyncClampKey = "introscope.apmserver.events.agcsync.clamp";
    public static final String kApmServerEventsAGCSyncClampDefaultValue = "100000";
    
    public static final String kApmServerEventsAGCSyncThresholdKey = "introscope.apmserver.events.agcsync.threshold";
    public static final String kApmServerEventsAGCSyncThresholdDefaultValue = "100";
    
    public static final String kApmServerEventsAGCSyncDelayInMillisKey = "introscope.apmserver.events.agcsync.delay";
    public static final String kApmServerEventsAGCSyncDelayInMillisDefaultValue = "5000";
    
    public static final String kApmServerEventsAGCSyncErrorMinWaitInMillisKey = "introscope.apmserver.events.agcsync.error.wait.min";
    public static final String kApmServerEventsAGCSyncErrorMinWaitInMillisDefaultValue = "500";
    
    public static final String kApmServerEventsAGCSyncErrorMaxWaitInMillisKey = "introscope.apmserver.events.agcsync.error.wait.max";
    public static final String kApmServerEventsAGCSyncErrorMaxWaitInMillisDefaultValue = "60000";

  public static final boolean kAppMapFeatureEnabledDefault = true;
  public static final boolean kApmServerFeatureEnabledDefault = true;

  public static final String kAppMapEntityExecutorMaxpoolSizeProperty =
      "introscope.AppMapMetricsExecutorPool.maxsize";
  public static final String kAppMapEntityExecutorMinpoolSizeProperty =
      "introscope.AppMapMetricsExecutorPool.minsize";
  public static final String kAppMapEntityExecutorQueueSizeProperty =
      "introscope.AppMapMetricsExecutorPool.calculatorsize";
  public static final String kApmServerMapNodesClamp = "introscope.apmserver.map.nodes.clamp";
  public static final String kApmServerAGC = "introscope.apmserver.teamcenter.master";

  public static final String kTessFeatureEnabledKey = "introscope.enterprisemanager.tess.enabled";
  public static final String kEnterpriseServerModeKey = "introscope.enterprisemanager.clustering.mode";
  public static final boolean kTessFeatureEnabledDefault = true;

  public static final String kMaxMomsForCollectorProperty = "introscope.enterprisemanager.collector.mom.max";
  /**
   * By default a collector allows only one MOM and up to 5 CDVs.
   */
  public static final int kMaxMomsForCollectorDefault = 1;

  public static final String kMaxCDVForCollectorProperty = "introscope.enterprisemanager.collector.cdv.max";
  public static final int kMaxCDVForCollectorDefault = 5;

  public static final String kServerJDBCLocaleLanguagePropertyKey = "introscope.enterprisemanager.jdbc.locale.language";
  public static final String kServerJDBCLocaleRegionPropertyKey = "introscope.enterprisemanager.jdbc.locale.region";

  public static final String kServerJDBCUseSynchronousPathway = "introscope.enterprisemanager.jdbc.synchronous";
  public static final boolean kServerJDBCUseSynchronousPathwayDefault = false;

  /**
   * If the Super MOM is getting a large amount of data, attempt to throttle back the incoming data before we run out of memory
   */
  public static final int kDatabaseQueueControlDefaultUpperLimit = 150 * 1024;
  public static final String kDatabaseQueueSizeLimitValuePropertyKey = "introscope.enterprisemanager.database.recordingQueue.upperLimit.value";

  public static final String kRecordTypeDefaultsFileName = "SystemDBRecordTypes.properties";
  public static final String kRecordTypeCustomFileName = "CustomDBRecordTypes.properties";

  public static final String kProcessRegularExpressionsKey = "introscope.enterprisemanager.database.recordtypes.agentexpression";
  public static final String kMetricRegularExpressionsKey = "introscope.enterprisemanager.database.recordtypes.metricexpression";
  public static final String kRecordTypesKey = "introscope.enterprisemanager.database.recordtypes.typestring";

  /**
   * The EM property that turns file-based baselines and dashboards on and off.
   */
  public static final String kBaselineingEnabled = "introscope.enterprisemanager.application.overview.baselines";

  public static final String kServerWorkstationApplicationOverviewEnabledProperty =
      "introscope.workstation.application.overview.enabled";
  public static final String kServerFlatFileDirectoryKey = "introscope.enterprisemanager.flatfile.homedir";
  public static final String kServerFlatFileFilePrefixKey = "introscope.enterprisemanager.flatfile.collection";
  /**
   * The {0} is a MessageFormat placeholder for the collection number. For example, formatting with
   * 1 gives "...flatfile.collection1.agentExpression".
   */
  public static final String kServerFlatFileFileAgentExpressionPrefixKey =
      "introscope.enterprisemanager.flatfile.collection{0}.agentExpression";
  public static final String kServerFlatFileFileMetricExpressionPrefixKey =
      "introscope.enterprisemanager.flatfile.collection{0}.metricExpression";
  public static final String kServerFlatFileFileFrequencyInSecondsPrefixKey =
      "introscope.enterprisemanager.flatfile.collection{0}.frequencyinseconds";
  /**
   * Flat file collection frequency defaults to 60 seconds, and database collection frequency to
   * 120 seconds.
   */
  public static final int kServerFlatFileDefaultFrequencyInSeconds = 60;
  /**
   * Prefix for database collection keys. The full key is prefix + number + "." + one of the
   * suffixes below, which matches the {0} patterns further on.
   */
  public static final String kServerDatabasePCPrefixKey = "introscope.enterprisemanager.database.collection";
  public static final String kServerDatabasePCAgentExpressionSuffixKey = "agentExpression";
  public static final String kServerDatabasePCMetricExpressionSuffixKey = "metricExpression";
  public static final String kServerDatabasePCFrequencyInSecondsSuffixKey = "frequencyinseconds";
  public static final int kDefaultServerDatabasePCFrequencyInSeconds = 120;
  public static final String kServerDatabasePCAgentExpressionPrefixKey =
      "introscope.enterprisemanager.database.collection{0}.agentExpression";
  public static final String kServerDatabasePCMetricExpressionPrefixKey =
      "introscope.enterprisemanager.database.collection{0}.metricExpression";
  public static final String kServerDatabasePCFrequencyInSecondsPrefixKey =
      "introscope.enterprisemanager.database.collection{0}.frequencyinseconds";

  public static final String kServerFlatFileMaxLengthKey = "introscope.enterprisemanager.flatfile.maxFileLength";
  public static final String kServerFlatFileMaxTimeKey = "introscope.enterprisemanager.flatfile.maxTimeInHours";
  public static final String kServerFlatFileErrorLimitKey = "introscope.enterprisemanager.flatfile.logErrorLimit";
  public static final String kServerFlatFileMaxArchiversKey = "introscope.enterprisemanager.flatfile.maxArchivers";
  public static final String kServerFlatFileDisableCompressionKey =
      "introscope.enterprisemanager.flatfile.disableCompression";
  /**
   * Flat file defaults: 100 MB maximum length, a time limit of 0 hours, 10 logged errors and 5
   * archivers.
   */
  public static final int kServerFlatFileDefaultMaxLengthInMegabytes = 100;
  public static final int kServerFlatFileDefaultMaxTimeInHours = 0;
  public static final int kServerFlatFileDefaultLogErrorLimit = 10;
  public static final int kServerFlatFileDefaultMaxArchivers = 5;
  public static final boolean kServerFlatFileDefaultDisableCompression = false;
  public static final String kServerFlatFileDefaultDir = "flatfiles";
  public static final String kServerHotConfigPollingIntervalKey =
      "introscope.enterprisemanager.hotconfig.pollingInterval";
  public static final String kServerHotConfigEnabledKey = "introscope.enterprisemanager.hotconfig.enable";

  public static final String kServerHotFailoverEnableKey = "introscope.enterprisemanager.failover.enable";
  public static final String kServerHotFailoverPrimaryKey = "introscope.enterprisemanager.failover.primary";
  public static final String kServerHotFailoverSecondaryKey = "introscope.enterprisemanager.failover.secondary";
  /**
   * Lock file names for the primary and secondary EM in hot failover. Both sides must agree on
   * these names.
   */
  public static final String kServerHotFailoverPrimaryLockFile = "primary_em.lck";
  public static final String kServerHotFailoverSecondaryLockFile = "secondary_em.lck";
  public static final String kServerHotFailoverIntervalKey = "introscope.enterprisemanager.failover.interval";
  /**
   * Default interval of 120 for hot failover.
   */
  public static final int kServerDefaultHotFailoverInterval = 120;

  public static final String kDefaultConsoleServerHostname = "localhost";
  /**
   * Kept as a string, but it has the same value as kDefaultAgentServerTCPPort.
   */
  public static final String kDefaultConsoleServerPortString = "5001";
  public static final String kDefaultConsoleServerChannelString = "channel1";
  public static final String kDefaultConsoleServerUserName = "Admin";

  /**
   * key to read secure consoleserver channel string
   */
  public static final String kSecureConsoleServerChannelString = "channel2";

  public static final String KAutoFillEnable = "introscope.enterprisemanager.workstation.rememberLogin";
  /**
   * Kept as a string so it can be used directly as a property default.
   */
  public static final String KDefaultAutoFillEnable = "true";
  public static final String kWorkstationLocalExtensionsKey = "introscope.workstation.local.extensions";
  public static final String kGraphAntiAliasedKey = "introscope.workstation.graph.antialiased";

  public static final String kWorkstationEnableMapMetricsKey = "introscope.workstation.enable.map.metrics";
  public static final String kWorkstationEnableLocationMapMetricsKey =
      "introscope.workstation.enable.locationmap.metrics";
  public static final String kWorkstationMapEnableAllPerspectivesKey =
      "introscope.enterprisemanager.appmap.perspectives.enabled";
  public static final String kWorkstationMapEnablePrintingKey = "introscope.workstation.map.printing.enabled";
  public static final String kWorkstationMapEnableXMLExportKey = "introscope.workstation.map.xmlExport.enabled";
  public static final String kWorkstationMapEnableQAAutomationSupportKey =
      "introscope.workstation.map.qaAutomation.enabled";
  public static final String kWorkstationLocationMapClamp = "introscope.workstation.locationmap.clamp";

  public static final String kWorkstationMapCatalystTimeoutInitial =
      "introscope.workstation.map.catalyst.timeout.initial";
  public static final String kWorkstationMapCatalystTimeout = "introscope.workstation.map.catalyst.timeout";

  public static final String kWorkstationAlertThresholdsEnableExportKey =
      "introscope.workstation.alertthresholds.export.enabled";

  public static final String kEnterpriseManagerBindAddress = "introscope.enterprisemanager.ipaddress";
  public static final String kEnterpriseManagerFullyQualifiedHostNameKey =
      "introscope.enterprisemanager.fullyQualifiedHostName";
  public static final String kEnterpriseManagerEnabledChannelsKey =
      "introscope.enterprisemanager.enabled.channels";
  public static final String kEnterpriseManagerDefaultChannelKey = "introscope.enterprisemanager.default.channel";
  public static final String kEnterpriseManagerSecureChannelKey = "introscope.enterprisemanager.secure.channel";
  /**
   * Prefixes that take a channel name on the end, for example "introscope.enterprisemanager.port."
   * + "channel1".
   */
  public static final String kEnterpriseManagerServerSocketFactoryKeyPrefix =
      "introscope.enterprisemanager.serversocketfactory.";
  public static final String kEnterpriseManagerServerSocketPortKeyPrefix =
      "introscope.enterprisemanager.port.";
  public static final String kEnterpriseManagerServerSocketIPAddressKeyPrefix =
      "introscope.enterprisemanager.ipaddress.";
  public static final String kEnterpriseManagerServerSocketKeystorePrefix =
      "introscope.enterprisemanager.keystore.";
  public static final String kEnterpriseManagerServerSocketKeyPasswordPrefix =
      "introscope.enterprisemanager.keypassword.";
  public static final String kEnterpriseManagerServerSocketTruststorePrefix =
      "introscope.enterprisemanager.truststore.";
  public static final String kEnterpriseManagerServerSocketTrustPasswordPrefix =
      "introscope.enterprisemanager.trustpassword.";
  public static final String kEnterpriseManagerServerSocketNeedClientAuthPrefix =
      "introscope.enterprisemanager.needclientauth.";
  public static final String kEnterpriseManagerServerSocketCipherSuitesPrefix =
      "introscope.enterprisemanager.ciphersuites.";
  public static final String kEnterpriseManagerServerSocketProtocolsPrefix =
      "introscope.enterprisemanager.protocols.";
  public static final String kEnterpriseManagerKeystorePathDefault = "config/internal/server/keystore";

  public static final String kDisableSwingAssertionsKey = "introscope.workstation.disableSwingAssertions";
  public static final String kWorkstationHistoricalQueryHistoryLimitKey =
      "introscope.workstation.historical.query.history.limit";
  /**
   * The default history limit of 12 is a string value, even though the name ends in Key.
   */
  public static final String kWorkstationDefaultHistoricalQueryHistoryLimitKey = "12";
  public static final String kWorkstationDebugServicesKeyPrefix = "introscope.workstation.debug";
  public static final String kWorkstationDebugWindowEnabledKey = "introscope.workstation.debug.window.enable";
  public static final String kWorkstationLoginTimeoutKey = "introscope.workstation.login.timeout";
  public static final String kWorkstationXMLEncoding = "introscope.workstation.xml.encoding";

  public static final String kSystemLookAndFeel = "introscope.workstation.systemlookandfeel";


  /**
   * Session attribute indicating if the system should release the SSO token which a client may or may not have provided when trying to authenticate
   */
  public static final String kSSOReleaseTokenOnLogoutSessionAttributeKey = "introscope.webview.sso.release.token.on.logout";

  /**
   * When we go around to getting user information, we first check the web view request to see if we can obtain it from the secure headers. This constant indicates that we
   * have performed this check on the web view request. Some systems may perform authentication on login only, not on every subsequent request. For example, SiteMinder has a load
   * level which determines if session information is updated upon every request or only on the login request.
   */
  public static final String kSSOTriedRequestAttributeKey = "introscope.webview.tried.sso.marker";
  /**
   * The value stored under kSSOTriedRequestAttributeKey once the SSO header check has been done
   * for a request.
   */
  public static final String kSSOTriedRequestAttribute = "true";

  /**
   * These names are not final, so any code can reassign them at run time.
   */
  public static String kCAWilySSOCookieName = "CAWily";

  /**
   * session cookie name for SiteMinder is fixed.
   */
  public static String kSiteMinderSSOCookieName = "SMSESSION";

  /**
   * user header is fixed.
   */
  public static String kSiteMinderSSOUserName = "SM_USER";

  public static String kCASaaSPlatformSSOUserHeader = "personid";

  /**
   * Shares the text "SMSESSION" with kSiteMinderSSOCookieName.
   */
  public static String kCASaaSPlatformSSOSessionHeader = "SMSESSION";

  public static String kCASAASSSOAuthenticationFlag = "SAASSSO_isAuthenticated";

  public final static String kCaApmCookieName = "CA-APM";

  public final static String kMaintainSession = "CAAPM_MAINTAIN_SESSION";

  /**
   * These properties exist in the EMProperties.
   */
  public static final String kServerEnterpriseManagerName = "introscope.enterprisemanager.name";
  public static final String kServerEnterpriseManagerAvailableProcessors =
      "introscope.enterprisemanager.availableprocessors";

  /**
   * If this is true, transactionViewer in a workstation may select more than one agent.
   */
  public static final String kServerWorkstationTransactionViewerAllowMultipleSelection =
      "introscope.enterprisemanager.workstation.transactionviewer.allow.multiple.selection";
  public static final boolean kServerWorkstationTransactionViewerAllowMultipleSelectionDefault = false;

  /**
   * This sets the maximum limit for all of the data which can be captured by a client, this includes historical, live, query and
   * application data
   */
  public static final String kServerAgentMetricCountLimitKey = "introscope.enterprisemanager.agent.metrics.limit";
  /**
   * Metric count limits: 50000 per agent on the server side, and 500000 live metrics per client,
   * which is 10 agents at 50000 each.
   */
  public static final int kServerDefaultAgentMetricCountLimit = 50000;

  /**
   * LiveMetricCountLimt controls the maximum number of Metrics which can be served to a single client (i.e. Workstation, Workstation Engine, or CapacityWorkbench) at a time. If
   * the client attempts to request more then the the limit will be set in the client and the query will error out. If we have 5 agents with clamps set to 100K then it possible,
   * if all of there metrics match a filter string, then a client would need to have their LiveMetricsCountLimit set to 500,000.
   *
   */
  public static final String kServerLiveMetricCountLimitKey = "introscope.enterprisemanager.metrics.live.limit";
  public static final int kServerDefaultLiveMetricCountLimit = 500000;


  /**
   * Agent ONLY PROPERTIES!!!
   *
   * AgentMetricCountLimit is used by the agent to set the maximum number of metrics which can be returned at one time for a single agent.
   *
   */
  public static final String kAgentMetricCountLimitKey = "introscope.agent.metricClamp";
  /**
   * An agent's metric clamp defaults to 50000, with a floor of 1000.
   */
  public static final int kDefaultAgentMetricCountLimit = 50000;
  public static final int kMinAgentMetricCountLimit = 1000;

  /**
   * this takes about 3 mins of data, with agents firing every 15 seconds
   */
  public static final String kServerHistoricalMetricCountLimitKey =
      "introscope.enterprisemanager.metrics.historical.limit";
  /**
   * Default historical limit of 1200000 data points.
   */
  public static final int kServerDefaultHistoricalMetricCountLimit = 1200000;

  /**
   * Maximum number of data points per data set per returned query 0 equals unlimited
   */
  public static final String kServerQueryMetricCountLimitKey =
      "introscope.enterprisemanager.query.datapointlimit";
  /**
   * A value of 0 means unlimited for these query limits.
   */
  public static final int kServerQueryMetricCountLimit = 0;

  /**
   * Maximum number of data points per data set per returned query 0 equals unlimited
   */
  public static final String kServerQueryMetricCountLimitReturnedKey =
      "introscope.enterprisemanager.query.returneddatapointlimit";
  public static final int kServerQueryMetricCountLimitReturned = 0;

  /**
   * Maximum number of bytes per returned query 0 equals unlimited
   */
  public static final String kServerHistoricalMetricBytesLimitKey =
      "introscope.enterprisemanager.query.maxtransferbytes";
  public static final int kServerHistoricalMetricBytesLimit = 0;

  /**
   * Maximum number of bytes per batched query
   */
  public static final String kServerHistoricalMetricBatchingBytesLimitKey =
      "introscope.enterprisemanager.query.max.batching.bytes.limit";
  /**
   * 222 * 1000 = 222000 bytes for each batch, and the global limit is 2220 * 1000 = 2220000, ten
   * times as large.
   */
  public static final int kServerHistoricalMetricBatchingBytesLimit = 222 * 1000;

  /**
   * Maximum number of metrics in a single batch
   */
  public static final String kServerHistoricalMetricBatchingCountLimitKey =
      "introscope.enterprisemanager.query.max.batching.count.limit";
  public static final int kServerHistoricalMetricBatchingCountLimit = 100;

  /**
   * Maximum number of bytes we'll transfer to the Workstation
   */
  public static final String kServerHistoricalMetricBatchingGlobalBytesLimitKey =
      "introscope.enterprisemanager.query.max.batching.global.bytes.limit";
  public static final int kServerHistoricalMetricBatchingGlobalBytesLimit = 2220 * 1000;

  /**
   * Workstation alert light and viewer limit settings
   */
  public static final String kServerWorkstationUseSimpleAlertLightsPropertyKey =
      "introscope.enterprisemanager.workstation.useSimpleAlertLights";
  public static final String kServerWorkstationViewerMetricLimitPropertyKey =
      "introscope.enterprisemanager.workstation.viewerMetricLimit";
  public static final int kServerDefaultWorkstationViewerMetricLimit = 100;
  public static final String kServerWorkstationViewerEventLimitPropertyKey =
      "introscope.enterprisemanager.workstation.viewerEventLimit";
  public static final int kServerDefaultWorkstationViewerEventLimit = 500;

  /**
   * Allows or disables dropping some system messages to keep clients from being overrun with data.
   */
  public static final String kServerAgentManagerDropSystemLogsKey =
      "introscope.enterprisemanager.dropSystemLogs";
  public static final String kServerAgentManagerShowMetricCountKey =
      "introscope.enterprisemanager.showMetricCount";

  public static final String kServerWorkstationDisableSecureConnectionPropertyKey =
      "introscope.enterprisemanager.workstation.disableSecureConnection";
  public static final boolean kServerWorkstationDisableSecureConnectionDefaultValue = false;
  public static final String kServerWorkstationListenerPortPropertyKey =
      "introscope.enterprisemanager.workstation.connection.port";
  public static final String kServerWorkstationListenerChannelPropertyKey =
      "introscope.enterprisemanager.workstation.connection.channel";

  public static final String kServerAgentListenerTransportPropertyKey =
      "introscope.enterprisemanager.agentlistener.transport";
  public static final String kServerDisplayStartupHeapSizesPropertyKey =
      "introscope.enterprisemanager.displayStartupHeapSizes";

  public static final String kServerAutoUnmountDelayInMinutesPropertyKey =
      "introscope.enterprisemanager.autoUnmountDelayInMinutes";
  public static final String kEMAuthenticationTimeoutInSecondsPropertyKey =
      "introscope.enterprisemanager.AuthenticationTimeoutInSeconds";

  public static final String kServerAutoAlertMetricPurgePeriodInMinutesPropertyKey =
      "introscope.enterprisemanager.alertMetricPurgePeriodInMinutes";
  /**
   * Purge periods are in minutes: 8 for alert metrics and 15 for transaction metrics.
   */
  public static final int kDefaultAlertMetricPurgePeriodInMinutes = 8;
  public static final String kServerAutoAlertMetricPurgeAgentFoldersKey =
      "introscope.enterprisemanager.alertMetricPurgeAgentFolders";
  public static final String kDefaultAlertMetricPurgeAgentFolders = "";
  /**
   * Folders that are always purged. The list is comma-separated, and "|" divides path segments
   * within an entry.
   */
  public static final String kMandatoryAlertMetricPurgeAgentFolders =
      "Cross-Enterprise,z/OS Metrics|Alerts,CICS Regions,MQ Queue Managers";

  public static final String kServerAutoTransactionMetricPurgePeriodInMinutesPropertyKey =
      "introscope.enterprisemanager.transactionMetricPurgePeriodInMinutes";
  public static final int kDefaultTransactionMetricPurgePeriodInMinutes = 15;
  public static final String kServerAutoTransactionMetricPurgeAgentFoldersKey =
      "introscope.enterprisemanager.transactionMetricPurgeAgentFolders";
  public static final String kDefaultTransactionMetricPurgeAgentFolders = "";
  public static final String kMandatoryTransactionMetricPurgeAgentFolders =
      "Cross-Enterprise,z/OS Metrics|Degradation Delay Analysis";

  public static final String kServerAugmentMemoryCacheKey = "introscope.enterprisemanager.memoryCache.augment";
  /**
   * Prefix for log4j settings kept among the EM properties.
   */
  public static final String kServerLog4JPrefix = "log4j.";

  /**
   * Enterprise Manager Clustering identifier. If this value is empty or not set then the Enterprise Manager operates in single Manager mode without any clustering capability.
   * <p>
   * Note: this constant should be put into System Properties only.
   *
   * @see #kEnterpriseServerModeKey
   */
  public static final String ClusteringIdentifierKey = "introscope.enterprisemanager.clustering.collector.identifier";

  /**
   * Attribute that determines if this Enterprise manager is a participating collector in clustering architecture.
   */
  public static final String ClusteringCollectorEnabledKey =
      "introscope.enterprisemanager.clustering.collector.enable";

  /**
   * Attribute that determines if this Enterprise manager is a Manager in clustering architecture.
   */
  public static final String ClusteringManagerEnabledKey =
      "introscope.enterprisemanager.clustering.manager.enable";

  /**
   * Attribute prefix under which all of the login clustering properties start
   */
  public static final String ClusteringLoginKeyPrefix =
      "introscope.enterprisemanager.clustering.login.";

  /**
   * Attributes under clustering login property prefix
   */
  public static final String ClusteringHostSuffix = "host";
  /**
   * Joined to ClusteringLoginKeyPrefix plus a collector id, for example
   * "...clustering.login.em1.host".
   */
  public static final String ClusteringPortSuffix = "port";
  public static final String ClusteringPublicKeySuffix = "publickey";
  public static final String ClusteringWeightSuffix = "weight";

  /**
   * Name given to SaaS external hostname
   */
  public static final String APMExternalHost = "_APMExternalHost";

  /**
   *  Attribute that determines if an external hostname is used by the EntName dialog
   */
  public static final String kAPMSaaSExternalHostPropertyKey =
      "introscope.enterprisemanager.clustering.external.host";


  public static final String kServerMaxConcurrentActionsPropertyKey = "introscope.enterprisemanager.maxConcurrentActions";
  public static final int kServerDefaultMaxConcurrentActions = 5;

  /**
   * 1000 * 60 * 20 = 1200000 ms, which is 20 minutes.
   */
  public static final int kServerAgentLIstenerDefaultTCPSocketReadTimeout = 1000 * 60 * 20; //about 20 minutes

  public static final int kServerAutoUnmountDefaultDelayInMinutes = 60;

  /**
   * Fixed speculative cache size of 32.
   */
  public static final int kIntroscopeSpeculativeCacheSize = 32;

  public static final int kEMAuthenticationTimeoutDefaultInSeconds = 60;

  /**
   * Starts the interactive configuration prompt
   */
  public static final String kServerDisableInteractiveMode =
      "introscope.enterprisemanager.disableInteractiveMode";

  /**
   * Disables the workstation shutdown
   */
  public static final String kDisableWorkstationShutdown =
      "introscope.enterprisemanager.disableWorkstationShutdown";

  /**
   * Attribute that determines whether speculative cache initializes on startup.
   */
  public static final String kServerForgePrepopulatedSpeculativeCache =
      "introscope.enterprisemanager.debug.speculativeCache.prepopulate";

  /**
   * Attribute to enable or disable SNMP agent
   */
  public static final String kServerSnmpEnable = "introscope.enterprisemanager.snmp.enable";
  
  /**
   * Default port for SNMP ECC listening port to the EM
   */
  public static final String kServerSnmpAgentPort = "introscope.enterprisemanager.snmp.agent.port";

  /**
   * Property used to enable sending notifications to SNMP Alert destination.
   * Alert definition needs to be updated in the "CatalystPolicy.xml" for this flag to be effective.
   */
  public static final String kServerSnmpNotificationEnable = "introscope.enterprisemanager.snmp.notification.enable";

  /**
   * Property used to specify SNMP Alert destination port.
   */
  public static final String kServerSnmpTargetPort = "introscope.agent.enterprisemanager.snmp.target.port";
  
  /**
   * Property used to specify SNMP Alert destination host.
   */
  public static final String kServerSnmpTargetHost = "introscope.agent.enterprisemanager.snmp.target.host";
  
  /**
   * Property used to specify SNMP Alert destination community.
   */
  public static final String kServerSnmpTargetCommunity = "introscope.agent.enterprisemanager.snmp.target.community";



  /**
   * Properties associated with baseliner (variance and apdex).
   */

  /**
   * The heat index trigger value. If the sampling rate is R seconds/sample, then roughly a value N for the parameter A corresponds to (recent time window) * (A/N) where the recent
   * time window is 1/1000 of the period p.
   */
  public static final String kBaselineTraceTriggerHeatIndexTrigger =
      "introscope.enterprisemanager.baseline.tracetrigger.variance.intensity.trigger";

  public static final String kBaselineTraceTriggerSDMultiplier =
      "introscope.enterprisemanager.baseline.tracetrigger.sd.multiplier";

  public static final String kBaselineTraceTriggerThresholdOverride =
      "introscope.enterprisemanager.baseline.tracetrigger.threshold.override";

  public static final String kBaselineTraceTriggerMaxTriggers =
      "introscope.enterprisemanager.baseline.tracetrigger.max.triggers";

  public static final String kBaselineTraceTriggerQueryWithNoService =
      "introscope.enterprisemanager.baseline.tracetrigger.query.with.no.service";

  /**
   * If this is set, the statistics collected about trace triggering will be dumped out in detail every so often and granular info about short-term trigger events is appended
   * after each trace completion event.
   */
  public static final String kBaselineTraceTriggerDebugLogging =
      "introscope.enterprisemanager.baseline.tracetrigger.debug.logging";

  public static final String kBaselineMaxMetricsBaselined =
      "introscope.enterprisemanager.baseline.max.metrics.baselined";

  public static final String kBaselineInactiveMetricExpirationAge =
      "introscope.enterprisemanager.baseline.inactive.metric.expiration.age";

  public static final String kBaselineEngineCoreIsSeasonal =
      "introscope.enterprisemanager.baseline.core.seasonality.enabled";

  public static final String kBaselineEngineDatabaseLocation =
      "introscope.enterprisemanager.baseline.database";

  public static final String kBaselineEngineTraceTriggerFilter =
      "introscope.enterprisemanager.baseline.tracetrigger.filter";
  public static final String kBaselineTraceTriggerFrontEndReservation =
      "introscope.enterprisemanager.baseline.tracetrigger.frontend.reservation.percentage";

  /**
   * Ignore calls which are within this time of the last call.
   */
  public static final String kBaselineTraceTriggerHighThresholdTimegap =
      "introscope.enterprisemanager.baseline.tracetrigger.higherthreshold.timegap";

  public static final String kBaselineTraceTriggerLowerThresholdDelta =
      "introscope.enterprisemanager.baseline.tracetrigger.lowerthreshold.delta";
  /**
   * Don't accept a new trigger within this time of last trigger clearance.
   */
  public static final String kBaselineTraceTriggerThresholdClearanceTimegap =
      "introscope.enterprisemanager.baseline.tracetrigger.thresholdclearance.timegap";

  /**
   * The EM will poll for domains.xml, realms.xml, etc. changes
   */
  public static final String kDynamicDomainsConfigEnable =
      "introscope.enterprisemanager.domainsconfiguration.dynamicupdate.enable";

  /**
   * The time in seconds between dynamic domain configuration polling
   */
  public static final String kDynamicDomainsConfigPollingInterval =
      "introscope.enterprisemanager.domainsconfiguration.dynamicupdate.detectioninterval";

  /**
   * If set to true, this property causes the EM to copy each domain's domain.xml file to a timestamped backup of the config when the file is modified
   */
  public static final String kDynamicDomainsConfigBackupAtCollectors =
      "introscope.enterprisemanager.domainsconfiguration.dynamicupdate.keepbackupatcollectors";

  /**
   * If this value is true, when a domains.xml change is detected, agents from the domain are disconnected if their agent name does not match the updated configuration. This
   * allows 'hot' configuration changes to occur even when 1..n agents are connected and to affect agent naming and collector/domain mappings
   */
  public static final String kDynamicDomainsConfigForcedDisconnectEnable =
      "introscope.enterprisemanager.domainsconfiguration.dynamicupdate.agents.forcedisconnect";

  /**
   * Property for Load balancing configuration file.
   * loadbalancing.xml is stored in "config/internal/server".
   */
  public static final String kLoadBalancingEnabled = "introscope.enterprisemanager.loadbalancer.enable";
  /**
   * Load balancing is on by default, with a threshold of 20000. The interval default is 600, and
   * the minimum is 120.
   */
  public static final boolean kLoadBalancingEnabledDefault = true;
  public static final String kLoadBalancingXsdFileName = "loadbalancing0.1.xsd";

  /**
   * Property for the load difference two collectors should have before load balancing.
   */
  public static final String kServerLoadBalancingThreshold = "introscope.enterprisemanager.loadbalancing.threshold";
  public static final int kDefaultServerLoadBalancingThreshold = 20000;

  /**
   * Property to specify load balancing interval.
   */
  public static final String kServerLoadBalancingInterval = "introscope.enterprisemanager.loadbalancing.interval";
  public static final int kDefaultServerLoadBalancingInterval = 600;
  public static final int kMinServerLoadBalancingInterval = 120;


  /**
   * Property so that historical data will be always getting pull from current collector who are monitoring those metrics now
   */
  public static final String kStayWithHistoricalCollector =
      "introscope.enterprisemanager.loadbalancing.staywithhistoricalcollector";
  /**
   * Must be one of the three values below, and it matches the notoverloaded one.
   */
  public static final String kDefaultStayWithHistoricalCollector = "notoverloaded";
  public static final String kStayWithHistoricalCollector_always = "always";
  public static final String kStayWithHistoricalCollector_notoverloaded = "notoverloaded";
  public static final String kStayWithHistoricalCollector_rarely = "rarely";

  /**
   * Property for the delay before starting the load balancing process once EM is up
   */
  public static final String kServerLoadBalancingStartDelay =
      "introscope.enterprisemanager.loadbalancing.startdelay";
  public static final int kDefaultServerLoadBalancingStartDelay = 120;
  /**
   * A longer start delay of 300, against 120 for the other modes, used when staying with the
   * historical collector is set to always.
   */
  public static final int kDefaultServerLoadBalancingStartDelay_always = 300;

    public static final String kAgentAllowPolicy = "introscope.apm.agentcontrol.agent.allowed";
  public static final boolean kDefaultAgentAllowPolicy = true;
  public static final String kOverwriteXMLPolicy = "introscope.apm.agentcontrol.overwritexml";
  public static final boolean kDefaultOverwriteXMLPolicy = true;
  public static final String kEMListLookupPolicy = "introscope.apm.agentcontrol.agent.emlistlookup.enable";
  public static final boolean kDefaultEMListLookupPolicy = true;
  public static final String kMaximumDisallowedAgents = "introscope.enterprisemanager.agent.disallowed.connection.limit";
  /**
   * 0 disallowed agents allowed by default.
   */
  public static final int kDefaultMaximumDisallowedAgents = 0;
  public static final String kAgentReconnectWaitPolicy = "introscope.apm.agentcontrol.agent.reconnect.wait";
  public static final int kDefaultAgentReconnectWaitTime = 45;
  public static final String kAgentControlEnable = "introscope.apm.agentcontrol.enable";
  public static final boolean kDefaultAgentControlEnable = true;
  public static final String kAgentControlCLWEnable = "introscope.apm.agentcontrol.clw.enable";
  public static final boolean kDefaultAgentControlCLWEnable = false;

  public static final String kServerJavaScriptsDir = "introscope.enterprisemanager.javascript.dir";
  public static final String kServerJavaScriptPollingInterval =
      "introscope.enterprisemanager.javascript.refresh";
  public static final int kServerDefaultJavaScriptsPollingInterval = 60;
  public static final String kServerJavaScriptHotDeployCollectorsEnable =
      "introscope.enterprisemanager.javascript.hotdeploy.collectors.enable";
  public static final boolean kServerDefaultJavaScriptHotDeployEnable = true;
  public static final String kServerJavaScriptInternalConfigFilename =
      "JavaScriptCalculatorsMOM.properties";

  public static final String kNumberOfElementsInDataCache = "introscope.enterprisemanager.memoryCache.elements";
  /**
   * 16 * 720 = 11520 elements.
   */
  public static final int kMaximumNumberOfCachedElements = 16 * 720;

  /**
   * MetricShutoffConfiguration
   */
  public static final String kMetricShutoffConfigurationFilename = "MetricShutoffConfiguration.xml";


  public static final String kIntroscopeInstallationDirectoryKey =
      "com.dorratra.introscope.installPath";
  public static final String kEMPropertiesPathKey =
      "com.dorratra.introscope.em.properties";
  public static final String kEMPropertiesFileName =
      "IntroscopeEnterpriseManager.properties";

  /**
   * Read once when the class is initialized, so later changes to the property are not seen.
   */
  public static final String sFileSeparator = System.getProperty("file.separator");

  /**
   * Parameters for Authentication plug-in (NOTE: In EM these are Prefixes, not keys)
   */
  public static final String kProviders = "introscope.enterprisemanager.authentication.providers";
  public static final String kPluginLabel = "introscope.enterprisemanager.authentication.extensionName";
  public static final String kControlFlag = "introscope.enterprisemanager.authentication.controlFlag";
  public static final String kConfigFile = "introscope.enterprisemanager.authentication.configFile";

  /**
   * Defaults that go with the authentication keys above, in the same order: provider, label, flag,
   * config file.
   */
  public static final String kDefaultProvider = "local";
  public static final String kDefaultPluginLabel = "Wily-Local";
  public static final String kDefaultControlFlag = "REQUIRED";
  public static final String kDefaultConfigFile = "LocalAuthenticationPlugIn.properties";
  public static final String kIntroscopeLoadBalancingFileName = "loadbalancing.xml";

  /**
   * loadbalancing.xml
   */
  public static final String kLoadBalancingXMLBindingPackage =
      "com.dorratra.introscope.server.beans.loadbalancer.binding";

  /**
   * For Advanced Security
   */
  public static final String kIntroscopeRealmFileName = "realms.xml";
  public static final String kIntroscopeLocalUsersFileName = "users.xml";
  public static final String kIntroscopeDomainsFileName = "domains.xml";
  public static final String kIntroscopeServerFileName = "server.xml";
  public static final String INTROSCOPE_TEAMCENTER_STATUS_MAPPING_FILENAME = "teamcenter-status-mapping.properties";

  public static final String kIntroscopeServerWebViewUserNameDefault = "WilyWebView";
  public static final String kIntroscopeServerMOMUserName = "WilyMOM";
  public static final String kIntroscopeServerWebViewDisabledPropertyKey =
      "introscope.enterprisemanager.webview.disableLogin";
  public static final boolean kIntroscopeServerWebViewDisabledDefault = false;
  public static final String kIntroscopeServerWebViewPasswordDefault = "WebView";
  public static final String kIntroscopeServerWebViewUrlPropertyKey = "introscope.webview.default.url";
  /**
   * Placeholder tokens put in the place of a real password value. They are not passwords
   * themselves.
   */
  public static final String kIntroscopeServerBlankPassword = "<BLANK_PASSWORD_PLACEHOLDER>";
  public static final String kIntroscopeMOMPassword = "<MOM_PASSWORD_PLACEHOLDER>";

  public static final String kTransactionTraceBusinessTransactionNode =
      "introscope.webview.transactionTrace.businessTransaction.node";

  /**
   * Server: Location definitions for all Server properties and properties files.
   */
  public static final String kWilyDirectoryName = "wily";
  public static final String kConfigDirectoryKey = "introscope.enterprisemanager.directory.config";
  public static final String kDefaultConfigDirectory = "config";
  /**
   * Directory index ids. The numbering has gaps at 7 and 23. Keep the existing numbers, because
   * other code probably looks up directories by these values.
   */
  public static final int kInstallRootDirectory = 0;
  public static final int kInstallBinaryDirectory = 1;
  public static final int kInstallLibraryDirectory = 2;
  public static final int kInstallHelpDirectory = 3;
  public static final int kInstallHelpCompilerDirectory = 4;
  public static final int kInstallHelpConsoleDirectory = 5;
  public static final int kInstallConfigurationDirectory = 6;
  public static final int kInstallConfigBundlesDirectory = 8;
  public static final int kInstallConfigBundlesBackupDirectory = 9;
  public static final int kInstallConfigInternalDirectory = 10;
  public static final int kInstallConfigInternalLogsDirectory = 11;
  public static final int kInstallConfigInternalConsoleDirectory = 12;
  public static final int kInstallConfigShutoffDirectory = 13;
  public static final int kInstallExamplesDirectory = 14;
  public static final int kInstallLicenseDirectory = 15;
  public static final int kInstallConfigSystemDirectivesDirectory = 16;
  public static final int kInstallConfigCustomDirectivesDirectory = 17;
  public static final int kInstallConfigInternalServerSnmpDirectory = 18;
  public static final int kInstallSnmpDirectory = 19;
  public static final int kInstallConfigInternalServerDirectory = 20;
  public static final int kInstallImagesDirectory = 21;
  public static final int kInstallExtensionDirectory = 22;
  public static final int kInstallReportsDirectory = 24;
  public static final int kInstallScriptsDirectory = 25;
  public static final int kInstallConfigInternalServerScriptsDirectory = 26;
  public static final int kInstallConfigInternalServerUsersDirectory = 27;
  public static final int kInstallConfigDomainsBackupDirectory = 28;

  /**
   * Attribute that determines how many data points (metric readings) can be repaused in a Reporting table..
   */
  public static final int kDefaultReportingTableMetricSizeLimit = 6000;

  /**
   * Attribute that determines with what how many total data points (metric readings) can be repaused in a Reporting table..
   */
  public static final int kDefaultReportingTableDataizeLimit = 6000;

  /**
   * Attribute that determines how many data points (metric readings) can be requested by the Reporting framework at the same time.
   */
  public static final int kDefaultReportingGraphMetricSizeLimit = 500;

  /**
   * Attribute that determines how many data points (metric readings) can be requested by the Reporting framework at the same time.
   */
  public static final int kDefaultReportingGraphDataSizeLimit = 500;

  /**
   * Attribute of variance/apdex database storage location.
   */
  public static final String kStorageDbFilePropertyKey = kBaselineEngineDatabaseLocation;

  /**
   * Default value of variance/apdex database storage location.
   */
  public static final String kDefaultStorageDbFile = "data" + File.separator + "variance.db";

  /**
   * This is the missing Smartstor read only property key
   */
  public static String kSmartStorReadOnly = "introscope.enterprisemanager.smartstor.readonly";


  /**
   * Constants for help file location
   */
  public static final String kOnlineDocumentationDirectoryNameDefault = "docs";
  public static final String kOnlineHelpDirectoryNameDefault = "help";
  public static final String kOnlineDocumentationDirPathKey = "com.dorratra.introscope.documentation.dir";

  /**
   * Web context paths, not file system paths. They always use a forward slash.
   */
  public static final String kDocumentationContextName = "/docs"; //not localizable
  public static final String kHelpContextPath = "/help"; //not localizable

  public static final String kWilyDefaultDirectoryFileName = "Wily";
  public static final String kIntroscopeDefaultDirectoryFileName = "Introscope";

  //for workstation
  public static final String kWorkstationProductDirectoryNameDefault = "product/workstation";
  public static final String kWorkstationProductDirPathKey = "com.dorratra.introscope.workstation.product.dir";

  /**
   * EM Supportability core metric names
   */
  public static final String kSupportabilityDatabaseQueuedMetricDataPoints =
      "Database: Queued Metric Data Points";
  public static final String kSupportabilityDatabaseMetricDataPointsPerInterval =
      "Database: Metric Data Points Sent per Interval";

  /**
   * EM supportability switches
   */
  public static final String kSupportabilityVolumeSpaceEnabledKey =
      "introscope.enterprisemanager.supportability.volumespace.enable";
  public static final boolean kSupportabilityVolumeSpaceEnabledDefault = true;
  public static final String kSupportabilityThreadInfoEnabledKey =
      "introscope.enterprisemanager.supportability.threadinfo.enable";
  public static final boolean kSupportabilityThreadInfoEnabledDefault = true;

  /**
   * Attribute determining maximum number of Error Snapshots EM will be able to receive per interval
   */
  public static final String kMaxTTEventsErrorsnapshotsPerIntervalKey =
      "introscope.enterprisemanager.agent.error.limit";
  public static final int kMaxTTEventsErrorsnapshotsPerInterval = 10;

  /**
   * Name of the supportability metric used to record the status
   */
  public static final String kMaxTTEventsErrorsnapshotsPerIntervalExceededMetricKey =
      ":ErrorSnapshot Events Limit Exceeded";

  /**
   * Attribute determining maximum number of Normal traces that will be processed per interval.
   */
  public static final String kMaxTTEventsNormalPerIntervalKey =
      "introscope.enterprisemanager.agent.trace.limit";
  public static final int kMaxTTEventsNormalPerInterval = 1000;

  /**
   * supportability metric for max limit of normal traces that can be processed.
   */
  public static final String kMaxTTEventsExceededMetricKey =
      ":Transaction Tracing Events Limit Exceeded";

  /**
   * Attribute determining maximum number for the total Transaction Trace events that can be processed by the EM per interval.
   * Note that this setting does not change the EMs data limiting settings for max number of errors or normal transaction traces it will receive or send to store per
   * interval, it simply sets an absolute maximum limited by the EM minus Historical & Appmap processing.
   */
  public static final String kMaxTTEventsPerIntervalKey = "introscope.enterprisemanager.events.limit";
  /**
   * Total event limit of 1250 per interval. For comparison, the limits are 1000 normal traces and
   * 10 error snapshots.
   */
  public static final int kMaxTTEventsPerInterval = 1250;

  /**
   * The supportability metric used to record the status
   */
  public static final String kMaxTTEventsProcessedExceededPerIntervalMetricKey =
      "Connections:Number of Events Processed Limit Exceeded";

  /**
   * Buffer size encapsulating all transaction trace events.
   */
  public static final String kMaxTTArrivalBufferSize =
      "introscope.enterprisemanager.transactiontrace.arrivalbuffer.capacity";
  public static final int kDefaultTTArrivalBufferSize = 2500;

  /**
   * Indicates whether or not the EM will generate synthetic ApplicationTransactions. If this is set to always then the EM will create a Synthetic Services and Application
   * Transaction for each Agent Transaction that happened for a UOW that meets the criteria in Application Transaction Threshold key.
   */
  public static final String kApplicationTransactionProducting =
      "introscope.enterprisemanager.transactiontrace.applicationtransaction.producing";
  /**
   * By what percentage a transaction trace execution time has to exceed the average to be classified as an Application Transaction
   */
  public static final String kApplicationTransactionThreshold =
      "introscope.enterprisemanager.transactiontrace.applicationtransaction.producing.threshold";

  /**
   * The producing property takes "always", "never", or a number as a string, and the default is
   * "10". The threshold default is "50000".
   */
  public static final String kApplicationTransactionProductingDefault = "10";
  public static final String kApplicationTransactionProductingAlways = "always";
  public static final String kApplicationTransactionProductingNever = "never";
  public static final String kApplicationTransactionThresholdDefault = "50000";


  /**
   * AGC Correlation Buffer Map max size
   */
  public static final String kMaxAGCCorrelationBufferSize = "introscope.apmserver.agcmaster.correlation.buffer.capacity";
  public static final int kDefaultAGCCorrelationBufferSize = 10000;


/**
 * AGC Correlation Buffer expire entry TTL - fast, normal components
 */
  public static final String kAGCCorrelationBufferIncubationTimeFast = "introscope.apmserver.agcmaster.correlation.buffer.incubationtime.fast";
  public static final String kAGCCorrelationBufferIncubationTimeSlow = "introscope.apmserver.agcmaster.correlation.buffer.incubationtime.slow";
  /**
   * Incubation times for fast and slow entries: 300 and 1800. The same values are used for the AGC
   * buffer and the arrival buffer.
   */
  public static final int kDefaultAGCCorrelationBufferIncubationTimeFast = 300;
  public static final int kDefaultAGCCorrelationBufferIncubationTimeSlow = 1800;



  /**
   * Transaction trace Arrival Buffer Map expire entry TTL - fast, normal components
   */
  public static final String kTTArrivalBufferIncubationTimeFast = "introscope.enterprisemanager.transactiontrace.arrivalbuffer.incubationtime.fast";
  public static final String kTTArrivalBufferIncubationTimeSlow = "introscope.enterprisemanager.transactiontrace.arrivalbuffer.incubationtime.slow";
  public static final int kDefaultTTArrivalBufferIncubationTimeFast = 300;
  public static final int kDefaultTTArrivalBufferIncubationTimeSlow = 1800;

  /**
   * Transaction trace Arrival Buffer uncorrelated TT buffer size
   */
  public static final String kTTArrivalBufferUncorrelatedBufferSize ="introscope.enterprisemanager.transactiontrace.arrivalbuffer.uncorrelatedbuffer.size";
  public static final int kDefaultTTArrivalBufferUncorrelatedBufferSize = 200;


  /**
   * ArrivalBufferListener wait to move UOW uncorrelated TTs to arrival buffer (to wait for MOM AppMapLock)
   */
  public static final String kTTArrivalBufferMomCollectionBufferSize ="introscope.enterprisemanager.transactiontrace.arrivalbuffer.momcollectionbuffer.size";
  public static final int kDefaultTTArrivalBufferMomCollectionBufferSize = 50;


  /**
   * Transaction trace Arrival Buffer mapped attribuites (TT event addition)
   * best practice: customers use 'ATTR_someparameter'
   */
  public static final String kTTMappedAttributes ="introscope.enterprisemanager.transactiontrace.mappedAttributes";
  public static final String kTTMappedAttributesRegex ="introscope.enterprisemanager.transactiontrace.mappedAttributesRegex";
  /**
   * The default separator for mapped attributes is a comma, used as a regex.
   */
  public static final String kDefaultTTMappedAttributesRegex = ",";
  public static final String kTTMappedAttributePrefix ="introscope.enterprisemanager.transactiontrace.mappedAttributePrefix";
  public static final String kDefaultTTMappedAttributePrefix = "ATTR_";


  /**
   * Transaction trace FILTER TYPES for events going in the mom collection buffer queue (Normal, Sampled, Error)
   * best practice: be sure protocol version understood by agent sending FILTER_TRACE_MATCH so as to understand Sampled, Error filters
   */
  public static final String kTTFilterTypes ="introscope.enterprisemanager.transactiontrace.filter.types";
  public static final String kDefaultTTFilterTypes = "Normal,Sampled";


  /**
   * Arrival Listener concurrency threads for MOMs
   */
  public static final String kTTMOMCollectionMaximumConcurrency ="introscope.enterprisemanager.transactiontrace.momcollection.maximumconcurrency";
  public static final int kDefaultTTMOMCollectionMaximumConcurrency = 1;

  /**
   * MOM AppMapLock expiration in milliseconds
   */
  public static final String kTTMOMCollectionLockExpiration = "introscope.enterprisemanager.transactiontrace.momcollection.lockexpiration";
  /**
   * 120000 ms equals 2 minutes.
   */
  public static final int kDefaultTTMOMCollectionLockExpiration = 120000;


  /**
   * Here, JS calculators compute metrics and compare roll-up dashboard metrics to thresholds the EM stores the resulting alerts in a list.
   * The maximum length of this list is set by this property
   */
  public static final String kTTCollectedCorrelatedTracesBufferSize =
      "introscope.enterprisemanager.transactiontrace.collectedcorrelatedbuffer.size";
  public static final int kDefaultTTCollectedCorrelatedTracesBufferSize = 200;

  /**
   * Maximum number of Agent Connections the Enterprise Manager can handle. SmartStor can handle up to 10K open files.
   */
  public static final String kMaxAgentConnectionsKey =
      "introscope.enterprisemanager.agent.connection.limit";
  /**
   * Default limit of 400 for both live agent connections and dead agent connections.
   */
  public static final int kMaxAgentConnections = 400;
  public static final String kMaxAgentConnectionsSupportabilityMetricKey =
      "Connections:Max Number of Agent connection Limit Exceeded Per Interval";

  public static final String kMaxDeadAgentConnectionsKey =
      "introscope.enterprisemanager.disconnected.historical.agent.limit";
  public static final int kMaxDeadAgentConnections = 400;
  public static final String kMaxDeadAgentConnectionsSupportabilityMetricKey =
      "Connections:Max Number of Dead Agents Mounted Limit Exceeded Per Interval";

  /**
   * Indicate if EM should accept new Agent Connections. For use with Domains, may be set in server.xml
   */
  public static final String kAgentConnectionsAllowKey =
      "introscope.enterprisemanager.agentconnection.enable";
  public static final boolean kAgentConnectionsAllowDefault = true;

  /**
   * Maximum number of metrics a single agent can return in one atomic request.
   */
  public static final int kMaxMetricsPerAgent = 50000;

  /**
   * Maximum number of users supported by the Workstation and CLW at any one time
   */
  public static final int kWorkstationMaxUsers = 40;
  public static final int kCLWMaxUsers = 40;

  /**
   * Property defined in the default EMProperties file (EMProperties.IntroscopeEnterpriseManger) which indicates whether extended live query should be enabled...
   */
  public static final String KAllowExtendedLiveQuery =
      "introscope.enterprisemanager.workstation.extendedLiveQuery";

  /**
   * The workstation on the client side will open the dashboard indicated by the following properties at startup
   */
  public final static String kWorkstationDashboardHomeDomainKey = "introscope.workstation.dashboard.home.domain";
  public final static String kWorkstationDashboardHomeDomainDefault = "";

  public final static String kWorkstationDashboardHomeModuleKey = "introscope.workstation.dashboard.home.module";
  public final static String kWorkstationDashboardHomeModuleDefault = "Sample";

  public final static String kWorkstationDashboardHomeDashboardKey = "introscope.workstation.dashboard.home.dashboard";
  public final static String kWorkstationDashboardHomeDashboardDefault = "An Intro to Introscope";

  // Server side Catalyst file names
  public static final String kCatalystPropertiesFileName = "Catalyst.properties";
  public static final String kCatalystPolicyFileName = "CatalystPolicy.xml";
  public static final String kResourceMetricMapPropertiesFileName = "ResourceMetricMap.properties";


  public static final String kWorkstationReportingPDFForceLineBreakKey =
      "introscope.workstation.reporting.pdf.forcelinebreak";
  public static final boolean kWorkstationReportingPDFForceLineBreakDefault = false;

  // Triage Map snmp settings
  public static final String kTriageMapSNMPDestIp = "introscope.apm.catalyst.triagemapalert.snmp.destination.host.ip";
  public static final String kTriageMapSNMPTrapPort = "introscope.apm.catalyst.triagemapalert.snmp.destination.trap.port";
  public static final String kTriageMapSNMPComm = "introscope.apm.catalyst.triagemapalert.snmp.community";
  public static final String kTriageMapSNMPTrigger = "introscope.apm.catalyst.triagemapalert.snmp.trigger";

  public static final String kResourceAlertsEnabled = "introscope.enterprisemanager.resourcealerts.enabled";

    // Map alerting configuration upgrade into the map entity store
    public static final String kAppMapAlertMMUpgradeConfig = "introscope.enterprisemanager.appmap.alert.mm.upgrade.config";


  /**
   * Any properties that have this suffix will be encrypted when written to disk
   */
  public static final String kPlainTextPasswordSuffix = ".plaintextpassword";

  /**
   * The EM properties matching these values (interpreted as regex) will be scrubbed of sensitive information (e.g. passwords) logged at startup
   */
  public static final String kDisableLoggingKeys = "introscope.enterprisemanager.db.password";

  /**
   * If set to true, regex matches will use the old regex engine under the hood.
   */
  public static final String kRegexUseLegacyMode = "introscope.regex.legacymode.enabled";

  public static final boolean kRegexUseLegacyModeDefault = false;
  /**
   * A property that skips all the different PBD files from being loaded
   */
  public static final String kSkipPbdLocation = "introscope.agent.skipjndierror.location";

  /**
   * If set to true, the legacy tailfilter property introscope.agent.transactiontracer.tailfilterPropagate.enable will be used by agent to send AppMapEvent metrics to EM.
   */
  public static final String kTailFilterPropagate = "introscope.agent.transactiontracer.tailfilterPropagate.enable";
  public static final boolean kTailFilterPropagateDefault = true;

  public static final String kLog4jMaxBackupIndexRegex = "log4j.*MaxBackupIndex";
  public static final String kLog4jMaxFileSizeRegex = "log4j.*MaxFileSize";
  /**
   * Matches values that do not start with "-", which rules out negative numbers.
   */
  public static final String kLog4jNoNegativeValueRegex = "[^-].*";

  /**
   * EM property to set whether HTTP or HTTPS connection will be used to connect to the EM. When AdminTool connects to EM for generation/signing of CSR, also sets its default value. It is computed based on the workstation properties
   * introscope.enterprisemanager.workstation.connection.port and introscope.enterprisemanager.workstation.disableSecureConnection.
   * By default, the value is set to "all", i.e. it tries to derive it from the combination of the above-mentioned properties.
   */
  public static final String kWSConnectionMethod = "introscope.workstation.connection.method";

  /**
   * One of "all", "http", "https", "ssl" or "plain". With "all", the method is worked out from the
   * port and secure-connection properties.
   */
  public static final String kWSConnectionMethodDefault = "all";
  public static final String kWSConnectionMethodHttp = "http";
  public static final String kWSConnectionMethodHttps = "https";
  public static final String kWSConnectionMethodSsl = "ssl";
  public static final String kWSConnectionMethodPlain = "plain";

  /**
   * APMGC:TT
   **/
  public static final String kIntelligentInstrumentationTTMinComponentCount =
      "com.dorratra.introscope.agent.intelligentinstrumentation.min.componentcount";

  public static final int kIntelligentInstrumentationTTMinComponentCountDefault = 3;

  /**
   * SAML Configuration
   **/
  public static final String kSamlEnabled = "introscope.saml.enable";
  public static final boolean kSamlEnabledDefault = false;
  public static final String kSamlIdpUrl = "introscope.saml.idpUrl";
  public static final String kSamlIssuer = "introscope.saml.issuer";
  public static final String kSamlWebstartIssuer = "introscope.saml.webstart.issuer";

  public static final String kSamlPrincipalAttributeName = "introscope.saml.principalAttributeName";
  public static final String kSamlPrincipalAttributeNameDefault = "principalName";

  public static final String kSamlGroupsAttributeName = "introscope.saml.groupsAttributeName";

  public static final String kSamlSessionUser = "SamlUser";
  public static final String kSamlSessionGroups = "SamlGroups";

  public static final String kSamlSPPrivateKeyAlias = "introscope.saml.sp.privatekey.alias";
  public static final String kSamlSPPrivateKeyAliasDefault = "spprivatekey";

  public static final String kSamlIdPTimeSkewInSeconds = "introscope.saml.idp.time.skew";
  /**
   * Allowed clock skew is 60 seconds by default, and the webstart token timeout is also 60
   * seconds.
   */
  public static final int kSamlIdPTimeSkewInSecondsDefault = 60;

  /**
   * SAML localhost init
   **/
  public static final String kSamlInternalIdpEnabled = "introscope.saml.internalIdp.enable";
  public static final String kSamlInternalIdpContext = "introscope.saml.internalIdp.context";
  public static final String kSamlWebstartTokenTimeoutInSeconds = "introscope.saml.webstart.tokenTimeoutInSeconds";
  public static final long kSamlWebstartTokenTimeoutInSecondsDefault = 60;
  public static final boolean kSamlInternalIdpEnabledDefault = false;

  /**
   * APM Service Map
   **/
  public static final String legacyEdgeData = "introscope.apm.appmap.legacy.data.source";
  public static final String legacyEdgeDataDefault = "false";

  /**
   * Hot deployment of IP geolocation data files to the EM.
   */
  public static final String hotGeoDeployEnabled = "introscope.enterprisemanager.hotGeoDeploy.enabled";
  public static final boolean hotGeoDeployEnabledDefault = true;
  public static final String hotGeoDeployDirectory = "introscope.enterprisemanager.hotGeoDeploy.directory";
  public static final String hotGeoDeployDirectoryDefault = "deployGEO";
  public static final String numberOfSetsOfGeoFilesToKeep = "introscope.enterprisemanager.hotGeoDeploy.numberOfSetsOfFilesToKeep";
  public static final int numberOfSetsOfGeoFilesToKeepDefault = 3;
  public static final String checkFrequencyInSeconds = "introscope.enterprisemanager.hotGeoDeploy.checkFrequencyInSeconds";
  public static final int checkFrequencyInSecondsDefault = 60;

  public static final String initializeGeoMap = "introscope.enterprisemanager.geolocation.initializeGeoMap";
  public static final boolean initializeGeoMapDefault = true;
  /**
   * Public API Property
   */
  public static final String kPublicApiEnabled = "introscope.public.restapi.enabled";
  public static final boolean kPublicApiEnabledDefault = false;

  public static final String kPublicApiMaxMemoryCacheSizeForVertexInMBs = "introscope.public.restapi.maxMemoryCacheSizeForVertexInMBs";
  public static final long kPublicApiMaxMemoryCacheSizeForVertexInMBsDefault = 200;

  public static final String kSecureStoreCypherKey = "introscope.secure.store.encryption.algorithm";
  /**
   * Default algorithm name for the secure store.
   */
  public static final String kSecureStoreDefaultEncyption = "AES128";

  /**
   * APM Cloud Strategy
   */
  public static final String kAcaAuditRetentionPeriodInDays = "introscope.aca.audit.retentionPeriodInDays";
  public static final long kAcaAuditRetentionPeriodInDaysDefault = 60;

  /**
   * Welcome Screen Properties
   */
  public static final String kAtcWelcomeScreenUrl = "introscope.apmserver.ui.welcome.url";

  /**
   * APMServer: EventCLAMP for DAO property
   */
  public static final String kAtcEventClampThreshold = "introscope.apmserver.dao.eventclamp.threshold";
  /**
   * Event clamp defaults: a threshold of 1000, 400 buckets, and a bucket size of 5.
   */
  public static final int kAtcEventClampThresholdDefault = 1000;

  /**
   * APMServer: Time buckets for event clamp DAO
   */

  public static final String kAtcEventClampTimeBuckets = "introscope.apmserver.dao.eventclamp.timebuckets";
  public static final int kAtcEventClampTimeBucketsDefault = 400;

  /**
   * APMServer: Time bucket sizes for event clamp DAO
   */

  public static final String kAtcEventClampBucketSize = "introscope.apmserver.dao.eventclamp.bucketsize";
  public static final int kAtcEventClampBucketSizeDefault = 5;

  /**
   * APMServer: BRTM BT support - master Switch
   */

  public static final String kAtcBrtmBtSupport = "introscope.apmserver.brtmBtSupport";
  public static final boolean kAtcBrtmBtSupportDefault = true;

  /*
 * APMServer: Number of BTs to dump in each document in ES for each agent - Business Transactions
 */

  public static final String kAtcBrtmBtClamp = "introscope.apmserver.brtmBtClamp";
  public static final int kAtcBrtmBtClampDefault = 50;


}

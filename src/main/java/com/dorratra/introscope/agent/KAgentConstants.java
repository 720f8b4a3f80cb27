package com.dorratra.introscope.agent;

/**
 * Constants related to various aspects of the agent.
 */
public abstract class KAgentConstants {
    /**
     * Property key. kBoundaryBlameType, defined nearby, is a string that sits beside it.
     */
    public static final String kBlameTypeKey = "introscope.agent.blame.type";

    public static final String kIsOldConfig = "introscope.agent.configuration.old";

    public static final String kBoundaryBlameType = "boundary";

    public static final String kErrorFeatureKey = "ErrorFeature";

    public static final String kHostNameKey = "introscope.agent.hostName";

    public static final String kHostNameAsFqdn = "introscope.agent.display.hostName.as.fqdn";

    public static final String kBizRecordingEnabledKey = "introscope.agent.bizRecording.enabled";

    /**
     * Name of the agent property whose value should be the name of the network
     * interface from which the host name of this host should be derived.
     */
    public static final String kNetInterfaceNameKey = "introscope.agent.primary.net.interface.name";

    /**
     * The socket reporting keys below all share the prefix introscope.agent.sockets. The managed
     * ones add ".managed".
     */
    public static final String kReportSocketsInTT = "introscope.agent.sockets.reportInTT";

    public static final String kReportToAppMap = "introscope.agent.sockets.managed.reportToAppmap";

    public static final String kReportClassApplicationEdge = "introscope.agent.sockets.managed.reportClassAppEdge";

    public static final String kReportMethodApplicationEdge = "introscope.agent.sockets.managed.reportMethodAppEdge";

    public static final String kReportClassBTEdge = "introscope.agent.sockets.managed.reportClassBTEdge";

    public static final String kReportMethodBTEdge = "introscope.agent.sockets.managed.reportMethodBTEdge";

    /**
     * Name of the agent property which contains the value that may override the
     * default character encoding scheme.
     */
    public static final String kCharEncodingPropKey = "introscope.agent.charEncoding";

    public static final String kSubNetworksPath = "introscope.agent.subnetworks.path";

    public static final String kIPFamilyOrder = "introscope.agent.ip.family.order";

    public static final String kFallbackDomainName = "introscope.agent.fallback.domain.name";

    public static final String kJavaEnvMetricsEnabled = "introscope.agent.environment.java.metrics.enabled";

    /**
     * Key under which a component name is stored. The two names after it pair with the int ids
     * further down.
     */
    public static final String kAgentComponentNameKey = "agentcomponent";

    public static final String kSQLAgentComponentKey = "SQL Agent";

    public static final String kSocketComponentKey = "Socket Monitor";

    /**
     * The -1 lies outside the positive ids of known components, so it cannot collide with them.
     */
    public static final int kUnIdentifiedComponent = -1;

    /**
     * Keep these ids in step with kSQLAgentComponentKey and kSocketComponentKey. Nothing in this
     * class ties a name to its number.
     */
    public static final int kSQLAgentComponent = 1;

    public static final int kSocketComponent = 2;

}

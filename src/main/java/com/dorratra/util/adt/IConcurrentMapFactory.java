package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.util.Map;

/**
 * Interface used for retrieving Concurrent Maps by name.  The heartbeat passed to
 * startConcurrentMapFactory is used for timing tasks associated with the maps.
 *
 */
public interface IConcurrentMapFactory {
    /**
     * Well-known names passed to getConcurrentMap and the other getters; the same name should
     * return the map shared by all callers.
     */
    public static final String kFeedbackChannelDebugCacheName = "FeedbackChannelDebugCache";
    public static final String kFeedbackChannelInfoCacheName = "FeedbackChannelInfoCache";
    public static final String kFeedbackChannelVerboseCacheName = "FeedbackChannelVerboseCache";
    public static final String kFeedbackChannelErrorCacheName = "FeedbackChannelErrorCache";
    public static final String kFeedbackChannelWarnCacheName = "FeedbackChannelWarnCache";
    public static final String kFeedbackChannelTraceCacheName = "FeedbackChannelTraceCache";
    public static final String kServletContextMapCacheName = "ServletContextMapCache";
    /**
     * Names for maps that hold SQL statement and connection state, keyed by the JDBC objects
     * involved.
     */
    public static final String kSQLStatementToBlameKeyMapName = "statementToBlameKey";
    public static final String kObjectToBlameKeyMapName = "ObjectToBlameKeyMap";
    public static final String kSQLStatementToSQLMapName = "statementToSql";
    public static final String kSQLRawToNormalizedMapName = "rawToNormalized";
    public static final String kSQLUrlToFormatStringMapName = "urlToFormatString";
    public static final String kSQLConnectionToNameMapName = "connectionToName";
    public static final String kSQLConnectionToURLMapName = "connectionToURL";

    public static final String kSustainabilityMetrics = "sustainabilityMetrics";

    /**
     * Name of the map that pools agent metric objects.
     */
    public static final String kAgentMetricPoolMapName = "AgentMetricPool";

    /**
     * Names for maps that track managed socket streams, one for input and one for output.
     */
    public static final String kManagedSocketInputName = "managedSocketInput";
    public static final String kManagedSocketOutputName = "managedSocketOutput";

    /**
     * Stalled threads and the subset already reported, kept in separate maps so a stall is
     * reported once.
     */
    public static final String kStalledThreads = "StalledThreads";
    public static final String kReportedStalledThreads = "ReportedStalledThreads";
    
    public static final String kReportingStallInvocationData = "ReportingStallInvocationData";
    public static final String kProbeCollectorData = "ProbeCollectorData";
    public static final String kProbeCollectorMethodCache = "ProbeCollectorMethodCache";

    /**
     * Names for maps that cache helper objects for EJB, servlet and class loader instrumentation.
     */
    public static final String kEJBHelpers="EJBHelpers";
    public static final String kServletHelpers="ServletHelpers";
    public static final String kServletObjects="ServletObjects";
    public static final String kDeepStackName="DeepStack";
    public static final String kBrtmInvocationObjectToMethodMapName="BrtmInvocationDataObjectToMethod";
    public static final String kBrtmClassLoaderHelpers ="BrtmClassLoaderHelpers";

    
    
    /** Maps use techniques that may provide somewhat out-of-date results based on CPU cache state and or weak reference semantics.
     *  That is, synchronization is reduced to achieve higher performance.  Threads that need to share data the map retains
     *  should use their own synchronization mechanism.
     */
    public Map getConcurrentMap(String name);    
    public IAgedMap getConcurrentAgingMap(String name);    
    public IWeakMap getConcurrentWeakMap(String name);
    public IWeakIdentityMap getConcurrentWeakIdentityMap(String name);
    
	/**
	 * Must be called before maps that age or clean on the heartbeat are used.
	 */
	public void startConcurrentMapFactory(IModuleFeedbackChannel feedback,
			IntervalHeartbeat heartbeat);
	
    /**
     * Capped variants bound the map size instead of letting it grow without limit.
     */
    public IWeakIdentityMap getConcurrentCappedWeakIdentityMap(String name);
	
    public Map getConcurrentCappedMap(String name);
}

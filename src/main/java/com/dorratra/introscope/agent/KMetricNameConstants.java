/*
 * Holds String and char constants used to build agent metric names: category names, metric leaf
 * names, placeholder names for invalid input, and fallback values for unknown parts. Many values
 * are joined from a category constant, a colon and a leaf, giving the Category:Name form, and one
 * category nests two levels with '|'. Every field is static and final, and the constructor is
 * private, so the class cannot be instantiated from outside.
 */
package com.dorratra.introscope.agent;

/**
 * Some constants related to metric names and naming.
 */
public class KMetricNameConstants
{

  /** private constructor to forbid instantiation */
  private KMetricNameConstants()
  {
    // do nothing.

  }

  /**
   * Prefix text ending in a space, so joining it to X yields "Called X"; the neighbouring
   * kNoResourceBlamedPrefix has no trailing space.
   */
  public final static String kBlamedPrefix = "Called ";
  public final static String kNoResourceBlamedPrefix = "Metric";

  /**
   * Placeholder values used as category and metricName when a metric name is required
   * (by virtue of being passed to a method that requires them), but not all of the
   * required parts of the name (e.g., category and/or name) are known.
   */
  public static final String kPlaceHolderCategory = "Invalid Names";
  
  /**
   * Each placeholder is kPlaceHolderCategory, a colon, then a type-specific phrase, so this one is
   * "Invalid Names:Invalid name given for an integer constant metric". All parts are compile-time
   * constants, so the joined value is a constant expression that the compiler copies into classes
   * reading it, and changing it means recompiling those classes.
   */
  public static final String kPlaceHolderIntegerConstantName = kPlaceHolderCategory + ":Invalid name given for an integer constant metric";
  public static final String kPlaceHolderLongConstantName = kPlaceHolderCategory + ":Invalid name given for a long constant metric";
  public static final String kPlaceHolderStringConstantName = kPlaceHolderCategory + ":Invalid name given for a string constant metric";
  public static final String kPlaceHolderDeterministicIntegerName = kPlaceHolderCategory + ":Invalid name given for a deterministic integer metric";
  public static final String kPlaceHolderIntegerAverageName = kPlaceHolderCategory + ":Invalid name given for an integer duration metric";
  public static final String kPlaceHolderIntegerRateName = kPlaceHolderCategory + ":Invalid name given for an integer rate metric";
  public static final String kPlaceHolderIntegerSaturationName = kPlaceHolderCategory + ":Invalid name given for an integer saturation metric";
  public static final String kPlaceHolderIntegerFluctuatingCounterName  = kPlaceHolderCategory + ":Invalid name given for an integer fluctuating counter metric";
  public static final String kPlaceHolderIntegerAggregatingFluctuatingCounterName  = kPlaceHolderCategory + ":Invalid name given for an aggregating integer fluctuating counter metric";
  public static final String kPlaceHolderIntegerMonotonicallyIncreasingCounterName  = kPlaceHolderCategory + ":Invalid name given for an integer monotonically increasing counter metric";
  
  /**
   * The long-typed placeholders follow the same form as the integer ones above.
   */
  public static final String kPlaceHolderLongAverageName = kPlaceHolderCategory + ":Invalid name given for a long duration metric";
  public static final String kPlaceHolderDistributionStatisticsName = kPlaceHolderCategory + ":Invalid name given for a distribution statistics metric";
  public static final String kPlaceHolderLongFluctuatingCounterName = kPlaceHolderCategory + ":Invalid name given for a long fluctuating counter metric";
  public static final String kPlaceHolderLongMonotonicallyIncreasingCounterName = kPlaceHolderCategory + ":Invalid name given for a long monotonically increasing counter metric";
  public static final String kPlaceHolderLongIntervalCounterName = kPlaceHolderCategory + ":Invalid name given for a long interval counter metric";
  
  /**
   * The only string-typed placeholder, joined to "Invalid Names:Invalid name given for a string
   * metric".
   */
  public static final String kPlaceHolderStringIndividualEventsName = kPlaceHolderCategory + ":Invalid name given for a string metric";

  /**
   * Array of characters that are considered "illegal" within arbitrary metric names/hyerarchies
   * contributed by the platform. These are characters that the platform uses itself as "escape"
   * characters when generating metric resources.
   */
  public static final char[] kIllegalResourceChars = { ':' };
  /**
   * Replacement character paired with kIllegalResourceChars, whose one entry is ':', the same
   * colon that separates category from name in the joined constants here.
   */
  public static final char kResourceReplacementChar = '_';

  /**
   * Joined around a type text T as part one + T + part two, the two parts give " (conflicting type
   * T )", keeping the leading space and the space before the closing parenthesis.
   */
  public static final String kConflictingTypeSuffixPartOne = " (conflicting type ";
  public static final String kConflictingTypeSuffixPartTwo = " )";

  /**
   * Apart from this total, the component strings hold the same text as the method strings below;
   * for example kComponentRateString and kMethodRateString both equal "Method Invocations Per
   * Second".
   */
  public static final String kTotalMethodInvocationString = "Total Method Invocations";
  public static final String kComponentRateString = "Method Invocations Per Second";
  public static final String kComponentAverageString = "Average Method Invocation Time (ms)";
  public static final String kComponentCountString = "Concurrent Method Invocations";

  public static final String kMethodRateString = "Method Invocations Per Second";
  public static final String kMethodAverageString = "Average Method Invocation Time (ms)";
  public static final String kMethodCountString = "Concurrent Method Invocations";

  public static final String kResponseRateString = "Responses Per Second";
  public static final String kResponsesPerInterval = "Responses Per Interval";
  public static final String kResponseAverageString = "Average Response Time (ms)";
  /**
   * The Java literal "\\(" stores one backslash before each parenthesis, so the value is Average
   * Response Time \(ms\); read as a java.util.regex pattern it matches the text of
   * kResponseAverageString literally, whereas the unescaped text would make (ms) a group and match
   * "Average Response Time ms" instead.
   */
  public static final String kResponseAverageStringEscaped = "Average Response Time \\(ms\\)";
  public static final String kConcurrentInvocations = "Concurrent Invocations";
  public static final String kErrorsPerInterval = "Errors Per Interval";
  /**
   * Same words as kErrorsPerInterval with a leading colon, so appending it to a category X gives
   * "X:Errors Per Interval".
   */
  public static final String kErrorsMetricSuffix = ":Errors Per Interval";
  public static final String kStallCount = "Stall Count";
  public static final String kFaultsPerInterval = "SOAP Faults Per Interval";

  public static final String kResponseTimeKey = "responsetimemetric";
  public static final String kPerIntervalKey = "perintervalmetric";
  public static final String kConcurrentKey = "concurrentmetric";

  public static final String kSocketCategory = "Sockets";
  /**
   * The socket bandwidth names carry no category, unlike the UDP and file-system names below,
   * which already include "UDP:" and "File System:".
   */
  public static final String kSocketInputBandwidth = "Input Bandwidth (Bytes Per Second)";
  public static final String kSocketOutputBandwidth = "Output Bandwidth (Bytes Per Second)";
  public static final String kSocketUnknownHost = "Unknown Host";
  public static final String kSocketUnresolvedHost = "Unresolved DNS";
  public static final String kSocketLocalHost = "localhost";
  public static final String kSocketAcceptsPerInterval = "Accepts Per Interval";
  public static final String kSocketOpensPerInterval = "Opens Per Interval";
  public static final String kSocketClosesPerInterval = "Closes Per Interval";
  public static final String kSocketConcurrentReaders = "Concurrent Readers";
  public static final String kSocketConcurrentWriters = "Concurrent Writers";

  public static final String kClientCategory = "Client";

  public static final String kServerCategory = "Server";
  public static final String kBackendsCategory = "Backends";
  public static final String kFrontendsCategory = "Frontends";
  public static final String kEJBKey = "manageejbcontext";

  public static final String kUDPCategory = "UDP";
  /**
   * Joined at compile time to "UDP:Input Bandwidth (Bytes Per Second)".
   */
  public static final String kUDPInputBandwidth = kUDPCategory + ":Input Bandwidth (Bytes Per Second)";
  public static final String kUDPOutputBandwidth = kUDPCategory + ":Output Bandwidth (Bytes Per Second)";

  public static final String kFileSystemCategory = "File System";
  public static final String kFileInputRate = kFileSystemCategory + ":File Input Rate (Bytes Per Second)";
  public static final String kFileOutputRate = kFileSystemCategory + ":File Output Rate (Bytes Per Second)";

  public static final String kThreadsCategory = "Threads";
  public static final String kActiveThreads = "Active Threads";

  public final static String kPortCategory = "Port";

  public static final String kUnknownDatabaseDriverName = "Unknown Driver";

  public static final String kQueryRateString = "Queries Per Second";
  public static final String kQueryAverageString = "Average Query Time (ms)";
  public static final String kUpdateRateString = "Updates Per Second";
  public static final String kUpdateAverageString = "Average Update Time (ms)";

  public static final String kCPUCategory = "CPU";
  /**
   * Ends with a space, so appending a value such as 0 gives "Processor 0".
   */
  public static final String kIndividualCPUCategory = "Processor ";
  public static final String kCPUCount = "Processor Count";
  public static final String kCPUProcessUtilization = "Utilization % (process)";
  public static final String kCPUAggregateUtilization = "Utilization % (aggregate)";

  public static final String kProcessIDMetric = "ProcessID";
  public static final String kLaunchTime = "Launch Time";
  public static final String kVirtualMachine = "Virtual Machine";
  public static final String kJavaVersion = "Java Version";
  public static final String kDotNetVersion = ".NET Version";
  public static final String kAgentBuildAndReleaseVersion = "Build and Release";
  
  public static final String kHostCategory = "Host";
  /**
   * The Host constants carry their category, e.g. kWallClockTime is "Host:Wall Clock Time".
   */
  public static final String kWallClockTime = kHostCategory + ":Wall Clock Time";
  public static final String kOperatingSystem = kHostCategory + ":Operating System";
  public static final String kIPAddress = kHostCategory + ":IP Address";

  public static final String kGCHeapCategory = "GC Heap";
  public static final String kGCBytesTotal = kGCHeapCategory + ":Bytes Total";
  public static final String kGCBytesInUse = kGCHeapCategory + ":Bytes In Use";

  /**
   * Uses '|' between two levels, the Frontends category then Apps, the same separator the
   * agent-name javadoc shows in Host|ProcessName|AgentName.
   */
  public static final String kAppsCategory = "Frontends|Apps";
  public static final String kUnknownAppName = "UnknownApp";
  public static final String kRootContextName = "rootContext";

  public static final String kURLsCategory = "URLs";
  public final static String kUnknownURLName = "UnknownURL";

  public final static String kExceptionsCategory = "Exceptions";
  /**
   * Exception and system-log names follow the Category:Name form, e.g. "Exceptions:Caught
   * Exceptions Log" and "System Logs:Standard Output".
   */
  public static final String kCaughtExceptionsLog = kExceptionsCategory + ":Caught Exceptions Log";
  public static final String kThrownExceptionsLog = kExceptionsCategory + ":Thrown Exceptions Log";

  public static final String kSystemOutputCategory = "System Logs";
  public static final String kSystemOutputLog = kSystemOutputCategory + ":Standard Output";
  public static final String kSystemErrorLog = kSystemOutputCategory + ":Standard Error";

  public static final String kThresholdMethodTimerOverThresholdCount = "Over Threshold Count";
  public static final String kThresholdMethodTimerUnderThresholdCount = "Under Threshold Count";

  public static final String kWebspherePMICategory = "WebSpherePMI";

  /**
   * Several fallback constants share the text "Unknown", so an equality check against one of them
   * also matches values taken from the others.
   */
  public final static String kUnknownAgent = "Unknown";
  public final static String kUnknownMetric = "Unknown";
  public final static String kUnknownOSName = "Unknown";
  public final static String kUnknownVMVendor = "Unknown";
  public final static String kUnknownVMVersion = "Unknown";
  public final static String kUnknownIPAddress = "Unknown";
  public final static String kUnknownJVMArch = "";

  public static final String kToStringThrewException = "unable to get toString value";

  /**
   * Property-style key in the introscope.agent. namespace, like the keys in KAgentConstants,
   * though it is declared in this class.
   */
  public static final String kAppNamingKey = "introscope.agent.appnaming";

    public static final String  kDistributionStatisticsNodeName  = "distribution statistics";
}

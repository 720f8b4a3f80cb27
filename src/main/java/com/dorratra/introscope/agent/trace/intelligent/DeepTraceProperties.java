/*
 * Holds the agent property keys and default values for deep tracing, automatic tracing,
 * visibility-gap thresholds and cross-process automatic tracing. DeepTraceConfigurations reads
 * them when it registers each property with the configuration manager. The key strings must match
 * the names in the agent configuration for a setting to take effect.
 */
package com.dorratra.introscope.agent.trace.intelligent;

/**
 * Class to define the constants that contain the names of the properties used by intelligent instrumentation
 */

public	class DeepTraceProperties
{
	public static final String kDeepTracingEnabledProperty = "introscope.agent.deep.trace.enabled";
	public static String kDeepStallSnapshotProperty = "introscope.agent.deep.stallsnapshot.enabled";
	public static final String kErrorReportingFeatureEnableProperty = "introscope.agent.deep.errorsnapshot.enable";
	public static final String kAutomaticTraceClampProperty = "introscope.agent.deep.automatic.trace.clamp";
	/**
	 * Default for the automatic-trace clamp, passed to AutoTracingClampProperty at registration.
	 */
	public static final int kAutomaticTraceClampDefaultValue = 10;
	
	//support the ability to disable autotracing
	public final static String kAutomaticTraceEnabledProperty = "introscope.agent.deep.automatic.trace.enabled";
	/**
	 * Automatic tracing is on unless configured otherwise.
	 */
	public final static boolean kAutomaticTraceEnabledDefaultValue = true;
	
	//Component threshold for auto tracing trigger
	public static final String kComponentThresholdForAutoTraceTriggerPropertyKey = "introscope.agent.deep.automatic.trace.component.thresholdseconds";
	/**
	 * Five seconds. The registration code uses a matching literal 5, so both places must change
	 * together.
	 */
	public static final long kComponentThresholdForAutoTraceTriggerPropertyDefaultValue = 5;	
		
	public static final String kMaxExceptionsCollectedProperty = "introscope.agent.deep.errors.max.collected";
	
	//values and names for visibility gap values
	public static final int kVisibilityGapAbsoluteThresholdDefault = 100;
	public static final int kVisibilityGapPercentThresholdDefault = 3;
	/**
	 * Package-private, so only classes in this package can name these two keys.
	 */
	static final String kVisibilityGapPercentThresholdDefaultProperty = "introscope.agent.deep.trace.visibility.percent.threshold";
	static final String kVisibilityGapAbsoluteThresholdDefaultProperty = "introscope.agent.deep.trace.visibility.absolute.threshold";
	
	//Cross-process Autotrace properties
	public static final String kAutotraceCrossprocessWorkerFrequency = "introscope.agent.deep.automatic.trace.crossprocess.worker.frequency";
	/**
	 * Default for the cross-process worker frequency, handed to its property class at
	 * registration.
	 */
	public static final int kAutotraceCrossprocessWorkerFrequencyDefault = 3750;
	
	public static final String kAutotraceCrossprocessCacheElementsLimit = "introscope.agent.deep.automatic.trace.crossprocess.cache.elements.limit";
	/**
	 * Upper bound on cache elements, passed to AutotraceCrossprocessCacheElementsLimit.
	 */
	public static final int kAutotraceCrossprocessCacheElementsLimitDefault = 250000;
	
	public static final String kAutotraceCrossprocessUpstreamTimeout = "introscope.agent.deep.automatic.trace.crossprocess.upstream.timeout";
	/**
	 * Default upstream timeout, passed to AutotraceCrossprocessUpstreamTimeout.
	 */
	public static final int   kAutotraceCrossprocessUpstreamTimeoutDefault = 300000;
	
	public static final String kAutotraceCrossprocessDownstreamGuidClamp = "introcosope.agent.deep.automatic.trace.crossprocess.downstream.guid.clamp";
	/**
	 * Default downstream GUID clamp, passed to AutotraceCrossprocessDownstreamGuidClamp.
	 */
	public static final int kAutotraceCrossprocessDownstreamGuidClampDefault = 100;
	
}

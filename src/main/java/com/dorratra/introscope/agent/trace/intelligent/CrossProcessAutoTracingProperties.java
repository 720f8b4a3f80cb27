package com.dorratra.introscope.agent.trace.intelligent;

/**
 * Cross Process AutoTracing Hot Properties
 *
 * 
 */

public class CrossProcessAutoTracingProperties {
    // Property Key
	public static final String CROSS_PROCESS_AUTO_TRACING_ENABLED_HOT_PROPERTY_KEY = "introscope.agent.deep.automatic.trace.crossprocess.enabled";
	
	// Property Default Value
	public static final boolean CROSS_PROCESS_AUTO_TRACING_ENABLED_HOT_PROPERTY_DEFAULT_VALUE = true;
	
	// Property Key
	public static final String CROSS_PROCESS_DOWNSTREAM_CLAMP_MULTIPLIER_PROPERTY_KEY = "introcosope.agent.deep.automatic.trace.crossprocess.downstream.clamp.multiplier";
	
	// Property Default Value
	public static final int CROSS_PROCESS_DOWNSTREAM_CLAMP_MULTIPLIER_PROPERTY_DEFAULT_VALUE = 10;
} // end class CrossProcessAutoTracingProperties

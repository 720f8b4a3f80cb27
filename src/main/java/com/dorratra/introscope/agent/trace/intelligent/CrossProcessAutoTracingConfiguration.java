/*
 * Registers two hot properties with the agent's ConfigurationManager and keeps their current
 * values in volatile statics: whether cross-process autotracing is enabled (default true) and the
 * downstream clamp multiplier (default 10). init must run with the agent before either property
 * can react to configuration changes, and until then the getters return the field defaults. Each
 * property is an anonymous subclass whose set override sends the incoming value to a static setter
 * on this class.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;

/**
 * Cross Process Auto Tracing Configuration
 *
 * 
 */

public class CrossProcessAutoTracingConfiguration {
	
	/**
	 * kModule is taken from Logger when the class loads and is passed to both properties as their
	 * owning module.
	 */
	private static final Module kModule = Logger.getModule();
	
	/**
	 * These defaults match the ones in CrossProcessAutoTracingProperties, so the getters give the
	 * same answer before and after init when nothing is configured.
	 */
	private static volatile boolean fCrossProcessAutoTracingEnabled = true;
	private static volatile int fCrossProcessDownstreamClampMultiplier = 10;
	
	public static void init(IAgent theAgent) {
		// 1. Initialize CrossProcess AutoTracing Enabled?
		initializeCrossProcessAutoTracingEnabled(theAgent);
		// 2. Initialize CrossProcess Downstream Clamp Multiplier
		initializeCrossProcessDownstreamClampMultiplier(theAgent);
	}
	
	private static void initializeCrossProcessAutoTracingEnabled(IAgent theAgent) {
		ConfigurationManager lConfigManager = theAgent.IAgent_getConfigurationManager();
		
		BooleanConfigurationProperty lCrossProcessAutoTracingDetectionEnabledProperty = new BooleanConfigurationProperty(CrossProcessAutoTracingProperties.CROSS_PROCESS_AUTO_TRACING_ENABLED_HOT_PROPERTY_KEY, 
               Boolean.valueOf(CrossProcessAutoTracingProperties.CROSS_PROCESS_AUTO_TRACING_ENABLED_HOT_PROPERTY_DEFAULT_VALUE), 
				"Enables/Disables Cross Process Auto Trace Feature", true, false,
                theAgent.IAgent_getModuleFeedback(), kModule, theAgent.IAgent_getStringLocalizer())
        {
		    // set cross process auto-tracing true/false 
            public void set(Object newValue)
            {
            	// Surrounding whitespace is trimmed from the value's string form before convert
            	// parses it, and the result is cast to Boolean, so convert must return one.
            	setCrossProcessAutoTracingEnabled(((Boolean)convert(newValue.toString().trim())).booleanValue());
            }
         };

         lConfigManager.add(lCrossProcessAutoTracingDetectionEnabledProperty, true);
	} // end initializeCrossProcessAutoTracingEnabled

	
	public static void setCrossProcessAutoTracingEnabled(boolean theCrossProcessAutoTracingEnabled) {
		fCrossProcessAutoTracingEnabled = theCrossProcessAutoTracingEnabled;
	} // end setCrossProcessAutoTracingEnabled
	
	public static boolean isCrossProcessAutoTracingEnabled() {
		return fCrossProcessAutoTracingEnabled;
	} // end isCrossProcessAutoTracingEnabled

	
	private static void initializeCrossProcessDownstreamClampMultiplier(IAgent theAgent) {
		ConfigurationManager lConfigManager = theAgent.IAgent_getConfigurationManager();
		
		// The default is boxed from the int constant; set passes the value on without converting
		// it, so it must already be an Integer.
		IntegerConfigurationProperty lCrossProcessDownstreamClampMultiplierProperty = new IntegerConfigurationProperty(CrossProcessAutoTracingProperties.CROSS_PROCESS_DOWNSTREAM_CLAMP_MULTIPLIER_PROPERTY_KEY, 
                     Integer.valueOf(CrossProcessAutoTracingProperties.CROSS_PROCESS_DOWNSTREAM_CLAMP_MULTIPLIER_PROPERTY_DEFAULT_VALUE), 
				"Enables/Disables Cross Process Auto Trace Feature", "", false, false,
                theAgent.IAgent_getModuleFeedback(), kModule, theAgent.IAgent_getStringLocalizer())
        {
		    // set cross process downstream clamp multiplier
            public void set(Object newValue)
            {
            	// The value is not range-checked here, so a zero or negative multiplier is stored
            	// as given.
            	setCrossProcessDownstreamClampMultiplier(((Integer)newValue).intValue());
            }
        };
        
        lConfigManager.add(lCrossProcessDownstreamClampMultiplierProperty, true);
	} // end initializeCrossProcessDownstreamClampMultiplier
	
	public static void setCrossProcessDownstreamClampMultiplier(int theCrossProcessDownstreamClampMultiplier) {
		fCrossProcessDownstreamClampMultiplier = theCrossProcessDownstreamClampMultiplier;
	} // end setCrossProcessDownstreamClampMultiplier
	
	/**
	 * The field is volatile, so a value stored by a configuration callback on another thread is
	 * visible to the next caller.
	 */
	public static int getCrossProcessDownstreamClampMultiplier() {
		return fCrossProcessDownstreamClampMultiplier;
	} // end getCrossProcessDownstreamClampMultiplier
}

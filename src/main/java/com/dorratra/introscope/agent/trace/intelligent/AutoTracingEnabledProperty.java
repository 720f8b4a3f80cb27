/*
 * A hot-configurable boolean property that copies each new value into
 * AutoTracingHelper.sAutoTracingEnabled, the switch that checkForAutoTracing and
 * markForAutoTracingInternal test first.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Property to enabled/disabled AutoTracing
 *
 * 
 */

public class AutoTracingEnabledProperty extends BooleanConfigurationProperty 
{

	public AutoTracingEnabledProperty(String theKey, Boolean theDefault, IModuleFeedbackChannel feedbackChannel, Module owningModule, IStringLocalizer stringLocalizer) 
	{
		super(theKey, theDefault, feedbackChannel, owningModule, stringLocalizer);
	}
	
	public void set(final Object newValue) {
		// A null or non-Boolean value throws here, before super.set runs.
		AutoTracingHelper.sAutoTracingEnabled = ((Boolean)newValue).booleanValue();
		super.set(newValue);
	}
}

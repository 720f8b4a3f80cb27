/*
 * A hot-configurable positive integer property that copies each new value into the static fValue,
 * which defaults to 100 and is the downstream GUID clamp for cross-process autotracing, kept in a
 * static for direct reads.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Crossprocess downstream guid clamp
 *
 * 
 */
public class AutotraceCrossprocessDownstreamGuidClamp extends PositiveIntegerConfigurationProperty 
{
	public static volatile int	fValue = 100; // default value
	
	
	public AutotraceCrossprocessDownstreamGuidClamp(String theKey, Integer theDefault, IModuleFeedbackChannel feedbackChannel, Module owningModule, IStringLocalizer stringLocalizer) 
	{
		super(theKey, theDefault, feedbackChannel, owningModule, stringLocalizer);
	}

	public void set(final Object newValue) 
	{
		// fValue changes before super.set runs, so a failure in the superclass still leaves the
		// new clamp in place; a non-Integer value throws a ClassCastException.
		fValue = ((Integer)newValue).intValue();
		super.set(newValue);
	}	
}

/*
 * A hot-configurable positive integer property that copies each new value into the static fValue,
 * which defaults to 3750 and is the frequency setting for the cross-process worker, kept in a
 * static for direct reads.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Crossprocess worker frequency
 *
 * 
 */
public class AutotraceCrossprocessWorkerFrequency extends PositiveIntegerConfigurationProperty 
{
	public static volatile int	fValue = 3750;	// default value
	
	public AutotraceCrossprocessWorkerFrequency(String theKey, Integer theDefault, IModuleFeedbackChannel feedbackChannel, Module owningModule, IStringLocalizer stringLocalizer) 
	{
		super(theKey, theDefault, feedbackChannel, owningModule, stringLocalizer);
	}

	public void set(final Object newValue) 
	{
		// The static is written before super.set, so it holds the new value even if the superclass
		// call fails; a non-Integer value throws here.
		fValue = ((Integer)newValue).intValue();
		super.set(newValue);
	}	
}

/*
 * A hot-configurable positive integer property that copies each new value into the static fValue,
 * which defaults to 300000 milliseconds (five minutes) and is the upstream timeout for
 * cross-process autotracing, kept in a static for direct reads.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

/**
 * 
 * crossprocess upstream timeout
 *
 * 
 */
public class AutotraceCrossprocessUpstreamTimeout extends PositiveIntegerConfigurationProperty 
{
	public static volatile int	fValue = 300000; // default value (5 minutes)

	public AutotraceCrossprocessUpstreamTimeout(String theKey, Integer theDefault, IModuleFeedbackChannel feedbackChannel, Module owningModule, IStringLocalizer stringLocalizer) 
	{
		super(theKey, theDefault, feedbackChannel, owningModule, stringLocalizer);
	}

	public void set(final Object newValue) 
	{
		// The static is updated before super.set, so readers see the new timeout even if the
		// superclass call then fails; null input throws on unboxing.
		fValue = ((Integer)newValue).intValue();
		super.set(newValue);
	}	
}

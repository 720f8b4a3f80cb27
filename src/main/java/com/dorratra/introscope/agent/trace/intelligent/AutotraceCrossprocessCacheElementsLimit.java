/*
 * A hot-configurable positive integer property that copies each new value into the static fValue,
 * which defaults to 250000 and is the element limit for the cross-process cache, kept in a static
 * so it can be read directly.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Max number of allowed elements in storage/crossprocess cache.
 *
 * 
 */
public class AutotraceCrossprocessCacheElementsLimit extends PositiveIntegerConfigurationProperty 
{

	public static volatile int	fValue = 250000; // default value
	
	public AutotraceCrossprocessCacheElementsLimit(String theKey, Integer theDefault, IModuleFeedbackChannel feedbackChannel, Module owningModule, IStringLocalizer stringLocalizer) 
	{
		super(theKey, theDefault, feedbackChannel, owningModule, stringLocalizer);
	}

	public void set(final Object newValue) 
	{
		// fValue is written before super.set, so it already holds the new value if the superclass
		// call fails; a null or non-Integer value throws first.
		fValue = ((Integer)newValue).intValue();
		super.set(newValue);
	}	
}

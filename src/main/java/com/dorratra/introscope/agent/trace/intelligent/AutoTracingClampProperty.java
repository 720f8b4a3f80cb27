/*
 * A hot-configurable positive integer property that copies each new value into
 * AutoTracingClampHelper.fClampLimit, the shared limit that checkClampAndIncrement compares its
 * per-interval autotrace counter against.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Property to adjust AutoTracing threshold
 *
 * 
 */
public class AutoTracingClampProperty extends PositiveIntegerConfigurationProperty {

	public AutoTracingClampProperty(String theKey, Integer theDefault, IModuleFeedbackChannel feedbackChannel, Module owningModule, IStringLocalizer stringLocalizer) {
		super(theKey, theDefault, feedbackChannel, owningModule, stringLocalizer);
	}


	/* Set clamp value in AutoTracingClampHelper */
	public void set(final Object newValue) {
		// The helper field is written before the superclass stores the value, so if super.set
		// fails the limit has already changed; a null or non-Integer value throws here.
		AutoTracingClampHelper.fClampLimit = ((Integer)newValue).intValue();
		super.set(newValue);
	}
}

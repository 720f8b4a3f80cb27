/*
 * Holds a Long parsed by Long.valueOf from the trimmed raw text; text that doesn't parse throws
 * NumberFormatException, which update reports as an invalid value.
 */
package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

/** Property holding a Long. */
public abstract class LongConfigurationProperty extends ConfigurationProperty {

	public LongConfigurationProperty(String key, long defaultValue, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer) {
		// Short form: hot, not nullable, with no description key or units.
		this(key, defaultValue, null, null, true, false, feedback, module, localizer);
	}

	public LongConfigurationProperty(String key, long defaultValue, String descriptionKey, String units, boolean isHot, boolean isNullable,
			IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer) {
		super(key, Long.valueOf(defaultValue), descriptionKey, units, isHot, isNullable, feedback, module, localizer);
	}

	public Object convert(String value) {
		return Long.valueOf(value);
	}
}

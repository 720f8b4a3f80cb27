/*
 * Holds a Long above zero; its only constructor makes a hot, non-nullable property without units.
 */
package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

/** Property holding a Long greater than zero. */
public abstract class PositiveLongConfigurationProperty extends ConfigurationProperty {

	public PositiveLongConfigurationProperty(String key, long defaultValue, String descriptionKey, IModuleFeedbackChannel feedback, Module module,
			IStringLocalizer localizer) {
		super(key, Long.valueOf(defaultValue), descriptionKey, null, true, false, feedback, module, localizer);
	}

	public Object convert(String value) {
		Long result = Long.valueOf(value);
		// Zero and negatives such as "-5" throw here; unparsable text already throws
		// NumberFormatException in Long.valueOf.
		if (result.longValue() <= 0) {
			throw new IllegalArgumentException("not a positive long: " + value);
		}
		return result;
	}
}

/*
 * Holds an Integer parsed by Integer.valueOf from the trimmed raw text; text that doesn't parse
 * throws NumberFormatException, an IllegalArgumentException, which update reports as invalid.
 */
package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

/** Property holding an Integer. */
public abstract class IntegerConfigurationProperty extends ConfigurationProperty {

	public IntegerConfigurationProperty(String key, int defaultValue, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer) {
		// Short form: hot, not nullable, with no description key or units.
		this(key, defaultValue, null, null, true, false, feedback, module, localizer);
	}

	public IntegerConfigurationProperty(String key, int defaultValue, String descriptionKey, String units, boolean isHot, boolean isNullable,
			IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer) {
		super(key, Integer.valueOf(defaultValue), descriptionKey, units, isHot, isNullable, feedback, module, localizer);
	}

	public Object convert(String value) {
		return Integer.valueOf(value);
	}
}

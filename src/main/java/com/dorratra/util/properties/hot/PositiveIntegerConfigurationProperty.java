/*
 * Holds an Integer above zero. The class is concrete, so it can be created as is; set then does
 * nothing unless overridden.
 */
package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

/** Property holding an Integer greater than zero. */
public class PositiveIntegerConfigurationProperty extends ConfigurationProperty {

	public PositiveIntegerConfigurationProperty(String key, int defaultValue, IModuleFeedbackChannel feedback, Module module,
			IStringLocalizer localizer) {
		// Both short forms make a hot, non-nullable property with no units.
		this(key, defaultValue, null, null, true, false, feedback, module, localizer);
	}

	public PositiveIntegerConfigurationProperty(String key, int defaultValue, String descriptionKey, IModuleFeedbackChannel feedback, Module module,
			IStringLocalizer localizer) {
		this(key, defaultValue, descriptionKey, null, true, false, feedback, module, localizer);
	}

	public PositiveIntegerConfigurationProperty(String key, int defaultValue, String descriptionKey, Object units, boolean isHot, boolean isNullable,
			IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer) {
		super(key, Integer.valueOf(defaultValue), descriptionKey, units, isHot, isNullable, feedback, module, localizer);
	}

	/** Rejects values below one here, so subclasses that override validate keep the rule. */
	public Object convert(String value) {
		Integer result = Integer.valueOf(value);
		// Zero and negatives throw; e.g. "0" fails while "7" gives 7. Update turns the exception
		// into a warning that includes this message.
		if (result.intValue() <= 0) {
			throw new IllegalArgumentException("not a positive integer: " + value);
		}
		return result;
	}
}

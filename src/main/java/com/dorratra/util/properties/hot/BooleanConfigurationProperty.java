/*
 * Holds a Boolean: the boolean default is boxed, and convert maps the trimmed raw text to TRUE or
 * FALSE ignoring case.
 */
package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

/** Property holding a Boolean; only "true"/"false" (any case) are accepted. */
public abstract class BooleanConfigurationProperty extends ConfigurationProperty {

	public BooleanConfigurationProperty(String key, boolean defaultValue, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer) {
		// Short forms make a hot, non-nullable property with no units.
		this(key, defaultValue, null, true, false, feedback, module, localizer);
	}

	public BooleanConfigurationProperty(String key, boolean defaultValue, String descriptionKey, IModuleFeedbackChannel feedback, Module module,
			IStringLocalizer localizer) {
		this(key, defaultValue, descriptionKey, true, false, feedback, module, localizer);
	}

	public BooleanConfigurationProperty(String key, boolean defaultValue, String descriptionKey, boolean isHot, boolean isNullable,
			IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer) {
		super(key, Boolean.valueOf(defaultValue), descriptionKey, null, isHot, isNullable, feedback, module, localizer);
	}

	public Object convert(String value) {
		if ("true".equalsIgnoreCase(value)) {
			return Boolean.TRUE;
		}
		if ("false".equalsIgnoreCase(value)) {
			return Boolean.FALSE;
		}
		// The message is added to the warning that update logs; e.g. "yes" warns and then keeps
		// the old value, or takes the default on registration.
		throw new IllegalArgumentException("not a boolean: " + value);
	}
}

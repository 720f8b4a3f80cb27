/*
 * Passes isList as true, so the inherited convertRaw splits at commas, trims, drops empty elements
 * and keeps the order; e.g. " a, ,b" gives [a, b].
 */
package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

/** Property holding the comma separated, trimmed values as a List, in order. */
public abstract class StringListConfigurationProperty extends ConfigurationProperty {

	public StringListConfigurationProperty(String key, Object defaultValue, Object descriptionKey, Object units, boolean isHot, boolean isNullable,
			IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer) {
		// descriptionKey is cast to String, so a non-String argument throws ClassCastException.
		super(key, defaultValue, (String) descriptionKey, units, isHot, isNullable, true, feedback, module, localizer);
	}
}

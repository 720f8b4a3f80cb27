/*
 * Reuses the comma splitting of ConfigurationProperty, then copies the elements into a HashSet, so
 * duplicates collapse and order is lost.
 */
package com.dorratra.util.properties.hot;

import java.util.HashSet;
import java.util.List;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

/** Property holding the comma separated, trimmed values as a Set. */
public class StringSetConfigurationProperty extends ConfigurationProperty {

	public StringSetConfigurationProperty(String key, String descriptionKey, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer) {
		// The short form defaults to a new empty HashSet.
		this(key, new HashSet(), descriptionKey, null, true, false, feedback, module, localizer);
	}

	public StringSetConfigurationProperty(String key, HashSet defaultValue, String descriptionKey, Object units, boolean isHot, boolean isNullable,
			IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer) {
		super(key, defaultValue, descriptionKey, units, isHot, isNullable, true, feedback, module, localizer);
	}

	protected Object convertRaw(String raw) {
		// The set is built after convert, so update compares sets; "a,b" then "b,a,a" counts as
		// unchanged and no set call is made.
		return new HashSet((List) super.convertRaw(raw));
	}
}

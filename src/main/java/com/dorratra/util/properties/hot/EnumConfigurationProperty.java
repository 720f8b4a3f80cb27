/*
 * Stores the position of a case-insensitive name in the names array as an Integer, and toString
 * prints an index back as its name. An unknown name throws, and update reports that as an invalid
 * value.
 */
package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

/** Property naming one of a fixed list of names (any case); its value is the Integer index of that name. */
public abstract class EnumConfigurationProperty extends ConfigurationProperty {

	private final String[] fNames;

	public EnumConfigurationProperty(String key, int defaultIndex, String[] names, IModuleFeedbackChannel feedback, Module module,
			IStringLocalizer localizer) {
		this(key, defaultIndex, names, null, null, true, false, feedback, module, localizer);
	}

	public EnumConfigurationProperty(String key, int defaultIndex, String[] names, Object descriptionKey, Object units, boolean isHot,
			boolean isNullable, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer) {
		// descriptionKey is taken as Object and cast to String, so a non-String argument throws
		// ClassCastException here.
		super(key, Integer.valueOf(defaultIndex), (String) descriptionKey, units, isHot, isNullable, feedback, module, localizer);
		this.fNames = names;
	}

	public Object convert(String value) {
		// Scans in array order, so the first match wins; e.g. with names {"off","on"}, "ON" gives
		// 1.
		for (int i = 0; i < fNames.length; i++) {
			if (fNames[i].equalsIgnoreCase(value)) {
				return Integer.valueOf(i);
			}
		}
		throw new IllegalArgumentException("not one of the allowed names: " + value);
	}

	public String toString(Object value) {
		// Indexes outside the array and non-Integers, such as null for a nullable property, print
		// through String.valueOf.
		if (value instanceof Integer && ((Integer) value).intValue() >= 0 && ((Integer) value).intValue() < fNames.length) {
			return fNames[((Integer) value).intValue()];
		}
		return String.valueOf(value);
	}
}

package com.dorratra.util.text;

import java.util.Locale;

/**
 * Looks up localized strings by key, and formats them with MessageFormat arguments ({0}, {1}, ...).
 */
public interface IStringLocalizer {

	/**
	 * In MultipleResourceBundleStringLocalizer the forms without a Locale use Locale.getDefault()
	 * at each call.
	 */
	String IStringLocalizer_getLocalizedString(String key);

	String IStringLocalizer_getLocalizedString(Locale locale, String key);

	String IStringLocalizer_getFormattedLocalizedString(String key, Object... arguments);

	String IStringLocalizer_getFormattedLocalizedString(Locale locale, String key, Object... arguments);
}

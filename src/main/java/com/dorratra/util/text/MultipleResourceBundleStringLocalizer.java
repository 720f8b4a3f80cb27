package com.dorratra.util.text;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Localizer over a list of resource bundles, searched in the order given; the first bundle holding
 * a key wins. Formatted strings use MessageFormat ({0}, {1}, ...). A key found in no bundle yields
 * the key itself (followed by the arguments), so a missing string never stops the caller.
 */
public class MultipleResourceBundleStringLocalizer implements IStringLocalizer {

	private static final Module kModule = new Module("StringLocalizer");

	private final IModuleFeedbackChannel fFeedback;

	private final ClassLoader fClassLoader;

	private final String[] fBundleNames;

	/**
	 * If true, missing bundles and keys are reported as warnings, otherwise only at debug level.
	 */
	private final boolean fReportMissing;

	/**
	 * Bundles per locale, loaded on first use. A missing bundle stays a null entry, so it is
	 * looked for only once per locale. Two threads can both load one locale, and the later put
	 * replaces the earlier.
	 */
	private final Map<Locale, ResourceBundle[]> fBundlesByLocale = new ConcurrentHashMap<Locale, ResourceBundle[]>();

	/**
	 * Each missing key is reported once for the life of the localizer, whatever the locale. The
	 * set grows by one entry per distinct missing key.
	 */
	private final Set<String> fReportedMissingKeys = ConcurrentHashMap.<String>newKeySet();

	public MultipleResourceBundleStringLocalizer(IModuleFeedbackChannel feedback, ClassLoader loader, String[] bundleNames) {
		this(feedback, loader, bundleNames, true);
	}

	public MultipleResourceBundleStringLocalizer(IModuleFeedbackChannel feedback, ClassLoader loader, String[] bundleNames,
			boolean reportMissing) {
		fFeedback = feedback;
		// Classes on the boot class path have no class loader.
		fClassLoader = (loader == null) ? ClassLoader.getSystemClassLoader() : loader;
		fBundleNames = bundleNames;
		fReportMissing = reportMissing;
		// Loading the default locale here reports missing bundles at construction. A null
		// bundleNames throws NullPointerException here.
		getBundles(Locale.getDefault());
	}

	private ResourceBundle[] getBundles(Locale requested) {
		final Locale locale = (requested == null) ? Locale.getDefault() : requested;
		ResourceBundle[] bundles = fBundlesByLocale.get(locale);
		if (bundles == null) {
			bundles = new ResourceBundle[fBundleNames.length];
			for (int i = 0; i < fBundleNames.length; i++) {
				try {
					bundles[i] = ResourceBundle.getBundle(fBundleNames[i], locale, fClassLoader);
				} catch (MissingResourceException e) {
					report("Resource bundle not found: " + fBundleNames[i]);
				}
			}
			fBundlesByLocale.put(locale, bundles);
		}
		return bundles;
	}

	private void report(String message) {
		// Without a feedback channel nothing is reported, but lookups still work.
		if (fFeedback == null) {
			return;
		}
		if (fReportMissing) {
			fFeedback.warn(kModule, message);
		} else if (fFeedback.isDebugEnabled(kModule)) {
			fFeedback.debug(kModule, message);
		}
	}

	/**
	 * The string of a key, or null if no bundle holds it.
	 */
	private String find(Locale locale, String key) {
		final ResourceBundle[] bundles = getBundles(locale);
		for (int i = 0; i < bundles.length; i++) {
			// Checking containsKey first keeps getString from throwing MissingResourceException.
			// containsKey also looks in the parent bundles.
			if (bundles[i] != null && bundles[i].containsKey(key)) {
				return bundles[i].getString(key);
			}
		}
		if (fReportedMissingKeys.add(key)) {
			report("Localized string not found: " + key);
		}
		return null;
	}

	public String IStringLocalizer_getLocalizedString(String key) {
		return IStringLocalizer_getLocalizedString(Locale.getDefault(), key);
	}

	public String IStringLocalizer_getLocalizedString(Locale locale, String key) {
		final String value = find(locale, key);
		// A missing key comes back unchanged, so "x.y" yields "x.y".
		return (value == null) ? key : value;
	}

	public String IStringLocalizer_getFormattedLocalizedString(String key, Object... arguments) {
		return IStringLocalizer_getFormattedLocalizedString(Locale.getDefault(), key, arguments);
	}

	public String IStringLocalizer_getFormattedLocalizedString(Locale locale, String key, Object... givenArguments) {
		// A lone null argument arrives as a null array.
		final Object[] arguments = (givenArguments == null) ? new Object[] { null } : givenArguments;
		final String pattern = find(locale, key);
		if (pattern == null) {
			// For a missing key "x" with arguments 1 and 2 this gives "x [1, 2]".
			return key + " " + Arrays.asList(arguments);
		}
		try {
			// Uses the same locale as the lookup, so numbers and dates among the arguments follow
			// it. A null locale falls back to the default, as in getBundles.
			final MessageFormat format = new MessageFormat(pattern, (locale == null) ? Locale.getDefault() : locale);
			return format.format(arguments);
		} catch (IllegalArgumentException e) {
			report("Malformed localized string " + key + ": " + pattern);
			return pattern + " " + Arrays.asList(arguments);
		}
	}
}

/*
 * Tests MultipleResourceBundleStringLocalizer. Keys are searched across the bundles in array
 * order, the first bundle holding a key wins, and a bundle that cannot be loaded is passed over. A
 * missing key comes back as the key itself, followed by its arguments when formatting.
 */
package com.dorratra.util.text;

import static org.junit.Assert.assertEquals;

import com.dorratra.util.feedback.SimpleModuleFeedbackChannel;

import org.junit.Test;

public class MultipleResourceBundleStringLocalizerTest {

	/**
	 * The third name has no resources, yet the localizer still answers from the first two.
	 */
	private static final String[] kBundles = { "com.dorratra.util.text.TestStrings",
			"com.dorratra.util.text.TestStrings2", "com.dorratra.util.text.NoSuchBundle" };

	@Test
	public void findsAndFormatsKeysInBundleOrder() {
		// A null loader (boot class path) falls back to the system class loader.
		final IStringLocalizer localizer = new MultipleResourceBundleStringLocalizer(
				new SimpleModuleFeedbackChannel("Test"), null, kBundles, false);

		assertEquals("plain text", localizer.IStringLocalizer_getLocalizedString("Plain_Key"));
		// The arguments fill the pattern's placeholders in order.
		assertEquals("Hello Ann, you have 3 messages",
				localizer.IStringLocalizer_getFormattedLocalizedString("Greeting", "Ann", "3"));
		assertEquals("from first bundle", localizer.IStringLocalizer_getLocalizedString("Shared_Key"));
		assertEquals("only in second", localizer.IStringLocalizer_getLocalizedString("Second_Only_Key"));
		// The message keeps the key and arguments and formats them with whatever localizer it is
		// given.
		assertEquals("Hello Bo, you have 1 messages", new FormattedLocalizableMessage("Greeting", "Bo", "1")
				.ILocalizableMessage_getLocalizedMessage(localizer));
	}

	@Test
	public void missingKeyYieldsTheKey() {
		final IStringLocalizer localizer = new MultipleResourceBundleStringLocalizer(
				new SimpleModuleFeedbackChannel("Test"), getClass().getClassLoader(), kBundles);

		assertEquals("Missing_Key", localizer.IStringLocalizer_getLocalizedString("Missing_Key"));
		// The arguments are appended in list form, "[a, b]".
		assertEquals("Missing_Key [a, b]", localizer.IStringLocalizer_getFormattedLocalizedString("Missing_Key", "a", "b"));
	}
}

/*
 * Binds a feedback channel and a localizer once, then writes either the version banner, which the
 * IVersion produces itself, or the localized legal text as an info message.
 */
package com.dorratra.introscope.etc;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.version.IVersion;

/**
 * Writes the version and legal banners to a feedback channel.
 */
public class BannerPrinter {

	private final IModuleFeedbackChannel fFeedback;
	private final IStringLocalizer fLocalizer;

	public BannerPrinter(IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
		fFeedback = feedback;
		fLocalizer = localizer;
	}

	/**
	 * The version object writes the banner using this printer's localizer and channel.
	 */
	public void printVersionBanner(IVersion version, String productName) {
		version.IVersion_writeProductVersionBanner(fLocalizer, fFeedback, productName);
	}

	public void printLegaleseBanner() {
		fFeedback.info(fLocalizer.IStringLocalizer_getLocalizedString("Legalese_Banner_String"));
	}
}

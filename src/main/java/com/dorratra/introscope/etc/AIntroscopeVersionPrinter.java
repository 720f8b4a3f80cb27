package com.dorratra.introscope.etc;

import com.dorratra.introscope.install.IntroscopeVersion;
import com.dorratra.util.ArrayUtilities;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;
import com.dorratra.util.version.IVersion;

import java.io.PrintWriter;

/**
 * Base class to write Introscope version / legalese information out to the screen.
 */
public abstract class AIntroscopeVersionPrinter {


	/**
	 * Resolved once through the localizer in the constructor.
	 */
	private final String fLocalizedFullName;
		
	private final IVersion fVersion;

	private final BannerPrinter fBannerPrinter;
		


	/**
	 * Sets up the feedback channel, localizer, version and banner printer.
	 *
	 * @param aAdditionalResources Extra resource bundle names.
	 * @param classLoader The class loader for the resource bundles.
	 * @param localizedFullNameResourceKey Resource key of the full application name.
	 * @param localizedModuleNameResourceKey Resource key of the module name.
	 */
	protected AIntroscopeVersionPrinter(String[] aAdditionalResources,
				ClassLoader classLoader,
				String localizedFullNameResourceKey,
				String localizedModuleNameResourceKey) {
		// The feedback channel is created first because the localizer reports through it.
		SystemOutFeedbackChannel aApplicationFeedback = createApplicationFeedback();
		IStringLocalizer stringLocalizer = createDefaultLocalizer(aApplicationFeedback,
				aAdditionalResources, classLoader);
		
		fLocalizedFullName = stringLocalizer.IStringLocalizer_getLocalizedString(localizedFullNameResourceKey);
		// The module name comes from the localizer, replacing the fixed name set when the channel
		// was built.
		aApplicationFeedback.setModuleName(stringLocalizer.IStringLocalizer_getLocalizedString(localizedModuleNameResourceKey));
		
		// The version text is localized, so it needs the localizer built above.
		fVersion = new IntroscopeVersion(stringLocalizer);
		fBannerPrinter = new BannerPrinter(aApplicationFeedback, stringLocalizer);
	}


	/**
	 * Write the version information and legalese banners
	 */
	public final void printBanner() {
		// The version banner always comes before the legal banner.
		fBannerPrinter.printVersionBanner(fVersion, fLocalizedFullName);
		fBannerPrinter.printLegaleseBanner();
	}


	/**
	 * Create the console feedback channel.
	 * @return SystemOutFeedbackChannel Console application feedback channel.
	 */
	private static SystemOutFeedbackChannel createApplicationFeedback() {
		// Prepare an output console feedback channel
		new PrintWriter (System.out, true);
		// These writers are created and dropped; only the returned channel is used.
		new PrintWriter  (System.err, true);
		SystemOutFeedbackChannel feedback = new SystemOutFeedbackChannel("Version Printer");
		return feedback;
	}


	/**
	 * @param aModuleFeedbackChannel The feedback channel for the localizer.
	 * @param aResourceList Additional resource bundle names, appended to the defaults.
	 * @param loader The class loader used to find the resource bundles.
	 * @return A localizer over the default and additional resource bundles.
	 */
	protected static IStringLocalizer createDefaultLocalizer(IModuleFeedbackChannel aModuleFeedbackChannel,
			String[] aResourceList, ClassLoader loader) {
		// Default bundles come first, followed by the caller's extra bundle names.
		String[] allResources = (String[]) ArrayUtilities.append(new String[] {
				"com.dorratra.properties.CoreCommonStrings",
				"com.dorratra.properties.CoreErrorMessages",
				"com.dorratra.introscope.properties.IntroscopeCommonStrings",
				"com.dorratra.introscope.properties.IntroscopeVersionStrings",
				"com.dorratra.introscope.properties.IntroscopeErrorMessages",
		}, aResourceList,
		String.class);
		
		IStringLocalizer answer = new MultipleResourceBundleStringLocalizer(aModuleFeedbackChannel,
			loader, allResources);
		return answer;
	}
}

package com.dorratra.introscope.etc;

import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.feedback.DelegatingFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.version.IVersion;

/**
 * Base of Introscope applications: holds feedback, localizer and version, and writes the startup banner.
 */
public abstract class AIntroscopeApplication {

	private final ApplicationFeedback fApplicationFeedback;
	private final IModuleFeedbackChannel fModuleFeedback;
	private final IStringLocalizer fLocalizer;
	private final IVersion fVersion;
	private final String fFullName;

	/**
	 * The names are resource keys; when finishStartup is false the subclass must call finishStartup itself.
	 */
	protected AIntroscopeApplication(ApplicationFeedback aFeedback, IStringLocalizer aLocalizer,
				IVersion aVersion, String appNameResKey, String moduleNameResKey,
				boolean showStartingMessage, boolean finishStartup) {
		fApplicationFeedback = aFeedback;
		fLocalizer = aLocalizer;
		fVersion = aVersion;
		fFullName = aLocalizer.IStringLocalizer_getLocalizedString(appNameResKey);
		// The module name is localized once, and all module feedback goes through this channel to
		// the application feedback.
		fModuleFeedback = new DelegatingFeedbackChannel(aFeedback,
				new Module(aLocalizer.IStringLocalizer_getLocalizedString(moduleNameResKey)));
		// This calls the overridable doWriteAppSpecificBanner before subclass constructors have
		// run. A subclass whose banner needs its own fields passes false and calls finishStartup
		// later.
		if (finishStartup) {
			finishStartup(showStartingMessage);
		}
	}

	/**
	 * Writes the version banner, then the application's own banner, then optionally the starting message.
	 */
	protected void finishStartup(boolean showStartingMessage) {
		// Order is version banner, application banner, then the starting message. A second call
		// writes everything again.
		fVersion.IVersion_writeProductVersionBanner(fLocalizer, fModuleFeedback, fFullName);
		doWriteAppSpecificBanner();
		if (showStartingMessage) {
			fModuleFeedback.info(fLocalizer.IStringLocalizer_getFormattedLocalizedString("FormattedApplicationStartingString", fFullName));
		}
	}

	/**
	 * Subclasses override this to write their banner.
	 */
	protected void doWriteAppSpecificBanner() {
	}

	public ApplicationFeedback getApplicationFeedback() {
		return fApplicationFeedback;
	}

	public IModuleFeedbackChannel getModuleFeedback() {
		return fModuleFeedback;
	}

	public IStringLocalizer getStringLocalizer() {
		return fLocalizer;
	}

	public IVersion getVersion() {
		return fVersion;
	}

	public String getFullName() {
		return fFullName;
	}
}

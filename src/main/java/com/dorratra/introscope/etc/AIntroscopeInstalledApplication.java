package com.dorratra.introscope.etc;

import com.dorratra.introscope.install.IntroscopeInstallation;
import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.version.IVersion;

import java.io.IOException;
import java.lang.reflect.Field;

/**
 * An application that knows its Introscope installation.
 */
public abstract class AIntroscopeInstalledApplication extends AIntroscopeApplication {

	/**
	 * Set during construction before finishStartup, so banner code can rely on it.
	 */
	private IntroscopeInstallation fIntroscopeInstallation;
	
	
	/**
	 * Constructor. Uses default Introscope installation location.
	 */
	protected AIntroscopeInstalledApplication(ApplicationFeedback aFeedback, IStringLocalizer aLocalizer,
				IVersion aVersion, String appNameResKey,
				String moduleNameResKey) throws IOException {
		this( aFeedback, aLocalizer, aVersion, appNameResKey, moduleNameResKey, null, true);
	}


	/**
	 * Constructor. Uses passed Introscope installation location.
	 */
	protected AIntroscopeInstalledApplication(ApplicationFeedback aFeedback, IStringLocalizer aLocalizer,
				IVersion aVersion, String appNameResKey,
				String moduleNameResKey, String introscopeInstallLocation) 
				throws IOException {
		this( aFeedback, aLocalizer, aVersion, appNameResKey, moduleNameResKey, introscopeInstallLocation, true);
	}


	/**
	 * Constructor. Uses default Introscope installation location.
	 */
	protected AIntroscopeInstalledApplication(ApplicationFeedback aFeedback, IStringLocalizer aLocalizer,
				IVersion aVersion, String appNameResKey,
				String moduleNameResKey, boolean showStartingMessage) throws IOException {
		this(aFeedback, aLocalizer, aVersion, appNameResKey, moduleNameResKey, null, showStartingMessage);
	}
	
	
	/**
	 * Constructor. Uses passed Introscope installation location.
	 */
	protected AIntroscopeInstalledApplication(ApplicationFeedback aFeedback, IStringLocalizer aLocalizer,
				IVersion aVersion, String appNameResKey,
				String moduleNameResKey, String introscopeInstallLocation,
				boolean showStartingMessage) throws IOException {
		// The final false keeps the superclass from finishing startup, which is deferred until the
		// installation exists.
		super( aFeedback, aLocalizer, aVersion, appNameResKey, moduleNameResKey, showStartingMessage, false);
		// Must precede finishStartup, since writing the banner uses the installation object.
		initInstallDir(introscopeInstallLocation);
		finishStartup(showStartingMessage);
	}


	/**
	 * Initialize the installation object
	 * @param introscopeInstallLocation Introscope Installation Directory to use,
	 * 	or null to use default location
	 */
	private void initInstallDir(String introscopeInstallLocation) throws IOException {
		// Create an installation utilities object
		if (introscopeInstallLocation == null) {
			fIntroscopeInstallation = new IntroscopeInstallation();
		} else {
			fIntroscopeInstallation = new IntroscopeInstallation(introscopeInstallLocation);
		}
	}


	/**
	 * Get the installation object
	 * @return The installation object
	 */
	public IntroscopeInstallation getInstallation() {
		return fIntroscopeInstallation;
	}
	
	/**
	 * Is the current license an evaluation license?
	 */ 
	public final boolean isEvaluationLicenseType() {

		try {
			//The license class is loaded by name, since it may be absent.
			Class pocLicenseClazz = Class.forName("com.dorratra.introscope.license.IWilyEvaluationLicensedApplication");
			//If we have it, check its magic id via reflection
			String magicId = null;
			// A missing field, a non-static field or a non-String value all count as no magic id.
			try {
				Field magicField = pocLicenseClazz.getDeclaredField("kMagicId"); 
				magicId = (String) magicField.get(null);
			} catch (Exception e) {
				magicId = null;
			}
			// Only this exact id marks an evaluation license; any other value or null returns
			// false.
			if ("Wily_Introscope_10_Evaluation".equals(magicId)) {
				return true;
			}
		} catch (ClassNotFoundException e) {
			// NOP
		}
		return false;
	}


	/**
	 * Subclasses should override this to write their banner.
	 */
	protected void doWriteAppSpecificBanner() {
		// Write an Introscope installation banner.
		fIntroscopeInstallation.writeInstallationBanner(getStringLocalizer(), getModuleFeedback(), getFullName(), getVersion());
			
		// The evaluation notice is written after the installation banner.
		if( isEvaluationLicenseType() ) {
			getApplicationFeedback().info( 
				getStringLocalizer().IStringLocalizer_getLocalizedString( "Introscope_Evaluation_Message" ) );
		}

	}
}

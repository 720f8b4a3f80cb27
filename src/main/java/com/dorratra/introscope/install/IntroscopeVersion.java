package com.dorratra.introscope.install;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.version.IVersion;

/**
 * Introscope's Specific Version Banner/Reporter/ValueHolder
 *
 */
public final class IntroscopeVersion implements IVersion {
    //
    // the containted Version constants:
    //
    private final String fReleaseString;
    private final String fBuildNumberString;

    /**
     * Compared against the parsed java.specification.version, so for example "1.6" warns and "1.8"
     * does not.
     */
    private final float           kSupportedJREVersion = 1.7F;
    
    /**
     * Leaves both strings null; only reachable from inside this class.
     */
    private IntroscopeVersion() {
        fReleaseString     = null;
        fBuildNumberString = null;
    }

    public IntroscopeVersion( IStringLocalizer localizer ) {
        fReleaseString     = localizer.IStringLocalizer_getLocalizedString( "Release_String_Key" );
        fBuildNumberString = localizer.IStringLocalizer_getLocalizedString( "Build_Number_String_Key" );
    }

    /**
     * returns the value for Build_Number_String_Key
     * from Localized Resources
     * @return  the value of Localized Resources
     */
    public String IVersion_getBuildNumberString() {
        return fBuildNumberString;
    }

    /**
     * returns the value for Release_String_Key
     * from Localized Resources
     * @return  the value of Localized Resources
     */
    public String IVersion_getReleaseString() {
        return fReleaseString;
    }

    /**
     * returns the Release and Build Number values
     * of Introscope formatted as one String
     * using the FormattedIntroscopeReleaseAndBuildString
     * key from Localized Resources
     * @return the release and build number String
     */
    public String IVersion_getReleaseAndBuildString( IStringLocalizer localizer ) {
        return localizer.IStringLocalizer_getFormattedLocalizedString(
            "FormattedIntroscopeReleaseAndBuildString",
            IVersion_getReleaseString(),
            IVersion_getBuildNumberString()
        );
    }

    public void IVersion_writeProductVersionBanner(
        IStringLocalizer       localizer,
        IModuleFeedbackChannel feedback,
        String                 instrumentedModuleName ) {
        feedback.info( localizer.IStringLocalizer_getFormattedLocalizedString("FormattedProductNameAndReleaseAndBuildString",
                    instrumentedModuleName,
                    IVersion_getReleaseAndBuildString( localizer )
                    )
        );

        // The defaults are replaced only when the System.getProperty calls below do not throw.
        String              jreVersion = localizer.IStringLocalizer_getLocalizedString( "JavaVMVersionUnavailableString" );
        String              jreSpecVersion = localizer.IStringLocalizer_getLocalizedString( "JavaVMVersionUnavailableString" );
        String              jreVendor  = localizer.IStringLocalizer_getLocalizedString( "JavaVMVendorUnavailableString" );

        try {
            jreVendor = System.getProperty( "java.vendor" );
        } catch ( Throwable th ) {
            //noop, not available
        }
        try {
            // Produces a quoted value such as "HotSpot 1.8.0", and the quotes keep the name and
            // version together in the message.
            jreVersion       = "\"" + System.getProperty( "java.vm.name" ) + " " + System.getProperty( "java.version" ) + "\"";
            jreSpecVersion   = System.getProperty( "java.specification.version" );
        } catch ( Throwable th ) {
            //noop, both not available
        }

        feedback.info( localizer.IStringLocalizer_getFormattedLocalizedString("FormattedJavaVersionAndVendorString",
                    jreVersion,
                    jreVendor
            )
        );

        // If we are EM, WebView, or Workstation, warn if the version of Java is less than 1.7
        if (instrumentedModuleName.equals(localizer.IStringLocalizer_getLocalizedString("Introscope_Enterprise_Manager_Long_Name"))
                || instrumentedModuleName.equals(localizer.IStringLocalizer_getLocalizedString("Introscope_WebView_Long_Name"))
                || instrumentedModuleName.equals(localizer.IStringLocalizer_getLocalizedString("Introscope_Workstation_Long_Name")))
        {
            // A spec version such as "9" parses as 9.0 and does not warn; a value that does not
            // parse, such as the unavailable message, gets the generic warning instead.
            try {
                float javaSpecVersionFloat = Float.parseFloat(jreSpecVersion);
                if (javaSpecVersionFloat < kSupportedJREVersion) {
                    feedback.warn(localizer.IStringLocalizer_getFormattedLocalizedString("JavaVMVersion_Warning",
                                  Float.toString(kSupportedJREVersion) + ".x"));
                }
            } catch (NumberFormatException e) {
                feedback.warn( localizer.IStringLocalizer_getLocalizedString( "JavaVMSpecVersionUnavailable" ) );
            }
        }
    }
}

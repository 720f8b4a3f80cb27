/*
 * Resolves paths under an installation root that the constructor checks is an existing directory
 * and stores in absolute form. getInstallationSubDirectoryPath appends one fixed folder per
 * integer key for install-level folders. It sends every other key, after adding config, to
 * getConfigSubDirectoryPath, which throws for keys it does not know either. The File-returning
 * methods only wrap these strings and do not check that the result exists; the help keys alone
 * probe the disk for a language subfolder.
 */
package com.dorratra.introscope.install;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.version.IVersion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/**
 * Resolves the directories of an Introscope installation
 * relative to its root install directory.
 *
 */
public class IntroscopeInstallation {
    /**
     * Used between every pair of segments, so built paths use the host platform's separator, e.g.
     * "/" on Unix.
     */
    private static final String sFileSeparator = System.getProperty("file.separator");
    
    /**
     * Set only by the constructor and read as the prefix of every built path.
     */
    private String fFullyQualifiedBaseDir;
    
    public IntroscopeInstallation(final String installBaseDirPath)
    throws IOException {
        super();
        
        final File installBaseDir = new File(installBaseDirPath);
        
        // A missing path and a path naming a regular file both fail here, so a constructed
        // instance starts from an existing directory.
        if ( ! (installBaseDir.exists() && installBaseDir.isDirectory()) ) {
            throw new FileNotFoundException(
                "Introscope Install directory not found at: " + installBaseDirPath);
        }
        
        // getAbsolutePath resolves a relative argument against the working directory without
        // canonicalizing it, so "." becomes something like "/home/app/.".
        this.fFullyQualifiedBaseDir = installBaseDir.getAbsolutePath();
    }
    
    public IntroscopeInstallation() throws IOException {
        // Falls back to the working directory "." when com.dorratra.introscope.installPath is not set.
        this(System.getProperty ( "com.dorratra.introscope.installPath", "." ));
    }
    
    public File getInstallationRootDirectory() {
        // Key 0 appends nothing, so this is the root path wrapped in a File.
        return(getInstallationSubDirectory(0));
    }
    
    public String getInstallationRootDirectoryPath()
    {
        return(fFullyQualifiedBaseDir);
    }
    
    public String getInstallationSubDirectoryPath(int whichDirectory) {
        String directoryPath = getRootInstallPath();
        String language;
        File langFile;
        
        switch(whichDirectory) {
            case 0:
                break;
            case 1:
                directoryPath += sFileSeparator + "bin";
                break;
            case 2:
                directoryPath += sFileSeparator + "lib";
                break;
            // Keys 3, 4 and 5 give the same path. If the default locale's language code, e.g.
            // "de", names an existing folder, root/help/de is returned, otherwise root/help, so
            // the result depends on locale and disk contents.
            case 3:
            case 4:
            case 5:
                directoryPath += sFileSeparator + "help";
                language = Locale.getDefault().getLanguage();
                langFile = new File(directoryPath + sFileSeparator + language);
                if (langFile.isDirectory()) {
                    directoryPath += sFileSeparator + language;
                }
                break;
            case 14:
                directoryPath += sFileSeparator + "examples";
                break;
            case 15:
                directoryPath += sFileSeparator + "license";
                break;
            case 19:
                directoryPath += sFileSeparator + "snmp";
                break;
            case 21:
                directoryPath += sFileSeparator + "images";
                break;
            case 22:
                directoryPath += sFileSeparator + "ext";
                break;
            case 24:
                directoryPath += sFileSeparator + "reports";
                break;    
            case 25:
                directoryPath += sFileSeparator + "scripts";
                break;            
            // Any key not listed above, including negatives, goes on to the config table: e.g. 11
            // gives root/config/internal/logs, while 7 is in neither table and throws
            // IllegalArgumentException.
            default:
                directoryPath += sFileSeparator + "config";
                directoryPath = getConfigSubDirectoryPath(directoryPath, whichDirectory);
        }
        return(directoryPath);
    }
    
    /**
     * The prefix is whatever the caller passes, so this table can be applied to a config folder
     * other than this installation's; install-level keys such as 1 are unknown here and throw.
     */
    public String getConfigSubDirectoryPath(String configDirectoryPath, int whichDirectory)
    {
        String directoryPath = configDirectoryPath;
        
        switch(whichDirectory) {
            // Key 6 returns the config folder itself.
            case 6:
                break;
            case 8:
                directoryPath += sFileSeparator + "modules";
                break;
            case 9:
                directoryPath += sFileSeparator + "modules-backup";
                break;
            case 11:
                directoryPath += sFileSeparator + "internal";
                directoryPath += sFileSeparator + "logs";
                break;          
            case 12:
                directoryPath += sFileSeparator + "internal";
                directoryPath += sFileSeparator + "console";
                break;
            case 10:
                directoryPath += sFileSeparator + "internal";
                break;
            case 13:
                directoryPath += sFileSeparator + "shutoff";
                break;
            case 17:
                directoryPath += sFileSeparator + "custompbd";
                break;
            case 16:
                directoryPath += sFileSeparator + "systempbd";
                break;
            case 18:
                directoryPath += sFileSeparator + "internal";
                directoryPath += sFileSeparator + "server";
                directoryPath += sFileSeparator + "snmp";
                break;    
            case 20:
                directoryPath += sFileSeparator + "internal";
                directoryPath += sFileSeparator + "server";
                break;     
            case 26:
                directoryPath += sFileSeparator + "internal";
                directoryPath += sFileSeparator + "server";
                directoryPath += sFileSeparator + "scripts";
                break;    
            case 27:
                directoryPath += sFileSeparator + "internal";
                directoryPath += sFileSeparator + "server";
                directoryPath += sFileSeparator + "users";
                break;                
            case 28:
                directoryPath += sFileSeparator + "backup";
                break;
            default:
                throw new IllegalArgumentException("Unexpected key " + whichDirectory);
        }
        return(directoryPath);
    }

    public File getConfigSubDirectory(String configDirectoryPath, int whichDirectory) {
        return(new File(getConfigSubDirectoryPath(configDirectoryPath, whichDirectory)));
    }
    
    public File getInstallationSubDirectory(int whichDirectory) {
        return(new File(getInstallationSubDirectoryPath(whichDirectory)));
    }
    
    public File getWizardSystemDirectivesDirectory() {
        // Key 16 falls through the install-level switch into the config table, giving
        // root/config/systempbd.
        return(new File(getInstallationSubDirectoryPath(16)));
    }
    
    public File getWizardCustomDirectivesDirectory() {
        // Key 17 resolves likewise to root/config/custompbd.
        return(new File(getInstallationSubDirectoryPath(17)));
    }
    
    /**
     * Return the root install path, which is the absolute equivalent of
     * <tt>com.dorratra.introscope.installPath</tt>
     * @return the full path of the installation
     */
    private String getRootInstallPath() {
        // Same value as getInstallationRootDirectoryPath; it is the starting prefix for every
        // built path.
        return(fFullyQualifiedBaseDir);
    }

    public void writeInstallationBanner(final IStringLocalizer theStringLocalizer, final IModuleFeedbackChannel theModuleFeedback, final String productLongName, final IVersion productVersion)
    {
        // Writes one info-level line holding the root path, formatted through the localizer key.
        theModuleFeedback.info(theStringLocalizer.IStringLocalizer_getFormattedLocalizedString("FormattedIntroscopeInstallationRootDirectoryString", getInstallationRootDirectoryPath()));
    }

}

/*
 * Receives files pushed to the agent through a message service and writes them under the directory
 * that holds the agent's configuration resource. activate reads the enabled flag and the
 * comma-separated allowed-file list from the agent properties. It registers a name-change listener
 * that re-publishes the service under host|process|name, and installs a static configuration
 * listener. sendConfigurationFile checks the active flag and the allowed list, builds and checks
 * the destination path, then writes the bytes. The configuration listener replaces fAllowedFiles
 * and fActive when the properties change, so both fields can change while requests are being
 * served.
 */
package com.dorratra.introscope.agent.beans.remoteconfiguration;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.agent.beans.remoteconfiguration.DisabledException;
import com.dorratra.introscope.spec.agent.beans.remoteconfiguration.DisallowedException;
import com.dorratra.introscope.spec.agent.beans.remoteconfiguration.IAgentRemoteConfigurationService;
import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.container.beans.AIsengardBean;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The <code>AgentRemoteConfigurationBean</code> is a service that is responsible for 
 * managing the transfer of arbitrary files from EM to Agent.  Files will only be transferred
 * to specific locations on the Agent based on the value of the property
 * "introscope.agent.remoteagentconfiguration.allowedFiles".
 */
public class AgentRemoteConfigurationBean extends AIsengardBean implements IAgentRemoteConfigurationService{
   
    /**
     * With these defaults remote writes are on, but the empty allowed list makes every file name
     * fail isAllowed until the property names some files.
     */
    private static final String kRemoteAgentConfigurationEnabledKey = "introscope.agent.remoteagentconfiguration.enabled";
    private static final boolean kDefaultRemoteAgentConfigurationEnabled = true;
    private static final String kRemoteAgentConfigurationAllowedFilesKey = "introscope.agent.remoteagentconfiguration.allowedFiles";
    private static final String[] kDefaultRemoteAgentConfigurationAllowedFiles = new String[0];
    
    private IAgent fAgent;
    private String fAgentHost;
    private String fAgentProcess;
    private String fQualifiedAgentName;
    private INameChangeListener fChangeListener;
    /**
     * Comma-split file names accepted by isAllowed; within this class the array is only ever
     * replaced as a whole, in activate or by the configuration listener, never edited in place.
     */
    private String[] fAllowedFiles;
    /**
     * The configuration listener may flip this while requests read it; volatile makes the new
     * value visible to those readers.
     */
    private volatile boolean fActive;

    /**
     * Static, so one listener and one flag are shared by all instances: only the first activate
     * registers a listener, and that listener keeps that instance as its parent.
     */
    private static AgentRemoteConfigurationListener sConfigListener;
    private static boolean sAgentRemoteConfigurationInitialized;
    
    public AgentRemoteConfigurationBean() {
    }
    
    /* (non-Javadoc)
     * @see com.dorratra.isengard.container.beans.IIsengardBean#activate()
     */
    public void activate() throws IsengardException {
        // The container's instance data is cast to the agent; every later method goes through
        // fAgent, so activate must run before any of them.
        fAgent = (IAgent)getBeanDescriptor().getInstanceData();
       
        boolean enabled = fAgent.IAgent_getIndexedProperties().safeGetBooleanProperty(kRemoteAgentConfigurationEnabledKey, kDefaultRemoteAgentConfigurationEnabled, fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getStringLocalizer());
        // A missing property yields the empty default array, so no file is allowed.
        fAllowedFiles = fAgent.IAgent_getIndexedProperties().safeGetSeparatedProperty(kRemoteAgentConfigurationAllowedFilesKey, ",", kDefaultRemoteAgentConfigurationAllowedFiles);
            
        // Index 0 is the host and index 1 the process; the agent name itself comes later, as the
        // argument of the name-change listener.
        String[] hostProcessAgent = fAgent.IAgent_getHostProcessAgentTriplet();
        fAgentHost = hostProcessAgent[0];
        fAgentProcess = hostProcessAgent[1];

        // fActive starts from the enabled property: enabled=false leaves it false, and
        // sendConfigurationFile then throws DisabledException.
        fActive = true;
if (!enabled) fActive = false;
        // On each negotiated name change the service is removed under the old qualified name and
        // created under host|process|newName; host h, process p and name n give the key h|p|n.
        fChangeListener = new INameChangeListener() {
            public void INameChangeListener_nameChanged(String newName) {
                try {
                    if (fQualifiedAgentName != null) {
                        // unregister the current name
                        destroyMessageService(IAgentRemoteConfigurationService.class, fQualifiedAgentName);
                    }
                    
                    // add our new qualified name
                    fQualifiedAgentName = fAgentHost + "|" + fAgentProcess + "|" + newName;
                    
                    if (fAgent.IAgent_getModuleFeedback().isVerboseEnabled()) {
                        fAgent.IAgent_getModuleFeedback().verbose("Registering RemoteConfigurationService for new agent name : " + fQualifiedAgentName);
                    }
                    
                    createMessageService(IAgentRemoteConfigurationService.class, fQualifiedAgentName, new String[]{"Workstation", "Server"});
                } catch (Exception e) {
                    fAgent.IAgent_getModuleFeedback().error("Failed to re-register IAgentRemoteConfigurationService on Agent name change event.");
                    // Clearing the name means the next change will not try to destroy a service
                    // under the name that failed.
                    fQualifiedAgentName = null;
                }
            }};
        
        // The service is published from this listener rather than directly here, so it appears
        // once a name has been negotiated.
        fAgent.IAgent_addNegotiatedNameChangeListener(fChangeListener);
         
        addRemoteAgentListener();
    }

    /**
     * Removing the name listener first stops any further re-registration; fActive=false makes
     * calls that still arrive fail with DisabledException.
     */
    public void passivate(){
        if (fChangeListener != null) {
            fAgent.IAgent_removeNegotiatedNameChangeListener(fChangeListener);
        }
        fActive = false;
        // Removes the shared listener and clears the static flag, so the next activate of any
        // instance installs a new one.
        removeRemoteAgentListener(sConfigListener);
        super.passivate();
    }

    /**
     * Compares the trimmed name with each trimmed allowed entry, ignoring case, so " A.TXT "
     * matches "a.txt". Only the bare file name is tested; the relative directory is checked
     * separately in sendConfigurationFile.
     */
    private boolean isAllowed(String fileName) {
        String[] allowedFiles;
        synchronized (this) //make a copy for thread safety
        {
            allowedFiles = (String[])fAllowedFiles.clone();
        }
        
        for (int i = 0; i < allowedFiles.length; i++) {
            // Note: this is a case insensitive string match
            if (fileName.trim().equalsIgnoreCase(allowedFiles[i].trim())) {
                return true;
            }
        }
        return false;
        
    }
    
    /**
     * Builds the text listed in the DisallowedException message: entries "a" and "b" give "a, b",
     * and an empty list gives an empty string.
     */
    private String getAllowedList() {
        String[] allowedFiles;
        String result;
        synchronized (this) //make a copy for thread safety
        {
            allowedFiles = (String[])fAllowedFiles.clone();
            result = "";
        }
        
        for (int i = 0; i < allowedFiles.length; i++) {
            if (i > 0) {
                result += ", ";
            }
            result += allowedFiles[i].trim();
        }
        return result;
    }
    
    /**
     * Both paths are canonicalized, which resolves ".." segments and symbolic links, then the
     * destination's ancestors are walked until one equals the root or none is left. Root /opt/cfg
     * with destination /opt/cfg/sub/../../x resolves to /opt/x, whose ancestors /opt and / never
     * match, so the result is false. A file directly in the root passes because its parent is the
     * root itself.
     */
    private boolean checkForAllowedRelativeDestinationDir(String agentRootDirStr, String destinationFileStr) throws IOException {
    	File agentRootDir = new File(agentRootDirStr).getCanonicalFile();
    	File destinationFile = new File(destinationFileStr).getCanonicalFile();
        File parentDir = destinationFile.getParentFile();
        while(parentDir != null && !parentDir.equals(agentRootDir)) {
        	parentDir = parentDir.getParentFile();
        }
        if (parentDir != null) {
        	//the config root dir is found in the parents in hierarchy of the destination file, so it is ok.
        	return true;
        }
        return false;
    }
    
    private boolean isActive() {
        return fActive;
    }
    
    /**
     * Returns true or throws, never false. The active check comes first, so a disabled agent
     * reports DisabledException even for a name that is not allowed.
     */
    private boolean isAllowedAndActive(String filename) throws IOException {
        if (!isActive()) {
            fAgent.IAgent_getModuleFeedback().info("Failed to write to configuration file ... property " + kRemoteAgentConfigurationEnabledKey + " not enabled");
            throw new DisabledException("Failed to write to configuration file ... property " + kRemoteAgentConfigurationEnabledKey + " not enabled");
        }
        
        if (isAllowed(filename)) {
            return true;
        }
        else {
            throw new DisallowedException("This agent only allows remote transfer of following files: " + getAllowedList());
        }
    }

    /**
     * The checks run in this order: permission, then path containment, then data presence, then
     * the write. Nothing touches the disk until all of them pass.
     */
    public void sendConfigurationFile(String fileName, String relativeDestinationDir, byte[] fileData) throws IOException {
        if (isAllowedAndActive(fileName)) {
            // The root is the parent directory of the configuration resource's location; for
            // example /a/b/c.properties gives /a/b.
            String agentConfigRootDir = new File(fAgent.IAgent_getConfigurationResource().IResource_getLocation()).getParent();
            // A null relative directory puts the file directly in the root. Root /a/b, directory
            // sub and name f.txt give /a/b/sub/f.txt.
            String destinationFileName = agentConfigRootDir +
        	(relativeDestinationDir != null ? (File.separator + relativeDestinationDir) : "") +
	    File.separator + fileName;

            if (!checkForAllowedRelativeDestinationDir(agentConfigRootDir, destinationFileName)) {
                throw new IOException("You can write a file only to the Introscope Agent's root directory or its subdirectories.");
            }
            
	    // Empty but non-null data still passes and produces a zero-length file.
	    if (fileData == null) {
		fAgent.IAgent_getModuleFeedback().info("Configuration file " + destinationFileName + " cannot be written. Data is corrupt or missing");
		throw new IOException("Configuration file " + destinationFileName + " cannot be written. Data is corrupt or missing");
	    }

            try {
                fAgent.IAgent_getModuleFeedback().info("Writing configuration file " + destinationFileName + " ...");
                // Creates the destination directory when it is absent, for example /a/b/sub above;
                // if it cannot be created, the failure surfaces as the IOException from opening
                // the stream.
                if (!new File(new File(destinationFileName).getParent()).exists()) {
                    new File(new File(destinationFileName).getParent()).mkdir();                
                }
                FileOutputStream fileOut = new FileOutputStream(destinationFileName);
                fileOut.write(fileData);
                fileOut.flush();
                fileOut.close();
            }
            catch (IOException ioe) {
                fAgent.IAgent_getModuleFeedback().error("Error while writing configuration file " + destinationFileName, ioe);
            	throw ioe;
            }

            fAgent.IAgent_getModuleFeedback().info("Configuration file " + destinationFileName + " written successfully.");
        }
    }

    /**
     * Uses the plain getter rather than safeGetBooleanProperty, and returns true when the property
     * is absent.
     */
    public boolean isRemoteAgentConfigurationEnabled(IndexedProperties newProps) {
        boolean enabled = newProps.getBooleanProperty(kRemoteAgentConfigurationEnabledKey, kDefaultRemoteAgentConfigurationEnabled);
        return enabled;
    }
    
    /**
     * Adds a listener to update Agent Remote Configuration config.
     */
    public void addRemoteAgentListener() {
        // The static flag makes the first activated instance the listener's parent; instances
        // activated later do not get a listener of their own.
        if (!sAgentRemoteConfigurationInitialized) {
            sAgentRemoteConfigurationInitialized = true;
            sConfigListener = new AgentRemoteConfigurationListener(fAgent.IAgent_getModuleFeedback(), this);
            fAgent.addConfigurationListener(sConfigListener);
        }
    }

    /**
     * Removes a listener for updating Agent Remote Configuration config.
     */
    private void removeRemoteAgentListener(AgentRemoteConfigurationListener listener) {
        // Clearing the flag lets the next addRemoteAgentListener register a listener again.
        fAgent.removeConfigurationListener(listener);
        sAgentRemoteConfigurationInitialized = false;
    }

    /**
     * Listener that gets notified if Agent Remote Configuration properties have been modified.
     * 
     */
    private static class AgentRemoteConfigurationListener implements IConfigurationListener {
        private IModuleFeedbackChannel feedback;
        private AgentRemoteConfigurationBean parent;

        private AgentRemoteConfigurationListener(IModuleFeedbackChannel feedback, AgentRemoteConfigurationBean parent) {
            this.feedback = feedback;
            this.parent = parent;
        }

        /**
         * Re-reads both properties on every configuration change and applies only what differs,
         * logging one info line for each applied change.
         */
        public void onChange(IndexedProperties newProps) {
            String[] allowedFiles = newProps.safeGetSeparatedProperty(kRemoteAgentConfigurationAllowedFilesKey, ",", kDefaultRemoteAgentConfigurationAllowedFiles);
            // Arrays.equals compares element by element, so a reordered list counts as a change,
            // while an identical list is skipped without logging.
            if (!Arrays.equals(parent.fAllowedFiles, allowedFiles)) { //changes
                synchronized(this) //change the member variable in thread-safe way
                {
                    parent.fAllowedFiles = allowedFiles;
                    parent.fAgent.IAgent_getModuleFeedback().info("AgentRemoteConfiguration: allowed files list has been updated");
                }
            }
            // A changed enabled property flips fActive in either direction; setting it to false
            // makes later sendConfigurationFile calls throw DisabledException.
            if (parent.fActive != parent.isRemoteAgentConfigurationEnabled(newProps)) {
                parent.fActive = parent.isRemoteAgentConfigurationEnabled(newProps);
                if (parent.fActive) {
                    parent.fAgent.IAgent_getModuleFeedback().info("AgentRemoteConfiguration has been enabled");
                }
                else {
                    parent.fAgent.IAgent_getModuleFeedback().info("AgentRemoteConfiguration has been disabled");
                }
            }
        }
    }
    
}

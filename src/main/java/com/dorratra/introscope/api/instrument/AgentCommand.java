/*
 * Command-line tool that attaches an agent jar to a running JVM, driven entirely by system
 * properties. The constructor may redirect output to a file and then reads the properties into
 * fields. main then checks that the attach API classes load, adding a given tools.jar to the
 * system class loader if needed. It lists VMs if asked and runs attach or deactivate. An
 * AgentAttachException, or a run with no action chosen, prints the usage text; asking for attach
 * and deactivate together is refused.
 */
package com.dorratra.introscope.api.instrument;

import com.dorratra.introscope.api.instrument.Exception.AgentAttachException;
import com.dorratra.introscope.api.instrument.utils.AttachDetachUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class AgentCommand {

    private boolean fDisplayVM;
    private boolean fAgentAttached;
    private boolean fAgentDeactivated;
    /**
     * True unless the property, after trimming, is exactly "false".
     */
    private boolean fRedefineClass;
    private String fVMDisplayName;
    private String fVMId;
    /**
     * Agent profile name passed to the attach call; it defaults to IntroscopeAgent.profile.
     */
    private String fAgentProperty;
    private String fAgentLocation;

    public AgentCommand() throws Exception {
        initializeCommandLineStream();
        initializeProperties();

    }

    /**
     * When out.file is set, System.out and System.err both write to that single file, which is
     * created or truncated. An unopenable path throws out of the constructor.
     */
    public void initializeCommandLineStream() throws Exception {
        String fileOut = System.getProperty("out.file");
        FileOutputStream fStream = null;
        if (fileOut != null) {
            fStream = new FileOutputStream(fileOut);
            PrintStream printStream = new PrintStream(fStream);
            System.setErr(printStream);
            System.setOut(printStream);
        }

    }

    public void initializeProperties() {
        String agentAttached = System.getProperty("com.dorratra.introscope.agentAttach");
        // Lowercasing makes the test case-insensitive, so "TRUE" enables it. Unset or any other
        // value, such as "yes", leaves the flag false.
        if (agentAttached != null && agentAttached.toLowerCase().equals("true")) {
            fAgentAttached = true;
        } else {
            fAgentAttached = false;
        }

        String agentDeactivated = System.getProperty("com.dorratra.introscope.agentDeactivated");
        if (agentDeactivated != null && agentDeactivated.toLowerCase().equals("true")) {
            fAgentDeactivated = true;
        } else {
            fAgentDeactivated = false;
        }

        String shouldDisplay = System.getProperty("com.dorratra.introscope.displayVirtualMachines");
        if (shouldDisplay != null && shouldDisplay.toLowerCase().equals("true")) {
            fDisplayVM = true;
        } else {
            fDisplayVM = false;
        }

        String displayName = System.getProperty("com.dorratra.introscope.virtualMachineDisplayName");
        // Whitespace-only values count as unset and become null, which attach() treats as not
        // given.
        if (displayName != null && !displayName.trim().equals("")) {
            fVMDisplayName = displayName;
        } else {
            fVMDisplayName = null;
        }

        String displayId = System.getProperty("com.dorratra.introscope.virtualMachineId");
        if (displayId != null && !displayId.trim().equals("")) {
            fVMId = displayId;
        } else {
            fVMId = null;
        }

        String agentProperty = System.getProperty("com.dorratra.introscope.agentProfile");
        if (agentProperty != null && !agentProperty.trim().equals("")) {
            fAgentProperty = agentProperty;
        } else {
            fAgentProperty = "IntroscopeAgent.profile";
        }

        String agentLocation = System.getProperty("com.dorratra.introscope.agentLocation");
        if (agentLocation != null && !agentLocation.trim().equals("")) {
            fAgentLocation = agentLocation;
        } else {
            // The default path resolves against the working directory, so the location is always
            // non-null after this method.
            fAgentLocation = "./Agent.jar";
        }

        String redefineClass = System.getProperty("com.dorratra.introscope.agentRedefineClasses");
        // Unlike the flags above, there is no lowercasing. " false " turns redefinition off after
        // trimming, but "FALSE" keeps it on.
        if (redefineClass != null && redefineClass.trim().equals("false")) {
            fRedefineClass = false;
        } else {
            fRedefineClass = true;
        }
    }

    public boolean isAgentAttachedOn() {
        return fAgentAttached;
    }

    public boolean isAgentDeactivatedOn() {
        return fAgentDeactivated;
    }

    public boolean isVMDisplayOn() {
        return fDisplayVM;
    }

    public String getVMDisplayName() {
        return fVMDisplayName;
    }

    public String getVMId() {
        return fVMId;
    }

    public String getAgentLocation() {
        return fAgentLocation;
    }

    public String getAgentProfileLocation() {
        return fAgentProperty;
    }

    public boolean getRedefineClass() {
        return fRedefineClass;
    }

    public void displayVMs() {
        // Rereads the property rather than using fDisplayVM, with the same case-insensitive test.
        String shouldDisplay = System.getProperty("com.dorratra.introscope.displayVirtualMachines");
        if (shouldDisplay != null && shouldDisplay.toLowerCase().equals("true")) {
            AttachDetachUtilities.printVMList();
        }
    }

    public void attach() throws AgentAttachException {
        // Either the VM id or the display name is enough; both are passed on as they stand, null
        // included.
        if (getVMDisplayName() == null && getVMId() == null) {
            throw new AgentAttachException("Agent Attach Needs a valid Virtual Machine ID or Display Name Specified to Attach");
        }

        if (getAgentLocation() == null) {
            throw new AgentAttachException("Agent Attach Needs a valid Agent location to Attach");
        }

        AttachDetachUtilities.attach(getVMDisplayName(), getVMId(), getAgentLocation(), getAgentProfileLocation(), getRedefineClass(), null);
    }

    public void deactivate() {
        System.out.println("********Deactivate*************");
    }

    public void displayUsage() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("\nPlease Specify the Paticular Property in order to Execute Agent Attach:\n");
        buffer.append("************************************************************************");
        buffer.append("\nDisplay VMs for Attach: com.dorratra.introscope.displayVirtualMachines\n");
        buffer.append("\nTurn on agent attach: com.dorratra.introscope.agentAttach\n");
        buffer.append("\nAttach agent to specific VM by id: com.dorratra.introscope.virtualMachineId\n");
        buffer.append("\nAttach agent to specific VM by name: com.dorratra.introscope.virtualMachineDisplayName\n");
        buffer.append("\nSpecify agent property: com.dorratra.introscope.agentProfile\n");
        buffer.append("\nSpecify agent location: com.dorratra.introscope.agentLocation\n");
        buffer.append("\nSpecify tools.jar location: com.dorratra.introscope.toolsLocation or add it in the wily tools directory\n");
        buffer.append("\nTo not execute class reinstrumentation then set com.dorratra.introscope.agentRedefineClasses to false\n");
        System.out.println(buffer);
    }

    /**
     * Probes whether the attach API is visible to the context class loader; a
     * ClassNotFoundException means it is not.
     */
    private void loadClassTest() throws ClassNotFoundException {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        classLoader.loadClass("com.sun.tools.attach.VirtualMachine");
        classLoader.loadClass("com.sun.tools.attach.VirtualMachineDescriptor");
    }

    public void loadTools() throws AgentAttachException {
        String toolsFilePath = System.getProperty("com.dorratra.introscope.toolsLocation");
        if (toolsFilePath != null) {
            try {
                File file = new File(toolsFilePath);
                // Accepts only an existing regular file whose name contains "tools.jar", e.g.
                // "tools.jar" or "old-tools.jar.bak". A directory or a missing path throws.
                if (file.isFile() && file.getName().indexOf("tools.jar") >= 0) {
                    URL url = file.toURL();

                    // add tools.jar to the system class loader through its protected addURL method
                    Class Clazz = URLClassLoader.class;
                    Class sysClazz = Clazz;
                    Class[] methodArgs = new Class[] { java.net.URL.class };
                    Method method = sysClazz.getDeclaredMethod("addURL", methodArgs);
                    method.setAccessible(true);
                    // The cast requires the system class loader to be a URLClassLoader. A
                    // ClassCastException is not among the exceptions caught here or in main.
                    final URLClassLoader sysLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
                    method.invoke(sysLoader, url);

                } else {
                    throw new AgentAttachException("Please specify file name tools.jar for property com.dorratra.introscope.toolsLocation");
                }
            } catch (MalformedURLException mue) {
                throw new AgentAttachException(mue.getMessage(), mue);
            } catch (NoSuchMethodException nsme) {
                throw new AgentAttachException(nsme.getMessage(), nsme);
            } catch (InvocationTargetException ite) {
                throw new AgentAttachException(ite.getMessage(), ite);
            } catch (IllegalAccessException iae) {
                throw new AgentAttachException(iae.getMessage(), iae);
            }

            try {
                // Confirms that the jar just added actually provides the attach classes.
                loadClassTest();
            } catch (ClassNotFoundException e) {
                throw new AgentAttachException("Jar tools.jar version does not support agent attach.  Please specify a valid tools.jar");
            }
        } else {
            try {
                // With no path given, the attach classes must already be loadable from the
                // existing class path.
                loadClassTest();
            } catch (ClassNotFoundException e) {
                throw new AgentAttachException(
                        "Jar tools.jar version does not support agent attach.  Please specify the path of the tools.jar"
                                + "location with property: com.dorratra.introscope.toolsLocation or add it in the wily tools directory");
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // Constructor errors, such as an unopenable out.file, happen outside the try, so they
        // leave main without the usage text.
        AgentCommand agentCommand = new AgentCommand();
        boolean success = false;
        try {
            agentCommand.loadTools();

            // Listing VMs counts as success on its own. With attach also set, the list prints
            // first and then the attach runs.
            if (agentCommand.isVMDisplayOn()) {
                agentCommand.displayVMs();
                success = true;
            }
            // Both flags set resets success to false even after a VM listing, so the usage text
            // follows the message.
            if (agentCommand.isAgentAttachedOn() && agentCommand.isAgentDeactivatedOn()) {
                success = false;
                System.out.println("Please specify attach or detach agent and not both\n");
            } else if (agentCommand.isAgentAttachedOn()) {
                agentCommand.attach();
                success = true;
            } else if (agentCommand.isAgentDeactivatedOn()) {
                agentCommand.deactivate();
                success = true;
            }

            // No action chosen, e.g. no properties set at all, falls through to usage.
            if (!success) {
                agentCommand.displayUsage();
            }
        } catch (AgentAttachException aae) {
            System.out.println("Agent Attaching Failed.");
            System.out.println(aae.getMessage());
            aae.printStackTrace();
            System.out.println();
            agentCommand.displayUsage();
        }

    }
}

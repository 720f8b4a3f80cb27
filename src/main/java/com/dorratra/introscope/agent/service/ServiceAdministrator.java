package com.dorratra.introscope.agent.service;

import com.dorratra.introscope.agent.AgentAdapter;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.InformationNotAvailableException;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.trace.ICpuUsageReporter;
import com.dorratra.introscope.extension.IPluginLoaderCallback;
import com.dorratra.introscope.extension.PlatformCheckUtil;
import com.dorratra.introscope.extension.PluginLoader;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.task.ASimpleExecutableItem;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Constructor;
import java.util.Map;

/**
 * Handles the initialization of feed services for the agent.    
 */
public final class ServiceAdministrator {
    
    /**
     * The extension point type for agent services.
     */
    public static final String kServicePluginType = "service"; //$NON-NLS-1$
    /**
     * The extension point type for synchronously loaded agent services.
     */
    public static final String kServiceSyncPluginType = "service synch"; //$NON-NLS-1$
    /**
     * The supported service version number. A service reporting a different
     * version is not started and an error is logged.
     */
    public static final int kCurrentAgentServiceVersion = 2;

    private final IAgent fAgent;

    private ICpuUsageReporter fStats;
    private boolean fStatsIsSet;

    public ServiceAdministrator(final IAgent agent) {
        super();
        fAgent = agent;
        fStats = null;
        fStatsIsSet = false;
    }

    private IAgent getAgent() {
        return fAgent;
    }

    private IModuleFeedbackChannel getFeedback() {
        return getAgent().IAgent_getModuleFeedback();
    }

    private IStringLocalizer getLocalizer() {
        return getAgent().IAgent_getStringLocalizer();
    }

    /**
     * Look for Agent Service plugins and load them. Plugins of the
     * "service synch" type are loaded first (synchronously), then plugins of
     * the "service" type are queued for asynchronous start, and finally
     * OSGi service plugins are started.
     * 
     * @param agent The current agent instance (used to determine where to
     *        start searching for service plugins and as possible parameters
     *        to initialization functions).
     */
    public final void loadServicePlugins(final IAgent agent) {
        final ExtensionAdministrator extensionAdministrator = agent.IAgent_getExtensionAdministrator();
        // The agent must supply an extension administrator to search for plugins.
        Assertion.wilyAssert(extensionAdministrator != null);

        //first load synch services:
        final IPlugin[] syncPlugins = extensionAdministrator.getAgentPluginsByType(kServiceSyncPluginType);

        // Sync plugins all load before any async plugin is queued, so async services can rely on
        // them having started.
        for(int i = 0; i < syncPlugins.length; i++)
        {

            try
            {
                loadServicePlugin(agent, syncPlugins[i], true);
            }
            catch(final ThreadDeath td)
            {
                // ThreadDeath is rethrown so thread stop requests are honoured; all other failures
                // are reported and the loop moves on to the next plugin.
                throw td;
            }
            catch(final Throwable t)
            {
                // Error reporting is itself guarded so one failing report cannot stop the
                // remaining plugins from loading.
                try
                {
                    getAgent().IAgent_safeReportError("Exception when loading " + syncPlugins[i].IPlugin_getName(), t);
                }
                catch(final ThreadDeath td)
                {
                    throw td;
                }
                catch(final Throwable tt)
                {
                    // Keep loading plugins if we get an exception - perhaps it
                    // is a problem with someone EXCEPT us!
                }
            }
        }

        final IPlugin[] plugins = extensionAdministrator.getAgentPluginsByType(kServicePluginType);

        for(int i = 0; i < plugins.length; i++)
        {

            try
            {
                loadServicePlugin(agent, plugins[i], false);
            }
            catch(final ThreadDeath td)
            {
                throw td;
            }
            catch(final Throwable t)
            {
                try
                {
                    getAgent().IAgent_safeReportError("Exception when loading " + plugins[i].IPlugin_getName(), t);
                }
                catch(final ThreadDeath td)
                {
                    throw td;
                }
                catch(final Throwable tt)
                {
                    // Keep loading plugins if we get an exception - perhaps it
                    // is a problem with someone EXCEPT us!
                }
            }
        }

        loadOSGiPlugins(agent);
    }

    private void loadOSGiPlugins(final IAgent agent) {
        // OSGi extensions are searched only inside an OSGi environment.
        if(!PlatformCheckUtil.getInstance().isOsgiEnvironment())
        {
            return;
        }
        PluginLoader.loadPlugins("com.dorratra.introscope.agent.service", new IPluginLoaderCallback() { //$NON-NLS-1$       
            public void onExtensionFound(final Object configurationElement, final Object extension) {
                // Extensions that are not agent services are skipped silently; start failures are
                // printed and do not stop other extensions.
                if(extension != null && extension instanceof IAgentService)
                {
                    try
                    {
                        // OSGi services are started without parameters
                        ((IAgentService) extension).IAgentService_startService(agent, null);
                    }
                    catch(final Throwable t)
                    {
                        t.printStackTrace();
                    }
                }

            }
        });

    }

    private final void loadServicePlugin(final IAgent agent, final IPlugin plugin, final boolean isServiceSynch) {
        // Yields null when the entry point cannot be created; that plugin is then skipped here.
        final IAgentService service = (IAgentService) ExtensionUtilities.createEntryPointClass(agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer(), plugin, kCurrentAgentServiceVersion, IAgentService.class);

        if(service != null)
        {
            try
            {
                final int actualVersion = service.IAgentService_getServiceVersion();
                // A service reporting a version other than kCurrentAgentServiceVersion is logged
                // and never registered or started.
                if(actualVersion == kCurrentAgentServiceVersion)
                {
                    final IStringLocalizer localizer = plugin.IPlugin_getOwningExtension().IExtension_getStringLocalizer(agent.IAgent_getStringLocalizer());
                    // The service receives an adapter that uses its own extension's localizer, not
                    // the raw agent.
                    final IAgent proxyAgent = AgentAdapter.createAdapter(agent, localizer);
                    final Map props = plugin.IPlugin_getAttributes().newMap();

                    if(isServiceSynch)
                    {
                        this.registerServiceSync(proxyAgent, plugin.IPlugin_getName(), service, props);
                    }
                    else
                    {
                        // Async plugins are passed by class name and extension loader, so the
                        // class is instantiated again on the queue rather than reusing this
                        // instance.
                        this.registerServiceASync(proxyAgent, plugin.IPlugin_getName(), plugin.IPlugin_getEntryPointClassName(), plugin.IPlugin_getOwningExtension().IExtension_getClassLoader(), props);
                    }

                    agent.IAgent_getModuleFeedback().verbose(agent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Service_Plugin_Registered_Message", plugin.IPlugin_getOwningExtension().IExtension_getName(), plugin.IPlugin_getName()));
                }
                else
                {
                    getFeedback().error(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Service_Version_Mismatch_Error_Message", service.getClass().getName(), plugin.IPlugin_getName(), String.valueOf(kCurrentAgentServiceVersion), String.valueOf(actualVersion)));
                }
            }
            catch(final Throwable t)
            {
                this.getFeedback().error(this.getLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Service_Initialization_Error_Message", service.getClass().getName(), plugin.IPlugin_getName()));
                this.getFeedback().verbose(t);
            }
        }
    }

    /**
     * Register and start an agent service on the shared asynchronous agent
     * queue. This method returns immediately; the service is started
     * when the queue runs it.
     * 
     * @param agent The agent instance.
     * @param serviceName The name of the service.
     * @param service The service instance to start.
     * @param parameters The parameters necessary to start the service.
     */
    public void registerServiceAsync(final IAgent agent, final String serviceName, final IAgentService service, final Map parameters) {
        final ServiceInitializer init = new ServiceInitializer(agent, serviceName, service, parameters);
        agent.IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(init);
    }

    /**
     * Register and start an agent service on the shared asynchronous agent
     * queue. This method takes the name of the service class and registers
     * the service automatically.
     * 
     * @param agent The agent instance.
     * @param serviceName The name of the service.
     * @param serviceClassName The fully qualified class name of the service.
     * @param loaderToUse The classloader that the service will be loaded
     *                    from.
     * @param parameters The parameters necessary to start the service.
     */
    public void registerServiceASync(final IAgent agent, final String serviceName, final String serviceClassName, final ClassLoader loaderToUse, final Map parameters) throws Throwable {
        final ServiceInitializer init = new ServiceInitializer(agent, serviceName, serviceClassName, loaderToUse, parameters);
        agent.IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(init);
    }

    /**
     * Register and start an agent service synchronously in the calling
     * thread.
     * 
     * @param agent The agent instance.
     * @param serviceName The name of the service.
     * @param service The service instance to start.
     * @param parameters The parameters necessary to start the service.
     * @throws Throwable thrown when starting the service fails.
     */
    public void registerServiceSync(final IAgent agent, final String serviceName, final IAgentService service, final Map parameters) throws Throwable {
        final ServiceInitializer init = new ServiceInitializer(agent, serviceName, service, parameters);
        init.startService();
    }

    /**
     * Load and start an agent service synchronously in the calling thread.
     * This method takes the name of the service class and instantiates
     * the service automatically.
     * 
     * @param agent The agent instance.
     * @param serviceName The name of the service.
     * @param serviceClassName The fully qualified class name of the service.
     * @param loaderToUse The classloader that the service will be loaded
     *                    from.
     * @param parameters The parameters necessary to start the service.
     * @throws Throwable thrown when loading or starting the service fails.
     */
    public void registerServiceSync(final IAgent agent, final String serviceName, final String serviceClassName, final ClassLoader loaderToUse, final Map parameters) throws Throwable {
        final ServiceInitializer init = new ServiceInitializer(agent, serviceName, serviceClassName, loaderToUse, parameters);
        init.startService();
    }

    /**
     * Sets the flag as well as the reporter, so a later null reporter is told apart from a
     * reporter never set.
     */
    public synchronized void setCpuUsageReporter(final ICpuUsageReporter stats) {
        fStats = stats;
        fStatsIsSet = true;
    }

    /**
     * A null reporter throws only after it was explicitly set to null; before any set call this
     * returns null.
     */
    public ICpuUsageReporter getCpuUsageReporter() throws InformationNotAvailableException {
        if(fStats == null)
        {
            synchronized(this)
            {
                if(fStatsIsSet && fStats == null)
                {
                    throw new InformationNotAvailableException();
                }
            }
        }
        return fStats;
    }

    /**
     * Implementation of an IExecutableItem that can actually start an agent
     * service.
     */
    private static final class ServiceInitializer extends ASimpleExecutableItem {

        /** The current agent instance. */
        private final IAgent fAgent;
        /** The name of this queue item. */
        private final String fName;

        /** Either the name of service class to load or null. */
        private final String fServiceClassName;
        /** The classloader that the service class will be loaded from or null. */
        private final ClassLoader fServiceClassLoader;
        /** Either the class of the service to load or null. */
        private Class fServiceClass;
        /** The service to start either the loaded service or the service instance. */
        private IAgentService fService;

        /** The parameters to pass as input to the start service function. */
        private final Map fParameters;

        /**
         * Either a service instance or a class name must be given; the missing pieces are filled
         * in lazily when the item starts.
         */
        private ServiceInitializer(final IAgent agent, final String name, final String className, final ClassLoader classLoader, final Class loadedClass, final IAgentService loadedService, final Map parameters) {
            super();
            fAgent = agent;
            fName = name;
            fServiceClassName = className;
            fServiceClassLoader = classLoader;
            fServiceClass = loadedClass;
            fService = loadedService;
            fParameters = parameters;
        }

        public ServiceInitializer(final IAgent agent, final String name, final IAgentService service, final Map parameters) {
            this(agent, name, null, null, null, service, parameters);
        }

        public ServiceInitializer(final IAgent agent, final String name, final String className, final ClassLoader loader, final Map parameters) {
            this(agent, name, className, loader, null, null, parameters);
        }

        /** {@inheritDoc} */
        @Override
        public void IExecutableItem_execute() {
            startServiceSafe();
        }

        public String getName() {
            return fName;
        }

        private IAgentService getService() {
            return fService;
        }

        private Map getParameters() {
            return fParameters;
        }

        private IAgent getAgent() {
            return fAgent;
        }

        private String getServiceClassName() {
            return fServiceClassName;
        }

        private ClassLoader getServiceClassLoader() {
            return fServiceClassLoader;
        }

        private Class getServiceClass() {
            return fServiceClass;
        }

        private IModuleFeedbackChannel getFeedback() {
            return getAgent().IAgent_getModuleFeedback();
        }

        private IStringLocalizer getLocalizer() {
            return getAgent().IAgent_getStringLocalizer();
        }

        /** {@inheritDoc} */
        @Override
        public String toString() {
            return getName();
        }

        /**
         * Uses the given class loader when present, otherwise Class.forName with this class's
         * loader.
         */
        private void faultInClass() throws Exception {
            if(getServiceClass() == null)
            {
                Assertion.wilyAssert(getServiceClassName() != null);

                Class loadedClass;
                if(getServiceClassLoader() != null)
                {
                    loadedClass = getServiceClassLoader().loadClass(getServiceClassName());
                }
                else
                {
                    loadedClass = Class.forName(getServiceClassName());
                }

                fServiceClass = loadedClass;
            }

            Assertion.wilyAssert(getServiceClass() != null);
        }

        /**
         * The service class must have a public no-argument constructor; otherwise the start fails
         * with an exception.
         */
        private void faultInService() throws Exception {
            if(getService() == null)
            {
                faultInClass();
                Assertion.wilyAssert(getServiceClass() != null);

                final Constructor voidConstructor = getServiceClass().getConstructor();
                fService = (IAgentService) voidConstructor.newInstance();
            }

            Assertion.wilyAssert(getService() != null);
        }

        /**
         * Start this agent service and indicate whether or not it is
         * successful.
         * 
         * @return true if the service started successfully or false otherwise.
         * @throws Throwable possibly thrown when starting the service.
         */
        public boolean startService() throws Throwable {
            // The version is checked again here because services registered by class name bypass
            // the check in loadServicePlugin.
            boolean result = false;
            faultInService();

            if(getService().IAgentService_getServiceVersion() != kCurrentAgentServiceVersion)
            {
                getFeedback().error(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Service_Version_Mismatch_Error_Message", getService().getClass().getName(), getName(), String.valueOf(kCurrentAgentServiceVersion), String.valueOf(getService().IAgentService_getServiceVersion())));
            }
            else
            {
                getService().IAgentService_startService(getAgent(), getParameters());
                result = true;
            }

            return result;
        }

        /**
         * Queue entry point: all failures are logged and swallowed so one bad service does not
         * stop the shared queue.
         */
        private boolean startServiceSafe() {
            boolean result = false;
            try
            {
                result = startService();
            }
            catch(final Throwable t)
            {
                try
                {
                    // If the service could not be created, getService() is null here, so the
                    // configured class name is reported instead.
                    getFeedback().error(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Service_Initialization_Error_Message", getService() != null ? getService().getClass().getName() : getServiceClassName(), getName()));
                    getFeedback().error(t);
                }
                catch(final Throwable tt)
                {
                    // Keep loading services if we get an exception. Perhaps it is 
                    // a problem with someone EXCEPT us!
                }
            }

            return result;
        }

    }

}

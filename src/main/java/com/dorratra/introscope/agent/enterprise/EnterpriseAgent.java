/*
 * Runs the enterprise monitoring agent. It builds a set of administrators that tracers, events,
 * transformers and services call into, and it sets up a heartbeat for aging out metric data. It
 * derives a process name from properties or the main class. Once the agent is named, it opens a
 * networked server connection. All outgoing reports go through a single volatile
 * connection-manager field, and a one-shot flag decides whether the built-in connection or a
 * manager supplied through setNewTransport owns that field. Post-construction initialization must
 * run before naming, and naming must finish before the connection is started.
 */
package com.dorratra.introscope.agent.enterprise;

import EDU.oswego.cs.dl.util.concurrent.CopyOnWriteArrayList;
import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IHarvester;
import com.dorratra.introscope.agent.IMetricDataListener;
import com.dorratra.introscope.agent.beans.autotracing.AutoTracingTriggerServiceBean;
import com.dorratra.introscope.agent.beans.dynamicinstrumentation.AgentDynamicDirectivesBean;
import com.dorratra.introscope.agent.beans.remoteconfiguration.AgentRemoteConfigurationBean;
import com.dorratra.introscope.agent.beans.resource.AgentResourceBean;
import com.dorratra.introscope.agent.bizrecording.BizRecordingAdministrator;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureAdministrator;
import com.dorratra.introscope.agent.connection.ConnectedServer;
import com.dorratra.introscope.agent.connection.IAgentHarvester;
import com.dorratra.introscope.agent.connection.IServerConnectionNotification;
import com.dorratra.introscope.agent.connection.IServerFailoverPolicy;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.debug.DebugService;
import com.dorratra.introscope.agent.environment.EnvironmentAdministrator;
import com.dorratra.introscope.agent.errors.ErrorReportingService;
import com.dorratra.introscope.agent.event.EventAdministrator;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.extension.IExtensionLocatorPolicy;
import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.recording.RemoveMetricDataWatcher;
import com.dorratra.introscope.agent.resultsub.ResultSubstitutionAdministrator;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.introscope.agent.service.ServiceAdministrator;
import com.dorratra.introscope.agent.stalls.StallService;
import com.dorratra.introscope.agent.sustainability.SustainabilityService;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;
import com.dorratra.introscope.agent.trace.IWallClockDelegate;
import com.dorratra.introscope.agent.trace.TracerAdministrator;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.StringUtils;
import com.dorratra.util.adt.IAtomicNumber;
import com.dorratra.util.adt.IAtomicNumberFactory;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.adt.INanoTimeProvider;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.feedback.AApplicationFeedbackChannel;
import com.dorratra.util.feedback.IAsynchFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the agent and also as the observer and harvester for its server connection. The
 * connection manager calls back into serverConnected, serverDisconnected and the agentControl
 * methods, and these are forwarded to the base agent and its administrators.
 */
public class EnterpriseAgent extends ACommonAgent implements IServerConnectionObserver, IAgentHarvester {
	/**
	 * Encapsulates the connection to the server through all of its incarnations
	 * (resets, disconnects, etc).
	 */
	//Connectivity stuff.
	private volatile IServerConnectionManager fServerConnection;

	/**
	 * Supplies number holders when no other IAtomicNumberFactory is installed in fNumberFactory.
	 * Every holder it returns is new and has its own state.
	 */
	private final class DefaultAtomicNumberFactory implements IAtomicNumberFactory {
		/**
		 * Keeps a long, and every operation on it is synchronized on the holder. The int variants
		 * cast the long down, so they wrap: a value of 4294967297L reads back as 1 from
		 * getIntAtomic. The long value itself keeps its full range.
		 */
		private class DefaultAtomicNumber implements IAtomicNumber {
			long number;

			public DefaultAtomicNumber(int seed) {
				number = seed;
			}

			public DefaultAtomicNumber(long seed) {
				number = seed;
			}

			public synchronized int getIntAtomic() {
				return (int)number;
			}

			public synchronized long getLongAtomic() {
				return number;
			}

			/**
			 * Hands back the old value truncated to int and stores the new value widened to long.
			 * For example, with 5 stored, getIntAndSet(9) returns 5 and leaves 9 stored.
			 */
			public synchronized int getIntAndSet(int value) {
				int result = (int)number;
				number = value;
				return result;
			}

			public synchronized long getLongAndSet(long value) {
				long result = number;
				number = value;
				return result;
			}

			public synchronized int addIntAndGet(int addition) {
				number += addition;
				return (int)number;
			}

			public synchronized long addLongAndGet(long addition) {
				return number += addition;
			}

			public synchronized int incrementIntAndGet() {
				return (int)++number;
			}

			public synchronized long incrementLongAndGet() {
				return ++number;
			}

			public synchronized int decrementIntAndGet() {
				return (int)--number;
			}

			public synchronized long decrementLongAndGet() {
				return --number;
			}
		}

		public IAtomicNumber getInstance(int s) {
			return new DefaultAtomicNumber(s);
		}

		public IAtomicNumber getInstance(long s) {
			return new DefaultAtomicNumber(s);
		}
	}

	/**
	 * Backs fCounterFactory and acts as a prototype. getNewInstance gives a fresh counter that
	 * starts at 0, so counters handed out by IAgent_getGuaranteedCounter do not share state.
	 */
	private class DefaultGuaranteedCounter implements IGuaranteedCounter {
		private int counter = 0;

		public IGuaranteedCounter getNewInstance() {
			return new DefaultGuaranteedCounter();
		}

		/**
		 * Increments before returning, so the first call on a new or reset counter returns 1. prev
		 * can take the value below zero.
		 */
		public synchronized int next() {
			counter++;
			return counter;
		}

		public synchronized int prev() {
			counter--;
			return counter;
		}

		public synchronized void reset() {
			counter = 0;
		}

		public synchronized int peek() {
			return counter;
		}

		public synchronized int getAndSet(int i) {
			int p = counter;
			counter = i;
			return p;
		}
	}

	/**
	 * Derives nanoseconds from the wall clock in milliseconds, so its resolution is whole
	 * milliseconds. For example, 1500 ms becomes 1,500,000,000.
	 */
	private class DefaultNanoTimeProvider implements INanoTimeProvider {
		public long getNanoTime() {
			return System.currentTimeMillis() * 1000000;
		}
	}

	/**
	 * A single-element array that is both the lock and the flag. Once setNewTransport sets it to
	 * true, the built-in connection is no longer started and any later manager supplied through
	 * setNewTransport is ignored.
	 */
	private final boolean[] fDisableResetServerConnection = new boolean[1];
	
	//Accumulator stuff
	private volatile ExtensionAdministrator fExtensionAdministrator;
	private final TracerAdministrator fTracerAdministrator;
	private final EventAdministrator fEventAdministrator;
	private final ResultSubstitutionAdministrator resultSubstitutionAdministrator;
	private final ServiceAdministrator fServiceAdministrator;
	private final TransformerAdministrator fTransformerAdministrator;
	private final EnvironmentAdministrator fEnvironmentAdministrator;
	private final BizRecordingAdministrator fBizRecordingAdministrator;
	private final EnterpriseAgentNamingPolicy fAgentNamingPolicy;
	private final String fProcessName;

	/**
	 * May be null if creating it failed. The watcher and the start step both check for null and
	 * skip it.
	 */
	private final IntervalHeartbeat fRemoveMetricDataHeartbeat;
	private final StallService stallService;
	private final ErrorReportingService errorReportingService;
	/**
	 * These are public and volatile so the defaults can be swapped at runtime. Readers always go
	 * through the field, so a new factory or provider applies to the next call.
	 */
	public volatile IGuaranteedCounter fCounterFactory = new DefaultGuaranteedCounter();
	public volatile IAtomicNumberFactory fNumberFactory = new DefaultAtomicNumberFactory();
	public volatile INanoTimeProvider fNanoTimeProvider = new DefaultNanoTimeProvider();
	
	/**
	 * These lists are static, so every agent instance in the class loader shares them.
	 * Copy-on-write lets the lists be iterated while harvesters or listeners are still being
	 * added, and duplicates are kept.
	 */
	static public final List kAdditionalHarvesters = new CopyOnWriteArrayList();
	static public final List kMetricDataListeners = new CopyOnWriteArrayList();
	/**
	 * The property is read as an int. A value of 0, meaning absent or zero, falls back to the
	 * default interval.
	 */
	final private static String kHiddenTestHeartbeatInterval = "introscope.agent.metricAging.heartbeatInterval.hidden.base";

	/**
	 * Turns the main class name into the agent's functional name by appending " Agent". For
	 * example, "com.foo.Main" becomes "com.foo.Main Agent", and a null class name becomes just
	 * "Agent". It then builds the string localizer from the common bundles plus the enterprise
	 * release bundle, and passes no heartbeat.
	 */
	public EnterpriseAgent(AApplicationFeedbackChannel applicationFeedback, String mainClassName, IExtensionLocatorPolicy extensionLocatorPolicy) throws BadlyFormedNameException {
		this(applicationFeedback, (mainClassName == null ? "Agent" : mainClassName + " Agent"), extensionLocatorPolicy, makeStringLocalizer(applicationFeedback), null);
	}

	/**
	 * Order matters. The naming policy and process name are set first, then the metric-aging
	 * heartbeat and watcher, which need the recording administrator from the base class. The
	 * administrators that receive this agent come next, and the startup message is logged last.
	 * Services are not started here; that happens in doPostConstructionInitialize.
	 */
	public EnterpriseAgent(AApplicationFeedbackChannel applicationFeedback, String agentIntagibleFunctionalName, IExtensionLocatorPolicy extensionLocatorPolicy, IStringLocalizer stringLocalizer, IntervalHeartbeat heartbeat) {
		super(applicationFeedback, stringLocalizer, agentIntagibleFunctionalName, heartbeat);

		fAgentNamingPolicy = new EnterpriseAgentNamingPolicy(this);
		// Resolves the process name once, so every later host/process/agent triplet and the server
		// connection use the same value.
		fProcessName = initProcessName(agentIntagibleFunctionalName);

		fRemoveMetricDataHeartbeat = createRemoveMetricDataHeartbeat();
		// Wires the watcher to the heartbeat and the recording administrator. The returned
		// reference is not kept here.
		createRemoveMetricDataWatcher(fRemoveMetricDataHeartbeat, getMetricRecordingAdministrator());
		
		fExtensionAdministrator = new ExtensionAdministrator(this, extensionLocatorPolicy);
		fTracerAdministrator = new TracerAdministrator(this);
		fEventAdministrator = new EventAdministrator(this);
		resultSubstitutionAdministrator = new ResultSubstitutionAdministrator(this);
		fServiceAdministrator = new ServiceAdministrator(this);
		fTransformerAdministrator = new TransformerAdministrator(this);
		fEnvironmentAdministrator = new EnvironmentAdministrator(IAgent_getConfigurationResource(), IAgent_getConfigurationManager(), IAgent_getModule(), applicationFeedback, stringLocalizer);

		fBizRecordingAdministrator = BizRecordingAdministrator.getBizRecordingAdministrator(this);

		errorReportingService = new ErrorReportingService();
		stallService = new StallService();

		getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Startup_Complete_Message"));
	}

	/**
	 * Copies the common bundle names and appends the enterprise bundle at the end. With 3 common
	 * bundles, the array has 4 entries and the enterprise bundle sits at index 3.
	 */
	private static IStringLocalizer makeStringLocalizer(IModuleFeedbackChannel applicationFeedback) {
		String[] resourceBundles = getCommonAgentResourceBundleList();
		String[] entireList = new String[resourceBundles.length + 1];

		System.arraycopy(resourceBundles, 0, entireList, 0, resourceBundles.length);

		entireList[resourceBundles.length] = "com.dorratra.introscope.agent.properties.EnterpriseAgentReleaseStrings";

		IStringLocalizer localizer = new MultipleResourceBundleStringLocalizer(applicationFeedback, EnterpriseAgent.class.getClassLoader(), entireList, false);

		return localizer;
	}

	/**
	 * Runs after construction and loads logging configuration before anything else, so the
	 * messages from the later steps follow the configured logging. Naming is started
	 * asynchronously. Its completion leads to doPostAgentNamingInitialization, which is where the
	 * server connection begins.
	 */
	protected void doPostConstructionInitialize() {
		super.doPostConstructionInitialize();

		// Reset logging configuration based on actual property config
		loadLogConfiguration();

		fAgentNamingPolicy.nameAgentAsync();

		getServiceAdministrator().loadServicePlugins(this);

		// Register error reporting service
		errorReportingService.registerAsync(this, getServiceAdministrator());

		stallService.registerAsync(this, getServiceAdministrator());
		// A heartbeat that failed to start is only logged. Agent startup goes on without metric
		// aging.
		if (fRemoveMetricDataHeartbeat != null) {
			try {
				fRemoveMetricDataHeartbeat.start();
			} catch (RuntimeException ex) {
				getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getLocalizedString("Start_Remove_Metric_Data_Heartbeat_Failed"));
			}
		}
		
		CrossProcessCorrelationAdmin.initializeProperties(this);
		
		// Register the Sustainability service.
		IAgent_getServiceAdministrator().registerServiceAsync(this, "Sustainability Service", new SustainabilityService("Sustainability Service"), new HashMap());

	}
	
	/**
	 * Registers the connection-start service synchronously and reports whether registration
	 * succeeded. Any Throwable is caught and logged, so a failure cannot spread into the calling
	 * thread.
	 */
	private boolean startIsengard(String agentName) {
		boolean isStarted = false;
		ASimpleService initIsengardService = new InitIsengardService(agentName);
		
		// Register the Isengard Initialization service
		try {
			getServiceAdministrator().registerServiceSync(this, initIsengardService.getName(), initIsengardService, new HashMap());
			isStarted = true;
		} catch (Throwable t) {
			// Make sure nothing can kill the transport thread
			getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Enterprise_Manager_Connection_Error_Message"));
			getModuleFeedback().verbose(t);
		}

		return isStarted;
	}

    /**
     * Called with the final agent name. The connection has to wait until now because the
     * connection manager is built with that name.
     */
    protected void doPostAgentNamingInitialization(String agentName) {
       super.doPostAgentNamingInitialization(agentName);
              
       startIsengard(agentName);
       
       ASimpleService debugService = new DebugService();
       
       debugService.registerAsync(this, getServiceAdministrator());
    }

    /**
     * Wraps the given agent through a loader that uses this agent's feedback, localizer and
     * extension class loaders.
     */
    public IAgent createAgentWrapper(IAgent theAgent)    {
        AgentWrapperLoader wrapperLoader = new AgentWrapperLoader(getModuleFeedback(), getStringLocalizer(), getExtensionAdministrator());
        return wrapperLoader.createAgentWrapper(theAgent);
    }
    
    /**
     * The cast requires the module feedback channel to also implement IAsynchFeedbackChannel;
     * otherwise a ClassCastException is thrown.
     */
    protected IAsynchFeedbackChannel getAgentShimFeedback() {
        return (IAsynchFeedbackChannel)getModuleFeedback();
    }

    public final ExtensionAdministrator getExtensionAdministrator() {
        return fExtensionAdministrator;
    }

    public final TracerAdministrator getTracerAdministrator() {
        return fTracerAdministrator;
    }

    public final EventAdministrator getEventAdministrator() {
        return fEventAdministrator;
    }

    public final ResultSubstitutionAdministrator getResultSubstitutionAdministrator()   {
        return resultSubstitutionAdministrator;
    }

    public final ServiceAdministrator getServiceAdministrator() {
        return fServiceAdministrator;
    }

    public final TransformerAdministrator getTransformerAdministrator() {
        return fTransformerAdministrator;
    }

    public final BizRecordingAdministrator getBizRecordingAdministrator() {
        return fBizRecordingAdministrator;
    }

    /**
     * Tries the custom property first, then the default property, then the simple name taken from
     * the given name. Example: with neither property set, "com/foo/Main Agent" becomes
     * "com.foo.Main Agent" and then "Main Agent".
     */
    private String initProcessName(String mainClassName) {
        String processName = getProperties().getProperty("introscope.agent.customProcessName");

        if (StringUtils.isEmpty(processName)) {
            processName = getProperties().getProperty("introscope.agent.defaultProcessName");

            if (StringUtils.isEmpty(processName) && mainClassName != null) {
                mainClassName = mainClassName.replace('/', '.');
                processName = getProcessNameFromMainClassName(mainClassName);
            } else if (StringUtils.isEmpty(processName)) {
                if (mainClassName == null) {
                    processName = "UnknownProcess";
                }
            }
        }

        // '|' and ':' are replaced with spaces, so "app|one" would become "app one". The
        // substitution is detected by comparing the result with the input, and only then is a
        // warning logged naming the property and both characters.
        char[] illegalProcessChars = new char[2];
        illegalProcessChars[0] = '|';
        illegalProcessChars[1] = ':';
        
        String temp = StringUtils.replaceIllegalChars(processName, illegalProcessChars, ' ');

        if (temp != null && (temp.compareTo(processName) != 0)) {
            processName = temp;
            getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Illegal_Process_Name_Message", "introscope.agent.customProcessName", new String(illegalProcessChars)));
        }
        
        // A blank name after all fallbacks is replaced with "UnknownProcess", so the method never
        // returns an empty or null name.
        if (StringUtils.isEmpty(processName)) {
            getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Missing_Or_Blank_Process_Message"));
            processName = "UnknownProcess";
        }

        return processName;
    }

    /**
     * Returns the text after the last '.', or the whole string if it has no dot. "a.b.C" gives "C"
     * and "Main" gives "Main".
     */
    private String getProcessNameFromMainClassName(String mainClassName) {
        if (mainClassName == null) {
            return null;
        } else {
            int index = mainClassName.lastIndexOf('.');

            if (index == -1) {
                return mainClassName;
            }

            return mainClassName.substring(index + 1);
        }
    }

    /**
     * Auto-naming of the log file is on unless the property disables it, and only when the naming
     * policy can auto-name or the agent is marked as cloned. A naming policy that has not been
     * assigned yet counts as unable to auto-name.
     */
    public boolean IAgent_isLogFileAutoNamingEnabled() {
        boolean disableLogFileAutoNaming = getProperties().getBooleanProperty("introscope.agent.disableLogFileAutoNaming", false);
        boolean clonedAgent = getProperties().getBooleanProperty("introscope.agent.clonedAgent", false);
        boolean canAutoNameAgent = (fAgentNamingPolicy != null && fAgentNamingPolicy.canAutoNameAgent());
        boolean enableLogFileAutoNaming = !disableLogFileAutoNaming && (canAutoNameAgent || clonedAgent);

        return enableLogFileAutoNaming;
    }

    /**
     * Builds the heartbeat that drives metric aging, using the agent thread factory. Any
     * RuntimeException is logged and null is returned, so the agent can still be constructed.
     */
    private IntervalHeartbeat createRemoveMetricDataHeartbeat() {
        try {
            int hiddenPropertyValue = IAgent_getIndexedProperties().getIntProperty(kHiddenTestHeartbeatInterval);
            
            // With the property absent or 0, the interval defaults to 86400.
            if (hiddenPropertyValue == 0) {
                hiddenPropertyValue = 1*24*60*60;  //86400
            }

            return new IntervalHeartbeat("Remove Metric Data Watch Heartbeat", IAgent_getAgentThreadFactory(), getModuleFeedback(), IAgent_getStringLocalizer(), hiddenPropertyValue);
        } catch (RuntimeException re) {
            getModuleFeedback().error(IAgent_getModule(), IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Create_Remove_Metric_Data_Heartbeat_Failed"), re);
            return null;
        }
    }

    /**
     * Returns null when there is no heartbeat or when construction throws. The hidden boolean
     * property is passed as the flag that allows values below the defaults. The metric recording
     * administrator is added as a listener so that it receives removal notices.
     */
    protected RemoveMetricDataWatcher createRemoveMetricDataWatcher(IntervalHeartbeat removeMetricDataHeartbeat, MetricRecordingAdministrator metricAdmin) {
        RemoveMetricDataWatcher result = null;
        if (removeMetricDataHeartbeat != null) {
            try {
				boolean bAllowBelowDefaults = IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.metricAging.hidden.overrride.defaults");

                result = new RemoveMetricDataWatcher(removeMetricDataHeartbeat, IAgent_getConfigurationManager(), IAgent_getModule(), getModuleFeedback(), IAgent_getStringLocalizer(), bAllowBelowDefaults);
                result.addListener(metricAdmin);
            } catch (RuntimeException re) {
                getModuleFeedback().error(IAgent_getModule(), IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Create_Remove_Metric_Data_Watcher_Failed"), re);
            }
        }

        return result;
    }

    protected String doGetLogFilePath() {
        return getProfileResource().IResource_getLocation();
    }

    /**
     * A file-based profile gets its configuration through the shim and the configuration watcher;
     * any other profile is configured straight from the properties. A warning is logged when the
     * properties hold no logging configuration. If any of this throws, the root logger is set to
     * verbose instead.
     */
    private void loadLogConfiguration() {
        try {
            IResource profileResource = getProfileResource();

            if ((profileResource != null) && profileResource.IResource_isFileResource()) {
                setAgentFeedbackConfiguration();
            } else {
                getApplicationFeedback().setConfiguration(getProperties());

            }
            if (profileResource != null) {
                if (!getApplicationFeedback().containsLoggingConfiguration(getProperties())) {
                    getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("No_Logging_Configuration_Found_Error", profileResource.IResource_getLocation()));
                }
            }
        } catch (RuntimeException re) {
            getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getLocalizedString("Loading_Logging_Configuration_Error"));
            getApplicationFeedback().setRootVerbose();
            getModuleFeedback().verbose(re);
        }

        // Runs whether or not configuration succeeded, so asynchronous logging is always attached
        // to the common heartbeat.
        getAgentShimFeedback().addAsyncLoggingToHeartbeat(getCommonHeartbeat());
    }

    /**
     * Subclasses can override.
     */
    protected void setAgentFeedbackConfiguration() {
        getAgentShimFeedback().setConfiguration(getConfigurationWatcher(), getProfileResource());
    }

    //--Service 1: Isengard connection initiation
    private final class InitIsengardService extends ASimpleService {
        private final String fAgentName;

        public InitIsengardService(String agentName) {
            super("Init Isengard");
            fAgentName = agentName;
        }

        /**
         * Checks the flag without setting it. If setNewTransport has already installed a manager,
         * the built-in connection is skipped.
         */
        protected void doStartService(IAgent agent, Map parameters) {
            if (EnterpriseAgent.this.canInitTransport(false)) {
                // Initialize networked server connection
                EnterpriseAgent.this.initIsengard(fAgentName);
            }
        }
    }

    /**
     * This serialization mode is handed to the connection manager. Subclasses override the method
     * to pick another mode.
     */
    protected int getPreferredSerializationMode() {
        return 48;
    }

    /**
     * Builds the connection manager from the failover policy, host, IP address, process name,
     * agent name and cloned flag. It then registers the watchdog and extension class loaders,
     * publishes the manager in fServerConnection, and adds observers before connect. That order
     * means the first connectionUp reaches both the bean registrar and this agent. Any exception
     * is logged, and the agent keeps running without a connection.
     */
    private void initIsengard(String agentIntangibleFunctionalName) {
        getModuleFeedback().info(new Module("Isengard"), getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Enterprise_Manager_Initiating_Connection_Attempts_Message"));

        try {
            IServerFailoverPolicy failoverPolicy = getIsengardFailoverPolicy();
            // Create standard transport connection. Listeners are added even
            // before the connection is established.
            final IsengardServerConnectionManager serverConnection = new IsengardServerConnectionManager(failoverPolicy, IAgent_getEnvironmentAdministrator().getHostname(), IAgent_getEnvironmentAdministrator().getIPAddress(), fProcessName, agentIntangibleFunctionalName, getClonedAgentFlagFromProperties(), getPreferredSerializationMode(), getModuleFeedback(), getStringLocalizer(), IAgent_getAgentThreadFactory(),
														getSharedAsyncQueue(), getTransactionTraceController(), this, IAgent_getCommonHeartbeat(), IAgent_getConfigurationManager());

            // Register connection watchdog behavior
            getCommonHeartbeat().addBehavior(new ITimestampedRunnable() {
                public void ITimestampedRunnable_execute(long nowInMillis) {
                	serverConnection.watchDog();
                }
            }, "Connection Watchdog", true, 300000L, false);

            // Makes the extension class loaders known to the connection before it connects.
            fExtensionAdministrator.registerExtensionClassloaders(serverConnection);
            
            // Published before connect, so reports and name queries issued while the connection is
            // coming up already find the manager.
            fServerConnection = serverConnection;
            
            //register beans after the connection is established
            serverConnection.addConnectionObserver(new IServerConnectionNotification() {

                public void connectionUp() {
                    registerAgentBeans(serverConnection);
                    
                }

                public void connectionDown() { }
                
            });
            
            // This agent's serverConnected, serverDisconnected and serverConnectionCycleFailed
            // callbacks are forwarded to the base class notice methods.
            serverConnection.addConnectionObserver(this);

            // A hook is added each time initIsengard runs.
            addShutdownHook();

            serverConnection.connect();

        } catch (Exception e) {
            getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Enterprise_Manager_Connection_Error_Message"));
            getModuleFeedback().verbose(e);
        }
    }

    /**
     * At JVM shutdown, the hook disconnects whichever manager is current at that moment. That may
     * be one installed later by setNewTransport.
     */
    private void addShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                if (fServerConnection != null) {
                    fServerConnection.disconnect();
                    getModuleFeedback().info("Host JVM shutting down. Disconnecting from server");
                }
            }
        });
        
        getModuleFeedback().debug("Added shutdown hook");
    }
    
    /**
     * Runs on every connectionUp. It returns quietly when there is no connected server. If one
     * bean fails to activate, the beans after it in the list are not added, and the failure is
     * logged.
     */
    private void registerAgentBeans(IsengardServerConnectionManager serverConnection) {
        getModuleFeedback().verbose("Registering agent beans");
        
        ConnectedServer server = serverConnection.getConnectedServer();
        if (server == null) {
            return;
        }
        
        try {
            server.addBean(AgentResourceBean.class, this);
            server.addBean(AgentRemoteConfigurationBean.class, this);
            server.addBean(AutoTracingTriggerServiceBean.class, this);
            server.addBean(AgentDynamicDirectivesBean.class, this);
        } catch (BeanActivationException e) {
            getModuleFeedback().error("Unable to register agent beans");
            getModuleFeedback().verbose(e);
        }
    }

    /**
     * Checks and, if asked, sets the flag inside one lock, so only one caller can ever win the
     * true-then-set path. Passing false only asks whether the transport can still start.
     */
    private boolean canInitTransport(boolean setDisableResetServerConnection) {
        boolean result = false;
        synchronized (fDisableResetServerConnection) {
            if (!fDisableResetServerConnection[0]) {
                result = true;
                if (setDisableResetServerConnection) {
                    fDisableResetServerConnection[0] = true;
                }
            }
        }

        return result;
    }
    
    /**
     * A null manager only triggers a warning. The first non-null manager is installed and closes
     * the flag; every later one is logged as ignored.
     */
    public void setNewTransport(IServerConnectionManager newServerConnectionManager) {
        if (newServerConnectionManager == null) {
            getModuleFeedback().warn("Invalid server connection manager");
        } else if (canInitTransport(true)) {
        	fServerConnection = newServerConnectionManager;
        } else {
            getModuleFeedback().info("Class " + newServerConnectionManager.getClass().getName() + " ignored: manager already exists");
        }    	
    }
    
    private boolean getClonedAgentFlagFromProperties() {
        return getProperties().getBooleanProperty("introscope.agent.clonedAgent", false);
    }

    public final IResource IAgent_getConfigurationResource() {
        return getProfileResource();
    }

    public final ExtensionAdministrator IAgent_getExtensionAdministrator() {
        return this.getExtensionAdministrator();
    }

    public final TracerAdministrator IAgent_getTracerAdministrator() {
        return this.getTracerAdministrator();
    }

    public final EventAdministrator IAgent_getEventAdministrator() {
        return this.getEventAdministrator();
    }

    public final ServiceAdministrator IAgent_getServiceAdministrator() {
        return this.getServiceAdministrator();
    }

    public TransformerAdministrator IAgent_getTransformerAdministrator() {
        return this.getTransformerAdministrator();
    }

    public final EnvironmentAdministrator IAgent_getEnvironmentAdministrator() {
        return fEnvironmentAdministrator;
    }

    public IMethodTracer IAgent_loadTracer(int id, String cName, String mName, String mSignature, Object mSource, String hints) {
        return this.getTracerAdministrator().loadTracer(id, cName, mName, mSignature, mSource, hints);
    }

    public IMethodTracer IAgent_loadTracer(int id, String cName, String mName, String mSignature, Object mSource, String hints, IWallClockDelegate timeDelegate) {
        return this.getTracerAdministrator().loadTracer(id, cName, mName, mSignature, mSource, hints, timeDelegate);
    }

    public IParameterizedMethodTracer IAgent_loadParameterizedTracer(int id, String cName, String mName, String mSignature, Object mSource, String hints) {
        return this.getTracerAdministrator().loadParameterizedTracer(id, cName, mName, mSignature, mSource, hints);
    }

    public IParameterizedMethodTracer IAgent_loadParameterizedTracer(int id, String cName, String mName, String mSignature, Object mSource, String hints, IWallClockDelegate timeDelegate) {
        return this.getTracerAdministrator().loadParameterizedTracer(id, cName, mName, mSignature, mSource, hints, timeDelegate);
    }

    public void IAgent_noticeEvent(String aCaseClassName, String aCaseMethodName, String aCaseMethodSignature, String aCaseEventName, String aCaseIdentifier, Object aSourceObject, String aDetails, String moreDetails) {
        this.getEventAdministrator().noticeEvent(aCaseClassName, aCaseMethodName, aCaseMethodSignature, aCaseEventName, aCaseIdentifier, aSourceObject, aDetails, moreDetails);
    }

    public Object substituteResult(Object sampleTracedObject, Object origResult, String identifier) {
        return this.getResultSubstitutionAdministrator().substituteResult(sampleTracedObject, origResult, identifier);
    }

    public void IAgent_transformAssembly(int rID, String assemblyFQName) {
        this.getTransformerAdministrator().transformAssembly(rID, assemblyFQName);
    }

	public byte[] IAgent_transformClass(final boolean isClassLoaderAvailable, final ClassLoader classLoader, final String className, final Class classBeingRedefined, final ProtectionDomain protectionDomain, final byte[] classBytes) {
        return getTransformerAdministrator().transformClass(isClassLoaderAvailable, classLoader, className, classBeingRedefined, protectionDomain, classBytes);
    }

    public byte[] IAgent_transformMethod(IModeledClass thisClass, IModeledMethod thisMethod, byte[] methodBytes, Object contextCallback) {
        return this.getTransformerAdministrator().transformMethod(thisClass, thisMethod, methodBytes, contextCallback);
    }

    public boolean IAgent_isIsengardEnabled() {
        return true;
    }

    /**
     * Returns null before any connection exists. The cast throws ClassCastException if the current
     * manager is of another type.
     */
    public IsengardServerConnectionManager IAgent_getIsengardServerConnection() {
        return (IsengardServerConnectionManager) fServerConnection;
    }

    /**
     * Reports the name that the connection settled on, or "UnknownAgent" while there is no
     * manager.
     */
    public String IAgent_getName() {
        if (fServerConnection != null) {
            return fServerConnection.getActualAgentName();
        }
        return "UnknownAgent";
    }

    /**
     * Returns a three-element array: hostname, process name, and the connection's actual agent
     * name. The last slot is "UnknownAgent" if there is no manager.
     */
    public String[] IAgent_getHostProcessAgentTriplet() {

        String[] result = new String[3];
        result[0] = this.IAgent_getEnvironmentAdministrator().getHostname();
        result[1] = fProcessName;

        if (fServerConnection != null) {
            result[2] = fServerConnection.getActualAgentName();
        } else {
            result[2] = "UnknownAgent";
        }

        return result;
    }

    /**
     * This method, the timeslice report and the name-change report all drop their data silently
     * while fServerConnection is null.
     */
    protected final void reportTransactions(TransactionComponentData[] transactions) {
        if (fServerConnection != null) {
        	fServerConnection.reportTransactions(transactions);
        }
    }

    protected void noticeConnected() {
        super.noticeConnected();
    }

    protected void doReportTimeslice(AgentMetric[] newMetrics, AgentMetricData[] timeslicedBindings, AgentMetric[] deadMetrics, int timesliceType) {
        if (fServerConnection != null) {
        	fServerConnection.reportTimeslice(newMetrics, timeslicedBindings, deadMetrics, timesliceType);
        }
    }

    protected final void doReportAgentNameChange(String newClientName) {
        if (fServerConnection != null) {
        	fServerConnection.reportClientNameChange(newClientName);
        }
    }

    public final IndexedProperties IAgent_getIndexedProperties() {
        return getProperties();
    }

    final public void IAgent_writeDebugInfo(IModuleFeedbackChannel channel) {
        debugInfoPrintCount(channel, "accumulators", getDataCollectorCount());
        debugInfoPrintCount(channel, "heartbeats", getCommonHeartbeat().getBehaviorCount());
    }
    
    private void debugInfoPrintCount(IModuleFeedbackChannel channel, String thingBeingCounted, int currentCount) {
        channel.info("Current size of " + thingBeingCounted + ": " + currentCount);
    }

    /**
     * These connection callbacks only forward to the base class notice methods.
     */
    public final void serverConnected() {
        noticeConnected();
    }

    public final void serverDisconnected() {
        noticeDisconnected();
    }
    
    public final void serverConnectionCycleFailed(int triesThisCycle) {
        noticeConnectionCycleFailed(triesThisCycle);
    }

    /**
     * These server-side control requests are forwarded to the recording administrator and the
     * transaction trace controller. Filters that the server adds go through addEMFilter.
     */
    public final void agentControlSetReportingState(boolean newValue) {
        this.IAgent_setRecordingEnabled(newValue);
    }

    public final void agentControlStopReportingMetric(AgentMetric metricToStop) {
        this.getMetricRecordingAdministrator().shutMetricOff(metricToStop);
    }

    public final void agentControlStartReportingMetric(AgentMetric metricToStart) {
        this.getMetricRecordingAdministrator().turnMetricOn(metricToStart);
    }

    public final void agentControlAddTTFilter(ITransactionTraceFilter filter) {
        this.getTransactionTraceController().addEMFilter(filter);
    }

    public final void agentControlRemoveTTFilter(ITransactionTraceFilter filter) {
        this.getTransactionTraceController().removeFilter(filter);
    }

    /**
     * A new factory is created on each call, and any exception it throws reaches the caller. In
     * initIsengard, that exception is caught and logged.
     */
    final IServerFailoverPolicy getIsengardFailoverPolicy() throws Exception {
        FailoverPolicyFactory failoverFactory = new FailoverPolicyFactory(this);

        return failoverFactory.getIsengardFailoverPolicy();
    }

    public IBlameStackFeatureAdministrator getBlameStackFeatureAdministrator() {
        return this.IAgent_getComponentTracer();
    }
    
    /**
     * Listeners go to the connection manager. Without a manager, the listener is not registered
     * and Assertion.unimplemented is called instead; the remove method does the same.
     */
    public void IAgent_addNegotiatedNameChangeListener(INameChangeListener listener)
    {
        if (fServerConnection != null)
        {
            fServerConnection.addNegotiatedNameChangeListener(listener);
        }
        else
        {
            Assertion.unimplemented();
        }
    }
    
    public void IAgent_removeNegotiatedNameChangeListener(INameChangeListener listener)
    {
        if (fServerConnection != null)
        {
            fServerConnection.removeNegotiatedNameChangeListener(listener);
        }
        else
        {
            Assertion.unimplemented();
        }
    }

    public void setMetricShutoffState(AgentMetric metric, boolean shutoffIndicator) {
    	if (fServerConnection != null) {
    		fServerConnection.setMetricShutoffState(metric, shutoffIndicator);
    	}
    }

    public boolean isTestAgent() {
        return false;
    }
    
    protected IServerConnectionManager getServerConnection() {
    	return fServerConnection;
    }

	/**
	 * Each call returns a separate counter that starts at 0, created from whichever counter
	 * fCounterFactory currently holds.
	 */
	public IGuaranteedCounter IAgent_getGuaranteedCounter() {
		return fCounterFactory.getNewInstance();
	}

	public IAtomicNumberFactory IAgent_getAtomicNumberFactory() {
		return fNumberFactory;
	}

	/**
	 * Both methods add to static lists shared by all agents, so a registration stays for the life
	 * of the class loader.
	 */
	public void addHarvester(IHarvester harvester) {
		kAdditionalHarvesters.add(harvester);
	}

	public void addMetricDataListener(IMetricDataListener listener) {
		kMetricDataListeners.add(listener);
    }
    
    /**
     * Goes through the current fNanoTimeProvider, so replacing that field changes the time source
     * for all callers.
     */
    public long getNanoTime() {
    	return fNanoTimeProvider.getNanoTime();
    }

    protected void notifyOnPostConstructInitializationComplete() {
        getTracerAdministrator().notifyOnPostConstructInitializationComplete();
    }
}

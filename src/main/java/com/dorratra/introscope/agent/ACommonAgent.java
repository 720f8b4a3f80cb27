/*
 * Abstract base for an agent that collects timesliced metrics and transaction traces and hands
 * them to subclass reporting hooks. The constructor wraps the feedback channel, builds the thread
 * factory, heartbeats and async queue, finds a profile resource, and registers hot configuration
 * properties before creating the metric administrator and trace controllers.
 * postConstructionInitialize must then be called to install the metric pool, run
 * doPostConstructionInitialize and start the heartbeats and queue. Traces from both controllers
 * flow through TransactionTraceHandler into IAgent_queueEvent, which buffers them up to a clamp.
 * Each harvest reports a metric timeslice through doReportTimeslice and flushes the buffered
 * traces through reportTransactions.
 */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.dns.DnsServiceLoader;
import com.dorratra.introscope.agent.dns.IDnsService;
import com.dorratra.introscope.agent.recording.IMetricShutoffService;
import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.recording.TimesliceMetricSnapshot;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IDataAccumulatorTracker;
import com.dorratra.introscope.agent.transactiontrace.CrossProcessDataHelper;
import com.dorratra.introscope.agent.transactiontrace.ExtensionsTraceController;
import com.dorratra.introscope.agent.transactiontrace.IPlatformCrossProcessDataHelper;
import com.dorratra.introscope.agent.transactiontrace.ITransactionTraceListener;
import com.dorratra.introscope.agent.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.introscope.agent.util.DefaultIntroscopeFinder;
import com.dorratra.introscope.extension.IPluginLoaderCallback;
import com.dorratra.introscope.install.IntroscopeVersion;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;
import com.dorratra.introscope.stat.gatherer.IGatherer;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.util.ConfigurationWatcher;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.StringUtils;
import com.dorratra.util.adt.ConcurrentFactoryLoader;
import com.dorratra.util.adt.IConcurrentLinkedQueueFactory;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.AApplicationFeedbackChannel;
import com.dorratra.util.feedback.CachingDelegatingFeedbackChannel;
import com.dorratra.util.feedback.IApplicationFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.finder.IResourceFinder;
import com.dorratra.util.finder.IResourceFinderFeedback;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.task.ASimpleExecutableItem;
import com.dorratra.util.task.AsynchExecutionQueue;
import com.dorratra.util.task.IExecutionQueue;
import com.dorratra.util.task.TaskAlreadyStartedException;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.thread.IThreadFactory;
import com.dorratra.util.version.IVersion;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * The agent passes itself to collaborators in several roles: as the finder's feedback target, as
 * the tracker that accumulators register with, and as the owner given to the metric administrator
 * and trace controllers.
 */
public abstract class ACommonAgent implements IAgent, IDataAccumulatorTracker, IResourceFinderFeedback , IMetricShutoffService {

	/**
	 * Plugin callback that keeps the extension it is handed as a concurrent map factory.
	 */
	class ConcurrentMapFactoryCallback implements IPluginLoaderCallback {
		IConcurrentMapFactory plugin;

		public void onExtensionFound(Object configurationElement,
				Object extension) {
			// Each call replaces the previously stored plugin, and the cast throws
			// ClassCastException if the extension is not an IConcurrentMapFactory.
			plugin = (IConcurrentMapFactory) extension;
		}

	}

	static {
		// Creates the cross-process data helper when the class is loaded
		CrossProcessDataHelper.getInstance();
	}

	/**
	 * Fixed module used only for the trace message in processTimeslice; fModule, by contrast, is
	 * named after the agent.
	 */
	private static final Module sModule = new Module("ACommonAgent");

	/**
	 * Shared zero-length array that serves as the toArray type token and as the result when no
	 * transactions are buffered.
	 */
	private static final TransactionComponentData[] kEmptyTransactionArray = new TransactionComponentData[0];

	/**
	 * Harvest period in milliseconds used by the four-argument constructor.
	 */
	protected static final int kDefaultValueForDefaultHarvestPeriod = 7500;

	// versioning control information
	private final IVersion fVersion;

	// basic agent information
	private final String fName;

	// local objects
	private final IApplicationFeedbackChannel fFeedback;

	/**
	 * Named after the agent and used to tag feedback messages and configuration properties.
	 */
	private final Module fModule;

	private final IStringLocalizer fLocalizer;

	/**
	 * Creates every heartbeat and async-queue thread as a daemon in one shared thread group, so a
	 * priority change reaches all of them.
	 */
	private final AgentThreadFactory fAgentThreadFactory;

	/**
	 * Either supplied by the caller, in which case this agent never starts it, or created here and
	 * started in postConstructionInitialize.
	 */
	private final IntervalHeartbeat fCommonHeartbeat;

	/**
	 * Started together with the common heartbeat, and only when this agent owns that heartbeat.
	 */
	private final IntervalHeartbeat fThreadMonitorHeartbeat;

	/**
	 * Carries metric administrator work and name-change notifications; it is started once in
	 * postConstructionInitialize.
	 */
	private final AsynchExecutionQueue fAsyncQueue;

	/**
	 * Null whenever fConfigWatcher is set, so callers should read properties through
	 * getProperties.
	 */
	private final IndexedProperties fProperties;

	/**
	 * Null when the finder located no profile, in which case defaults are used.
	 */
	private final IResource fResource;
	
	private final ConfigurationManager fConfigManager;

	/**
	 * Set only when the profile is a file resource and the configuration heartbeat could be
	 * created.
	 */
	private final ConfigurationWatcher fConfigWatcher;


	/**
	 * Null if its construction threw, which also rules out watching the profile file.
	 */
	private final IntervalHeartbeat fConfigHeartBeat;

	/**
	 * Used as the harvest frequency attached to every AgentMetricData.
	 */
	private final int fDefaultHarvestBehaviorPeriod;

	private final DataAccumulatorFactory fDataAccumulatorFactory;

	/**
	 * Not final because it is created in postConstructionInitialize; it stays null until then.
	 */
	private ConcurrentAgentMetricPool fConcurrentAgentMetricPool;
	
	private final DnsServiceLoader fDnsLoader;

	/**
	 * Null until doPostConstructionInitialize runs, and afterwards if the loader supplied no
	 * service.
	 */
	private IDnsService fDnsService;
	
	/**
	 * May be null; when present, the feedback wrapper is given it and it is started at the end of
	 * postConstructionInitialize.
	 */
	private final IConcurrentMapFactory fConcurrentMapFactory;
	
	private final IConcurrentLinkedQueueFactory fConcurrentLinkedQueueFactory;
	
	private final MetricRecordingAdministrator fMetricRecordingAdministrator;

	private final ComponentTracer fComponentTracer;

	/**
	 * Initialized at its declaration so it already exists when the constructor passes it to both
	 * trace controllers.
	 */
	private final TransactionTraceHandler fTransactionTraceHandler = new TransactionTraceHandler();

	private final TransactionTraceController fTransactionTraceController;

	private final ExtensionsTraceController fExtensionsTraceController;

	/**
	 * Buffered TransactionComponentData awaiting the next harvest; this list and fTtClamped are
	 * both guarded by the list's monitor.
	 */
	private final List fTransactions = new ArrayList();

	// mutable state
	private volatile String fConfiguredAgentName;

	/**
	 * Guarded by fAgentNameChangeNotificationLock, which is also held whenever
	 * notifyAgentNameChanged copies the list.
	 */
	private final List fAgentNameChangeListeners = new ArrayList();

	/**
	 * Serializes name changes with listener registration, so a listener never misses a name or
	 * receives a stale one on registration.
	 */
	private final Object fAgentNameChangeNotificationLock = new Object();

	/**
	 * This flag and fRenamedAgentName are guarded by fRenameAgentLock; renameAgent sets them and
	 * processTimeslice consumes them.
	 */
	private boolean fShouldRenameAgent = false;

	private String fRenamedAgentName = null;

	private final Object fRenameAgentLock = new Object();

	// debugging information
	private volatile boolean fDebugIsRetrievingValues = false;

	// lifecycle management
	private final boolean fShouldStartHeartbeat; // agent will start own shared

	// heartbeat if responsible for it

	private volatile boolean fAddedTransactionTracerBlameStackAllocator = false;

	/**
	 * These flags keep repeated calls to postConstructionInitialize from starting the heartbeats
	 * or the queue a second time.
	 */
	private volatile boolean fStartedHeartbeat = false;

	private volatile boolean fStartedAsynchExecutionQueue = false;
	
	/**
	 * Listeners that receive every queued trace; it is copied under its own lock before dispatch.
	 */
	private final ArrayList eventListeners = new ArrayList();
	
	/**
	 * Read once from introscope.agent.ttClamp (default 50) in the constructor; addTransaction
	 * always uses this copied value.
	 */
	private final int fMaxNumberOfQueuedTTs;
	
	/**
	 * Set by the first drop after the clamp is reached and cleared by sendTransactions, so the
	 * clamp message is logged at most once per harvest.
	 */
	private boolean fTtClamped = false;

	public final BooleanConfigurationProperty fAgentBlameConfigurationOldProperty;
	
	public final BooleanConfigurationProperty fAgentCanonicalKeyThreadLocalProperty;

	/**
	 * Volatile so the setter and getter need no lock.
	 */
	private volatile TraceRecorder stackTraceRecorder;

	/**
	 * Order matters here: the feedback channel is wrapped first so that every later component logs
	 * through the caching wrapper, and properties are resolved before the ConfigurationManager
	 * that reads them is created.
	 */
	protected ACommonAgent(IApplicationFeedbackChannel feedback,
			IStringLocalizer localizer, String name,
			IntervalHeartbeat heartbeat, int defaultHarvestHeartbeatPeriod) {
		this.fName = name;
		this.fModule = new Module(name);		
		CachingDelegatingFeedbackChannel wrapper = new CachingDelegatingFeedbackChannel(feedback,this.fModule);
		
		//set channel to an wrapper that caches messages
		this.fFeedback = wrapper;
		// Reassigning the parameter means every later use of feedback in this constructor receives
		// the wrapper rather than the raw channel.
		feedback = wrapper;
		this.fLocalizer = localizer;
		this.fVersion = new IntroscopeVersion(localizer);

		// prints a banner with the version number into the feedback channel.
		getVersion().IVersion_writeProductVersionBanner(localizer, feedback,
				name);

		// Created before the heartbeats and queue because they all take it as their thread source.
		this.fAgentThreadFactory = new AgentThreadFactory(name,
				Thread.NORM_PRIORITY);

		this.fDefaultHarvestBehaviorPeriod = defaultHarvestHeartbeatPeriod;

		// A null heartbeat means the agent owns a private one and will start it itself.
		if (heartbeat == null) {
			this.fCommonHeartbeat = new IntervalHeartbeat(name,
					this.fAgentThreadFactory, feedback, localizer);
			this.fShouldStartHeartbeat = true;
		} else {
			this.fCommonHeartbeat = heartbeat;
			this.fShouldStartHeartbeat = false;
		}

		this.fAsyncQueue = new AsynchExecutionQueue(name, feedback, localizer,
				this.fAgentThreadFactory, false);

		this.fThreadMonitorHeartbeat = new IntervalHeartbeat(
				"Thread Monitor Heartbeat", this.fAgentThreadFactory,
				this.getModuleFeedback(), this.getStringLocalizer());

		// May return null, which disables file watching in the branches below.
		this.fConfigHeartBeat = createConfigurationWatcherHeartbeat(
				this.fAgentThreadFactory, this.fModule, feedback, localizer);

		IResourceFinder finder = new DefaultIntroscopeFinder();

		// Passing this as the finder feedback routes the finder's status, failure and success
		// messages to info-level logging.
		this.fResource = finder.IResourceFinder_findResource(this);

		// Four outcomes: a file profile with a heartbeat gets a watcher and no fixed properties; a
		// file profile whose heartbeat failed gets defaults; a non-file resource is loaded once;
		// and a missing profile logs a warning and gets defaults.
		if (fResource != null) {
			if (this.fResource.IResource_isFileResource()) {
				if (fConfigHeartBeat != null) {
					this.fConfigWatcher = new ConfigurationWatcher(
							this.fConfigHeartBeat, this.fResource, feedback);

					this.fProperties = null;
				} else {
					this.fConfigWatcher = null;

					this.fProperties = new DefaultAgentIndexedProperties();
				}
			} else {
				this.fConfigWatcher = null;

				this.fProperties = this.loadProperties(this.fResource,
						this.fModule, feedback, localizer);
			}
		} else {
			feedback
					.warn(
							this.fModule,
							localizer
									.IStringLocalizer_getLocalizedString(
											"Agent_Profile_Search_Falling_Back_On_Defaults_Message"));

			this.fConfigWatcher = null;

			this.fProperties = new DefaultAgentIndexedProperties();
		}
 
		// When a watcher exists, fProperties is null at this point, and the manager is registered
		// as a configuration listener just below.
		this.fConfigManager = new ConfigurationManager(feedback, localizer, this.fProperties);
		
		// adds the configuration manager itself to receive configurations. This
		// call ensures this.
		this.addConfigurationListener(this.fConfigManager);
		// Turn on the property to enable or disable the agent blame configuration
		this.fAgentBlameConfigurationOldProperty = this
		.createAgentOldConfigurationParameter(this.fModule, feedback,
				localizer);
		
		// Both blame-related properties are added before they are read, so their values reflect
		// the loaded configuration.
		this.fAgentCanonicalKeyThreadLocalProperty = this.createUseThreadLocalPoolConfigurationParameter(this.fModule, feedback,
				localizer);
		this.fConfigManager.add(this.fAgentBlameConfigurationOldProperty, true);
		this.fConfigManager.add(this.fAgentCanonicalKeyThreadLocalProperty, true);
		// Thread-local use is switched off only when both properties are false; for example,
		// old=false with threadlocal=false calls setNotUseThreadLocal, while either one being true
		// leaves AgentMetric unchanged.
		if (!(Boolean)this.fAgentBlameConfigurationOldProperty.getValue() && !(Boolean)this.fAgentCanonicalKeyThreadLocalProperty.getValue())
		{
			AgentMetric.setNotUseThreadLocal();  //if using old configurations for blame, always use canonical key threadlocal.
		}
							
		
		// Registers introscope.agent.thread.all.priority, whose setter changes the priority of all
		// agent threads.
		this.fAgentThreadFactory.defineThreadConfigParameter(this.fConfigManager, this.fModule, feedback, localizer);
		
		PositiveIntegerConfigurationProperty ttLimitParam = createAgentTTLimitConfigParameter(this.fModule, feedback, localizer);
		fConfigManager.add(ttLimitParam);
		
		// Read immediately after being added, so the clamp reflects the configured value at
		// construction.
		fMaxNumberOfQueuedTTs = ((Integer)ttLimitParam.getValue()).intValue();

		this.fMetricRecordingAdministrator = new MetricRecordingAdministrator(
				this, this.fAsyncQueue);

		this.fDataAccumulatorFactory = new DataAccumulatorFactory(this,
				feedback, localizer);

		// Blame is set up with a one-level snapshot policy; initializeBlame is deferred to
		// postConstructionInitialize.
		this.fComponentTracer = new ComponentTracer(this,
				BlameStackSnapshotPolicy.kOneLevelBlame);

		// Both controllers report to the same handler, so all traces end up in IAgent_queueEvent.
		this.fTransactionTraceController = new TransactionTraceController(
				this.fConfigManager, this.fModule, this.fTransactionTraceHandler,
				this, this.fMetricRecordingAdministrator, this.fComponentTracer,
				this.fCommonHeartbeat, feedback, localizer);

		this.fExtensionsTraceController = new ExtensionsTraceController(
				this.fTransactionTraceHandler, this,
				this.fMetricRecordingAdministrator, this.fComponentTracer,
				this.fCommonHeartbeat, feedback, localizer);

		// This runs inside the constructor, so IAgent_getIndexedProperties executes before any
		// subclass constructor body.
		this.fConcurrentMapFactory = ConcurrentFactoryLoader.getConcurrentMapFactory(feedback, IAgent_getIndexedProperties());

		this.fConcurrentLinkedQueueFactory = ConcurrentFactoryLoader.getConcurrentLinkedQueueFactory(feedback);

		if (this.fConcurrentMapFactory != null) {
			wrapper.setMapFactory(this.fConcurrentMapFactory);			
		}
		// Only the loader is fetched here; the DNS service is obtained in
		// doPostConstructionInitialize.
		this.fDnsLoader = DnsServiceLoader.getInstance();
	}

	/**
	 * Convenience constructor that uses the default harvest period of 7500 ms.
	 */
	protected ACommonAgent(AApplicationFeedbackChannel feedback,
			IStringLocalizer localizer, String name,
			IntervalHeartbeat heartbeat) {
		this(feedback, localizer, name, heartbeat,
				kDefaultValueForDefaultHarvestPeriod);
	}

	private IVersion getVersion() {
		return this.fVersion;
	}

	/**
	 * Returns the watcher's current properties when the profile is watched, and the fixed set
	 * otherwise (which may be the defaults).
	 */
	public final IndexedProperties getProperties() {
		if (this.fConfigWatcher != null) {
			return this.fConfigWatcher.getProperties();
		}

		return this.fProperties;
	}

	/**
	 * Does nothing without a watcher, so listeners hear of changes only when a profile file is
	 * being watched.
	 */
	public void addConfigurationListener(IConfigurationListener listener) {
		if (this.fConfigWatcher != null) {
			this.fConfigWatcher.addConfigurationListener(listener);
		}
	}

	public void removeConfigurationListener(IConfigurationListener listener) {
		if (this.fConfigWatcher != null) {
			this.fConfigWatcher.removeConfigurationListener(listener);
		}
	}

	/**
	 * On IOException it logs a warning, raises root logging to verbose, logs the exception at
	 * verbose level and falls back to default properties, so construction carries on.
	 */
	private IndexedProperties loadProperties(IResource resource, Module module,
			IApplicationFeedbackChannel feedback, IStringLocalizer localizer) {
		IndexedProperties result;

		IndexedProperties props = new IndexedProperties();

		try {
			props.load(this.fResource);

			result = props;
		} catch (IOException ioe) {
			String errMsg = localizer
					.IStringLocalizer_getFormattedLocalizedString(
							"Agent_Profile_Error_Loading_Contents_Message",
							ioe.toString());
			feedback.warn(module, errMsg);

			feedback.setRootVerbose();
			feedback.verbose(this.fModule, errMsg, ioe);

			result = new DefaultAgentIndexedProperties();
		}

		return result;
	}

	/**
	 * Builds a heartbeat with a 60 * 1000L = 60,000 ms interval; if construction throws a
	 * RuntimeException it logs the error and returns null, which turns off profile watching.
	 */
	private IntervalHeartbeat createConfigurationWatcherHeartbeat(
			IThreadFactory threadFactory, Module module,
			IApplicationFeedbackChannel feedback, IStringLocalizer localizer) {
		IntervalHeartbeat result;

		try {
			result = new IntervalHeartbeat(
					"Configuration Watch Heartbeat", threadFactory, feedback,
					localizer, 60 * 1000L);
		} catch (RuntimeException re) {
			String errMsg = localizer
					.IStringLocalizer_getFormattedLocalizedString(
							"Agent_Profile_Error_Loading_Contents_Message",
							re.toString());
			feedback.warn(this.fModule, errMsg);

			feedback.setRootVerbose();
			feedback.verbose(module, errMsg, re);

			result = null;
		}

		return result;
	}

	/**
	 * Order matters: blame is initialized, then the metric pool is installed, and only then do
	 * subclass initialization and thread startup follow, because the metric clamp property's
	 * setter writes to the pool.
	 */
	public final void postConstructionInitialize() throws InterruptedException {
		// Nothing to start while running in validation mode
		if (AInstrumentationHelper.isValidate()) {
		    return;
		}
        
		// Blame is initialized before the optional allocator is added, and the allocator is added
		// at most once even across repeated calls.
		this.fComponentTracer.initializeBlame();

		// Only add the TT's allocator if we are using the old-style blaming
		if (((Boolean)this.fAgentBlameConfigurationOldProperty.getValue()).booleanValue())
		{
			if (!this.fAddedTransactionTracerBlameStackAllocator)
			{
				this.fComponentTracer.addBlameStackAllocator(this.fTransactionTraceController
						.getBlameStackAllocator());
				this.fAddedTransactionTracerBlameStackAllocator = true;
			}
		}		

		// The pool has to exist before the clamp property is registered, since registering it can
		// invoke set, which uses fConcurrentAgentMetricPool.
		this.fConcurrentAgentMetricPool = new ConcurrentAgentMetricPool(this);	
		this.addAgentMetricLimitConfigParameter(this.fConfigManager, this.fModule, this.fFeedback, this.fLocalizer);
		// Installs the pool on AgentMetric statically, so it applies to every AgentMetric and not
		// just this agent's.
		AgentMetric.setAgentMetricPool(this.fConcurrentAgentMetricPool);
		
		this.doPostConstructionInitialize();		

		// The common heartbeat and thread monitor heartbeat are started only when this agent
		// created the common heartbeat itself.
		if (this.fShouldStartHeartbeat && !this.fStartedHeartbeat) {
			this.fCommonHeartbeat.start();

			if (this.fThreadMonitorHeartbeat != null) {
				this.fThreadMonitorHeartbeat.start();
			}

			this.fStartedHeartbeat = true;
		}

		try {
			if (!this.fStartedAsynchExecutionQueue) {
				this.fAsyncQueue.start();

				this.fStartedAsynchExecutionQueue = true;
			}
		} catch (TaskAlreadyStartedException e) {
			this.getModuleFeedback()
					.debug(
							"ACommonAgent.postConstructionInitialize TaskAlreadyStartedException");
		}

		// The map factory is started last, after the common heartbeat it receives has been
		// started.
		if (this.fConcurrentMapFactory != null) {
			this.fConcurrentMapFactory.startConcurrentMapFactory(
					this.getModuleFeedback(), this.getCommonHeartbeat());
		}
	}

	/**
	 * Registers this agent with the DNS loader, starts any returned service, and starts the
	 * configuration heartbeat; a start failure is logged as an error and does not stop
	 * initialization. An override that skips super skips all of this.
	 */
	protected void doPostConstructionInitialize() {
		this.fDnsService = this.fDnsLoader.setAgent(this);

		if (this.fDnsService != null) {
			this.fDnsService.start();
		}

		if (this.fConfigHeartBeat != null) {
			try {
				this.fConfigHeartBeat.start();
			} catch (RuntimeException e) {
				this
				.getModuleFeedback()
				.error(
						this
						.getStringLocalizer()
						.IStringLocalizer_getLocalizedString(
								"Start_Configuration_Heartbeat_Failed"));
			}
		}
	}

	/**
	 * Hook called once, when the first agent name is set, outside the name lock.
	 */
	protected void doPostAgentNamingInitialization(String agentName) {
	}

	public final String getName() {
		return fName;
	}

	public final IModuleFeedbackChannel getModuleFeedback() {
		return this.fFeedback;
	}

	public final IApplicationFeedbackChannel getApplicationFeedback() {
		return this.fFeedback;
	}

	public final IStringLocalizer getStringLocalizer() {
		return this.fLocalizer;
	}

	public final IThreadFactory IAgent_getAgentThreadFactory() {
		return this.fAgentThreadFactory;
	}

	public final IntervalHeartbeat getCommonHeartbeat() {
		return this.fCommonHeartbeat;
	}

	public final IntervalHeartbeat getThreadMonitorHeartbeat() {
		return this.fThreadMonitorHeartbeat;
	}

	protected final IResource getProfileResource() {
		return this.fResource;
	}

	protected final ConfigurationWatcher getConfigurationWatcher() {
		return this.fConfigWatcher;
	}

	public final AsynchExecutionQueue getSharedAsyncQueue() {
		return fAsyncQueue;
	}

	/**
	 * Queues a transaction trace for the next harvest and passes it to the
	 * registered event listeners.
	 */
	public void IAgent_queueEvent(TransactionComponentData root) {
		// Reading a parameter of a null root throws NullPointerException, which the catch below
		// turns into a logged error and a dropped event.
		try {
			String eventType = root.getParameterValue("Trace Type");

			if (this.getModuleFeedback().isDebugEnabled()) {
				this.getModuleFeedback().debug(
						"Trace event type: " + eventType);
			}
		} catch (NullPointerException npe) {
			this.getModuleFeedback().error("NULL trace event detected", npe);

			return;
		}

		// The trace is buffered before the listeners run, and listeners still receive a trace that
		// the clamp dropped from the buffer.
		this.addTransaction(root);

		// a copy of the event listeners is needed in order to handle the event
		// listeners
		// already added to the list or events already being fired.
		List copyOfEventListeners;

		// Taking the snapshot under the lock means listeners added during dispatch neither disturb
		// this loop nor receive this event; an empty list avoids allocation.
		synchronized (eventListeners) {
			if (eventListeners.isEmpty()) {
				copyOfEventListeners = Collections.EMPTY_LIST;
			} else {
				copyOfEventListeners = new ArrayList(eventListeners);
			}
		}

		for (int i = 0; i < copyOfEventListeners.size(); i++) {
			IEventListener eventListener = (IEventListener) copyOfEventListeners
					.get(i);

			try {
				eventListener.noticeEvent(root);
			} catch (ThreadDeath e) {
				throw e;
			} catch (Throwable e) {
				getModuleFeedback().error(
						"Error while processing an IEventListener", e);
			}
		}
	}

	/**
	 * There is no duplicate check, so a listener added twice is notified twice.
	 */
	public void addEventListener(IEventListener eventListener) {
		synchronized (eventListeners) {
			eventListeners.add(eventListener);
		}
	}

	/**
	 * Adds a transaction to the list of unprocessed transactions. Once the
	 * configured limit is reached further transactions are dropped until the
	 * next harvest, and the first drop is logged.
	 */
	public final void addTransaction(TransactionComponentData root) {
		boolean shouldLog = false;
		synchronized (fTransactions) {
			// With the default limit of 50 and 50 traces already buffered, the 51st trace is
			// dropped, sets fTtClamped and is logged, and the 52nd is dropped silently.
			if (fTransactions.size() < this.fMaxNumberOfQueuedTTs) {
				this.fTransactions.add(root);
			} else if (!fTtClamped)
			{
				shouldLog = true;
				fTtClamped = true;
			}			
		}
		
		// Logged outside the synchronized block so the feedback call does not hold the buffer
		// lock.
		if (shouldLog) {
			getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString( 
					"Agent_Transaction_Trace_Transaction_Clamp_Limit_Reached",
					"introscope.agent.ttClamp",
					String.valueOf(fMaxNumberOfQueuedTTs)));
		}
	}

	/**
	 * Out-of-range values are clamped to Thread.MIN_PRIORITY..MAX_PRIORITY and logged before being
	 * applied.
	 */
	public final void setAgentThreadPriority(int newPriority) {
		this.fAgentThreadFactory.setAllThreadsPriority(newPriority);
	}

	/**
	 * Returns the period given to the constructor, which is also used as the metric frequency.
	 */
	public final int getHarvestPeriodInMillis() {
		return this.fDefaultHarvestBehaviorPeriod;
	}

	protected final DataAccumulatorFactory getDataAccumulatorFactory() {
		return this.fDataAccumulatorFactory;
	}

	/**
	 * Null until postConstructionInitialize has run.
	 */
	protected final ConcurrentAgentMetricPool getConcurrentAgentMetricPool() {
		return this.fConcurrentAgentMetricPool;
	}

	protected final IConcurrentMapFactory getConcurrentMapFactory() {
		return this.fConcurrentMapFactory;
	}

	protected final IConcurrentLinkedQueueFactory getConcurrentLinkedQueueFactory() {
		return this.fConcurrentLinkedQueueFactory;
	}

	protected final ComponentTracer getComponentTracer() {
		return this.fComponentTracer;
	}

	protected final MetricRecordingAdministrator getMetricRecordingAdministrator() {
		return this.fMetricRecordingAdministrator;
	}

	public final TransactionTraceController getTransactionTraceController() {
		return this.fTransactionTraceController;
	}

	public final ExtensionsTraceController getExtensionsTraceController() {
		return this.fExtensionsTraceController;
	}

	/**
	 * Recording counts as enabled exactly when the administrator's global shutoff is off.
	 */
	protected final boolean isRecordingEnabled() {
		return !this.getMetricRecordingAdministrator().getGlobalShutOff();
	}

	public final int getDataCollectorCount() {
		return this.fMetricRecordingAdministrator.getMetricCount();
	}

	// public methods implementing IAgent
	public final Module IAgent_getModule() {
		return this.fModule;
	}

	public final IModuleFeedbackChannel IAgent_getModuleFeedback() {
		return this.getModuleFeedback();
	}

	public final IStringLocalizer IAgent_getStringLocalizer() {
		return this.getStringLocalizer();
	}

	public final IntervalHeartbeat IAgent_getCommonHeartbeat() {
		return this.getCommonHeartbeat();
	}

	public final IntervalHeartbeat IAgent_getThreadMonitorHeartbeat() {
		return this.getThreadMonitorHeartbeat();
	}

	public final IExecutionQueue IAgent_getSharedAsyncQueue() {
		return this.getSharedAsyncQueue();
	}

	/**
	 * The flag is inverted because the administrator stores a shutoff rather than an enable.
	 */
	public final void IAgent_setRecordingEnabled(boolean isEnabled) {
		this.getMetricRecordingAdministrator().setGlobalShutOff(!isEnabled);
	}

	public final DataAccumulatorFactory IAgent_getDataAccumulatorFactory() {
		return this.getDataAccumulatorFactory();
	}

	/**
	 * Null before doPostConstructionInitialize, or when the DNS loader returned no service.
	 */
	public final IDnsService IAgent_getDnsService() {
		return this.fDnsService;
	}

	public final IConcurrentMapFactory IAgent_getConcurrentMapFactory() {
		return this.getConcurrentMapFactory();
	}

	public final IConcurrentLinkedQueueFactory IAgent_getConcurrentLinkedQueueFactory() {
		return this.getConcurrentLinkedQueueFactory();
	}

	public final ComponentTracer IAgent_getComponentTracer() {
		return this.getComponentTracer();
	}

	public final MetricRecordingAdministrator IAgent_getMetricRecordingAdministrator() {
		return this.getMetricRecordingAdministrator();
	}

	public final TransactionTraceController IAgent_getTransactionTraceController() {
		return this.getTransactionTraceController();
	}

	public final ExtensionsTraceController IAgent_getExtensionsTraceController() {
		return this.getExtensionsTraceController();
	}

	public final boolean IAgent_isMetricShutOff(AgentMetric metric) {
		return this.getMetricRecordingAdministrator()
				.isMetricShutOff(metric);
	}

	/**
	 * Swallows every throwable except ThreadDeath, so reporting an error never throws back to the
	 * caller.
	 */
	public void IAgent_safeReportError(String message, Throwable t) {
		try {
			AgentErrorReporter.safeReportError(this.getModuleFeedback(),
					message, t);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable e) {
		}
	}

	public void IAgent_safeReportInfo(String message, Throwable t) {
		try {
			AgentErrorReporter.safeReportInfo(this.getModuleFeedback(), message,
					t);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable e) {
		}
	}

	public void IAgent_safeReportWarning(String message, Throwable t) {
		try {
			AgentErrorReporter.safeReportWarning(this.getModuleFeedback(),
					message, t);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable e) {
		}
	}

	public void IAgent_writeDebugInfo(IModuleFeedbackChannel channel) {
	}

	/**
	 * If a name is already configured, the new listener alone is told the current name on the
	 * async queue; duplicate registrations are allowed.
	 */
	public void IAgent_addNameChangeListener(INameChangeListener listener) {
		synchronized (fAgentNameChangeNotificationLock) {
			fAgentNameChangeListeners.add(listener);
			if (fConfiguredAgentName != null) {
				this.getSharedAsyncQueue().IExecutionQueue_addExecutableItem(
						new AgentNameChangedExecutableItem(
								new INameChangeListener[] { listener },
								fConfiguredAgentName));
			}
		}
	}

	/**
	 * ArrayList.remove removes only the first occurrence, and notifications already queued hold
	 * their own listener arrays, so they can still reach a removed listener.
	 */
	public void IAgent_removeNameChangeListener(INameChangeListener listener) {
		synchronized (fAgentNameChangeNotificationLock) {
			fAgentNameChangeListeners.remove(listener);
		}
	}

	/**
	 * Callers hold fAgentNameChangeNotificationLock; the listener array is a snapshot, and the
	 * listeners are called later on the async queue rather than on the caller's thread.
	 */
	private final void notifyAgentNameChanged(String newAgentName) {
		INameChangeListener[] listeners = (INameChangeListener[]) fAgentNameChangeListeners
				.toArray(new INameChangeListener[0]);

		this.getSharedAsyncQueue().IExecutionQueue_addExecutableItem(
				new AgentNameChangedExecutableItem(listeners, newAgentName));
	}

	/**
	 * Harvests and resets the metric's gatherer directly, so these values do not appear in a
	 * normal harvest; harvest is skipped while the debug flag is set.
	 */
	public final ATimeslicedValue[] debug_retrieveCurrentValues(
			AgentMetric attribute) {
		return this.retrieveValues(attribute);
	}

	public final boolean debug_isRetrievingValues() {
		return fDebugIsRetrievingValues;
	}

	public final void debug_setRetrievingValues(boolean flip) {
		this.fDebugIsRetrievingValues = flip;
	}

	public final String debug_returnConfiguredAgentName() {
		return this.fConfiguredAgentName;
	}

	/**
	 * Sets the name without notifying listeners or triggering a rename.
	 */
	public final void debug_setConfiguredAgentName(String name) {
		this.fConfiguredAgentName = name;
	}

	/**
	 * Accumulators register with the administrator under their own metric, and untracking removes
	 * them by that same metric.
	 */
	public final void IDataAccumulatorTracker_trackAccumulator(
			IDataAccumulator accumulator) {
		this.fMetricRecordingAdministrator.trackMetric(accumulator
				.IDataAccumulator_getMetric(), accumulator);
	}

	public final void IDataAccumulatorTracker_untrackAccumulator(
			IDataAccumulator accumulator) {
		this.fMetricRecordingAdministrator.untrackMetric(accumulator
				.IDataAccumulator_getMetric());
	}

	/**
	 * On connection, all metric toggles are turned back on and the global shutoff is cleared.
	 */
	protected void noticeConnected() {
		this.fMetricRecordingAdministrator.turnOnAllToggles();
		this.fMetricRecordingAdministrator.setGlobalShutOff(false);
	}

	protected final void noticeDisconnected() {
		this.fTransactionTraceController.stopRecording();
	}

	/**
	 * Only the first failed cycle turns recording off, and not while values are being retrieved
	 * for debugging; for example, count 1 shuts recording off and count 2 changes nothing.
	 */
	protected final void noticeConnectionCycleFailed(int cycleCount) {
		if (cycleCount == 1 && !this.debug_isRetrievingValues()) {
			this.fMetricRecordingAdministrator.setGlobalShutOff(true);
		}
	}

	/**
	 * Called from harvest with a non-empty batch of traces drained from the buffer.
	 */
	protected abstract void reportTransactions(
			TransactionComponentData[] transactions);
	
	/**
	 * Registers introscope.agent.metricClamp with a default of 50000 and a minimum of 1000: 500 is
	 * rejected and 2000 is accepted, and null is rejected once the property is initialized.
	 * Accepted values are passed to the metric pool.
	 */
	private void addAgentMetricLimitConfigParameter(	ConfigurationManager configManager,	
		Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
		
		configManager.add(new IntegerConfigurationProperty("introscope.agent.metricClamp", new Integer(50000),
				"Agent_Metric_Limit", null, false, true, feedback, module, localizer) {
			public boolean validate(Object value) {
				if (value == null && this.isInitialized()) {
					throw new IllegalArgumentException(this.getLocalizer().IStringLocalizer_getFormattedLocalizedString(
							"Missing_Agent_Metric_Clamp", this.toString(value)));
				} else if (value != null && ((Integer) value).intValue() < 1000) {
					throw new IllegalArgumentException(this.getLocalizer().IStringLocalizer_getFormattedLocalizedString(
							"Invalid_Agent_Metric_Clamp", this.toString(value), new Integer(1000).toString()));
				}

				return true;
			}

			public void set(Object value) {
				fConcurrentAgentMetricPool.setMetricClamp(((Integer) value).intValue());
			}
		});
	}
	
	/**
	 * Defaults to false; when true, postConstructionInitialize adds the trace controller's blame
	 * stack allocator.
	 */
	private BooleanConfigurationProperty createAgentOldConfigurationParameter(
			Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
		return new BooleanConfigurationProperty(
				"introscope.agent.configuration.old", Boolean.FALSE,
				"Agent_Old_Configuration", feedback, module, localizer) {
		};
	}
	
	/**
	 * Defaults to false; together with the old-configuration property it decides whether
	 * AgentMetric stops using thread-local keys.
	 */
	private BooleanConfigurationProperty createUseThreadLocalPoolConfigurationParameter(
			Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
		return new BooleanConfigurationProperty(
				"introscope.agent.reduceAgentMemoryOverhead.usecanonicalkeysthreadlocal", Boolean.FALSE,
				"Agent_Canonical_Key_Thread_Local", feedback, module, localizer) {
		};
	}
	
	/**
	 * Defaults to 50 and caps the number of traces buffered between harvests.
	 */
	private PositiveIntegerConfigurationProperty createAgentTTLimitConfigParameter(
			Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
		return new PositiveIntegerConfigurationProperty(
				"introscope.agent.ttClamp", new Integer(50), "Agent_TT_Limit",
				feedback, module, localizer) {
		};
	}

	// RESOURCE BUNDLE INFORMATION MAINTENANCE
	protected static final String[] getCommonAgentResourceBundleList() {
		// A new array is returned on every call, so callers may modify it.
		return new String[] {
				"com.dorratra.introscope.agent.properties.AgentStrings",
				"com.dorratra.introscope.properties.IntroscopeCommonStrings",
				"com.dorratra.introscope.properties.IntroscopeVersionStrings",
				"com.dorratra.introscope.properties.IntroscopeErrorMessages",
				"com.dorratra.properties.CoreCommonStrings",
				"com.dorratra.properties.CoreErrorMessages" };
	}

	/**
	 * Swaps the buffer out under the lock and resets the clamp flag, then reports outside the
	 * lock; an empty buffer reports nothing.
	 */
	private final void sendTransactions() {
		TransactionComponentData[] result = kEmptyTransactionArray;
		synchronized (fTransactions) {
			result = (TransactionComponentData[]) fTransactions
					.toArray(kEmptyTransactionArray);
			fTransactions.clear();
			fTtClamped = false;
		}

		if (result.length > 0) {
			this.reportTransactions(result);

			result = null;
		}
	}

	/**
	 * A pending rename is reported before the metric snapshot, so the timeslice that follows
	 * carries the new name.
	 */
	private final void processTimeslice(long when, int timesliceType) {
		this.getModuleFeedback().trace(
				sModule,
				"processTimeslice: timeslice type =" + timesliceType);

		synchronized (this.fRenameAgentLock) {
			if (this.fShouldRenameAgent) {
				this.fShouldRenameAgent = false;

				this.doReportAgentNameChange(this.fRenamedAgentName);

				// A rename upgrades a type 2 timeslice to type 1; for example, type 2 becomes 1,
				// getTimesliceMetricSnapshot receives true, and the slice is reported as type 1.
				if (timesliceType == 2) {
					timesliceType = 1;
				}
			}
		}

		TimesliceMetricSnapshot snapshot = this.fMetricRecordingAdministrator
				.getTimesliceMetricSnapshot(timesliceType == 1);

		// Building the metric data harvests and resets every accumulator in the snapshot at the
		// given time.
		this.doReportTimeslice(snapshot.getNewMetrics(), this.getMetricData(
				snapshot.getAccumulators(), when), snapshot.getDeadMetrics(),
				timesliceType);
	}

	/**
	 * The first name is stored, notified, logged and passed to doPostAgentNamingInitialization;
	 * the same name again changes nothing; and a different name is stored, notified, and queued
	 * for reporting at the next harvest. For example, "A", then "A", then "B" gives first-name, no
	 * change, and rename.
	 */
	public final void setAgentName(String agentName) {
		Assertion
		.wilyAssert(!StringUtils.isEmpty(agentName),
		"empty agent name in EnterpriseAgent.setAgentName");

		boolean isFirstName = false;
		boolean hasChanged = true;
		synchronized (this.fAgentNameChangeNotificationLock) {
			if (this.fConfiguredAgentName == null) {
				isFirstName = true; // don't report the name yet
			} else if (fConfiguredAgentName.compareTo(agentName) == 0) {
				hasChanged = false;
			}
			if (hasChanged) {
				this.fConfiguredAgentName = agentName;
				this.notifyAgentNameChanged(agentName);
			}
		}
		// The post-naming hook and the rename request run outside the notification lock.
		if (hasChanged) {
			if (isFirstName) {
				this.fFeedback.info("Initial agent name set to " + agentName);
				this.doPostAgentNamingInitialization(agentName);
			} else {
				this.renameAgent(agentName);
			}
		}
	}

	/**
	 * Only records the newest name; if several renames happen between harvests, only the last is
	 * reported.
	 */
	protected final void renameAgent(String newName) {

		this.getModuleFeedback()
				.info(
						this.getStringLocalizer()
								.IStringLocalizer_getFormattedLocalizedString(
										"Agent_Renaming_Agent_Message", newName));

		synchronized (this.fRenameAgentLock) {
			this.fShouldRenameAgent = true;
			this.fRenamedAgentName = newName;
		}
	}

	/**
	 * Called on the harvest path with the snapshot's new and dead metrics and the harvested data.
	 */
	protected abstract void doReportTimeslice(AgentMetric[] newMetrics,
			AgentMetricData[] metricData, AgentMetric[] deadMetrics,
			int timesliceType);

	/**
	 * Called while fRenameAgentLock is held, before the timeslice is reported.
	 */
	protected abstract void doReportAgentNameChange(String agentName);

	/**
	 * Returns metric data objects associated with the requested timestamp for
	 * each of the live accumulators.
	 * 
	 * The gatherer of each accumulator is reset.
	 */
	private final AgentMetricData[] getMetricData(
			Enumeration accumulatorSnapshot, long when) {
		ArrayList bindings = new ArrayList();
		IDataAccumulator currentAccumulator;

		boolean isNullAgentMetricPresent = false;
		
		// The frequency comes from the harvest period, for example 7500 ms.
		Frequency frequency = Frequency.getFrequencyInMillis(this
				.getHarvestPeriodInMillis());

		while (accumulatorSnapshot.hasMoreElements()) {
			currentAccumulator = (IDataAccumulator) accumulatorSnapshot
					.nextElement();
			AgentMetric metric = currentAccumulator.IDataAccumulator_getMetric();
			
			// Accumulators holding the null metric are skipped, and their presence is logged once
			// per call.
			if (metric != AgentMetric.kNullAgentMetric) {

				IGatherer gatherer = currentAccumulator.IDataAccumulator_getGatherer();

				// A gatherer may return several values, each of which becomes its own binding, so
				// the result can be longer than the number of accumulators.
				ATimeslicedValue results[] = gatherer.IGatherer_harvestAndReset(when);
				for (int x = 0; x < results.length; x++) {
					AgentMetricData newBinding = new AgentMetricData(metric, frequency, results[x]);
					bindings.add(newBinding);
				}
			}
			else
			{
				isNullAgentMetricPresent = true;
			}
		}

		if (isNullAgentMetricPresent) {
			this.getModuleFeedback().debug("Null Agent Metric has been received by the agent due to unknown reason.");
		}
		
		return (AgentMetricData[]) bindings
				.toArray(AgentMetricData.kZeroLengthESETimeslicedBindingArray);
	}

	/**
	 * Returns timesliced values associated with the requested timestamp for the
	 * specified attribute.
	 * 
	 * Assumes that the accumulator should be reset.
	 */
	private final ATimeslicedValue[] retrieveValues(AgentMetric attribute) {
		Assertion
				.wilyAssert(
						this.debug_isRetrievingValues(),
						"should not be asking to retrieve values"
								+ "without first setting debug_setRetrievingValues(true)");

		// Stays empty when no accumulator is tracked for the metric.
		ATimeslicedValue[] results = new ATimeslicedValue[0];
		IDataAccumulator accumulator = this.fMetricRecordingAdministrator
				.getDataAccumulator(attribute);

		if (accumulator != null) {
			results = accumulator.IDataAccumulator_getGatherer()
					.IGatherer_harvestAndReset(MasterClock.currentTimeMillis());
		}

		return results;
	}

	/*
	 * This thread group logs exceptions that terminate agent threads
	 */
	private final class AgentThreadGroup extends ThreadGroup {
		public AgentThreadGroup(String name) {
			super(name);
			this.setDaemon(true);
		}

		/**
		 * Logs the thread name, exception class and message, then the stack trace at verbose
		 * level; super is not called, so the default standard-error dump does not happen.
		 */
		public void uncaughtException(Thread thread, Throwable t) {
			ACommonAgent.this.getModuleFeedback().error(
					ACommonAgent.this.getStringLocalizer()
							.IStringLocalizer_getFormattedLocalizedString(
									"Agent_Unexpected_Thread_Termination_Error_Message",
									thread.getName(),
									t.getClass().getName(),
									t.getMessage()));

			ACommonAgent.this.getModuleFeedback().verbose(t);
		}
	}

	private final class AgentThreadFactory implements IThreadFactory {
		private final ThreadGroup fThreadGroup;

		private int fPriority;

		public AgentThreadFactory(String name, int initialPriority) {
			this.fThreadGroup = new AgentThreadGroup(name);
			// Sets a JVM-wide system property, so when several agents exist in one JVM, the last
			// one constructed decides its value.
			System.setProperty("com.ca.apm.introscope.threadgroup", name);
			this.fPriority = initialPriority;
		}

		/**
		 * The property accepts Thread.MIN_PRIORITY through MAX_PRIORITY; out-of-range values are
		 * rejected with an error rather than clamped, unlike setAllThreadsPriority.
		 */
		public void defineThreadConfigParameter(
				ConfigurationManager configManager, Module module,
				IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
			configManager.add(new IntegerConfigurationProperty(
					"introscope.agent.thread.all.priority", new Integer(
							Thread.NORM_PRIORITY), "Thread_Priority", null,
					false, false, feedback, module, localizer) {
				public boolean validate(Object value) {
					if (value != null
							&& (((Integer) value).intValue() < Thread.MIN_PRIORITY || ((Integer) value)
									.intValue() > Thread.MAX_PRIORITY)) {
						throw new IllegalArgumentException(
								this.getLocalizer()
										.IStringLocalizer_getFormattedLocalizedString(
												"Invalid_Thread_Priority",
												this.toString(value)));
					}

					return true;
				}

				public void set(Object value) {
					fAgentThreadFactory.safeSetAllThreadsPriority(
							((Integer) value).intValue());
				}
			});
		}

		private ThreadGroup getAgentThreadGroup() {
			return this.fThreadGroup;
		}

		private int getPriority() {
			return this.fPriority;
		}

		/**
		 * Clamps instead of rejecting; for example, 0 becomes 1 and 15 becomes 10, each with an
		 * info message.
		 */
		public void setAllThreadsPriority(int newPriority) {
			int actualPriority = newPriority;

			if (actualPriority < Thread.MIN_PRIORITY) {
				actualPriority = Thread.MIN_PRIORITY;

				fFeedback
						.info("Value for Agent thread priority was set to an invalid value. Setting the priority to "
								+ Thread.MIN_PRIORITY);
			}

			if (actualPriority > Thread.MAX_PRIORITY) {
				actualPriority = Thread.MAX_PRIORITY;

				fFeedback
						.info("Value for Agent thread priority was set to an invalid value. Setting the priority to "
								+ Thread.MAX_PRIORITY);
			}

			this.safeSetAllThreadsPriority(actualPriority);
		}

		/**
		 * Synchronized with thread creation so each new thread gets either the old or the new
		 * priority; activeCount is an estimate, so threads started after it is taken may keep
		 * their old priority.
		 */
		private synchronized void safeSetAllThreadsPriority(int newPriority) {
			if (newPriority != this.fPriority) {
				// new priority setting detected, store for later thread
				// creation
				this.fPriority = newPriority;

				// change all previously created threads
				ThreadGroup group = this.getAgentThreadGroup();

				int estimatedThreadCount = group.activeCount();
				Thread[] threadList = new Thread[estimatedThreadCount];
				int actualThreadCount = group.enumerate(threadList);

				for (int i = 0; i < actualThreadCount; i++) {
					if (threadList[i] != null) {
						threadList[i].setPriority(newPriority);
					}
				}
			}
		}

		/**
		 * Creates a thread without keeping a weak reference to it.
		 */
		public synchronized Thread IThreadFactory_createNewThread(
				String nameFragment, Runnable toRun) {
			return this.IThreadFactory_createNewThread(Thread.NORM_PRIORITY,
					nameFragment, toRun);
		}

		/**
		 * Creates a thread without keeping a weak reference to it.
		 */
		public synchronized Thread IThreadFactory_createNewThread(int priority,
				String nameFragment, Runnable toRun) {
			// Threads are daemons and are not started here; each one receives the factory's
			// current priority.
			Thread result = new AgentFactoryThread(this.getAgentThreadGroup(),
					toRun, nameFragment);
			result.setDaemon(true);
			result.setPriority(this.getPriority());
			return result;
		}
	}

	/**
	 * While debug retrieval is on, neither metrics nor traces are reported, and buffered traces
	 * wait for a later harvest.
	 */
	public void harvest(long nowInMillis, int timesliceType) {
		if (debug_isRetrievingValues()) {
			return;
		}

		// Metrics are processed before the trace buffer is flushed.
		this.processTimeslice(nowInMillis, timesliceType);
		this.sendTransactions();
	}

	public abstract IResource IAgent_getConfigurationResource();

	/**
	 * Lets both trace controllers feed this agent's queueing, listener dispatch and clamping path.
	 */
	private final class TransactionTraceHandler implements
			ITransactionTraceListener {
		public void ITransactionTraceListener_reportTransaction(
				TransactionComponentData root) {
			ACommonAgent.this.IAgent_queueEvent(root);
		}
	}

	/**
	 * Holds a snapshot array and a name, and notifies each listener in array order when the async
	 * queue executes it.
	 */
	private static final class AgentNameChangedExecutableItem extends
			ASimpleExecutableItem {
		private final INameChangeListener[] fListeners;

		private final String fAgentName;

		AgentNameChangedExecutableItem(INameChangeListener[] listeners,
				String agentName) {

			this.fListeners = listeners;
			this.fAgentName = agentName;
		}

		public void IExecutableItem_execute() {
			if (this.fListeners != null) {
				for (int i = 0; i < this.fListeners.length; i++) {
					fListeners[i].INameChangeListener_nameChanged(fAgentName);
				}
			}
		}
	}

	public void addCrossProcessDataHelper(
			IPlatformCrossProcessDataHelper helper) {
	}

	/**
	 * Status, failure and success messages are all logged at info level.
	 */
	public void IResourceFinderFeedback_feedbackStatus(String message) {
		this.getModuleFeedback().info(message);
	}

	public void IResourceFinderFeedback_feedbackFailure(String message) {
		this.getModuleFeedback().info(message);
	}

	public void IResourceFinderFeedback_feedbackSuccess(String message) {
		this.getModuleFeedback().info(message);
	}

	public IStringLocalizer IResourceFinderFeedback_getStringLocalizer() {
		return this.getStringLocalizer();
	}

	/**
	 * May be null when the configuration heartbeat could not be created.
	 */
	public IntervalHeartbeat IAgent_getConfigHeartbeat() {
		return this.fConfigHeartBeat;
	}

	public final ConfigurationManager IAgent_getConfigurationManager() {
		return this.fConfigManager;
	}

	public void setBoundaryDetectionTraceRecorder(TraceRecorder recorder) {
		stackTraceRecorder = recorder;
	}

	public TraceRecorder getBoundaryDetectionTraceRecorder() {
		return stackTraceRecorder;
	}

}

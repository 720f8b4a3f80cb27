/*
 * Declares the agent-side contract that instrumentation code programs against, extending
 * agent.main.IAgent. Most members return services the agent exposes, such as environment, service,
 * extension, tracer, event and transformer administrators, configuration objects, heartbeats, an
 * execution queue, and thread, map and queue factories. The rest act: they load method tracers,
 * transform classes, methods and assemblies, notice and queue events, report errors, and register
 * name-change, configuration and event listeners. Several members come in add/remove or set/get
 * pairs over the same listener or recorder type.
 */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureAdministrator;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.dns.IDnsService;
import com.dorratra.introscope.agent.enterprise.IServerConnectionManager;
import com.dorratra.introscope.agent.environment.EnvironmentAdministrator;
import com.dorratra.introscope.agent.event.EventAdministrator;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.service.ServiceAdministrator;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;
import com.dorratra.introscope.agent.trace.IWallClockDelegate;
import com.dorratra.introscope.agent.trace.TracerAdministrator;
import com.dorratra.introscope.agent.transactiontrace.ExtensionsTraceController;
import com.dorratra.introscope.agent.transactiontrace.IPlatformCrossProcessDataHelper;
import com.dorratra.introscope.agent.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.adt.IAtomicNumberFactory;
import com.dorratra.util.adt.IConcurrentLinkedQueueFactory;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.task.IExecutionQueue;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.thread.IThreadFactory;

import java.security.ProtectionDomain;

/**
 * The superinterface has the same simple name as this interface, so it is written fully qualified;
 * a single-type import of agent.main.IAgent would clash with the name being declared here.
 */
public interface IAgent extends agent.main.IAgent {

	// Environment accessors

	public void IAgent_setRecordingEnabled(boolean isRecordingEnabled);

	public EnvironmentAdministrator IAgent_getEnvironmentAdministrator();

	public DataAccumulatorFactory IAgent_getDataAccumulatorFactory();

	public IDnsService IAgent_getDnsService();

	public IConcurrentMapFactory IAgent_getConcurrentMapFactory();

	public IConcurrentLinkedQueueFactory IAgent_getConcurrentLinkedQueueFactory();

    public ServiceAdministrator IAgent_getServiceAdministrator();

    public ExtensionAdministrator IAgent_getExtensionAdministrator();

    public TracerAdministrator IAgent_getTracerAdministrator();

    public EventAdministrator IAgent_getEventAdministrator();

    public TransformerAdministrator IAgent_getTransformerAdministrator();

    public ConfigurationManager IAgent_getConfigurationManager();

    public IResource IAgent_getConfigurationResource();

	public TransactionTraceController IAgent_getTransactionTraceController();

	public ExtensionsTraceController IAgent_getExtensionsTraceController();

	public Module IAgent_getModule();

	public IModuleFeedbackChannel IAgent_getModuleFeedback();

	public IStringLocalizer IAgent_getStringLocalizer();

	public IndexedProperties IAgent_getIndexedProperties();

	/**
	 * This is the first of three accessors that each return an IntervalHeartbeat; the common,
	 * configuration and thread-monitor heartbeats are reached separately, so code that hooks into
	 * one must pick the matching accessor.
	 */
	public IntervalHeartbeat IAgent_getCommonHeartbeat();

    public IntervalHeartbeat IAgent_getConfigHeartbeat();

    public IntervalHeartbeat IAgent_getThreadMonitorHeartbeat();

	public IExecutionQueue IAgent_getSharedAsyncQueue();

	public IThreadFactory IAgent_getAgentThreadFactory();

	public ComponentTracer IAgent_getComponentTracer();

	public MetricRecordingAdministrator IAgent_getMetricRecordingAdministrator();

	// Actions

	public IMethodTracer IAgent_loadTracer(int tracerType, String tracerClassName, String tracerMethodName, String tracerMethodSignature, Object metricDelegate, String initialMetricName);

    /**
     * Overload of the six-argument loader with an added IWallClockDelegate; the other arguments
     * keep the same order, so both forms take identical leading values.
     */
    public IMethodTracer IAgent_loadTracer(int tracerType, String tracerClassName, String tracerMethodName, String tracerMethodSignature, Object metricDelegate, String initialMetricName, IWallClockDelegate wallClockDelegateImpl);

    /**
     * Parameterized counterpart returning IParameterizedMethodTracer; the last String is a
     * metric-name format rather than a fixed metric name, while tracer type, class, method,
     * signature and delegate come in the same order as in IAgent_loadTracer.
     */
    public IParameterizedMethodTracer IAgent_loadParameterizedTracer(int tracerType, String tracerClassName, String tracerMethodName, String tracerMethodSignature, Object metricDelegate, String initialMetricNameFormat);

    public IParameterizedMethodTracer IAgent_loadParameterizedTracer(int tracerType, String tracerClassName, String tracerMethodName, String tracerMethodSignature, Object metricDelegate, String initialMetricNameFormat, IWallClockDelegate wallClockDelegateImpl);

	/**
	 * Takes seven Strings plus one Object payload; because most positions share the String type,
	 * the compiler cannot catch arguments passed in the wrong order.
	 */
	public void IAgent_noticeEvent(String type, String name, String subCategory, String category, String severity, Object data, String format, String preferences);

	public void IAgent_transformAssembly(int arg1, String arg2);

	/**
	 * Apart from the leading isNewClass flag, the parameters match those of
	 * java.lang.instrument.ClassFileTransformer.transform, and the result is returned as a byte
	 * array.
	 */
	public byte[] IAgent_transformClass(boolean isNewClass, ClassLoader loader, String className, Class classBeingRedefined, ProtectionDomain protectionDomain, byte[] originalClass);

	/**
	 * Works at method granularity: it receives the modeled class and method plus that method's
	 * bytecode and returns a byte array, whereas IAgent_transformClass receives a whole class
	 * file.
	 */
	public byte[] IAgent_transformMethod(IModeledClass modeledClass, IModeledMethod modeledMethod, byte[] methodByteCode, Object classObject);

	public boolean IAgent_isMetricShutOff(AgentMetric metric);

	public void IAgent_writeDebugInfo(IModuleFeedbackChannel debugInfo);

	/**
	 * The three reporting methods share one (message, Throwable) signature and differ only in
	 * name.
	 */
	public void IAgent_safeReportError(String message, Throwable error);

	public void IAgent_safeReportInfo(String message, Throwable error);

	public void IAgent_safeReportWarning(String message, Throwable error);

    /**
     * Plain name-change listeners are registered through this pair, apart from the negotiated ones
     * below, so a listener must be removed through the same pair it was added with.
     */
    public void IAgent_addNameChangeListener(INameChangeListener nameChangeListener);
    public void IAgent_removeNameChangeListener(INameChangeListener nameChangeListener);

    public void IAgent_addNegotiatedNameChangeListener(INameChangeListener nameChangeListener);
    public void IAgent_removeNegotiatedNameChangeListener(INameChangeListener nameChangeListener);

    public void IAgent_queueEvent(TransactionComponentData data);

	public Object substituteResult(Object original, Object replacement, String exceptionString);

	public boolean IAgent_isIsengardEnabled();

	public boolean IAgent_isLogFileAutoNamingEnabled();

    public IsengardServerConnectionManager IAgent_getIsengardServerConnection();

	/**
	 * Returns the name of this agent as it will appear in the Introscope
	 * E.M. within the Host|ProcessName|AgentName tuple.
	 * @return The String describing the the agent as it will appear in the E.M.
	 * */
	public String IAgent_getName();

	/**
	 * Returns the names as a String array, while IAgent_getName returns one String.
	 */
	public String[] IAgent_getHostProcessAgentTriplet();

	public void addCrossProcessDataHelper(IPlatformCrossProcessDataHelper helper);

	/** @return Returns the blameStackFeatureAdministrator. */
  public IBlameStackFeatureAdministrator getBlameStackFeatureAdministrator();

  public void setNewTransport(IServerConnectionManager isengardConnectionManager);

  public void addConfigurationListener(IConfigurationListener configurationListener);

  public void removeConfigurationListener(IConfigurationListener configurationListener);
  /**
   * Looks up the current timesliced values for one AgentMetric; it sits beside the
   * retrieving-values flag, which has its own getter and setter.
   */
  public ATimeslicedValue[] debug_retrieveCurrentValues(AgentMetric parseAgentMetricString);
  public boolean debug_isRetrievingValues();
  public void debug_setRetrievingValues(boolean isRetrievingValues);

    /**
     * IEventListener is not imported, so it resolves to the type of that name in this package.
     */
    public void addEventListener(IEventListener eventListener);

    /** @return true iff this is the test agent. */
    public boolean isTestAgent();

    public IGuaranteedCounter IAgent_getGuaranteedCounter();
    public IAtomicNumberFactory IAgent_getAtomicNumberFactory();

    /**
     * Returns the current nanosecond value to use for relatively accurate differences
     * (NOT exactly nanosecond accuracy).
     *
     * @return A nano-second value to use when timing short durations.
     */
    public long getNanoTime();

    /**
     * Stores a TraceRecorder, whose record() answers whether a copy of a transaction trace is
     * recorded; getBoundaryDetectionTraceRecorder is the matching getter.
     */
    public void setBoundaryDetectionTraceRecorder(TraceRecorder traceRecorder);

    public TraceRecorder getBoundaryDetectionTraceRecorder();


}

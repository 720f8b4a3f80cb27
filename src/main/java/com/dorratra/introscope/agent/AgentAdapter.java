/*
 * Wraps another IAgent and passes nearly every call straight to it, returning the delegate's
 * result unchanged, so a subclass can replace only the behaviour it needs and inherit the rest.
 * The only state is the delegate stored at construction. Nothing is cached, so each getter asks
 * the delegate again. createAdapter builds the one subclass defined here, CustomLocalizerAgent,
 * which supplies its own string localizer and forwards everything else. isTestAgent answers false
 * without consulting the delegate, and the two trace controller getters are final, so no subclass
 * can change them.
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
import com.dorratra.wilyassert.Assertion;

import java.security.ProtectionDomain;

//@formatter:off
//CHECKSTYLE:OFF
public class AgentAdapter implements IAgent
  {

  /**
   * Returns an agent that acts like delegate except that IAgent_getStringLocalizer yields
   * localizer. The result is typed as IAgent, so callers cannot reach the private wrapper class.
   */
  public static final IAgent createAdapter(IAgent delegate, IStringLocalizer localizer)
    {
    // A null localizer is checked by the assertion in the CustomLocalizerAgent constructor, not
    // here.
    return new CustomLocalizerAgent(delegate, localizer);
    }

//Constructor
  public AgentAdapter(IAgent delegate)
    { 
    // The delegate is stored without a null check. With null, the first forwarded call fails with
    // a NullPointerException.
    fDelegate = delegate;
    }

//Implementation of IAgent

  @Override
  public void IAgent_setRecordingEnabled(boolean isEnabled)
    {
    // The recording flag lives only in the delegate. The adapter keeps no copy, so the change is
    // also seen through any other reference to the same delegate.
    fDelegate.IAgent_setRecordingEnabled(isEnabled);
    }
  
  @Override
  public DataAccumulatorFactory IAgent_getDataAccumulatorFactory()
    {
    // The factory comes from the delegate on every call. The adapter creates no accumulators of
    // its own.
    return fDelegate.IAgent_getDataAccumulatorFactory();
    }
  
  @Override
  public IDnsService IAgent_getDnsService() 
    {
    return fDelegate.IAgent_getDnsService();
    }

  @Override
  public IConcurrentMapFactory IAgent_getConcurrentMapFactory()
    {
    return fDelegate.IAgent_getConcurrentMapFactory();
    }
  
  @Override
  public IConcurrentLinkedQueueFactory IAgent_getConcurrentLinkedQueueFactory() {
    return fDelegate.IAgent_getConcurrentLinkedQueueFactory();
  }

  @Override
  public ServiceAdministrator IAgent_getServiceAdministrator()
    {
    return fDelegate.IAgent_getServiceAdministrator();
    }

  @Override
  public ExtensionAdministrator IAgent_getExtensionAdministrator()
    {
    return fDelegate.IAgent_getExtensionAdministrator();
    }

  @Override
  public TracerAdministrator IAgent_getTracerAdministrator()
    {
    return fDelegate.IAgent_getTracerAdministrator();
    }

  @Override
  public EventAdministrator IAgent_getEventAdministrator()
    {
    return fDelegate.IAgent_getEventAdministrator();
    }

  @Override
  public TransformerAdministrator IAgent_getTransformerAdministrator()
    {
    return fDelegate.IAgent_getTransformerAdministrator();
    }

  @Override
  public EnvironmentAdministrator IAgent_getEnvironmentAdministrator()
    {
    return fDelegate.IAgent_getEnvironmentAdministrator();
    }

  @Override
  public ConfigurationManager IAgent_getConfigurationManager()
    {
    return fDelegate.IAgent_getConfigurationManager();
    }

  @Override
  public IResource IAgent_getConfigurationResource()
    {
    return fDelegate.IAgent_getConfigurationResource();
    }

  /**
   * Declared final, so neither CustomLocalizerAgent nor any other subclass can substitute a
   * transaction trace controller. The delegate's controller is always the one returned.
   */
  @Override
  public final TransactionTraceController IAgent_getTransactionTraceController()
    {
    return fDelegate.IAgent_getTransactionTraceController();
    }

  /**
   * Final for the same reason: extensions tracing always goes through the delegate's controller.
   */
  @Override
  public final ExtensionsTraceController IAgent_getExtensionsTraceController()
    {
    return fDelegate.IAgent_getExtensionsTraceController();
    }

  @Override
  public Module IAgent_getModule()
    {
    return fDelegate.IAgent_getModule();
    }

  @Override
  public IModuleFeedbackChannel IAgent_getModuleFeedback()
    {
    // AgentEventPublisher writes its clamp and unclamp messages through the channel returned here.
    return fDelegate.IAgent_getModuleFeedback();
    }

  @Override
  public IStringLocalizer IAgent_getStringLocalizer()
    {
    // CustomLocalizerAgent overrides this method. A plain AgentAdapter returns the delegate's
    // localizer.
    return fDelegate.IAgent_getStringLocalizer();
    }
  
  @Override
  public IndexedProperties IAgent_getIndexedProperties()
    {
    return fDelegate.IAgent_getIndexedProperties();
    }

  @Override
  public IntervalHeartbeat IAgent_getCommonHeartbeat()
    {
    return fDelegate.IAgent_getCommonHeartbeat();
    }

  @Override
  public IntervalHeartbeat IAgent_getConfigHeartbeat()
    {
    return fDelegate.IAgent_getConfigHeartbeat();
    }

  @Override
  public IntervalHeartbeat IAgent_getThreadMonitorHeartbeat()
    {
    return fDelegate.IAgent_getThreadMonitorHeartbeat();
    }
  
  @Override
  public IExecutionQueue IAgent_getSharedAsyncQueue()
    {
    // The returned queue is the delegate's; the adapter supplies none of its own.
    return fDelegate.IAgent_getSharedAsyncQueue();
    }

  @Override
  public ComponentTracer IAgent_getComponentTracer()
    {
    return fDelegate.IAgent_getComponentTracer();
    }

  @Override
  public MetricRecordingAdministrator IAgent_getMetricRecordingAdministrator()
    {
    return fDelegate.IAgent_getMetricRecordingAdministrator();
    }

  @Override
  public IMethodTracer IAgent_loadTracer(int probeHashCode, 
                                         String probeClassName, 
                                         String probeMethodName, 
                                         String probeMethodDescriptor,
                                         Object tracedObject, 
                                         String tracerEncoding)
    {
    // All six probe arguments are forwarded in their original order. The adapter never inspects
    // the hash code or the encoding, so tracer selection rests entirely with the delegate.
    return fDelegate.IAgent_loadTracer(
                              probeHashCode, probeClassName, 
                              probeMethodName, probeMethodDescriptor, 
                              tracedObject, tracerEncoding);
    }
  
  @Override
  public IParameterizedMethodTracer IAgent_loadParameterizedTracer(int probeHashCode, 
                                         String probeClassName, 
                                         String probeMethodName, 
                                         String probeMethodDescriptor,
                                         Object tracedObject, 
                                         String tracerEncoding)
    {
    // The parameterized variant of the call above, forwarded the same way. It never falls back to
    // IAgent_loadTracer.
    return fDelegate.IAgent_loadParameterizedTracer(
                              probeHashCode, probeClassName, 
                              probeMethodName, probeMethodDescriptor, 
                              tracedObject, tracerEncoding);
    }
  
  @Override
  public void IAgent_noticeEvent(String probeClassName, 
                                 String probeMethodName, 
                                 String probeMethodDescriptor,
                                 String eventNoticingClass, 
                                 String eventType, 
                                 Object eventSpecificReference,
                                 String eventSpecificData, 
                                 String eventSpecificData2)
    {
    // Passes all eight event arguments through in order. Several are plain Strings, so a swapped
    // pair here would still compile but would reach the delegate as different data.
    fDelegate.IAgent_noticeEvent(
                       probeClassName, probeMethodName, 
                       probeMethodDescriptor, eventNoticingClass, 
                       eventType, eventSpecificReference, 
                       eventSpecificData, eventSpecificData2);
    }

  @Override
  public void IAgent_transformAssembly(int assemblyID, String assemblyPath)
    {
    fDelegate.IAgent_transformAssembly(assemblyID, assemblyPath);
    }

  @Override
  public byte[] IAgent_transformClass(boolean classLoaderIsAvailable,
      ClassLoader               loader,
      String                    className,
      Class                     classBeingRedefined,
      ProtectionDomain          protectionDomain,
      byte[]                    classBytes)
    {
    // Returns the delegate's array as is. The adapter never edits class bytes, so whatever the
    // delegate returns for a class it leaves alone reaches the caller unaltered.
    return fDelegate.IAgent_transformClass(
           classLoaderIsAvailable, loader, 
           className, classBeingRedefined, 
           protectionDomain, classBytes);
    }

  @Override
  public byte[] IAgent_transformMethod(IModeledClass modeledClass, 
                                IModeledMethod   modeledMethod,
                                byte[]           methodBytes,
                                Object           contextCallback)
    {
    // Method-level counterpart of IAgent_transformClass. contextCallback is passed on as a plain
    // Object, so its meaning is settled between the caller and the delegate.
    return fDelegate.IAgent_transformMethod(modeledClass, 
                                     modeledMethod, 
                                     methodBytes, 
                                     contextCallback);
    }
  
  @Override
  public boolean IAgent_isMetricShutOff(AgentMetric metric)
    {
    return fDelegate.IAgent_isMetricShutOff(metric);
    } 

  @Override
  public void IAgent_writeDebugInfo(IModuleFeedbackChannel channel)
    {
    // The caller's channel is passed through; the adapter writes nothing of its own to it.
    fDelegate.IAgent_writeDebugInfo(channel);
    }

  ///////////////////////////////////////////////////////////////////////////////////
  // SAFE MESSAGE SUPPORT
  ///////////////////////////////////////////////////////////////////////////////////
  @Override
  public void IAgent_safeReportError(String string, Throwable throwable)
    {
    // Goes through the delegate. AgentErrorReporter offers static equivalents that take a feedback
    // channel directly instead of an agent.
    fDelegate.IAgent_safeReportError(string, throwable);
    }
  
  @Override
  public void IAgent_safeReportInfo(String string, Throwable throwable)
    {
    fDelegate.IAgent_safeReportInfo(string, throwable);
    }
  
  @Override
  public void IAgent_safeReportWarning(String string, Throwable throwable)
    {
    fDelegate.IAgent_safeReportWarning(string, throwable);
    }

  @Override
  public void IAgent_addNameChangeListener(INameChangeListener listener)
    {
    // Listeners are registered on the delegate, so any agent forwarding to that same delegate sees
    // them and can remove them.
    fDelegate.IAgent_addNameChangeListener(listener);
    }
  
  @Override
  public void IAgent_removeNameChangeListener(INameChangeListener listener)
    {
    fDelegate.IAgent_removeNameChangeListener(listener);
    }

  @Override
  public void IAgent_queueEvent(TransactionComponentData traceMsg)
    {
    // The trace message is queued by the delegate; the adapter holds no queue.
    fDelegate.IAgent_queueEvent(traceMsg);
    }

  @Override
  public Object substituteResult(
    Object sampleTracedObject, Object origResult, String substituterName) 
    {
    // Lacks the IAgent_ prefix but is forwarded the same way, with its three arguments in order.
    return fDelegate.substituteResult(
                     sampleTracedObject, origResult, substituterName);
    }

  @Override
  public boolean IAgent_isLogFileAutoNamingEnabled() 
    {
    return fDelegate.IAgent_isLogFileAutoNamingEnabled();
    }

  @Override
  public boolean IAgent_isIsengardEnabled() 
    {
    // Both the enabled flag and the connection manager come from the delegate. AgentEventPublisher
    // uses the manager to queue clamp commands.
    return fDelegate.IAgent_isIsengardEnabled();
    }

  @Override
  public String IAgent_getName() 
    {
    // This is the name AgentEventPublisher.getInstance records as its event source.
    return fDelegate.IAgent_getName();
    }

  @Override
  public String [] IAgent_getHostProcessAgentTriplet() 
    {
    // The delegate's array is handed back; no copy is made here.
    return fDelegate.IAgent_getHostProcessAgentTriplet();
    } 
  
  @Override
  public IsengardServerConnectionManager IAgent_getIsengardServerConnection()
    {
    return fDelegate.IAgent_getIsengardServerConnection();
    }
  
  /*
   * NOTE: THESE METHODS ARE FOR DIAGNOSTIC USE ONLY
   */
  @Override
  public ATimeslicedValue[] debug_retrieveCurrentValues(AgentMetric attribute) 
    {
    // The diagnostic calls read and toggle state held only in the delegate. A flag set through one
    // adapter is therefore seen through any other adapter over the same delegate.
    return fDelegate.debug_retrieveCurrentValues(attribute);
    }
  
  @Override
  public boolean debug_isRetrievingValues() 
    {
    return fDelegate.debug_isRetrievingValues();
    }

  @Override
  public void debug_setRetrievingValues(boolean flip)
    {
    fDelegate.debug_setRetrievingValues(flip);
    }
  
  //////////////////////////////////////////////////////////////////// 
  // FIELDS 
  //////////////////////////////////////////////////////////////////// 
  private final IAgent fDelegate;
  /**
   * Changes only the string localizer. The delegate keeps its own references, so code inside the
   * delegate that asks itself for a localizer still gets the delegate's one, not this override.
   */
  private static final class CustomLocalizerAgent extends AgentAdapter
    {

    public CustomLocalizerAgent(IAgent delegate, IStringLocalizer localizer)
      {
      // Runs first, so the delegate is in place before the localizer is checked.
      super(delegate);
      // Rejects a null localizer, because the override below returns the field with no fallback to
      // the delegate.
      Assertion.wilyAssert(localizer != null);
      fLocalizer = localizer;
      }
    
    @Override
    public IStringLocalizer IAgent_getStringLocalizer()
      {
      // Always this wrapper's localizer; the delegate's IAgent_getStringLocalizer is never reached
      // through this object.
      return fLocalizer;
      }

    private final IStringLocalizer fLocalizer;
    }

  @Override
  public void addCrossProcessDataHelper(IPlatformCrossProcessDataHelper crossProcessDataHelper)
    {
    // Helpers are added to the delegate, so every adapter over that delegate shares them.
    fDelegate.addCrossProcessDataHelper(crossProcessDataHelper);
    }

  public IBlameStackFeatureAdministrator getBlameStackFeatureAdministrator()
    {
    // Not marked @Override, but it forwards like the interface methods. The result is entirely the
    // delegate's.
    return fDelegate.getBlameStackFeatureAdministrator();
    }
  
  public void setNewTransport(IServerConnectionManager connectionManager)
    {
    // Replaces the delegate's transport. The adapter has no connection of its own to update.
    fDelegate.setNewTransport(connectionManager);
    }

  @Override
  public void IAgent_addNegotiatedNameChangeListener(INameChangeListener listener)
    {
    // Negotiated-name listeners are kept apart from those added with IAgent_addNameChangeListener.
    // Both kinds are held by the delegate.
    fDelegate.IAgent_addNegotiatedNameChangeListener(listener);
    }

  @Override
  public void IAgent_removeNegotiatedNameChangeListener(INameChangeListener listener)
    {
    fDelegate.IAgent_removeNegotiatedNameChangeListener(listener);
    }  
  
  public void addEventListener(IEventListener eventListener) 
    {
    fDelegate.addEventListener(eventListener);
    }

  public void addConfigurationListener(IConfigurationListener responseCallback)
    {
    fDelegate.addConfigurationListener(responseCallback);
    }

  public void removeConfigurationListener(IConfigurationListener responseCallback)
    {

    }

  public boolean isTestAgent()
    {
    // Answers false without asking the delegate, so a wrapped agent always reports that it is not
    // a test agent, even if its delegate would say otherwise.
    return false;
    }

  public IGuaranteedCounter IAgent_getGuaranteedCounter()
    {
    return fDelegate.IAgent_getGuaranteedCounter();
    }

  public IThreadFactory IAgent_getAgentThreadFactory()
    {
    return fDelegate.IAgent_getAgentThreadFactory();
    }

  public IAtomicNumberFactory IAgent_getAtomicNumberFactory()
    {
    return fDelegate.IAgent_getAtomicNumberFactory();
    }

  public long getNanoTime()  
    {
    // Time comes from the delegate. Durations measured through an adapter and through the delegate
    // directly therefore use the same clock.
    return fDelegate.getNanoTime();
    } 

  public void setBoundaryDetectionTraceRecorder(TraceRecorder traceRecorder)
    {
    // The setter and the getter below both reach the delegate, so a recorder set here is also what
    // the delegate itself reports.
    fDelegate.setBoundaryDetectionTraceRecorder(traceRecorder);
    }

  public TraceRecorder getBoundaryDetectionTraceRecorder()
    {
    return fDelegate.getBoundaryDetectionTraceRecorder();
    }

  @Override
  public IMethodTracer IAgent_loadTracer(int probeHashCode, String probeClassName, String probeMethodName,
                                         String probeMethodDescriptor, Object tracedObject, String tracerEncoding,
                                         IWallClockDelegate wallClockDelegate)
    {
    // This seven-argument overload forwards to the delegate's matching overload, not to the
    // six-argument form, so wallClockDelegate always reaches the delegate.
    return fDelegate.IAgent_loadTracer(
                              probeHashCode, probeClassName, 
                              probeMethodName, probeMethodDescriptor, 
                              tracedObject, tracerEncoding, wallClockDelegate);
    }

  @Override
  public IParameterizedMethodTracer IAgent_loadParameterizedTracer(int probeHashCode, String probeClassName,
                                                                   String probeMethodName, String probeMethodDescriptor,
                                                                   Object tracedObject, String tracerEncoding,
                                                                   IWallClockDelegate wallClockDelegate)
    {
    // Parameterized counterpart of the overload above, forwarding wallClockDelegate in the same
    // way.
    return fDelegate.IAgent_loadParameterizedTracer(
                              probeHashCode, probeClassName, 
                              probeMethodName, probeMethodDescriptor, 
                              tracedObject, tracerEncoding, wallClockDelegate);
    }
  }

//@formatter:on
//CHECKSTYLE:ON

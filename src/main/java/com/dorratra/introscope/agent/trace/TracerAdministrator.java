/*
 * Turns calls from instrumented probes into method tracers. loadTracer and loadParameterizedTracer
 * first resolve a ProbeInformation through ProbeLookup. ProbeLookup was built with a
 * ProbeInformationCreator that calls back into createProbeInformation, which parses the tracer
 * encoding into tracer factories. The current IExternalTracerFactory then supplies the tracer: a
 * no-op until notifyOnPostConstructInitializationComplete swaps in InvocationDataFacotory. The
 * sustainability and intelligent-instrumentation services are volatile fields that may be set at
 * any time, and each load call reads them again. Name formatter, tracer factory and trace support
 * registration and loading are handed straight to their loaders.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper;
import com.dorratra.introscope.agent.AgentFactoryThread;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.extension.DuplicateDynamicClassException;
import com.dorratra.introscope.agent.extension.InvalidDynamicClassException;
import com.dorratra.introscope.agent.remote.IRemoteTracedObject;
import com.dorratra.introscope.agent.sustainability.ISustainabilityService;
import com.dorratra.introscope.agent.sustainability.ISustainabilityServiceTrace;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.NameUtilities;
import com.dorratra.util.classfile.NativeClassSchemaPolicy;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public final class TracerAdministrator
{
    /**
     * Set through setService; when non-null, the loadTracer and loadParameterizedTracer overloads
     * without a delegate clock start a sustainability trace and attach it to the tracer they
     * return.
     */
    private volatile ISustainabilityService fService;
    /**
     * When non-null, every tracer handed out by the load methods is linked to this helper together
     * with the probe hash code.
     */
    private volatile IIntelligentInstrumentationTracerHelper fIntelligentInstrumentationService;
    /**
     * Returned by createTracerFactories when parsing the encoding or creating a factory throws, so
     * the probe gets zero factories instead of an exception.
     */
    private static final ITracerFactory[] kTracerFactoryEmptyArray = new ITracerFactory[0];
    private static final InvocationHandler sNoOpHandler = new NoOpInvocationHandler();
    /**
     * A dynamic proxy whose every call lands in NoOpInvocationHandler and returns null; it is
     * handed back to AgentFactoryThread callers of loadTracer.
     */
    private static final IMethodTracer sNoOpMethodTracer
            = (IMethodTracer)Proxy.newProxyInstance(
                    IMethodTracer.class.getClassLoader(),
                    new Class[] {IMethodTracer.class},
                    sNoOpHandler);
    /**
     * Counterpart of sNoOpMethodTracer returned by loadParameterizedTracer to AgentFactoryThread
     * callers.
     */
    private static final IParameterizedMethodTracer sNoOpParameterizedTracer = new EmptyMethodTracer();

    private final IAgent fAgent;
    private final ProbeLookup fProbeLookup;
    private final TracerFactoryOSGiLoader fTracerFactoryOSGiLoader;
    private final NameFormatterOSGiLoader fNameFormatterOSGiLoader;
    private final TracerFactoryLoader      fTracerFactoryLoader;
    private final NameFormatterLoader      fNameFormatterLoader;
    private final TraceSupportFactoryLoader fTraceSupportFactoryLoader;
    // Agent-wide cache of parsed method signatures, keyed by method descriptor.
    private final Map fMethodDescriptorCache;
    private final ComponentTracer fComponentTracer;
    /**
     * Volatile because it starts as the no-op factory and is replaced by
     * notifyOnPostConstructInitializationComplete while probe threads may already be reading it.
     */
    private volatile IExternalTracerFactory externalTracerFactory;
    /**
     * One shared instance returned for every probe while the no-op factory is active; the load
     * methods still call setters and IMethodTracer_startTrace on it.
     */
    private static final IExternalTracer kNoOpExternalTracer
        = new NoOpExternalTracer();

    /**
     * Order matters here: the OSGi loaders run loadExtensions before addAllExtensions hands them
     * to the plain loaders, and the no-op external tracer factory is installed last so tracers can
     * be requested before post-construct initialization completes.
     */
    public TracerAdministrator(IAgent agent)
    {
        this.fAgent = agent;
        this.fComponentTracer = this.fAgent.IAgent_getComponentTracer();
        // Collections.synchronizedMap locks on the wrapper itself, so the synchronized block in
        // getClassFileMethodDescriptor and the map's own get and put share one monitor.
        this.fMethodDescriptorCache = Collections.synchronizedMap(new HashMap());
        // ProbeInformationCreator is an inner class, so when ProbeLookup asks it for probe
        // information the work is done by this instance's createProbeInformation.
        this.fProbeLookup = new ProbeLookup(new ProbeInformationCreator());
        this.fTracerFactoryLoader
            = new TracerFactoryLoader(this.fAgent);

        this.fNameFormatterLoader
            = new NameFormatterLoader(this.fAgent);
        this.fTraceSupportFactoryLoader = new TraceSupportFactoryLoader(this.fAgent);
        this.fTracerFactoryOSGiLoader = new TracerFactoryOSGiLoader(this.fAgent);
        this.fNameFormatterOSGiLoader = new NameFormatterOSGiLoader(this.fAgent);
        
        // OSGi-provided tracer factories and name formatters are discovered first, then made
        // available through the plain loaders used by registerTracer, loadNameFormatter and
        // createTracerFactories.
        this.fTracerFactoryOSGiLoader.loadExtensions();
        this.fNameFormatterOSGiLoader.loadExtensions();
        
        this.fTracerFactoryLoader.addAllExtensions(this.fTracerFactoryOSGiLoader);
        this.fNameFormatterLoader.addAllExtensions(this.fNameFormatterOSGiLoader);
        
        // Until notifyOnPostConstructInitializationComplete runs, every external tracer is
        // kNoOpExternalTracer.
        this.externalTracerFactory = new NoopExternalTracerFacotory();
    }

    private IAgent getAgent()
    {
        return this.fAgent;
    }

    private IModuleFeedbackChannel getModuleFeedback()
    {
        return this.getAgent().IAgent_getModuleFeedback();
    }

    private IStringLocalizer getStringLocalizer()
    {
        return this.getAgent().IAgent_getStringLocalizer();
    }

    /**
     * DuplicateDynamicClassException and InvalidDynamicClassException from the loader pass through
     * unchanged to the caller.
     */
    public final void registerNameFormatter(String nameFormatterName,
                                            Class nameFormatterClass,
                                            IStringLocalizer nameFormatterLocalizer)
                            throws DuplicateDynamicClassException,
                                   InvalidDynamicClassException
    {
        // register a name formatter factory
        this.fNameFormatterLoader.register(nameFormatterName,
                                           nameFormatterClass,
                                           nameFormatterLocalizer);
    }

    /**
     * Whatever the loader returns for the name is returned as is; this method adds no fallback.
     */
    public final INameFormatter loadNameFormatter(String nameFormatterName)
    {
        // try to load a name formatter
        return this.fNameFormatterLoader.loadNameFormatter(nameFormatterName);
    }

    /**
     * Returns the loader's factory, or null when creation throws any Exception; in that case a
     * localized message naming the support and then the exception itself are written to module
     * feedback at verbose level.
     */
    public final ITraceSupportFactory loadTraceSupport(String tracerSupportName, String parameters)
    {
        ITraceSupportFactory result = null;

        try
        {
            // attempt to create trace support factory
            return this.fTraceSupportFactoryLoader.createTracerSupportFactory(tracerSupportName, parameters);
        }
        catch (Exception e)
        {
            // unable to create trace support factory
            this.getModuleFeedback().verbose(this.getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Factory_Creation_Error_Message", tracerSupportName));
            this.getModuleFeedback().verbose(e);
        }
        return result;
    }

    /**
     * Same contract as loadTraceSupport, but goes through the loader's OSGi path and also passes
     * the agent.
     */
    public final ITraceSupportFactory loadTraceSupportOSGi(String tracerSupportName, String parameters)
    {
        ITraceSupportFactory result = null;

        try
        {
        	
            // attempt to create trace support factory
            return  this.fTraceSupportFactoryLoader.createTracerSupportFactoryOSGi(this.fAgent, tracerSupportName, parameters);
        }
        catch (Exception e)
        {
            // unable to create trace support factory
            this.getModuleFeedback().verbose(this.getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Factory_Creation_Error_Message", tracerSupportName));
            this.getModuleFeedback().verbose(e);
        }
        return result;
    }
    
    /**
     * Exceptions from the loader pass through to the caller; nothing is logged here.
     */
    public final void registerTracer(String tracerFactoryName,
                                     Class tracerFactoryClass,
                                     IStringLocalizer tracerFactoryLocalizer)
                            throws DuplicateDynamicClassException,
                                   InvalidDynamicClassException
    {
        // Register an tracer factory
        this.fTracerFactoryLoader.register(tracerFactoryName,
                                           tracerFactoryClass,
                                           tracerFactoryLocalizer);
    }

    /**
     * Both branches do the same work; the only difference is that a non-null fService adds a
     * sustainability trace. The returned tracer has already been started, unlike the tracers from
     * loadParameterizedTracer.
     */
    public final IMethodTracer loadTracer(int probeHashCode,
                                          String probeClassName,
                                          String probeMethodName,
                                          String probeMethodDescriptor,
                                          Object tracedObject,
                                          String tracerEncoding)
    {
        IExternalTracer externalTracer = null;
        if(this.fService != null){
        	// The sustainability trace is started before the thread check, and a null result is
        	// tolerated: the tracer is then returned without one.
        	ISustainabilityServiceTrace trace = fService.startSustainabilityTrace();
        	// Class equality, not instanceof, so only threads whose class is exactly
        	// AgentFactoryThread get the no-op tracer.
        	if (Thread.currentThread().getClass().equals(AgentFactoryThread.class))
        	{
        		// don't commit those trace, they are for agent factory thread.
        		return sNoOpMethodTracer;
        	}
        	ProbeInformation probeInfo = this.getProbeInformation(probeHashCode,
        			probeClassName,
        			probeMethodName,
        			probeMethodDescriptor,
        			tracedObject,
        			tracerEncoding);
        	externalTracer = this.getExternalTracer(probeInfo, tracedObject);
        	if(trace != null)
        		externalTracer.setSustainabilityTrace(trace);
        	if (this.fIntelligentInstrumentationService != null)
        	{
        		externalTracer.setIntelligentInstrumentationService(this.fIntelligentInstrumentationService, probeHashCode);
        	}
        	// Started only after the sustainability trace and helper are attached, so both are in
        	// place when startTrace runs.
        	externalTracer.IMethodTracer_startTrace();
        	return externalTracer;
        }else{
        	if (Thread.currentThread().getClass().equals(AgentFactoryThread.class))
        	{
        		// don't commit those trace, they are for agent factory thread.
        		return sNoOpMethodTracer;
        	}
        	ProbeInformation probeInfo = this.getProbeInformation(probeHashCode,
        			probeClassName,
        			probeMethodName,
        			probeMethodDescriptor,
        			tracedObject,
        			tracerEncoding);
        	externalTracer = this.getExternalTracer(probeInfo, tracedObject);
        	if (this.fIntelligentInstrumentationService != null)
        	{
        		externalTracer.setIntelligentInstrumentationService(this.fIntelligentInstrumentationService, probeHashCode);
        	}
        	externalTracer.IMethodTracer_startTrace();
        	return externalTracer;
        }        
    }
    
    /**
     * Variant with a caller-supplied wall clock: it never starts a sustainability trace, even when
     * fService is set, and uses the three-argument external tracer lookup, which under
     * InvocationDataFacotory builds a fresh InvocationData.
     */
    public IMethodTracer loadTracer(int probeHashCode,
			   String probeClassName,
			   String probeMethodName,
			   String probeMethodDescriptor,
			   Object tracedObject,
			   String tracerEncoding,
			   IWallClockDelegate delegateClock)
    {
        if (Thread.currentThread().getClass().equals(AgentFactoryThread.class))
        {
                // don't commit those trace, they are for agent factory thread.
                return sNoOpMethodTracer;
        }
        ProbeInformation probeInfo = this.getProbeInformation(probeHashCode,
                                                              probeClassName,
                                                              probeMethodName,
                                                              probeMethodDescriptor,
                                                              tracedObject,
                                                              tracerEncoding);
        IExternalTracer externalTracer = this.getExternalTracer(probeInfo, tracedObject, delegateClock);
        if (this.fIntelligentInstrumentationService != null)
        {
            externalTracer.setIntelligentInstrumentationService(this.fIntelligentInstrumentationService, probeHashCode);
        }
        externalTracer.IMethodTracer_startTrace();
        return externalTracer;
    }

    /**
     * Like loadTracer, except that the tracer gets room for the probe method's parameters, sized
     * from the parsed descriptor, and is returned without IMethodTracer_startTrace being called.
     */
    public IParameterizedMethodTracer loadParameterizedTracer(int probeHashCode,
            String probeClassName,
            String probeMethodName,
            String probeMethodDescriptor,
            Object tracedObject,
            String tracerEncoding)
    {
    	if(fService != null){
    		ISustainabilityServiceTrace trace = fService.startSustainabilityTrace();
    		if (Thread.currentThread().getClass().equals(AgentFactoryThread.class))
    		{
    			// don't commit those trace, they are for agent factory thread.
    			return sNoOpParameterizedTracer;
    		}
    		ProbeInformation probeInfo = this.getProbeInformation(probeHashCode,
    				probeClassName,
    				probeMethodName,
    				probeMethodDescriptor,
    				tracedObject,
    				tracerEncoding);
    		IExternalTracer externalTracer
    		= this.getExternalTracer(probeInfo, tracedObject);
    		// The descriptor is parsed through the shared cache, so each distinct descriptor is
    		// parsed once no matter how many probes use it.
    		externalTracer.allocateSpaceForParameters(this.getClassFileMethodDescriptor(probeMethodDescriptor));
    		if(trace != null)
    			externalTracer.setSustainabilityTrace(trace);
    		if (this.fIntelligentInstrumentationService != null)
    		{
    			externalTracer.setIntelligentInstrumentationService(this.fIntelligentInstrumentationService, probeHashCode);
    		}
    		return externalTracer;
    	}else{
    		if (Thread.currentThread().getClass().equals(AgentFactoryThread.class))
    		{
    			// don't commit those trace, they are for agent factory thread.
    			return sNoOpParameterizedTracer;
    		}
    		ProbeInformation probeInfo = this.getProbeInformation(probeHashCode,
    				probeClassName,
    				probeMethodName,
    				probeMethodDescriptor,
    				tracedObject,
    				tracerEncoding);
    		IExternalTracer externalTracer
    		= this.getExternalTracer(probeInfo, tracedObject);
    		externalTracer.allocateSpaceForParameters(this.getClassFileMethodDescriptor(probeMethodDescriptor));
    		if (this.fIntelligentInstrumentationService != null)
    		{
    			externalTracer.setIntelligentInstrumentationService(this.fIntelligentInstrumentationService, probeHashCode);
    		}
    		return externalTracer;
    	}   	
    }

    /**
     * Wall-clock variant of loadParameterizedTracer: no sustainability trace, three-argument
     * lookup, parameter space allocated, not started.
     */
    public IParameterizedMethodTracer loadParameterizedTracer(int probeHashCode,
			   String probeClassName,
			   String probeMethodName,
			   String probeMethodDescriptor,
			   Object tracedObject,
			   String tracerEncoding,
			   IWallClockDelegate delegateClock)
    {
        if (Thread.currentThread().getClass().equals(AgentFactoryThread.class))
        {
                // don't commit those trace, they are for agent factory thread.
                return sNoOpParameterizedTracer;
        }
        ProbeInformation probeInfo = this.getProbeInformation(probeHashCode,
                                                              probeClassName,
                                                              probeMethodName,
                                                              probeMethodDescriptor,
                                                              tracedObject,
                                                              tracerEncoding);
        IExternalTracer externalTracer
            = this.getExternalTracer(probeInfo, tracedObject, delegateClock);
        externalTracer.allocateSpaceForParameters(this.getClassFileMethodDescriptor(probeMethodDescriptor));
        if (this.fIntelligentInstrumentationService != null)
        {
            externalTracer.setIntelligentInstrumentationService(this.fIntelligentInstrumentationService, probeHashCode);
        }
        return externalTracer;
    }

    /**
     * A null traced object or an IRemoteTracedObject falls back to the probe's declared class
     * name; any other object has its name taken from the object itself through NameUtilities.
     */
    private String getRuntimeFullClassName(String probeClassName, Object tracedObject)
    {
        if ((tracedObject == null) || (tracedObject instanceof IRemoteTracedObject))
        {
            return probeClassName;
        }
        return NameUtilities.getFullClassName(tracedObject);
    }

    /**
     * ProbeLookup receives both the declared and the runtime class name along with the encoding,
     * which the creator callback needs if new probe information has to be built.
     */
    private ProbeInformation getProbeInformation(int probeHashCode,
                                                 String probeClassName,
                                                 String probeMethodName,
                                                 String probeMethodDescriptor,
                                                 Object tracedObject,
                                                 String tracerEncoding)
    {
        String runtimeFullClassName
            = this.getRuntimeFullClassName(probeClassName, tracedObject);
        return this.fProbeLookup.getProbeInformation(probeHashCode,
                                                     probeClassName,
                                                     probeMethodName,
                                                     probeMethodDescriptor,
                                                     runtimeFullClassName,
                                                     tracedObject,
                                                     tracerEncoding);
    }

    /**
     * Bundles the declared name, method, descriptor and runtime class into a ProbeIdentification,
     * gives that identity to every tracer factory it creates, and wraps both with the agent.
     */
    private ProbeInformation createProbeInformation(String probeClassName,
                                                    String probeMethodName,
                                                    String probeMethodDescriptor,
                                                    String runtimeFullClassName,
                                                    Object tracedObject,
                                                    String tracerEncoding)
    {
        ProbeIdentification identification
                = new ProbeIdentification(probeClassName,
                                          probeMethodName,
                                          probeMethodDescriptor,
                                          runtimeFullClassName);

        ITracerFactory[] tracerFactories
            = this.createTracerFactories(tracerEncoding,
                                         identification,
                                         tracedObject);

        return new ProbeInformation(this.fAgent,
                                    identification,
                                    tracerFactories);
    }

    /**
     * The encoding is a comma-separated list of alternating factory name and parameter tokens, and
     * the number of factories is half the token count. For example, "A,p1,B,p2" gives 4 tokens and
     * 2 factories, while 5 tokens also give 2 factories and the last token is ignored.
     * StringTokenizer skips empty tokens, so "A,,p1" yields 2 tokens.
     */
    private ITracerFactory[] createTracerFactories(String tracerEncoding,
                                                   ProbeIdentification identification,
                                                   Object tracedObject)
    {
        // process and return an array of tracer factories
        try
        {
            // first create the tracer factory array
            StringTokenizer tokenizer = new StringTokenizer(tracerEncoding, ",");
            Assertion.wilyAssert(tracerEncoding != null);

            // create the array of factories
            int tokenCount = tokenizer.countTokens();
            // Integer division drops an unpaired trailing token; an empty encoding gives a
            // zero-length array.
            ITracerFactory[] tracerFactories = new ITracerFactory[tokenCount / 2];

            // CREATE method name listeners also
            IMetricNameFormatListener[] tracerFactoriesListeners = null;
            // Set when at least one factory is a listener, so the cross-registration pass below
            // runs only then.
            boolean hasListeners = false;

            // process tokens to create the tracer factory array
            for (int i = 0; i < tracerFactories.length; i++)
            {
                // process one factory name/parameters pair
                String factoryClassName = tokenizer.nextToken();
                // The second token of each pair is the parameter string for the factory named by
                // the first.
                String parameters = tokenizer.nextToken();

                // allow loader to load the tracer factory
                tracerFactories[i]
                    = this.fTracerFactoryLoader.createTracerFactory(factoryClassName,
                                                                    parameters,
                                                                    identification,
                                                                    tracedObject);

                // check for metric name listener component
                if(tracerFactories [i] != null &&
                   tracerFactories [i] instanceof IMetricNameFormatListener) {
                    // set flag (in case none of the tracers is a metric name formatter)
                    hasListeners = true;

                    // allocate storage for these listeners (create on-demand)
                    if(tracerFactoriesListeners == null) {
                        // Same length as the factory array, so listener slot i lines up with
                        // factory i; slots for factories that are not listeners stay null.
                        tracerFactoriesListeners = new IMetricNameFormatListener[tokenCount / 2];
                    } // if

                    // store formatter
                    tracerFactoriesListeners [i] = (IMetricNameFormatListener)tracerFactories [i];
                } // if
            }

            // CREATE method name listener management support (tracer factories themselves *are* listeners)
            if(hasListeners) {
               // determine all the listeners
               for(int i=0;i<tracerFactoriesListeners.length;i++) {
                   // check for listener
                   if(tracerFactoriesListeners [i] != null) {
                        // register listener with every other tracer factory
                        for(int j=0;j<tracerFactories.length;j++) {
                              // Each listener factory is added to every other non-null factory.
                              // For example, with F0 and F2 as listeners and F1 not: F1 and F2
                              // receive F0, and F0 and F1 receive F2. A factory the loader
                              // returned as null neither receives nor sends listeners but stays in
                              // the returned array.
                              if(j != i && tracerFactories [j] != null) { // don't set to self
                                  tracerFactories [j].
                                      ITracerFactory_addMetricNameFormatListener(tracerFactoriesListeners [i]);
                              } // if
                          } // for
                   } // if
               } // for
            } // if

            return tracerFactories;
        } catch(Exception e) {
            // Any exception from parsing or factory creation is reported with the encoding in a
            // localized message, then as the exception itself, and is also printed to standard
            // error.
            this.getModuleFeedback().verbose(this.getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Factory_Creation_Error_Message", tracerEncoding));
            this.getModuleFeedback().verbose(e);
            e.printStackTrace();
            // The shared empty array is returned, so this probe gets no tracer factories.
            return kTracerFactoryEmptyArray;
        }
    }

    /**
     * Uses whichever factory is installed at the moment of the call: the no-op one before
     * post-construct initialization, InvocationDataFacotory after.
     */
    private IExternalTracer getExternalTracer(ProbeInformation probeInfo, Object tracedObject)
    {
        return this.externalTracerFactory.getExternalTracer(probeInfo,tracedObject);
    }

    private IExternalTracer getExternalTracer(ProbeInformation probeInfo, Object tracedObject, IWallClockDelegate delegateClock)
    {
        return this.externalTracerFactory.getExternalTracer(probeInfo,tracedObject,delegateClock);
    }

    /**
     * Double-checked lookup: a plain get first, then a second get under the map's lock before
     * parsing, so two threads missing at once parse and store the descriptor only once. An invalid
     * descriptor is reported through Assertion.wilyFail and nothing is cached; if wilyFail
     * returns, null is returned and a later call tries to parse again.
     */
    private IMethodSignature getClassFileMethodDescriptor(String probeMethodDescriptor)
    {
        IMethodSignature result
                = (IMethodSignature)this.fMethodDescriptorCache.get(probeMethodDescriptor);
        if (result == null)
        {
            synchronized (this.fMethodDescriptorCache)
            {
                result = (IMethodSignature)this.fMethodDescriptorCache.get(probeMethodDescriptor);
                if (result == null)
                {
                    try
                    {
                        result = NativeClassSchemaPolicy.getNativeClassSchemaPolicy()
                                 .getMethodSignature(probeMethodDescriptor);
                        this.fMethodDescriptorCache.put(probeMethodDescriptor, result);
                    }
                    catch (InvalidMethodDescriptorException e)
                    {
                        Assertion.wilyFail("Tracing invalid descriptor: "+probeMethodDescriptor);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Callback object for ProbeLookup; it forwards every argument unchanged to the enclosing
     * administrator's createProbeInformation.
     */
    private final class ProbeInformationCreator implements IProbeInformationCreator
    {
        public ProbeInformation IProbeInformationCreator_createProbeInformation(
                                        String probeClassName,
                                        String probeMethodName,
                                        String probeMethodDescriptor,
                                        String runtimeFullClassName,
                                        Object tracedObject, String tracerEncoding)
        {
            return TracerAdministrator
                   .this.createProbeInformation(probeClassName,
                                                probeMethodName,
                                                probeMethodDescriptor,
                                                runtimeFullClassName,
                                                tracedObject,
                                                tracerEncoding);
        }
    }

    /**
     * Backs sNoOpMethodTracer: every method called through the proxy returns null and does nothing
     * else.
     */
    private static final class NoOpInvocationHandler implements InvocationHandler
    {
        public Object invoke(Object proxy, Method method, Object[] args)
        {
            return null;
        }
    }
    
    /**
     * Volatile write; the next loadTracer or loadParameterizedTracer call without a delegate clock
     * picks it up, and null turns sustainability tracing back off.
     */
    public void setService(ISustainabilityService sustainabilityService) {
    this.fService = sustainabilityService;
	}

    /**
     * Passing null stops newly loaded tracers from being linked to a helper; tracers already
     * handed out keep what they were given.
     */
    public void setIntelligentInstrumentationService(IIntelligentInstrumentationTracerHelper service)
    {
        this.fIntelligentInstrumentationService = service;
    }

    public IIntelligentInstrumentationTracerHelper getIntelligentInstrumentationService()
    {
        return this.fIntelligentInstrumentationService;
    }
    
    /**
     * Switches every later tracer load from the shared no-op tracer to real tracers; no method in
     * this class switches back.
     */
    public void notifyOnPostConstructInitializationComplete() {
    	this.externalTracerFactory = new InvocationDataFacotory();
    }

    /**
     * Two lookups, one using the probe's own clock and one using a caller-supplied
     * IWallClockDelegate, matching the two families of load methods.
     */
    private interface IExternalTracerFactory {
    	
    	IExternalTracer getExternalTracer(ProbeInformation probeInfo, Object tracedObject);
    	IExternalTracer getExternalTracer(ProbeInformation probeInfo, Object tracedObject,IWallClockDelegate delegateClock);
    	
    }
    
    /**
     * Ignores all arguments and returns the shared kNoOpExternalTracer for both lookups.
     */
    private class NoopExternalTracerFacotory implements IExternalTracerFactory{

		public IExternalTracer getExternalTracer(ProbeInformation probeInfo,
				Object tracedObject) {
			return TracerAdministrator.kNoOpExternalTracer;
		}

		public IExternalTracer getExternalTracer(ProbeInformation probeInfo,
				Object tracedObject, IWallClockDelegate delegateClock) {
			return TracerAdministrator.kNoOpExternalTracer;
		}
    	
    }
    
    /**
     * Real tracer source. The two-argument lookup asks the ProbeInformation for its tracer,
     * passing the agent and the component tracer's old-mode flag. The clock lookup always builds a
     * new InvocationData.
     */
    private class InvocationDataFacotory implements IExternalTracerFactory{

		public IExternalTracer getExternalTracer(ProbeInformation probeInfo,
				Object tracedObject) {
	        return probeInfo.getExternalTracer(TracerAdministrator
	                .this.getAgent(),
	                tracedObject,
	                TracerAdministrator.this.fComponentTracer.isAgentOldMode());
		}

		public IExternalTracer getExternalTracer(ProbeInformation probeInfo,
				Object tracedObject, IWallClockDelegate delegateClock) {
			
	        // Built with the caller's delegate clock and false for the constructor's boolean flag;
	        // the tracer is then marked as containing no frontend tracer.
	        InvocationData result
	            = new InvocationData(TracerAdministrator.this.getAgent(),
	                                 probeInfo,
	                                 tracedObject,
	                                 false,
	                                 delegateClock);
	        result.setContainsFrontendTracer(false);
	        // The component tracer is fetched from the agent again here instead of using
	        // fComponentTracer, and the probe's sandwich flag is passed along with old mode.
	        result.initializeForTransactionElements(TracerAdministrator.this.getAgent().IAgent_getComponentTracer().isAgentOldMode(),
	                                                probeInfo.hasSandwich());

	        return result;
		}
    	
    }

}

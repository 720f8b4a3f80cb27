/*
 * Traces servlet request handling one thread at a time. At the start of a traced call it registers
 * itself as the parameter callback and, when app naming is on, starts a frontend metric named from
 * the application name and a normalized URL; the finish call closes that metric and clears the
 * per-thread tracing flags. URL normalization uses a shared rule container built from the
 * introscope.agent.urlgroup properties, which a configuration listener rebuilds when those
 * properties change. Per-thread state lives in three ThreadLocals: an external disable flag, an
 * in-progress flag and a call-depth counter that limits nested traces when deep tracing is off.
 * Static failure counters stop retrying naming, grouping or URL lookup after 100 consecutive
 * errors, and initializeParameterLoader registers the hot properties that tell the shared
 * LoaderContext which headers, parameters, attributes and user-id source to capture.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.servlet.LoaderContext;
import com.dorratra.introscope.agent.trace.servlet.RequestWrapper;
import com.dorratra.introscope.agent.trace.servlet.ServletContextWrapper;
import com.dorratra.introscope.agent.trace.servlet.ServletObjectFactory;
import com.dorratra.introscope.agent.trace.servlet.ServletParameterLoader;
import com.dorratra.introscope.agent.trace.servlet.ServletWrapper;
import com.dorratra.introscope.agent.trace.servlet.SessionWrapper;
import com.dorratra.introscope.agent.urlgroup.URLComponents;
import com.dorratra.introscope.agent.urlgroup.URLGroupRuleContainer;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationPropertySet;
import com.dorratra.util.properties.hot.StringSetConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class HttpServletTracer extends FrontendTracer implements
        IInvocationDataParameterCallback {

    /**
     * Feedback module under which the configuration properties registered by
     * initializeParameterLoader report.
     */
    private static final Module kModule = new Module("HttpServletTracer");

    /** The loader context for this tracer. */
    protected static final String kHttpServletTracerLoaderContext = "HttpServletTracer";

    /**
     * When false, start and finish skip the frontend metric entirely and getComponentName falls
     * back to the parameterized name; the constructor sets it from introscope.agent.blame.type.
     */
    private boolean fDoAppNaming;
    /**
     * Encoding applied to the request before grouping rules read its parameters; null leaves the
     * request's encoding untouched.
     */
    private String fCharEncoding;
    /**
     * Shared by all instances and overwritten by each constructor; the static listener logs
     * through it and the parameter loader receives it.
     */
    private static IAgent fAgent;
    
    /**
     * When false, nested traced calls on the same thread deeper than traceDeepCount are not
     * traced.
     */
    private boolean traceDeepCalls;
    
    /**
     * Maximum nesting depth traced when deep tracing is off; the constructor keeps it positive.
     */
    private int traceDeepCount;

    /**
     * Each string-set property's set override pushes the configured names as an array into
     * LoaderContext under the HttpServletTracer context, so a changed value replaces the whole
     * captured list rather than adding to it.
     */
    public static void initializeParameterLoader(IAgent agent) {
        IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
        IStringLocalizer localizer = agent.IAgent_getStringLocalizer();
        ConfigurationManager cm = agent.IAgent_getConfigurationManager();
        
        ConfigurationProperty charEncoding = 
            new ConfigurationProperty("introscope.agent.charEncoding", null, null, null, false, true, feedback, kModule, localizer);
        cm.add(charEncoding);
        // Passes the encoding's current value, which may be null, to the loader context.
        LoaderContext.setCharEncoding(feedback, kHttpServletTracerLoaderContext, (String) charEncoding.getValue());

        cm.add(new StringSetConfigurationProperty("introscope.agent.transactiontracer.parameter.httprequest.headers",
                new HashSet(), "Hot_Property_Configuration_Property", null, true,
                true, feedback, kModule, localizer) {
            public final void set(Object value) {
                LoaderContext.setLoadHeaderParams(getFeedback(),
                        kHttpServletTracerLoaderContext,
                        (String[]) ((Set) value).toArray(new String[0]));
            }
        });
        cm.add(new StringSetConfigurationProperty("introscope.agent.transactiontracer.parameter.httprequest.parameters",
                new HashSet(), "Hot_Property_Configuration_Property", null, true,
                true, feedback, kModule, localizer) {
            public final void set(Object value) {
                LoaderContext
                        .setLoadRequestParams(
                                getFeedback(),
                                kHttpServletTracerLoaderContext,
                                (String[]) ((Set) value).toArray(new String[0]));
            }
        });
        cm.add(new StringSetConfigurationProperty("introscope.agent.transactiontracer.parameter.httprequest.attributes",
                new HashSet(), "Hot_Property_Configuration_Property", null, true,
                true, feedback, kModule, localizer) {
            public final void set(Object value) {
                LoaderContext.setLoadRequestAttributes(getFeedback(),
                        kHttpServletTracerLoaderContext,
                        (String[]) ((Set) value).toArray(new String[0]));
            }
        });
        cm
                .add(new StringSetConfigurationProperty("introscope.agent.transactiontracer.parameter.httpsession.attributes",
                        new HashSet(), "Hot_Property_Configuration_Property",
                        null, true, true, feedback, kModule, localizer) {
                    public final void set(Object value) {
                        LoaderContext.setLoadSessionAttributes(getFeedback(),
                                kHttpServletTracerLoaderContext,
                                (String[]) ((Set) value).toArray(new String[0]));
                    }
                });

        // The user-id method and key live in one set so that set() reads both current values and
        // hands them to LoaderContext as a pair, whichever of the two changed.
        ConfigurationPropertySet userIdMethodKeySet = new ConfigurationPropertySet() {
            public final void set() {
                LoaderContext.setLoadUserId(feedback,
                        kHttpServletTracerLoaderContext,
                        (String) getConfigurationProperty(
                                "introscope.agent.transactiontracer.userid.method")
                                .getValue(),
                        (String) getConfigurationProperty(
                                "introscope.agent.transactiontracer.userid.key")
                                .getValue());
            }
        };
        userIdMethodKeySet.add(new ConfigurationProperty(
                "introscope.agent.transactiontracer.userid.method", null,
                "Hot_Property_Configuration_Property", null, true, true, feedback,
                kModule, localizer));
        userIdMethodKeySet.add(new ConfigurationProperty(
                "introscope.agent.transactiontracer.userid.key", null,
                "Hot_Property_Configuration_Property", null, true, true, feedback,
                kModule, localizer));
        cm.add(userIdMethodKeySet, true);
    }

    /**
     * Creates a new HttpServletTracer from the configuration settings contained in
     * parameters and sampleTracedObject.
     * 
     * @param agent
     *                The Agent interface.
     * @param parameters
     *                The property set containing the tracer attributes.
     * @param probe
     *                The ProbeIdentification for the tracer.
     * @param sampleTracedObject
     *                The traced object.
     */
    public HttpServletTracer(IAgent agent, AttributeListing parameters,
            ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);

        // fProps is static and is the baseline the URL listener compares the next configuration
        // against.
        fAgent = agent;
        fProps = agent.IAgent_getIndexedProperties();
        // App naming defaults to on; a blame.type property keeps it on only for the value
        // boundary, and any failure while reading properties turns it off.
        fDoAppNaming = true;
        try {
            String blameType = agent.IAgent_getIndexedProperties().getProperty(
                    "introscope.agent.blame.type");
            if (blameType != null) {
                fDoAppNaming = blameType.equals("boundary");
            }
            fCharEncoding = agent.IAgent_getIndexedProperties().getProperty(
                    "introscope.agent.charEncoding");
        } catch (Exception e) {
            getModuleFeedback().debug(e);
            fDoAppNaming = false;
        }

        // Each construction registers a new listener with the agent and replaces the static
        // reference to the previous one.
        sConfigListener = new URLConfigurationListener(agent.IAgent_getModuleFeedback());
        agent.addConfigurationListener(sConfigListener);

        // This unsynchronized check skips the class lock on later constructions;
        // initializeURLGroups checks the flag again under the lock.
        if (!sUrlGroupsInitialized) {
            initializeURLGroups(agent);
            sUrlGroupsInitialized = true;
        }
        
        // A configured count of zero or less falls back to kDefaultTraceDeepCount, which is 5.
        traceDeepCalls = getIndexedProperties().getBooleanProperty("introscope.agent.HttpServletTracer.traceDeepCalls", true);
        traceDeepCount = getIndexedProperties().getIntProperty("introscope.agent.HttpServletTracer.traceDeepCount", kDefaultTraceDeepCount);
        if (traceDeepCount <= 0) {
        		// fall back to the default for non-positive values
        		traceDeepCount = kDefaultTraceDeepCount; 
        }
        
    }
    
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }
      
    /** @see ITracer_startTrace(int,InvocationData) */
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        // A thread-level disable set by disableDownstreamServletTracing suppresses the trace
        // before any state, including the depth counter, is touched.
        if (isDisabled()) {
        	return;
        }

    	final Object invocationObject = data.getInvocationObject();
    	// A missing invocation object or a class listed in getClassesToSkip marks the call
    	// skipped, and finish checks that mark so it leaves the counters and flags alone.
    	if (invocationObject == null || getClassesToSkip().contains(invocationObject.getClass().getName())) {
    		// nothing to trace, mark the class as skipped
    		setSkippedClass();
    		return;
    	}
    	
    	// With traceDeepCount 5, nested calls at depths 1 to 5 are traced and a sixth raises the
    	// depth to 6 and returns here. Its finish decrements to 5 and returns because 5 >= 5,
    	// while the fifth call's finish decrements to 4 and proceeds, so the counter stays
    	// balanced.
    	if (!traceDeepCalls) {
    		// increment # of method calls being traced, return if deep tracing not wanted and # of calls exceeds the max allowed 
    		incrementStackDepth();
    		if (getStackDepthValue() > traceDeepCount) {
    			return;
    		}
    	}

    	// Both flags are set before the metric starts, even when app naming is off, and finish
    	// clears them in its finally block.
    	setServletTracingInProgress();
    	getComponentTracer().setInURLTracingContext();
        // Registers this tracer so IInvocationDataParameterCallback_addParameters is called back
        // with this invocation's data.
        data.setParameterCallback(this);

        // Create a frontend (URL) metric as well as a parent
        // blame (App) metric
        if (fDoAppNaming) {
            // The name is stored on the data at the tracer index so finish closes the metric under
            // the same name without rebuilding it.
            String component = getComponentName(data);
        	data.setComponentNameAt(component, tracerIndex);
            doStartFrontendTrace(tracerIndex, data, component);
        }
    }

    /** @see ITracer_finishTrace(int,InvocationData) */
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
    	// Skipped calls were never counted in start, so they return here before the depth counter
    	// is decremented.
    	if (isDisabled() || isSkippedClass()) {
    		return;
    	}
    	
    	if (!traceDeepCalls) {
    		// decrement # of method calls being traced, return if deep tracing not wanted and # of calls still exceeds the max allowed 
    		decrementStackDepth();
    		if (getStackDepthValue() >= traceDeepCount) {
    			return;
    		}
    	}

        // The finally block resets the URL tracing context and the in-progress flag even if
        // finishing the metric throws.
        try {
        	if (fDoAppNaming) {
        		String component = data.getComponentNameAt(tracerIndex);
        		doFinishFrontendTrace(tracerIndex, data, component);
        	}
        } finally {
        	getComponentTracer().clearInURLTracingContext();
        	clearServletTracingInProgress();
        }
    }

    protected void setServletTracingInProgress() {
    	servletTracingInProgress.set(Boolean.TRUE);
    }
    
    protected void clearServletTracingInProgress() {
    	servletTracingInProgress.set(Boolean.FALSE);
    }
    
    protected boolean isServletTracingInProgress() {
    	return ((Boolean) servletTracingInProgress.get()).booleanValue();
    }
    
    /**
     * Per-thread flag that stays false until a start on that thread sets it.
     */
    private static final ThreadLocal servletTracingInProgress = new ThreadLocal() {
    	protected Object initialValue() {
    		return Boolean.FALSE;
    	}
    };
    
    /**
     * Counts consecutive failures across all instances; a success resets it to zero, and reaching
     * 100 sets sHaveGivenUpGettingCompName, which nothing in this class clears, so every later
     * call uses the parameterized name.
     */
    private static int sCompNameErrorCount = 0;
    private static final int sCompNameConsecutiveErrorThreshold = 100;
    private static boolean sHaveGivenUpGettingCompName = false;
    /**
     * Overridden version of the component name generator that builds
     * the name from the application name and the (possibly grouped) URL.
     */
    protected String getComponentName(InvocationData data) {
        String result = null;

        // only generate the component name if app naming is on
        if (fDoAppNaming && !sHaveGivenUpGettingCompName && data.getInvocationParameterCount() > 0) {
            
            // The first invocation parameter is taken as the request. For example, application
            // shop and normalized URL /cart give Frontends|Apps|shop|URLs|/cart.
            Object request = data.getInvocationParameterAsObject(0);
            if (request != null) {

                try {
                	ServletObjectFactory objectFactory = ServletObjectFactory.getServletObjectFactory(request);
                    RequestWrapper requestWrapper = objectFactory.getRequestWrapper(request);
                    // The URL is normalized before the application name is read; a failure in
                    // either step makes the whole name fall back to the parameterized form.
                    String url = getNormalizedURL(data, requestWrapper);
                    
                    ServletWrapper servletWrapper = objectFactory.getServletWrapper(data.getInvocationObject());
                    String appName = getServletContextName(servletWrapper, requestWrapper);
                    StringBuffer sb = new StringBuffer();
                    sb.append("Frontends|Apps|");
                    sb.append(appName);
                    sb.append(kURLsNodeString);
                    sb.append(url);
                    result = sb.toString();
                    sCompNameErrorCount = 0;
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable t) {
                	// Logging itself is guarded so that a failing feedback channel cannot turn a
                	// naming error into a thrown one.
                	try {
	                    getModuleFeedback().error("An error occurred while formatting servlet metrics: " + t);
	                    getModuleFeedback().verbose(t);
                	} catch (ThreadDeath td) {
                		throw td;
                	} catch (Throwable t1) {
                		;
                	}
                    sCompNameErrorCount++;
                    if (sCompNameErrorCount >= sCompNameConsecutiveErrorThreshold) {
                        sHaveGivenUpGettingCompName = true;
                    }
                }
            }
        }
        
        // if app naming is off or an exception occured, use the default value 
        if (result == null) {
            // IMPORTANT -- just call the superclass code to get the
            // parameterized name
            result = formatParameterizedName(data);
        }
        
        // Interned so that equal component names share one String instance.
        return result.intern();
    }


    /**
     * Provides the hooking mechanism to turn off servlet tracing on the
     * current thread, e.g. for tracers that don't want to interfere with
     * normal servlet tracing.
     */
    public static void disableDownstreamServletTracing() {
        disabledIfSet.set(Boolean.TRUE);
    }

    public static void enableDownstreamServletTracing() {
        disabledIfSet.set(Boolean.FALSE);
    }

    /**
     * Reads the current thread's flag; a thread that never called the static setters sees false.
     */
    protected boolean isDisabled() {
    	Boolean disabledVal = (Boolean)disabledIfSet.get();
        return disabledVal.booleanValue();
    } 
        
    /** This var allows other tracers to disable HttpServletTracer */
    private static ThreadLocal disabledIfSet = new ThreadLocal() {
        public Object initialValue() {
        	return Boolean.FALSE;
        }
    };
    
    /**
     * Mutable so the per-thread depth counter can change in place without calling ThreadLocal.set
     * again.
     */
    public static final class MutableInteger {
    	private int i;
    	public MutableInteger(int initValue) {
    		this.i = initValue;
    	}
    	public void inc() {
    		i++;
    	}
    	public void dec() {
    		i--;
    	}
    	public int getValue() {
    		return this.i;
    	}
    	public void clear() {
    		i = 0;
    	}
    }
    
    /**
     * Increment the number of times traceable calls are being made to the HttpServletTracer. 
     * This allows the agent to count deep methods called by the HttpServletTracer(s).  
     * 
     */
    public static void incrementStackDepth() {
    	// Each thread has its own counter, so the depth counts only nested calls on that thread.
    	MutableInteger stackDepthValue = (MutableInteger)stackDepth.get();
    	stackDepthValue.inc();
    }
    
    /**
     * Decrement the number of times traceable calls are being made to the HttpServletTracer. 
     * This allows the agent to count deep methods called by the HttpServletTracer(s).  
     * 
     */
    public static void decrementStackDepth() {
    	MutableInteger stackDepthValue = (MutableInteger)stackDepth.get();
    	stackDepthValue.dec();
    }
    
    /**
     * Return the iteration of traceable calls to the HttpServletTracer(s).
     * This allows the agent to count deep methods called by the HttpServletTracer(s).  
     * 
     */
    public static int getStackDepthValue() {
    	MutableInteger stackDepthValue = (MutableInteger)stackDepth.get();
    	return stackDepthValue.getValue();
    }

    
    /** This is to track nested method calls made to the HttpServletTracer */
    private static ThreadLocal stackDepth = new ThreadLocal() {
        public Object initialValue() {
        	return new MutableInteger(0);
        }
    };
    
    
    /** URL Group data */
    static final String kServletContextInterfaceName = "javax.servlet.ServletContext";
    static final String kServletInterfaceName = "javax.servlet.Servlet";

    private static final String kURLsNodeString = "|URLs|";
    
    /**
     * Group rules come from introscope.agent.urlgroup.keys, a comma-separated list, and for each
     * key k from introscope.agent.urlgroup.group.k.pathprefix and its .format partner.
     */
    private static final String kURLGroupPrefix = "introscope.agent.urlgroup";
    private static final String kURLGroupKeysKey = kURLGroupPrefix + ".keys";
    private static final String kURLGroupKeyPrefix = kURLGroupPrefix + ".group.";
    private static final String kURLGroupPathPrefixSuffix = ".pathprefix";
    private static final String kURLGroupFormatSuffix = ".format";
    
    private static final String kCharEncodingPropKey = "introscope.agent.charEncoding";
    
    protected static final String kTraceParamKey = "introscope.agent.HttpServletTracer.transactionTraceParameters";
    private static final String kNormalizedURLKey = "introscope.agent.HttpServletTracer.normalizedURL";
    
    private static final String kTraceDeepCalls = "introscope.agent.HttpServletTracer.traceDeepCalls";
    private static final String kTraceDeepCount = "introscope.agent.HttpServletTracer.traceDeepCount";

    private static final int kDefaultTraceDeepCount = 5;  
    
   /*
    * URL grouping properties are hot-applied
    */
    
    private static IndexedProperties fProps;
    /**
     * Volatile so that a container rebuilt by the listener is seen by request threads without
     * locking; null or empty means no grouping.
     */
    private static volatile boolean sUrlGroupsInitialized = false;
    private static volatile URLGroupRuleContainer sRuleContainer = null;
    
    
    private static URLConfigurationListener sConfigListener;
    
    private static class URLConfigurationListener implements IConfigurationListener {
    	private IModuleFeedbackChannel feedback;
    	private URLConfigurationListener(IModuleFeedbackChannel feedback) {
    		this.feedback = feedback;
    	}
    	
		/**
		 * checkForChange walks only the names of its first argument, so it runs in both directions
		 * to catch url-group keys that were added as well as removed; any difference forces a full
		 * rebuild.
		 */
		public void onChange(IndexedProperties props) {
			// re-init if new joiner has key:val that doesn't exist in or match old props
			if (checkForChange(fProps, props)) {
				initializeURLGroups(props, feedback, true);				
			} else if (checkForChange(props, fProps)) {
				// ..or if old props have a key:val that doesn't exist in or match new props
				initializeURLGroups(props, feedback, true);				
			}
			// update 
			fProps = props;
		}

		/*
		 * Has PropName:PropValue been added or modified between props1 and props2?  If so, return true.
		 */
		private boolean checkForChange(IndexedProperties props1, IndexedProperties props2) {
			// Matches any key that contains the prefix anywhere, not only at its start; a null
			// value on both sides counts as no change.
			for (Enumeration names = props1.propertyNames(); names.hasMoreElements();) {
				String key = (String)names.nextElement();
				if (key.indexOf(kURLGroupPrefix) >= 0) {
					String key1Value = props1.getTrimmedProperty(key);
					String key2Value = props2.getTrimmedProperty(key);
					if (key1Value != null) {
						if (!key1Value.equals(key2Value)) {
							fAgent.IAgent_getModuleFeedback().info("Url grouping: properties have changed, groups will be re-initialized");
							return true;
						}
					} else if (key2Value != null) {
						fAgent.IAgent_getModuleFeedback().info("Url grouping: properties have changed, groups will be re-initialized");
						return true;
					}
				}	
			}
			return false;
		}
    }
    
    private static void initializeURLGroups(IAgent agent) {
    	initializeURLGroups(agent.IAgent_getIndexedProperties(), agent.IAgent_getModuleFeedback());
    }
    

    private static synchronized void initializeURLGroups(IndexedProperties props, IModuleFeedbackChannel feedback) {
    	initializeURLGroups(props, feedback, false);
    }
    
    /**
     * Synchronized on the class so rebuilds from the constructor and from the listener don't
     * interleave; without force, any call after the first load returns at once.
     */
    private static synchronized void initializeURLGroups(IndexedProperties props, IModuleFeedbackChannel feedback, boolean force) {
		if (!force && sUrlGroupsInitialized) {
			return;
		}

		try {
            // A fresh container is filled and then published in one assignment, so readers never
            // see a partly built rule set; if an exception is thrown, the previous container stays
            // in place.
            URLGroupRuleContainer container = new URLGroupRuleContainer();
            String currentKey;
            
            String keys = props.getProperty(kURLGroupKeysKey);
            // With no keys, or an empty keys value, sRuleContainer is cleared, so rules from an
            // earlier load are dropped.
            if (keys != null && keys.length() > 0) {
                // Tokens are split on commas only and are not trimmed. With keys a,b, the loop
                // reads the pathprefix and format for a, then for b; a key missing either value is
                // logged and skipped while the others still load.
                StringTokenizer strtok = new StringTokenizer(keys, ",", false);
                while (strtok.hasMoreTokens()) {
                    currentKey = strtok.nextToken(); 
                    
                    String propPrefix = kURLGroupKeyPrefix + currentKey;
                    String prefixPropKey = propPrefix + kURLGroupPathPrefixSuffix;
                    String formatPropKey = propPrefix + kURLGroupFormatSuffix;

                    String currentPathPrefix = props.getProperty(prefixPropKey);
                    String currentFormat = null;
                    if (currentPathPrefix != null && currentPathPrefix.length() > 0) {
                         currentFormat = props.getProperty(formatPropKey);
                        if (currentFormat == null || currentFormat.length() <= 0) {
                            feedback.warn("Mis-configured agent properties: " + prefixPropKey + " has value " + currentPathPrefix + ", " + formatPropKey + " has value " + currentFormat + " (both must be non-null and non-empty)");
                        } else {
                            container.add(currentPathPrefix, currentFormat);
                        }
                    } else {
                        feedback.warn("Mis-configured agent properties: " + prefixPropKey + " has value " + currentPathPrefix + " -- it must be non-null and non-empty");
                    }
                }
                
                sRuleContainer = container;
            } else {
                sRuleContainer = null;
            }
        } catch (Exception e) {
        	try {
	            feedback.error("HttpServletTracer: Could not initialize URL groupings");
	            feedback.verbose(e);
        	} catch (ThreadDeath td) {
        		throw td;
        	} catch (Throwable t) {
        		;
        	}
        }
        
        // Set even after a failure, so the constructor won't retry; only a forced rebuild from the
        // listener loads the groups again.
        sUrlGroupsInitialized = true;
	}
    
    
    /**
     * The result is cached on the invocation data under kNormalizedURLKey, so metric naming and
     * parameter capture compute it once per invocation.
     */
    private String getNormalizedURL(InvocationData data, RequestWrapper rw) {
    	
    	String result = (String) data.get(kNormalizedURLKey);
    	if (result == null) {
    		if (!sHaveGivenUpGettingComponents) {
    			if (sRuleContainer != null && sRuleContainer.size() != 0) {
    				// then we have URL groups to check
    				try {
    				    // The encoding is set before the parameter map is read, since the servlet
    				    // API applies it only to parameters not yet parsed.
    				    if (fCharEncoding != null) {
		                    rw.setCharacterEncoding(fCharEncoding);
		                }
		                Map parameterMap = Collections.EMPTY_MAP;
		                // The parameter map is fetched only when some rule uses query parameters,
		                // so requests are not parsed for parameters otherwise.
		                if (sRuleContainer.hasQueryParams()) {
		                    parameterMap = rw.getParameterMap();
		                }
		                
    			    	URLComponents comps = new URLComponents(
    			    										rw.getProtocol(), 
    			    										rw.getServerName(), 
    			    										rw.getServerPort(), 
                                                            rw.getRequestURI(),
                                                            parameterMap);

                        sNormalizationErrorCount = 0;
                        sHaveGivenUpGettingComponents = false;

                        // The first matching rule's formatted result is used; with no match the
                        // raw request URI is used instead.
                        result = sRuleContainer.matchFirstRule(comps);
    			    	
    			    	if (result == null) {
    			    		// no URL group was a match, just use the request URI
    			    		result = getURL(rw);
    			    	}
    				} catch (Exception e) {
                        // After 100 consecutive grouping failures, every later call skips the
                        // rules and uses the request URI.
                        sNormalizationErrorCount++;
                        if (sNormalizationErrorCount >= sConsecutiveErrorThreshold) {
                            sHaveGivenUpGettingComponents = true;
                        }
    				    result = getURL(rw);
    				}
    			} else {
    				// no URL groups in play, just use the request URI
    				result = getURL(rw);
    			}
    		} else {
    			// too many errors while grouping, just use the request URI
    			result = getURL(rw);
    		}
    		// The cached value keeps any colons, and the replacement below runs on every call; for
    		// example, /a:b is returned as /a%b.
    		data.put(kNormalizedURLKey, result);
    	}
    	
    	// convert ':' (colon) character into the better '%'
    	return result.replace(':', '%');
    }

    private static int sNormalizationErrorCount = 0;
    private static final int sConsecutiveErrorThreshold = 100;
    private static boolean sHaveGivenUpGettingComponents = false;

    /**
     * 
     * @see com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback#IInvocationDataParameterCallback_addParameters(InvocationData, Map) 
     */
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters) {
        // Runs only when the invocation had parameters. The loader fills the map from the request,
        // then the normalized URL is added under Normalized URL, reusing the value cached while
        // the metric name was built.
        int count = data.getInvocationParameterCount();
        if (count > 0) {
        	ServletParameterLoader loader = new ServletParameterLoader(fAgent, getModuleFeedback(), kHttpServletTracerLoaderContext, parameters);
            try {
                loader.executeSafe(data);
                
                // Add the normalized URL, which is also used in the metric name
                Object request = data.getInvocationParameterAsObject(0);
                if (request != null) {
                    
                    ServletObjectFactory objectFactory = ServletObjectFactory.getServletObjectFactory(request);
                    RequestWrapper rw = objectFactory.getRequestWrapper(request);
                    
                    String normalizedURL = getNormalizedURL(data, rw);
                    if (normalizedURL != null) {
                        parameters.put("Normalized URL", normalizedURL);
                    }
                }
            } catch (Throwable t) {
                // Any failure is logged with a localized message, and whatever the loader already
                // put in the map stays there.
                getModuleFeedback().error(getStringLocalizer()
                        .IStringLocalizer_getLocalizedString("Agent_Transaction_Trace_Servlet_Class_Error"));
                getModuleFeedback().verbose(t);
            }
        }
	}
    
    /**
     * An empty application name becomes rootContext, a null passes through unchanged, and a thrown
     * error gives UnknownApp.
     */
    private String getServletContextName(ServletWrapper servlet, RequestWrapper request) {
        try {
            String result = null;
            result = request.getApplicationNameFromServlet(servlet);
            if (result!=null && result.equals("")) {
                result = "rootContext";
            }
            return result;
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
        	try {
                getModuleFeedback().verbose(t);
                getModuleFeedback().error("An error occurred getting the application name: " + t);
        	} catch (ThreadDeath td) {
        		throw td;
        	} catch (Throwable thr) {
        		;
        	}
        }
        return "UnknownApp";
    }
    
    /**
     * Uses the same consecutive-failure scheme as the other counters: 100 errors in a row make
     * getURL return UnknownURL from then on.
     */
    private static int sGetURLErrorCount = 0;
    private static final int sGetURLConsecutiveErrorThreshold = 100;
    private static boolean sHaveGivenUpGettingURL = false;

    /**
     * Returns the raw request URI, or UnknownURL after a failure or once lookup has been given up.
     */
    private String getURL(RequestWrapper request) {
        String result = "UnknownURL";
        
        if (!sHaveGivenUpGettingURL) {
            try {
                result = request.getRequestURI();
                sGetURLErrorCount = 0;
                sHaveGivenUpGettingURL = false;
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                sGetURLErrorCount++;
                if (sGetURLErrorCount >= sGetURLConsecutiveErrorThreshold) {
                    sHaveGivenUpGettingURL = true;
                }

                getModuleFeedback().verbose(t);
            }
        }
        
        return result;
    }

    static void debug_clearUserIDAccessor() {
    }

    /* Returns the servlet context of the request's existing session, or null if there is no session */
    static ServletContextWrapper getServletContext(RequestWrapper request) throws SecurityException,
			IllegalArgumentException, ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException,
			InvocationTargetException {
        // Passing false asks only for an existing session, so without one the method returns null
        // instead of a context.
        SessionWrapper session = request.getSession(false);
        if (session != null) {
            return session.getServletContext();
        } else {
            return null;
        }

	}
}

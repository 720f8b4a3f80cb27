package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.MetricPathUtils;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.IEnhancedInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.servlet.IServletRequestHelper;
import com.dorratra.introscope.agent.trace.servlet.LoaderContext;
import com.dorratra.introscope.agent.trace.servlet.ServletHelperFactory;
import com.dorratra.introscope.agent.urlgroup.URLComponents;
import com.dorratra.introscope.agent.urlgroup.URLGroupRuleContainer;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.adt.LazyMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationPropertySet;
import com.dorratra.util.properties.hot.StringListConfigurationProperty;
import com.dorratra.util.properties.hot.StringSetConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Frontend tracer that reports metrics captured from the servlet request passed to the traced method.
 * <p/>
 * Request parameters are fetched lazily through HttpServletLazyMap when a Transaction Tracer asks for them. The tracer also uses them
 * to build the component name and blame key.
 * <p/>
 */
public class HttpServletTracer extends FrontendTracer implements IEnhancedInvocationDataParameterCallback {
	/**
	 * Sentinel object; it is not referenced in this class.
	 */
	private static final Object kNoBizTrx = new Object();

	public static final class TraceLogConfigurationProperty extends StringSetConfigurationProperty {
			private TraceLogConfigurationProperty(String propertyName, String stringLocalizerKey, IModuleFeedbackChannel auxFeedback, Module module, IStringLocalizer stringLocalizer, IAgent agent) {
				super(propertyName, stringLocalizerKey, auxFeedback, module, stringLocalizer);
			}
		
			/**
			 * The configured value is ignored. Each change only refreshes fIsDebugEnabled from the
			 * agent's trace setting, and the flag stays unchanged when no agent is available.
			 */
			public final void set(Object value)
			{
				try {
					fIsDebugEnabled = AgentShim.getAgent().IAgent_getModuleFeedback().isTraceEnabled();
				} catch (AgentNotAvailableException e) {
					//expected
				}
			}
		}

	private static final Module kModule = new Module("HttpServletTracerHC");

	protected static final String kHttpServletTracerLoaderContext = "HttpServletTracerHC";

	/**
	 * Whether to default the component name by application name. Determined by agent property <code>introscope.agent.blame.type</code>.
	 */
	private boolean fDoAppNaming;

	/**
	 * User specified characters set to be used to parse the request parameter. Determined by agent property
	 * <code>introscope.agent.charEncoding</code>
	 */
	private String fCharEncoding;

	/**
	 * Agent reference used by the URL configuration listener for logging.
	 */
	private static IAgent fAgent;

	/**
	 * Whether nested servlet calls are traced; if not, only calls up to traceDeepCount levels deep are traced.
	 */
	private boolean traceDeepCalls;
	
	private int traceDeepCount;

	static volatile List sSyntheticHeaderParameterNames;

	static volatile String sSyntheticUserParameterName;

	static volatile String sSyntheticNodeName;

	static volatile String sNonSyntheticNodeName;

	static final String kServletContextInterfaceName = "javax.servlet.ServletContext";

	static final String kServletInterfaceName = "javax.servlet.Servlet";

	private static final String kLogConfigPropertyName = "log4j.logger.IntroscopeAgent";

	static volatile boolean fIsDebugEnabled = false;

	private static final String kURLsNodeString = "|URLs|";

	private static final String kURLGroupPrefix = "introscope.agent.urlgroup";

	private static final String kURLGroupKeysKey = kURLGroupPrefix + ".keys";

	private static final String kURLGroupKeyPrefix = kURLGroupPrefix + ".group.";

	private static final String kURLGroupPathPrefixSuffix = ".pathprefix";

	private static final String kURLGroupFormatSuffix = ".format";

	public static final String kCharEncodingPropKey = "introscope.agent.charEncoding";


	protected static final String kTraceParamKey = "introscope.agent.HttpServletTracer.transactionTraceParameters";
	private static final String kNormalizedURLKey = "introscope.agent.HttpServletTracer.normalizedURL";
	

	private static final String kTraceDeepCalls = "introscope.agent.HttpServletTracer.traceDeepCalls";
	private static final String kTraceDeepCount = "introscope.agent.HttpServletTracer.traceDeepCount";
	private static final int kDefaultTraceDeepCount = 5;
	
	// last seen indexed properties, compared against when the configuration changes
	private static IndexedProperties fProps;

	private static volatile boolean sUrlGroupsInitialized = false;

	private static volatile URLGroupRuleContainer sRuleContainer = null;

	private static URLConfigurationListener sConfigListener;

	private static String kAgentSyntheticTransactionTracerSyntheticNodeNameDefaultValue = "Synthetic Users";

	private static String kAgentSyntheticTransactionTracerNonSyntheticNodeNameDefaultValue = "Real Users";
	
	/**
	 * Number of errors in component name generation that have occurred consecutively.
	 */
	private static int sCompNameErrorCount = 0;

	/**
	 * Threshold for sCompNameErrorCount after which we should stop trying to get a component name.
	 */
	private static final int sCompNameConsecutiveErrorThreshold = 100;

	/**
	 * Flag for not trying ever again to get a component name.
	 */
	private static boolean sHaveGivenUpGettingCompName = false;

	/**
	 * Number of errors in component normalization that have occurred consecutively.
	 */
	private static int sNormalizationErrorCount = 0;

	/**
	 * Threshold for sNormalizationErrorCount after which we should stop trying to normalize the component.
	 */
	private static final int sConsecutiveErrorThreshold = 100;

	/**
	 * Flag for not trying ever again to normalize the component.
	 */
	private static boolean sHaveGivenUpGettingComponents = false;

	/**
	 * Number of errors in getting the URL from the servlet request that have occurred consecutively.
	 */
	private static int sGetURLErrorCount = 0;

	/**
	 * Threshold for sGetURLErrorCount after which we should stop trying to get the URL from the servlet request.
	 */
	private static final int sGetURLConsecutiveErrorThreshold = 100;

	/**
	 * Flag for not trying ever again to get the URL from the servlet request.
	 */
	private static boolean sHaveGivenUpGettingURL = false;

	public static void initializeParameterLoader(final IAgent agent) {
		final IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		IStringLocalizer stringLocalizer = agent.IAgent_getStringLocalizer();
		ConfigurationManager cm = agent.IAgent_getConfigurationManager();
		
		// character encoding
		ConfigurationProperty charEncoding = new ConfigurationProperty(kCharEncodingPropKey, null, null, null, false, true, feedback, kModule, stringLocalizer);
		cm.add(charEncoding);
		LoaderContext.setCharEncoding(feedback, kHttpServletTracerLoaderContext, (String)charEncoding.getValue());

		ConfigurationPropertySet directLoadHeaderParamsSet = new ConfigurationPropertySet() {
			public final void set() {
				List headerParamNames = new ArrayList();
				Iterator i = iterator();
				while (i.hasNext()) {
					ConfigurationProperty cp = (ConfigurationProperty)i.next();
					Object value = cp.getValue();
					if (value == null) {
						continue;
					}
					if (value instanceof Collection) {
						headerParamNames.addAll((Collection)value);
					}
					else {
						headerParamNames.add(value.toString());
					}
				}
				// The header list is rebuilt from every member property on each change. Null
				// values are skipped and collections are flattened into the list.
				LoaderContext.setDirectLoadHeaderParams(feedback, kHttpServletTracerLoaderContext, (String[])headerParamNames.toArray(new String[0]));
			}
		};
		directLoadHeaderParamsSet.add(new StringSetConfigurationProperty("introscope.agent.transactiontracer.parameter.httprequest.headers", new HashSet(), "Hot_Property_Configuration_Property", null, true, true, feedback, kModule, stringLocalizer));

		// parameters
		ConfigurationProperty parametersProperty = new StringSetConfigurationProperty("introscope.agent.transactiontracer.parameter.httprequest.parameters", new HashSet(), "Hot_Property_Configuration_Property", null, true, true, feedback, kModule, stringLocalizer) {
			public final void set(Object value)
			{
				// The value is cast to Set, so this property expects a set of names.
				LoaderContext.setDirectLoadRequestParams(getFeedback(), kHttpServletTracerLoaderContext, (String[]) ((Set) value).toArray(new String[0]));
			}
		};
		cm.add(parametersProperty);

		// attributes
		cm.add(new StringSetConfigurationProperty("introscope.agent.transactiontracer.parameter.httprequest.attributes", new HashSet(), "Hot_Property_Configuration_Property", null, true, true, feedback, kModule, stringLocalizer) {
			public final void set(Object value)
			{
				LoaderContext.setDirectLoadRequestAttributes(getFeedback(), kHttpServletTracerLoaderContext, (String[]) ((Set) value).toArray(new String[0]));
			}
		});

		cm.add(new StringSetConfigurationProperty("introscope.agent.transactiontracer.parameter.httpsession.attributes", new HashSet(), "Hot_Property_Configuration_Property", null, true, true, feedback, kModule, stringLocalizer) {
			public final void set(Object value)
			{
				LoaderContext.setDirectLoadSessionAttributes(getFeedback(), kHttpServletTracerLoaderContext, (String[]) ((Set) value).toArray(new String[0]));
			}
		});

		ConfigurationPropertySet userIdMethodKeySet = new ConfigurationPropertySet() {
			public final void set() {
				LoaderContext.setDirectLoadUserId(feedback, kHttpServletTracerLoaderContext, (String) getConfigurationProperty("introscope.agent.transactiontracer.userid.method").getValue(), (String)getConfigurationProperty("introscope.agent.transactiontracer.userid.key").getValue());
			}
		};
		userIdMethodKeySet.add(new ConfigurationProperty("introscope.agent.transactiontracer.userid.method", null, "Hot_Property_Configuration_Property", null, true, true, feedback, kModule, stringLocalizer));
		userIdMethodKeySet.add(new ConfigurationProperty("introscope.agent.transactiontracer.userid.key", null, "Hot_Property_Configuration_Property", null, true, true, feedback, kModule, stringLocalizer));
		// Method and key are grouped so that the user ID loader always receives both values
		// together.
		cm.add(userIdMethodKeySet, true);

		// add synthetic header names and synthetic user header to the header set
		directLoadHeaderParamsSet.add(new StringListConfigurationProperty("introscope.agent.synthetic.header.names", null, null, null, true, true, feedback, kModule, stringLocalizer) {
			public final void set(Object value)
			{
				List paramNames = null;
				if (value != null) {
					paramNames = new ArrayList();
					Iterator i = ((List) value).iterator();
					while (i.hasNext()) {
						// Each configured header name gets the "httprequest.header." prefix, so it
						// matches the keys in the parameter map. A null value clears the list.
						paramNames.add("httprequest.header." + i.next());
					}
				}
				sSyntheticHeaderParameterNames = paramNames;
			}
		});

		directLoadHeaderParamsSet.add(new ConfigurationProperty("introscope.agent.synthetic.user.name", null, null, null, true, true, feedback, kModule, stringLocalizer) {
			public final void set(Object value)
			{
				// A null value gives the literal "httprequest.header.null".
				sSyntheticUserParameterName = "httprequest.header." + (String) value;
			}
		});

		cm.add(new ConfigurationProperty("introscope.agent.synthetic.node.name", kAgentSyntheticTransactionTracerSyntheticNodeNameDefaultValue, null, null, true, true, feedback, kModule, stringLocalizer) {
			public final boolean validate(Object value)
			{
				// Values that are not valid metric paths are rejected, so the node name can be
				// used as part of a metric path.
				return MetricPathUtils.isValidMetricPath((String) value);
			}

			public final void set(Object value)
			{
				sSyntheticNodeName = (String) value;
			}
		});

		cm.add(new ConfigurationProperty("introscope.agent.non.synthetic.node.name", kAgentSyntheticTransactionTracerNonSyntheticNodeNameDefaultValue, null, null, true, true, feedback, kModule, stringLocalizer) {
			public final boolean validate(Object value)
			{
				return MetricPathUtils.isValidMetricPath((String) value);
			}

			public final void set(Object value)
			{
				sNonSyntheticNodeName = (String) value;
			}
		});

		cm.add(new TraceLogConfigurationProperty(kLogConfigPropertyName, null, null, agent.IAgent_getModule(), agent.IAgent_getStringLocalizer(),agent));

		// now that all the relevant config properties have been constructed, register the headerSet into the configuration manager
		cm.add(directLoadHeaderParamsSet, true);
	}

	/**
	 * Reads the app naming, character encoding and deep call settings and registers the URL group configuration listener.
	 * 
	 * @param agent
	 *            The agent reference passed in from the <code>TracerFactory</code>.
	 * @param parameters
	 *            The tracer parameters passed in from the <code>TracerFactory</code>.
	 * @param probe
	 *            The probe reference passed in from the <code>TracerFactory</code>.
	 * @param sampleTracedObject
	 *            The traced object reference passed in from the <code>TracerFactory</code>.
	 */
	public HttpServletTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		fAgent = agent;
		fProps = agent.IAgent_getIndexedProperties();
		fDoAppNaming = true;
		try {
			// App naming stays on when no blame type is set. Any other value than "boundary" turns
			// it off, and so does an error while reading the properties.
			String blameType = agent.IAgent_getIndexedProperties().getProperty("introscope.agent.blame.type");
			if (blameType != null) {
				fDoAppNaming = blameType.equals("boundary");
			}
			fCharEncoding = agent.IAgent_getIndexedProperties().getProperty(kCharEncodingPropKey);
		}
		catch (Exception ex) {
			getModuleFeedback().debug(ex);
			fDoAppNaming = false;
		}

		// Each instance replaces the static listener and registers a new one, so earlier listeners
		// stay registered with the agent.
		sConfigListener = new URLConfigurationListener(agent.IAgent_getModuleFeedback());
		agent.addConfigurationListener(sConfigListener);
		if (!sUrlGroupsInitialized) {
			initializeURLGroups(agent);
			sUrlGroupsInitialized = true;
		}
		
		traceDeepCalls = getIndexedProperties().getBooleanProperty(kTraceDeepCalls, true);
		traceDeepCount = getIndexedProperties().getIntProperty(kTraceDeepCount, kDefaultTraceDeepCount);
		// A zero or negative count falls back to the default of 5.
		if (traceDeepCount <= 0) traceDeepCount = kDefaultTraceDeepCount;
	}
		
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() { return ReentrancyLevel.kNone; }

	public void ITracer_startTrace(int bciOfBlockStart, InvocationData data) 
	{
		// get or create per-thread transaction data structure
		VirtualStack.TransactionCache tc = VirtualStack.getTransactionCache();

		// if someone upstream has already tagged a servlet, we do no work
		if (!tc.isDownstreamServletTracing()) 
			return;
		
		// if there is no invocation object or its class is skipped, ignore this tracer.
		Object invocationObject = data.getInvocationObject();
		if ((invocationObject == null) || getClassesToSkip().contains(invocationObject.getClass().getName())) 
		{
			// ITracer_finishTrace makes the same check, so it returns early for the same call and
			// leaves the tracing state alone.
			return;
		}
		
		// as part of this, we will associate servlet support (request, servlet map, parms map, etc.) onto the InvocationData.
		if (!traceDeepCalls)
		{
			tc.incrementStackDepth();
			// The depth is incremented before the check, so the outermost call sees 1. With the
			// default count of 5, the sixth nested call and deeper return without setting up
			// servlet support. ITracer_finishTrace decrements for every call that reached here,
			// which keeps the counter balanced.
			if (tc.getStackDepthValue() > traceDeepCount) return;
		}
		
		// Servlet support is set up before the parameter callback is registered, because the
		// callback reads the servlet parameter map.
		setServletSupport(fCharEncoding, getAgent(), data);
		tc.setServletTracingInProgress();

		ComponentTracer ct = getComponentTracer();
		if (ct != null) ct.setInURLTracingContext();		
		
		data.setParameterCallback(this);
		
		// only do blame calculator work if "app naming" is enabled.
		if (fDoAppNaming) { 
			// Frontend blame work runs only with app naming enabled. ITracer_finishTrace uses the
			// same flag to decide whether to finish it.
			super.ITracer_startTrace(bciOfBlockStart, data);
		}
	}

	/**
	 * Set up servlet support (request, servlet parameter map name->value, etc.) directly onto the InvocationData, unless it is
	 * already present or the invocation has no parameters.
	 */
	static public void setServletSupport(String charEncoding, IAgent agent, InvocationData data) 
	{
		// Servlet support is created at most once per invocation. The first invocation parameter
		// is treated as the request, and with no parameters or a null request nothing is set up.
		if (!data.hasServletSupport() && data.getInvocationParameterCount() > 0)
		{
			Object request = data.getInvocationParameterAsObject(0);
			if (request != null)
			{
				Object servlet = data.getInvocationObject();

				IServletRequestHelper helper = ServletHelperFactory.getServletHelper(request.getClass().getClassLoader(), agent.IAgent_getModuleFeedback());
				LoaderContext context = LoaderContext.getContext(kHttpServletTracerLoaderContext);
				// The parameter cache is shared by the provider and the invocation data, so
				// parameters fetched once are reused.
				Map cacheParameterMap = new HashMap();
				HashMap supportMap = new HashMap();

				LazyMap.ILazyMapProvider hp = new HttpServletLazyMapProvider(servlet, data, agent, cacheParameterMap, helper, charEncoding, context, request);
				LazyMap lazyMap = new HttpServletLazyMap(agent, helper, request, servlet, hp, supportMap, context.getAccessoryKeys());
				data.setServletSupport(request, servlet, helper, context, cacheParameterMap, hp, lazyMap);
			}
		}
	}

	protected long getFilterEnablerBit()
	{		
		// Filter enabler bit used by this tracer.
		return 4L;
	}

	protected Object getBlameKey(InvocationData data) 
	{
		// if we are doing application naming and have not given up on getting
		// the component name, build an array based blame key.
		
		if (fDoAppNaming && !sHaveGivenUpGettingCompName && data.getInvocationParameterCount() > 0)
		{
			// seems improbable that we would get here if servlet support hasn't been done, 
			// but ensure that is has been
			if (!data.hasServletSupport()) { setServletSupport(fCharEncoding, getAgent(), data); }

			// cache this servlet support in the thread cache
			InvocationData.ServletSupportClass support = data.getServletSupport();
			// The same servlet support is stored in the thread's transaction cache for later use
			// on this thread.
			data.setServletSupportInTransactionCache(support);

			HttpServletLazyMap map = (HttpServletLazyMap) support.servletParametersMap;
			IBizTrx bixTrxKey = (IBizTrx)data.get("BusinessTrxData");
			if(bixTrxKey != null)
			{
				// A business transaction found on the invocation is also recorded in the thread's
				// transaction cache.
				VirtualStack.getTransactionCache().setBizTrx(bixTrxKey);
			}
	        Object requestURI = null;
	        // The normalized URL is added to the key only when no rule container exists or it is
	        // not the default. With the default container, URLs are left out of the blame key.
	        if(sRuleContainer == null || sRuleContainer.isNotDefault()) {
	          requestURI = map.get("Normalized URL");
	        }

			Object serverPortAsInteger = map.getServerPortAsInteger();
			Object servletContext = map.getServletContext();
			Object synthTrxKey = map.getSyntheticTransactionName();

			// The key consists of the servletContext and the serverPort, followed by
			// the request URI, business transaction and synthetic transaction name when present
			
			int bpckLen = 2;
			int requestURIIndex = -1, bizTrxKeyIndex = -1, synthTrxKeyIndex = -1;
			long bizTrxKeyId = -1;
			// Optional slots are numbered in a fixed order after the two fixed slots: request URI,
			// then business transaction, then synthetic name. For example, with no URI but with
			// both other keys, bpckLen ends at 4, the business transaction goes to slot 2 and the
			// synthetic name to slot 3.
			if (requestURI != null) requestURIIndex = bpckLen++;
			if (bixTrxKey != null) bizTrxKeyIndex = bpckLen++;
			if (synthTrxKey != null) synthTrxKeyIndex  = bpckLen++;
			
			Object[] blameComponentKey = (Object[]) Array.newInstance(Object.class, bpckLen);
			blameComponentKey[0] = servletContext;
			blameComponentKey[1] = serverPortAsInteger;
			// An index above 0 marks a slot that was allocated. Unused indices stay at -1, so no
			// null placeholders enter the key.
			if (requestURIIndex > 0) blameComponentKey[requestURIIndex] =  requestURI;
			if (bizTrxKeyIndex > 0) {
				blameComponentKey[bizTrxKeyIndex] = bixTrxKey;
				bizTrxKeyId = bixTrxKey.getId();
			}	
			if (synthTrxKeyIndex > 0)  blameComponentKey[synthTrxKeyIndex] = synthTrxKey;
			ABlameComponent key = ABlameComponent.getArrayInstance(blameComponentKey,bizTrxKeyId);
			return key;
		}

		// otherwise fall back to the component name.
		return getComponentName(data);
	}

	public void ITracer_finishTrace(int bciOfBlockEnd, InvocationData data) 
	{
			
		// get thread local variable
		VirtualStack.TransactionCache tc = VirtualStack.getTransactionCache();
		// if no servlet is being traced, or this call was skipped at start, we can return
		Object invocationObject = data.getInvocationObject();
		if (!tc.isDownstreamServletTracing() || (invocationObject == null) || getClassesToSkip().contains(invocationObject.getClass().getName()))
			return;

		// if not doing deep calls, only clear servlet tracing at outermost level.
		// note that this check has already been done once in ITracer_startTrace.
		if (!traceDeepCalls)
		{
			tc.decrementStackDepth();
			// The depth was already decremented, so this compares the depth of the caller. Only
			// calls that return to a depth below traceDeepCount go on to clear servlet tracing.
			// With the default of 5, a call that started at depth 6 returns here and clears
			// nothing, because 5 is not below 5.
			if (tc.getStackDepthValue() >= traceDeepCount) return;
		}
		
		// do frontend finish
		try {

			if (fDoAppNaming) 
			{
				super.ITracer_finishTrace(bciOfBlockEnd, data);
			}

		}
		finally {
			// mark servlet traced complete
			ComponentTracer ct = getComponentTracer();
			if (ct != null) ct.clearInURLTracingContext();
			tc.clearServletTracingInProgress();
		}
	}
	
	protected boolean isServletTracingInProgress() {
		return VirtualStack.getTransactionCache().isServletTracingInProgress();
	}

	/**
	 * Builds the name as prefix|application[|synthetic transaction]|URLs|normalized URL, falling back to the parameterized name.
	 */
	protected String getComponentName(InvocationData data) {
		String result = null;
		if (fDoAppNaming && !sHaveGivenUpGettingCompName) {
			// seems improbable that we would get here if servlet support hasn't been done, 
			// but ensure that is has been
			if (!data.hasServletSupport()) { setServletSupport(fCharEncoding, getAgent(), data); }
			
			InvocationData.ServletSupportClass support = data.getServletSupport(); 
			Object request   = support.request;
			if (request != null) {
				try
				{
					HttpServletLazyMap map = (HttpServletLazyMap) support.servletParametersMap;
					// match up to a Segment->URL rule to give back frontend name
					String url         = (String) map.get("Normalized URL");
					String appName     = (String) map.get("Application Name");
					Object synthTrxName = map.getSyntheticTransactionName();
					StringBuffer sb = new StringBuffer();
					String prefix = getFormattedName()+"|";
					// If the formatted name has no "Frontends" segment, the fixed prefix
					// "Frontends|Apps|" is used, so every component name sits under Frontends.
					if (!prefix.contains("Frontends")) prefix = "Frontends|Apps|";
					sb.append(prefix);
					sb.append(appName);
					if (synthTrxName != null) {
						sb.append("|");
						sb.append(synthTrxName);
					}
					sb.append(kURLsNodeString);
					sb.append(url);
					result = sb.toString();
					sCompNameErrorCount = 0;
				} catch (ThreadDeath td) {
					throw td;
				} catch (Throwable t) {
					try {
						getModuleFeedback().error("An error occurred while formatting servlet metrics: " + t);
						getModuleFeedback().verbose(t);
					} catch (ThreadDeath td) {
						throw td;
					} catch (Throwable tt) { // Intentionally empty
					}
					sCompNameErrorCount++;
					// After 100 consecutive formatting failures, app-based naming is abandoned for
					// good, and getBlameKey also stops building array keys. Any success resets the
					// count.
					if (sCompNameErrorCount >= sCompNameConsecutiveErrorThreshold) {
						sHaveGivenUpGettingCompName = true;
					}
				}
			} 
		}
		if (result == null) {
			result = formatParameterizedName(data);
		}
		// The result is interned so that equal component names share one string instance.
		return result.intern();
	}

	static String getNormalizedURL(IAgent agent, Map parameterMap, IServletRequestHelper helper, Object request, InvocationData data, String charEncoding) {
		
		// The normalized URL is computed at most once per invocation and then read from the
		// invocation data.
		String result = (String)data.get(kNormalizedURLKey);
		if (result == null) 
			{

			if (!sHaveGivenUpGettingComponents) {
				if (sRuleContainer != null && sRuleContainer.size() != 0) 
				{
					try {
						// Request parameters are loaded into the shared map only if some rule
						// needs query parameters and the map is still empty. A map that was
						// already filled is reused as is.
						if (sRuleContainer.hasQueryParams() && parameterMap.isEmpty()) {
							parameterMap.putAll(helper.getParameterMap(request, charEncoding));
						}
						URLComponents comps = new URLComponents(helper.getProtocol(request), helper.getServerName(request), helper.getServerPort(request), helper.getRequestURI(request), parameterMap);
						sNormalizationErrorCount = 0;
						sHaveGivenUpGettingComponents = false;
						result = sRuleContainer.matchFirstRule(comps);
						// When no rule matches, the raw request URI is used instead.
						if (result == null) {
							result = getURL(agent, helper, request);
						}
					} catch (Exception e) {
						// After 100 consecutive failures, normalization is skipped for the life of
						// the class and the raw URL is always used. A success resets the count.
						sNormalizationErrorCount++;
						if (sNormalizationErrorCount >= sConsecutiveErrorThreshold) {
							sHaveGivenUpGettingComponents = true;
						}
						result = getURL(agent, helper, request);
					}
				} else {
					result = getURL(agent, helper, request);
				}
			} else {
				result = getURL(agent, helper, request);
			}
			
			// cache the raw result; ':' is replaced below on every return
			data.put( kNormalizedURLKey, result);
		}
		
		// The cached value keeps any ':' characters, so this replacement runs on every call,
		// whether the URL was just computed or read back from the invocation data. For example,
		// "/a:b" is returned as "/a%b" both times.
		if (result != null) result = result.replace(':', '%');
		return result;
	}

	private void addBizDefParameters(InvocationData data, Map parameters)
	{
		IModuleFeedbackChannel moduleFeedback = getModuleFeedback();
		// Force trace is set when the global CEM setting is on, and again for any non-identifying
		// business transaction.
		if(WilyTransactionStructure.fCEMForceTraceConfigurationProperty.value) 
		{
			parameters.put("CEM Force Trace","true");
			moduleFeedback.debug("Setting KTransactionTraceConstants.kCEMForceTrace  to true");
		}
		IBizTrx bizTrx = (IBizTrx)data.get("BusinessTrxDataUsedForSendingTrace");
		if(bizTrx != null)
		{
			parameters.put("Business Definition",bizTrx.getBizFullName());
			parameters.put("EUM Business Transaction",bizTrx.getBizTrxName());

			if(! bizTrx.isIdentifying())
			{
				moduleFeedback.debug("Setting forceTrace for non identifying business txn #" + bizTrx.getBizFullName());
				parameters.put("CEM Force Trace","true");
			}	
		}
		
		// Each x-apm-bt value is copied only when present, so no null values enter the trace
		// parameters.
		String carrier = (String)data.get("x-apm-bt.Carrier");
		if(carrier != null) {
			parameters.put("x-apm-bt.Carrier", carrier);
		}
		
		String location = (String)data.get("x-apm-bt.Location");
		if(location != null) {
			parameters.put("x-apm-bt.Location", location);
		}
		
		String deviceInfo = (String)data.get("x-apm-bt.Device");
		if(deviceInfo != null) {
			parameters.put("x-apm-bt.Device", deviceInfo);
		}
		
		String OSVersion = (String)data.get("x-apm-bt.OS Version");
		if(OSVersion != null) {
			parameters.put("x-apm-bt.OS Version", OSVersion);
		}
		
		String connection = (String)data.get("x-apm-bt.Connection");
		if(connection != null) {
			parameters.put("x-apm-bt.Connection", connection);
		}
				
		String sdk = (String)data.get("x-apm-bt.Identifier Version");
		if(sdk != null) {
			parameters.put("x-apm-bt.Identifier Version", sdk);
		}
		String tenant = (String)data.get("x-apm-bt.Tenant");
		if(tenant != null) {
			parameters.put("x-apm-bt.Tenant", tenant);
		}
		String appname = (String)data.get("x-apm-bt.Application Name");
		if(appname != null) {
			parameters.put("x-apm-bt.Application Name", appname);
		}
		
	}
	// ------------------------------------------------------------------------------------------------------------------------
	// Transaction Trace Parameter Support Methods
	// ------------------------------------------------------------------------------------------------------------------------

	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters) {
		// seems improbable that we would get here if servlet support hasn't been done, 
		// but ensure that is has been
		if (!data.hasServletSupport()) { setServletSupport(fCharEncoding, getAgent(), data); }		
		HttpServletLazyMap result = (HttpServletLazyMap) data.getServletSupport().servletParametersMap;
		result.putAllParameters(parameters);
		addBizDefParameters(data,parameters);
	}

	public Map IInvocationDataParameterCallback_addParametersAndReturnMap(InvocationData data, Map parameters)
	{
		// seems improbable that we would get here if servlet support hasn't been done, 
		// but ensure that is has been
		if (!data.hasServletSupport()) { setServletSupport(fCharEncoding, getAgent(), data); }
		LazyMap result = data.getServletSupport().servletParametersMap;		
		// When the caller already holds this lazy map, nothing is merged and the business
		// definition parameters are not added again.
		if (result == parameters) {
			return result;
		}
		addBizDefParameters(data,parameters);
		// changeMap is called after the business parameters are placed, so the lazy map switches
		// over to a map that already holds them.
		result.changeMap(parameters);
		return result;
	}

	/**
	 * @param request
	 *            An opaque <code>Object</code>.
	 * @return The request URI obtained through <code>helper</code>, or "UnknownURL" if it could not be obtained.
	 */
	private static String getURL(IAgent agent, IServletRequestHelper helper, Object request) {
		String result = "UnknownURL";
		if (!sHaveGivenUpGettingURL) {
			try {
				result = helper.getRequestURI(request);
				sGetURLErrorCount = 0;
				sHaveGivenUpGettingURL = false;
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t) {
				sGetURLErrorCount++;
				// After 100 consecutive failures, the URI is never read again and "UnknownURL" is
				// returned from then on. ThreadDeath is rethrown so that the thread can still be
				// stopped.
				if (sGetURLErrorCount >= sGetURLConsecutiveErrorThreshold) {
					sHaveGivenUpGettingURL = true;
				}
				agent.IAgent_getModuleFeedback().verbose(t);
			}
		}
		return result;
	}
	
	static void debug_clearUserIDAccessor() {
	}
	
	private static void initializeURLGroups(IAgent agent) {
		initializeURLGroups(agent.IAgent_getIndexedProperties(), agent.IAgent_getModuleFeedback());
	}

	private static synchronized void initializeURLGroups(final IndexedProperties props, final IModuleFeedbackChannel feedback) {
		initializeURLGroups(props, feedback, false);
	}

	private static synchronized void initializeURLGroups(final IndexedProperties props, final IModuleFeedbackChannel feedback, boolean force) {
		// The public entry points pass force=false, so the rules are built once. Only a
		// configuration change forces a rebuild. The flag is set at the end even after a failure,
		// so a failed build is not retried until the next change.
		if (!force && sUrlGroupsInitialized) {
			return;
		}
		try {
			URLGroupRuleContainer container = new URLGroupRuleContainer();
			String keys = props.getProperty(kURLGroupKeysKey);
			if (keys != null && keys.length() > 0) {
				// Keys are split on commas. Empty tokens are dropped, but surrounding spaces are
				// kept as part of the key name.
				StringTokenizer strtok = new StringTokenizer(keys, ",", false);
				while (strtok.hasMoreTokens()) {
					final String currentKey = strtok.nextToken();
					final String propPrefix = kURLGroupKeyPrefix + currentKey;
					final String prefixPropKey = propPrefix + kURLGroupPathPrefixSuffix;
					final String formatPropKey = propPrefix + kURLGroupFormatSuffix;
					final String currentPathPrefix = props.getProperty(prefixPropKey);
					String currentFormat = null;
					if (currentPathPrefix != null && currentPathPrefix.length() > 0) {
						currentFormat = props.getProperty(formatPropKey);
						if (currentFormat != null && currentFormat.length() > 0) {
							container.add(currentPathPrefix, currentFormat);
						} else {
							feedback.warn("Mis-configured agent properties: " + prefixPropKey + " has value " + currentPathPrefix + ", " + formatPropKey + " has value " + currentFormat + " (both must be non-null and non-empty)");
						}
					} else {
						feedback.warn("Mis-configured agent properties: " + prefixPropKey + " has value " + currentPathPrefix + " -- it must be non-null and non-empty");
					}
				}
				// The container is published only when keys are configured. With empty or missing
				// keys, there is no container, as if there had never been one.
				// Entries missing a prefix or format are skipped with a warning, not added.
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
			}
		}
		sUrlGroupsInitialized = true;
	}

	private static class URLConfigurationListener implements IConfigurationListener {
		private IModuleFeedbackChannel feedback;

		private URLConfigurationListener(final IModuleFeedbackChannel feedback) {
			this.feedback = feedback;
		}

		public void onChange(IndexedProperties props) {
			// The check runs both ways because checkForChange only walks the keys of its first
			// argument. A URL group key that exists in only one of the two sets is therefore still
			// detected.
			boolean hasChanged = checkForChange(fProps, props);
			if (!hasChanged) {
				hasChanged = checkForChange(props, fProps);
			}
			if (hasChanged) {
				// This is captured before the rules are rebuilt. All transaction structures are
				// aged immediately only when moving away from a default or missing rule set.
				boolean wasDefault = (sRuleContainer == null || !sRuleContainer.isNotDefault());
				initializeURLGroups(props, feedback, true);
				if (wasDefault) {
					WilyTransactionStructure.getInstance().ageAllImmediately();
				}
			}
			// The properties are stored even when nothing changed, so the next comparison always
			// uses the most recently seen set.
			fProps = props;
		}

		private boolean checkForChange(IndexedProperties props1, IndexedProperties props2) {
			Enumeration eGlue = props1.propertyNames();
			while (eGlue.hasMoreElements()) {
				String key = (String) eGlue.nextElement();
				// Any key that contains the URL group prefix anywhere counts, not only keys that
				// start with it. Values are trimmed before they are compared.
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

	/**
	 * The invocation data holds per-request servlet support, so it must not be cached.
	 */
	public boolean canCacheInvocationData() {
		return false;
	}

}

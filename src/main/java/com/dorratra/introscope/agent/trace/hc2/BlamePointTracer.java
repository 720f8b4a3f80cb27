/*
 * Measures each traced invocation as a blame point and publishes response time, responses per
 * interval, concurrent invocations, stalls and errors for it. On start, doStartBlamePointTrace
 * stores the wall-clock start time and hands the invocation to the transaction structure. Through
 * getElementOnStartTrace and constructTransactionElement it builds a WilyTransactionElement
 * carrying the metric repositories, and doOnStartTrace then raises the concurrency counter. On
 * end, doOnEndTrace lowers that counter, feeds elapsed time and a count into the repositories and
 * may request auto tracing. The component name and start cursor stored on InvocationData per
 * tracer index link the two phases, so the start path must run before the end path for the same
 * index. Which repository implementation is used, and which contextual, additional,
 * business-transaction and debug metrics are made, is fixed by flags read in the constructor.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.IFactoryLevelParameterCallback;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.feature.StallFeatureBase;
import com.dorratra.introscope.agent.stat.IIntegerAggregatingDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ICacheableInvocationDataTracerFactory;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.ACrossCorrelationElement;
import com.dorratra.introscope.agent.trace.cas.BlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ICounterRepository;
import com.dorratra.introscope.agent.trace.cas.IGathererElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedElement;
import com.dorratra.introscope.agent.trace.cas.IStringRepresentable;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElementProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstanceProvider;
import com.dorratra.introscope.agent.trace.cas.IUpdater;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure3;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure4;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure5;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructureCAS2;
import com.dorratra.introscope.agent.trace.cas.UpdaterFactory;
import com.dorratra.introscope.agent.trace.intelligent.AutoTracingController;
import com.dorratra.introscope.agent.trace.intelligent.Logger;
import com.dorratra.introscope.spec.agent.beans.bizdef.IBizDefSupportBean;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * One instance serves several roles: tracer (start and finish callbacks), source of transaction
 * elements for the transaction structure, contributor of factory-level parameters to a descriptive
 * map, and a factory whose invocation data, tracer instances and (conditionally) component names
 * may be cached.
 */
public class BlamePointTracer extends ASingleInstanceTracerFactoryHC implements ITracer, ITransactionElementProvider,
		ITransactionInstanceProvider, IFactoryLevelParameterCallback, ICacheableInvocationDataTracerFactory {

	/**
	 * Averaging updater: each call folds the value into the element with combineValue and the time
	 * with combineTime. In the four-argument form the start time is the one combined, and endTime
	 * is not read. It holds no fields, so the single static instance below is shared by every
	 * tracer.
	 */
	static final class Updater implements IUpdater {

		public final void update(IGathererElement element, long value, long startTime, long endTime) {
			element.combineValue(value);
			element.combineTime(startTime);
		}

		public final void update(IGathererElement repository, long value, long time) {
			repository.combineValue(value);
			repository.combineTime(time);
		}

	}

	/**
	 * Like Updater, but the value replaces the element's current one through setValue instead of
	 * being combined; the time is still combined. It holds no fields, and one static instance is
	 * shared.
	 */
	static final class NonCombiningUpdater implements IUpdater {

		public final void update(IGathererElement element, long value, long startTime, long endTime) {
			element.setValue(value);
			element.combineTime(startTime);
		}

		public final void update(IGathererElement repository, long value, long time) {
			repository.setValue(value);
			repository.combineTime(time);
		}

	}

	/**
	 * Standard metric-name suffixes, each built in the constructor as ":" plus the fixed display
	 * text, for example ":Average Response Time (ms)". The data-accumulator getters always use
	 * these, and the metric-name getters fall back to them when no rename is configured.
	 */
	private String responseTimeAttrSuffix ;
	
	private String perIntervalAttrSuffix;
	
	private String concurrentAttrSuffix;
	
	private String errorsAttrSuffix; 
	
	private String stallsAttrSuffix;
	
	/**
	 * Renamed suffixes stay null unless the matching tracer parameter is present; when one is set,
	 * the corresponding get...MetricName method uses it instead of the standard suffix.
	 */
	private String renamedResponseTimeAttrSuffix = null;
    private String renamedPerIntervalAttrSuffix = null;
    private String renamedConcurrentAttrSuffix = null;
    private String renamedErrorsAttrSuffix = null;
    private String renamedStallsAttrSuffix = null;
    
	/**
	 * Computed once in the constructor and returned unchanged by
	 * ITracerFactory_getReentrancyLevel.
	 */
	private ReentrancyLevel fReentrancyLevel;
	/**
	 * metric name decorations
	 */

	private static final String kStallAttr = "Stall Count";

	private static final String kResponseTimeAttr = "Average Response Time (ms)";

	private static final String kPerIntervalAttr = "Responses Per Interval";

	private static final String kConcurrentAttr = "Concurrent Invocations";

	private static final String kErrorsAttr = "Errors Per Interval";
	
	/**
	 * Format templates for auto-trace reasons: %s receives the component name and %d the threshold
	 * in milliseconds.
	 */
	private static final String kUnformattedAutoTraceTriggerReason = "Response time of Component '%s' exceeded threshold %d ms";
	
	private static final String kUnformattedAutoTraceBaselineThresholdTriggerReason = "Response time of Component '%s' exceeded baseline threshold %d ms";
	
	/**
	 * Tracer parameter keys, read through calculateBooleanParameter or calculateIntegerParameter
	 * together with a default used when the parameter is absent.
	 */
	private static final String kForceStandardBlameMetricsKey = "forcestandardmetrics";
	protected static final String kAppsMetricGroupPrefix = "Frontends|Apps|";

	private static final String kShouldComputeMetricsKey = "computemetrics";

	private static final String kShouldDoStallsKey = "dostalls";

	private static final String kShouldUseSharedSleepKey = "usesharedsleep";
	
	private static final String kShouldUseSynchronizedKey = "usesynchronized";
	
	private static final String kGenerateDebugMetric = "generatedebugmetric";

	private static final String kGenerateTransactionElementKey = "generatetransactionelement";
	
	private static final String kGenerateBusinessTransactionMetricsKey = "generatebusinesstransactionmetrics";
	
	private static final String kGenerateContextualMetricsKey = "generatecontextualmetrics";
	
	private static final String kNumberOfStripesKey = "numberofstripes";
	
	private static final String kShouldUseCASKey = "usecas";
	
	/**
	 * Loaded only when business-transaction metrics are enabled, and left null if loading throws;
	 * while it is null, doStartBlamePointTrace skips the business-transaction component lookup.
	 */
	private IBizDefSupportBean fBizDefSupport = null;
	
	private static final String kShouldUseSameTypeAdditionalMetrics = "usesametype";
	

	/**
	 * Final configuration flags, all fixed by the constructor; the metric paths test them on every
	 * trace.
	 */
	private final boolean fShouldManageEJBContext;
	private final boolean fShouldDoStalls;
	private final boolean fShouldComputeMetrics;
	private final boolean fShouldUseSharedSleep;
	private final boolean fShouldUseSynchronized;
	private final boolean fShouldUseCAS;
	private final boolean fShouldForceStandardBlameMetrics;
	protected final boolean kGenerateDebugMetrics;
	private final boolean kGenerateTransactionElement;
	private final boolean kGenerateBusinessTransactionMetrics;
	private final boolean kGenerateContextualMetrics;
	protected final int fNumberOfStripes;
	private final boolean fHasContextualMetrics;
	/**
	 * Upper bound on the length of the sustainability path built by getContectualSafePath, taken
	 * from the transaction structure default.
	 */
	private final int fMaxStructurePathLength;
	
	/**
	 * Feedback module under which every warning, error and debug message of this tracer is
	 * reported.
	 */
	static final Module kBlamePointTracer = new Module("BlamePointStack");

	private static final String kHasContextualMetricsKey = "hascontextualmetrics";

	/**
	 * return an increaser for counter based gatherer elements
	 * 
	 * @return
	 */
	public static final IUpdater getIncreaser() {
		// Asks UpdaterFactory on every call; the static field increaser holds the updater obtained
		// once at class initialisation, and that field is what doOnEndTrace uses.
		return UpdaterFactory.getIncreasingUpdater();
	}

	/**
	 * return an decreaser for counter based gatherer elements
	 * 
	 * @return
	 */
	public static final IUpdater getDecreaser() {
		// Asks UpdaterFactory on every call, as getIncreaser does.
		return UpdaterFactory.getDecreasingUpdater();
	}

	/**
	 * return an updater for average based gatherer elements
	 * 
	 * @return
	 */
	public static final IUpdater getUpdater() {
		// Returns the shared static Updater instead of creating one, so all callers combine values
		// through the same field-free object.
		return updater;
	}

	/**
	 * return an updater for non combining based gatherer elements
	 * 
	 * @return
	 */
	public static final IUpdater getNonCombiningUpdater() {
		// Returns the shared static NonCombiningUpdater.
		return ncupdater;
	}

	public BlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		// The superclass constructor must run first because every parameter lookup below goes
		// through inherited methods that read the supplied parameters and agent.
		super(agent, parameters, probe, sampleTracedObject);

		// kNone is the value handed in for use when no reentrancy setting is configured.
		fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);

		// Each final flag is resolved here from a tracer parameter, with the second argument as
		// the value used when the parameter is missing.
		fShouldForceStandardBlameMetrics = resolveForceStandardMetricsToExistProperty();
		fShouldComputeMetrics = calculateBooleanParameter(kShouldComputeMetricsKey, true);
		fShouldDoStalls = calculateBooleanParameter(kShouldDoStallsKey, true);
		fShouldUseSharedSleep = resolveUseSharedSleepProperty();
		fShouldUseSynchronized = resolveUseSynchronizedProperty();
		// A true parameter forces debug metrics on; a false or missing one falls back to the
		// global transaction-structure setting, so this parameter can turn them on but cannot turn
		// off a globally enabled setting.
		kGenerateDebugMetrics = resolveGenerateDebugMetrics() ? true
				: WilyTransactionStructure.fGenerateDebugMetrics;
		kGenerateTransactionElement = calculateBooleanParameter(kGenerateTransactionElementKey, true);
		
	    kGenerateBusinessTransactionMetrics = calculateBooleanParameter(kGenerateBusinessTransactionMetricsKey, false);
	    
	    // The contextual default comes from the global transaction-structure setting, while
	    // hascontextualmetrics below defaults to false.
	    kGenerateContextualMetrics = calculateBooleanParameter(kGenerateContextualMetricsKey,WilyTransactionStructure.fGenerateContextualMetrics);
	    
	    fHasContextualMetrics = calculateBooleanParameter( kHasContextualMetricsKey,false);
		
	    // Stripe count for striped repositories: an explicit numberofstripes parameter wins;
	    // otherwise the global default stripe count is used when high concurrency is suggested,
	    // else 1. For example, with no parameter and no suggestion the count is 1.
	    fNumberOfStripes     = calculateIntegerParameter(kNumberOfStripesKey,(WilyTransactionStructure.fSuggestHighConcurrency?WilyTransactionStructure.fDefaultNumberOfStripes:1));
	    
	    // The maximum path length uses the transaction structure default.
	    fMaxStructurePathLength =  WilyTransactionStructure.fTransactionStructureMetricsMaxLength;
		
		fShouldUseCAS = resolveUseCASProperty();
		
	
		// The business-transaction support is looked up only when its metrics are requested,
		// through the tracer administrator's loadTraceSupport.
		if (kGenerateBusinessTransactionMetrics) {
			try {
				this.fBizDefSupport = ((IBizDefSupportBean) (getAgent()
					.IAgent_getTracerAdministrator().loadTraceSupport("com.dorratra.introscope.agent.bizdef.BizDefAdministratorFactory", "")
					.getTraceSupportInstance()));
				
			} catch (Throwable t) {
                // Any failure, including a class that cannot be loaded or cast, is reported as a
                // warning plus a verbose entry with the throwable, and construction continues with
                // fBizDefSupport null.
                agent.IAgent_getModuleFeedback().warn(kBlamePointTracer, "Tracer failed initialization");
                agent.IAgent_getModuleFeedback().verbose( kBlamePointTracer, "Tracer failed initialization", t);
                
			}
		}
		
		
		// For example, this produces ":Average Response Time (ms)", which getTimerDataAccumulator
		// appends to the component name.
		responseTimeAttrSuffix = ":" + kResponseTimeAttr;
       
		// When responsetimemetric is, say, "Latency", the renamed suffix becomes ":Latency" and
		// getTimerMetricName uses it; the accumulator getters still use the standard suffix.
		String label  = getParameter("responsetimemetric");
        if(null!=label)
        {
        	renamedResponseTimeAttrSuffix = new StringBuilder(":").append(label).toString(); 
        }
		
		perIntervalAttrSuffix = ":" + kPerIntervalAttr;
		label  = getParameter("perintervalmetric");
        if(null!=label)
        {
        	renamedPerIntervalAttrSuffix = new StringBuilder(":").append(label).toString(); 
        }
		
		concurrentAttrSuffix = ":" + kConcurrentAttr;
		label  = getParameter("concurrentmetric");
        if(null!=label)
        {
        	renamedConcurrentAttrSuffix = new StringBuilder(":").append(label).toString(); 
        }
		
		stallsAttrSuffix = ":" + kStallAttr;
		// For stalls and errors, the parameter key looked up is the display text itself ("Stall
		// Count", "Errors Per Interval"), unlike the lowercase keys used for the other three
		// renames.
		label  = getParameter(kStallAttr);
		if(null!=label)
        {
        	renamedStallsAttrSuffix = new StringBuilder(":").append(label).toString(); 
        }
		
		errorsAttrSuffix = ":" + kErrorsAttr; 
		 label  = getParameter(kErrorsAttr);
		 if(null!=label)
	     {
	    	 renamedErrorsAttrSuffix = new StringBuilder(":").append(label).toString(); 
	     }
		
		// The Boolean(String) constructor yields true only for "true" ignoring case; a missing
		// parameter (null) or any other text yields false, and the value is unboxed into the final
		// field.
		fShouldManageEJBContext = new Boolean( getParameter( "manageejbcontext"));
		
	}

	/**
	 * Static updaters shared by every tracer instance; doOnEndTrace passes increaser and updater
	 * straight to the repositories.
	 */
	static final IUpdater increaser = UpdaterFactory.getIncreasingUpdater();

	static final IUpdater decreaser = UpdaterFactory.getDecreasingUpdater();

	static final BlamePointTracer.Updater updater = new Updater();

	static final BlamePointTracer.NonCombiningUpdater ncupdater = new NonCombiningUpdater();

	/**
	 * Parameter-name stem for additional metrics; the index is appended, as in mappedresource0.
	 */
	private static final String kAdditionalResourceMapped = "mappedresource";
	
	/**
	 * Additional metrics are read from indices 0 to 9 only; createAdditionalMetrics ignores any
	 * higher index.
	 */
	private static final int kMaxAdditionalMetrics = 10;

	/**
	 * returns whether the appmap tracer factory should compute the blame stack
	 * metrics. true if no parameter named forcestandardmetrics has been found,
	 * otherwise the parameter value is given
	 */
	protected final boolean resolveForceStandardMetricsToExistProperty() {
		// Works as follows: when the agent property introscope.agent.blame.type is missing or
		// equals "boundary" ignoring case, the result is true with no parameter consulted. Only
		// for another blame type is the forcestandardmetrics parameter read, again defaulting to
		// true. So false is possible only for a non-boundary blame type with that parameter set to
		// false.
		boolean shouldForce = true;
		boolean useBoundaryBlame = true;
		// With no agent properties available, the boundary default is kept.
		IndexedProperties props = getAgent().IAgent_getIndexedProperties();
		if (props != null) {
			String blameType = props.getProperty("introscope.agent.blame.type");
			if (blameType != null)
				useBoundaryBlame = blameType.equalsIgnoreCase("boundary");
		}
		if (!useBoundaryBlame)
			shouldForce = calculateBooleanParameter(kForceStandardBlameMetricsKey, true);
		return shouldForce;
	}

	protected final boolean resolveComputeMetricsProperty() {
		// Same lookup as the constructor's computemetrics read; the constructor reads the
		// parameter directly rather than calling this method.
		return calculateBooleanParameter(kShouldComputeMetricsKey, true);
	}

	/**
	 * returns whether the blamepoint tracer factory should use a shared structure
	 * and a sleeper thread procedure instead of locks to calculat the metrics
	 * value.
	 * 
	 * @return
	 */
	protected final boolean resolveUseSharedSleepProperty() {
		// Defaults to false, so the shared-sleep structures are used only when asked for.
		return calculateBooleanParameter(kShouldUseSharedSleepKey, false);
	}
	
	/**
	 * returns whether the blamepoint tracer factory should use a synchronized method
	 * to calculate the metrics value.
	 * 
	 * @return
	 */
	protected final boolean resolveUseSynchronizedProperty() {
		// Called before the static WilyTransactionStructure suggestion is read; its return value
		// is not used.
		getWilyTransactionStructureInstance();
		// The global synchronized suggestion is the default when the usesynchronized parameter is
		// absent.
		return calculateBooleanParameter(kShouldUseSynchronizedKey, WilyTransactionStructure.fSuggestSynchronizedProperty);
	}
	
	protected final boolean resolveGenerateDebugMetrics() {
		// Feeds the constructor's kGenerateDebugMetrics, where true forces debug metrics on.
		return calculateBooleanParameter(kGenerateDebugMetric, false);
	}

	protected final boolean resolveUseCASProperty() {
		// Defaults to false; the CAS repositories are chosen only if shared sleep is off.
		return calculateBooleanParameter(kShouldUseCASKey, false);
	}
	
	public void IFactoryLevelParameterCallback_addParameters(Map data) {
		// Declaring Class is added only when set and different from the map's existing "Class"
		// entry, so a method declared on the traced class itself adds nothing extra.
		String s = getParameter( "declaringClass");
		if (s != null && !s.equals(data.get( "Class")))
			data.put("Declaring Class", s);

		// Group Name, Tracer Name and Label are copied only when present; absent parameters add no
		// key.
		s =  getParameter( "groupName");
		if (s != null) {
			data.put("Group Name", s);
		}

		s =  getParameter( "tracerName");
		if (s != null) {
			data.put("Tracer Name", s);
		}

		s =  getParameter( "label");
		if (s != null) {
			data.put("Label", s);
		}

		// Is dynamic and Is temporary are always written, with "false" as the text when the
		// parameter is absent.
		s =  getParameter( "dynamic");
		if (s != null) {
			data.put("Is dynamic", s);
		} else {
			data.put("Is dynamic", "false");
		}

		s =  getParameter( "temporary");
		if (s != null) {
			data.put("Is temporary", s);
		} else {
			data.put("Is temporary", "false");
		}

		// Calling Class and Calling Method appear only when the parameters exist.
		s =  getParameter( "callingClass");
		if (s != null) {
			data.put("Calling Class", s);
		}

		s =  getParameter( "callingMethod");
		if (s != null) {
			data.put("Calling Method", s);
		}
	}

	protected String getFrontendNameForComponent(String component) {
		// For example, component "Shop" gives "Frontends|Apps|Shop".
		return new StringBuilder(kAppsMetricGroupPrefix).append(component).toString();
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// Delegates so that subclasses can override the start logic while the interface method
		// stays fixed.
		doStartBlamePointTrace(tracerIndex, data);
	}

	protected void doStartBlamePointTrace(int tracerIndex, InvocationData data) {
		// Stored first, because doOnStartTrace and doOnEndTrace read this value back through
		// getWallClockStartTime to time the invocation.
		data.storeWallClockStartTime();

		// Kept if already set, so a thread recorded earlier for this invocation is not replaced.
		if (data.getMyThread() == null) {
			data.setMyThread(Thread.currentThread());
		}

		// The business-transaction component is resolved only for servlet or ASP invocations, only
		// when the support bean loaded, and only when no front boundary is already on the virtual
		// stack, so nested front ends do not resolve it again.
		if ((data.hasServletSupport() || data.hasASPSupport()) 
				&& this.fBizDefSupport != null
				&& !VirtualStack.staticHasFrontBoundary()) {
			fBizDefSupport.getBusinessTransactionComponent(data, true);
		}
		
		
		// This tracer, as ITransactionElementProvider, is handed to the transaction structure
		// along with the invocation data and tracer index.
		submitToTransactionStructureOnStartTrace(tracerIndex, data, this);
		
		// The EJB tracing context is set here and cleared in ITracer_finishTrace; the two calls
		// must stay paired or the component tracer keeps the context after the invocation.
		if(fShouldManageEJBContext){
			getComponentTracer().setInEJBTracingContext();
		}
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// Mirrors the start call, with the same tracer index, so the structure can match this end
		// to its start.
		submitToTransactionStructureOnEndTrace(tracerIndex, data, this);
		
		if(fShouldManageEJBContext){
			getComponentTracer().clearInEJBTracingContext();
		}
	}

	protected final IIntegerAggregatingDataAccumulator getTimerDataAccumulator(String component, String postfix) {
		// The postfix overloads append the caller's suffix exactly as given; String.valueOf turns
		// a null component into the text "null" rather than failing.
		return getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(
				new StringBuilder(String.valueOf(component)).append(postfix).toString());
	}

	protected final IIntegerAggregatingDataAccumulator getTimerDataAccumulator(String component) {
		// The single-argument overloads always use the standard suffix and ignore any renamed
		// suffix, so the accumulator name can differ from get...MetricName when a rename is
		// configured.
		return getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(
				new StringBuilder(String.valueOf(component)).append(this.responseTimeAttrSuffix).toString());
	}

	protected final ILongIntervalCounterDataAccumulator getPerIntervalDataAccumulator(String component, String postfix) {
		return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(
				new StringBuilder(String.valueOf(component)).append(postfix).toString());
	}

	protected final ILongIntervalCounterDataAccumulator getPerIntervalDataAccumulator(String component) {
		return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(
				new StringBuilder(String.valueOf(component)).append(this.perIntervalAttrSuffix).toString());
	}

	protected final ILongIntervalCounterDataAccumulator getErrorsDataAccumulator(String component, String postfix) {
		return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(
				new StringBuilder(String.valueOf(component)).append(postfix).toString());
	}

	protected final ILongIntervalCounterDataAccumulator getErrorsDataAccumulator(String component) {
		return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(
				new StringBuilder(String.valueOf(component)).append(this.errorsAttrSuffix).toString());
	}

	protected final IIntegerFluctuatingCounterDataAccumulator getConcurrentInvocationDataAccumulator(String component,
			String postfix) {
		return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(
				new StringBuilder(String.valueOf(component)).append(postfix).toString());
	}

	protected final IIntegerFluctuatingCounterDataAccumulator getConcurrentInvocationDataAccumulator(String component) {
		return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(
				new StringBuilder(String.valueOf(component)).append(this.concurrentAttrSuffix).toString());
	}

	/**
	 * Stalls use the aggregating variant of the fluctuating counter accumulator, unlike concurrent
	 * invocations, which use the plain one.
	 */
	protected final IIntegerFluctuatingCounterDataAccumulator getStallDataAccumulator(String component, String postfix) {
		return getDataAccumulatorFactory().safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(
				new StringBuilder(String.valueOf(component)).append(postfix).toString());
	}

	protected final IIntegerFluctuatingCounterDataAccumulator getStallDataAccumulator(String component) {
		return getDataAccumulatorFactory().safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(
				new StringBuilder(String.valueOf(component)).append(this.stallsAttrSuffix).toString());
	}

	protected String getTimerMetricName(String component) {
	    // For example, component "Servlets|Login" with no rename gives "Servlets|Login:Average
	    // Response Time (ms)"; with responsetimemetric set to "Latency" it gives
	    // "Servlets|Login:Latency".
	    if (renamedResponseTimeAttrSuffix == null)
	    { 
	        return new StringBuilder(String.valueOf(component)).append(this.responseTimeAttrSuffix).toString(); 
	    }
	    return new StringBuilder(String.valueOf(component)).append(this.renamedResponseTimeAttrSuffix).toString(); 
			
	}

	protected String getPerIntervalMetricName(String component) {
	    if (renamedPerIntervalAttrSuffix == null)
	    {
	        return new StringBuilder(String.valueOf(component)).append(this.perIntervalAttrSuffix).toString();
	    }
	    return new StringBuilder(String.valueOf(component)).append(this.renamedPerIntervalAttrSuffix).toString();
	}

	protected String getConcurrentInvocationMetricName(String component) {

	    if (renamedConcurrentAttrSuffix == null)
	    {
	        return new StringBuilder(String.valueOf(component)).append(this.concurrentAttrSuffix).toString();
	    }
	    return new StringBuilder(String.valueOf(component)).append(this.renamedConcurrentAttrSuffix).toString();
	}

	protected String getErrorsMetricName(String component) {
	    if (renamedErrorsAttrSuffix == null)
	    {
	        return new StringBuilder(String.valueOf(component)).append(this.errorsAttrSuffix).toString();
	    }
	    return new StringBuilder(String.valueOf(component)).append(this.renamedErrorsAttrSuffix).toString();
	}

	protected String getStallsMetricName(String component) {
	    if (renamedStallsAttrSuffix == null)
	    {
	        return new StringBuilder(String.valueOf(component)).append(this.stallsAttrSuffix).toString();
	    }
	    return new StringBuilder(String.valueOf(component)).append(this.renamedStallsAttrSuffix).toString();
	}

	protected AgentMetric[] createTimerMetric(String formattedMetricName) {
		// Each create...Metric method passes its fixed type code and an error text to
		// RepositoryFactory.unSafeGetMetricOfType and wraps the single AgentMetric in a
		// one-element array; that array can then be wrapped in AAgentMetricArray as a gatherer key
		// or handed to addMetric.
		int metricType = 1025;

		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType,
				"Invalid Names:Invalid name given for an integer duration metric");
		return new AgentMetric[] { metric };
	}

	protected AgentMetric[] createPerIntervalMetric(String formattedMetricName) {
		int metricType = 8194;

		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType,
				"Invalid Names:Invalid name given for a long interval counter metric");

		return new AgentMetric[] { metric };
	}

	protected AgentMetric[] createConcurrentInvocationMetric(String formattedMetricName) {
		int metricType = 257;

		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType,
				"Invalid Names:Invalid name given for an integer fluctuating counter metric");
		return new AgentMetric[] { metric };
	}

	protected AgentMetric[] createErrorsMetric(String formattedMetricName) {
		int metricType = 8194;

		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType,
				"Invalid Names:Invalid name given for a long interval counter metric");
		return new AgentMetric[] { metric };
	}

	protected AgentMetric[] createStallsMetric(String formattedMetricName) {
		int metricType = 385;

		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType,
				"Invalid Names:Invalid name given for an aggregating integer fluctuating counter metric");
		return new AgentMetric[] { metric };
	}
	
	/**
	 * The additional variants use the same type codes as the standard ones in this class, but are
	 * separate overridable methods; the usesametype parameter decides which of the two
	 * createAdditionalMetrics calls.
	 */
	protected AgentMetric[] createAdditionalTimerMetric(String formattedMetricName) {
		int metricType = 1025;

		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType,
				"Invalid Names:Invalid name given for an integer duration metric");
		return new AgentMetric[] { metric };
	}

	protected AgentMetric[] createAdditionalPerIntervalMetric(String formattedMetricName) {
		int metricType = 8194;

		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType,
				"Invalid Names:Invalid name given for a long interval counter metric");

		return new AgentMetric[] { metric };
	}
	
	protected AgentMetric[] createAdditionalConcurrentInvocationMetric(String formattedMetricName) {
		int metricType = 257;

		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType,
				"Invalid Names:Invalid name given for an integer fluctuating counter metric");
		return new AgentMetric[] { metric };
	}

	protected AgentMetric[] createAdditionalErrorsMetric(String formattedMetricName) {
		int metricType = 8194;

		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType,
				"Invalid Names:Invalid name given for a long interval counter metric");
		return new AgentMetric[] { metric };
	}
	
	protected AgentMetric[] createAdditionalStallsMetric(String formattedMetricName) {
		int metricType = 385;

		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType,
				"Invalid Names:Invalid name given for an aggregating integer fluctuating counter metric");
		return new AgentMetric[] { metric };
	}

	protected AgentMetric[] createDefaultBackendTimerMetric(String formattedMetricName) {
		// The default-backend variants follow the same pattern with their own type codes.
		int metricType = 536871937;

		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType,
				"Invalid Names:Invalid name given for an integer duration metric");
		return new AgentMetric[] { metric };
	}

	protected AgentMetric[] createDefaultBackendPerIntervalMetric(String formattedMetricName) {
		int metricType = 536879106;

		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType,
				"Invalid Names:Invalid name given for a long interval counter metric");

		return new AgentMetric[] { metric };
	}

	protected AgentMetric[] createDefaultBackendConcurrentInvocationMetric(String formattedMetricName) {
		int metricType = 536871169;

		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType,
				"Invalid Names:Invalid name given for an integer fluctuating counter metric");
		return new AgentMetric[] { metric };
	}

	protected AgentMetric[] createDefaultBackendErrorsMetric(String formattedMetricName) {
		int metricType = 536879106;

		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType,
				"Invalid Names:Invalid name given for a long interval counter metric");
		return new AgentMetric[] { metric };
	}

	protected AgentMetric[] createDefaultBackendStallsMetric(String formattedMetricName) {
		int metricType = 536871297;

		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType,
				"Invalid Names:Invalid name given for an aggregating integer fluctuating counter metric");
		return new AgentMetric[] { metric };
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		// Set once by the constructor.
		return fReentrancyLevel;
	}

	public boolean ITracerFactory_isShutoff() {
		// Always false: this factory never reports itself as shut off.
		return false;
	}

	public boolean shouldForceStandardBlameMetrics() {
		// Gates the creation of stall and error metrics in constructTransactionElement,
		// createContextualMetrics, createAdditionalMetrics and addBusinessTransactionMetrics.
		return this.fShouldForceStandardBlameMetrics;
	}

	
	protected boolean hasContextualMetrics()
	{
		// Enables createAdditionalMetrics and also forces contextual mode in
		// computeHasContextualMetrics.
		return fHasContextualMetrics;
	}
	
	

	/**
	 * 
	 * 
	 * @param key
	 * @param parent
	 * @return
	 */
	public ITransactionElement getElement(Object key, ITransactionElement parent) {

		// no data: is called from trace of transaction structure, thus call
		// getElementOnStartTrace

		return getElementOnStartTrace(key, 0, null, parent);
	}

	/**
	 * 
	 * @param key
	 * @param data
	 * @param parent
	 * @return
	 */
	public ITransactionElement getElementOnStartTrace(Object key, int tracerIndex, IStackElement elementData,
			ITransactionElement parent) {

		// elementData must be the InvocationData of the current invocation; the cast fails for any
		// other IStackElement.
		InvocationData data = (InvocationData) elementData;

		// reuse the component name cached on the invocation data, if any
		String metricName = data.getComponentNameAt(tracerIndex);

		if (metricName == null) {
			// Computed only the first time for this tracer index and cached on the invocation
			// data, so repeated calls and the end-trace path reuse the same name.
			metricName = getComponentName(data);
			data.setComponentNameAt(metricName, tracerIndex);
		}

		// Determined from the parent before the element exists, so the new element can link back
		// to the nearest start-trace blame point.
		IBlameTransactionElement previous = getPreviousBlamePoint(parent);

		// isStartTrace is true and no start cursor is given, because this element is itself the
		// start blame point that end-trace elements refer back to.
		WilyTransactionElement result = constructTransactionElement(key, metricName, this.getBlameStatus(), true,
				parent, previous, null, data.getProbeInformation());

		// Does nothing unless hascontextualmetrics is set; otherwise attaches indexed additional
		// metrics to the element's repositories.
		createAdditionalMetrics(tracerIndex, data, result, previous);
		
		// are we creating the BTC metrics?
		if (this.kGenerateBusinessTransactionMetrics && !VirtualStack.staticHasFrontBoundary()) {
			// Business-transaction metrics are attached only when no front boundary is on the
			// virtual stack, matching the condition in doStartBlamePointTrace.
			addBusinessTransactionMetrics(data,result);
		}

		if (kGenerateDebugMetrics) {
			// One debug counter per element creation, named after the element's path and key.
			this.generateSustainabilityCounter(key, result);
		}

		if(kGenerateContextualMetrics){
			// createContextualMetrics checks contextual mode again itself and returns early when
			// it is off.
			this.createContextualMetrics(tracerIndex, data, result, previous);
		}
		
		// Tags the element with this agent component before it is returned to the transaction
		// structure.
		result.setAgentFeatureIndicant(getAgentComponent());

		return result;
	}

	protected WilyTransactionElement constructTransactionElement(Object key, String metricName, int blameStatus,
			boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous,
			IBlameTransactionElement start, ProbeInformation probeInformation) {

		// Remain null when computemetrics is off, so the element is built without repositories and
		// the metric updates in doOnEndTrace are skipped.
		IRepository concurrentSds = null;
		IRepository timerSds = null;
		IRepository stallSds = null;
		IRepository errorsSds = null;
		IRepository perIntervalSds = null;

		// Created only in contextual mode; there it maps each element-owned repository to its
		// metric array instead of registering it globally.
		Map metrics = null;
		
		if (this.fShouldComputeMetrics) {

			getWilyTransactionStructureInstance();
			// Contextual mode is decided per element: see computeHasContextualMetrics.
			boolean hasContextualMetricss = computeHasContextualMetrics();
			if (hasContextualMetricss) {
				/**
				 * contextual metrics are used, thus metrics is instantiated by storage Structures
				 * and grouping is done by metric array
				 */
				metrics = new HashMap(4);
			}

			/**
			 * only use one Arraylist per transaction element
			 */
			List metricsForGrouping = new ArrayList(4);

			/*
			 * create the concurrent invocation data accumulator
			 */
			AgentMetric[] concurrentMetric = createConcurrentInvocationMetric(getConcurrentInvocationMetricName(metricName));
			// Concurrent invocations always go through the global gatherer, even in contextual
			// mode, so elements reporting the same concurrent metric are matched through the
			// gatherer's key rather than each keeping its own entry.
			concurrentSds = this.getSharedRepositoryNoSharedStructure(false);

			// The repository returned by putIntoGlobalGathererIfAbsent, keyed by the wrapped
			// metric array, is the one the element keeps.
			concurrentSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(
					concurrentMetric), concurrentSds);
			metricsForGrouping.add(concurrentMetric[0]);

			/*
			 * create the timer data accumulator
			 */

			AgentMetric[] timerMetric = createTimerMetric(getTimerMetricName(metricName));
			// The timer uses the average gatherer factory with consume-on-read true, striped
			// fNumberOfStripes ways unless shared sleep is on.
			timerSds = this.getSharedRepository(AverageMetricGathererWrapper.getFactory(true), fNumberOfStripes);
			// In contextual mode the repository stays private to this element and is recorded in
			// the map; otherwise it is published to, or taken from, the global gatherer.
			if (hasContextualMetricss) {
				metrics.put(timerSds, timerMetric);
			} else {

				timerSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(
						new AAgentMetricArray(timerMetric), timerSds);

			}
			metricsForGrouping.add(timerMetric[0]);

			/*
			 * create the "per interval" data accumulator
			 */
			AgentMetric[] perIntervalMetric = createPerIntervalMetric(getPerIntervalMetricName(metricName));
			// Per-interval counts are consumed on read, so each reporting interval starts from
			// zero.
			perIntervalSds = this.getSharedRepository(true, fNumberOfStripes);
			if (hasContextualMetricss) {
				metrics.put(perIntervalSds, perIntervalMetric);
			} else {
				perIntervalSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(
						perIntervalMetric), perIntervalSds);

			}
			metricsForGrouping.add(perIntervalMetric[0]);

			/**
			 * stall stats: optional !!!
			 */
			if (shouldForceStandardBlameMetrics()) {
				/*
				 * create the "stalls" data accumulator
				 */
				AgentMetric[] stallMetric = createStallsMetric(getStallsMetricName(metricName));
				// Stalls use the unstriped repository and are not consumed on read, so the count
				// persists across reads.
				stallSds = this.getSharedRepositoryNoSharedStructure(false);
				if (hasContextualMetricss) {
					metrics.put(stallSds, stallMetric);
				} else {
					stallSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(
							stallMetric), stallSds);
				}
				metricsForGrouping.add(stallMetric[0]);
			} else {
				// Without forced standard metrics the element has no stall repository, and
				// getElementOnEndTrace then copies null.
				stallSds = null;
			}

			/**
			 * initialize errors data accumulators
			 */

			if (shouldForceStandardBlameMetrics()) {
				/*
				 * create the errors data accumulator
				 */
				AgentMetric[] errorMetric = createErrorsMetric(getErrorsMetricName(metricName));
				// Errors are counted per interval like responses, striped and consumed on read.
				errorsSds = this.getSharedRepository(true, fNumberOfStripes);
				if (hasContextualMetricss) {
					metrics.put(errorsSds, errorMetric);
				} else {
					errorsSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(
							errorMetric), errorsSds);
				}
				metricsForGrouping.add(errorMetric[0]);
			} else {
				errorsSds = null;
			}

			/**
			 * integration of metrics into metric group
			 */
			getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup(metricName, metricsForGrouping);
		}

		// The filter bit and the downstream-subscription flags come from overridable methods, so
		// subclasses can change them without touching this constructor call.
		WilyTransactionElement result = new WilyTransactionElement(key, metricName, this.getBlameStatus(), isStartTrace,
				parent, previous, start, metrics, timerSds, perIntervalSds, concurrentSds, errorsSds, stallSds,
				probeInformation,
				subscribeToDownstreamErrors(),
				subscribeToDownstreamStalls(),
				this.getFilterEnablerBit()
				);
		return result;
	}

	private void generateSustainabilityCounter(Object key, WilyTransactionElement result) {
		// The counter name starts with the element's root-first sustainability path.
		String safeMetricName = getContectualSafePath( result);

		String keyString = null;

		// An array key is rendered element by element, for example [a, b]; a null key becomes
		// "Error_Sustainability".
		if (key != null) {
			if (key instanceof Object[]) {
				keyString = Arrays.asList((Object[]) key).toString();
			} else {
				keyString = key.toString();
			}
		} else {
			keyString = "Error_Sustainability";
		}

		// Order matters: pipes already in the key become "_" before "-->" turns into "|", so only
		// arrows become path separators. Example: "a,b-->c:d?" becomes "a_b-->c:d?", then
		// "a_b|c:d?", then "a_b|c_d?", and finally "a_b|c_d(QM)".
		String safeMetricName2 = keyString.replace(",", "_").replace("|", "_").replace("-->", "|").replace(":", "_")
				.replace(";", "_").replace("?", "(QM)");
		// The counter is named path:key and incremented once per call; nothing here decrements it.
		IIntegerFluctuatingCounterDataAccumulator accumulator = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(new StringBuilder(safeMetricName).append(":").append(safeMetricName2).toString());

		accumulator.IIntegerFluctuatingCounterDataAccumulator_increment();

	}

	private String getContectualSafePath(WilyTransactionElement result) {
		// Builds a pipe-separated path from the root element down to this one.
		StringBuffer iTKOMetric = new StringBuffer();
		Stack stack = new Stack();
		ITransactionElement leaf = result;
		// Ancestors are pushed leaf first, so popping yields them root first.
		while (leaf != null) {
			stack.push(leaf);
			leaf = leaf.getParent();
		}
		
		while (!stack.isEmpty()) {
			leaf = (ITransactionElement) stack.pop();
			// Blame elements contribute their blame name and string-representable elements their
			// representation; any other element type contributes nothing.
			if (leaf instanceof WilyTransactionElement) {
				iTKOMetric.append("<ReplaceWithPipe>").append(((WilyTransactionElement) leaf).getBlameName());
			} else if (leaf instanceof IStringRepresentable) {
				iTKOMetric.append("<ReplaceWithPipe>").append(((IStringRepresentable) leaf).getStringRepresentation());
			}

		}

		// The placeholder marks real separators, so pipes inside names become "_" before the
		// placeholder becomes "|"; commas, colons and semicolons become "_" and "?" becomes
		// "(QM)".
		String safeMetricName = iTKOMetric.toString().replace(",", "_").replace("|", "_")
				.replace("<ReplaceWithPipe>", "|").replace(":", "_").replace(";", "_").replace("?", "(QM)");
		safeMetricName = new StringBuilder("Agent Stats|Sustainability|Structure").append(safeMetricName).toString() ;
		
		boolean replaced = false;
		// Drops trailing segments until the path fits. Example: "Agent
		// Stats|Sustainability|Structure|A|B" is 40 characters; with a maximum of 38, cutting at
		// the last "|" gives "...|Structure|A" at 38, and "..." is then appended, so the result
		// may exceed the maximum by three.
		while  ( safeMetricName.length()>fMaxStructurePathLength){
			safeMetricName = safeMetricName.substring(0, safeMetricName.lastIndexOf('|'));
			replaced = true;
		}
		
		if(replaced){
			safeMetricName = new StringBuilder(safeMetricName).append( "...").toString() ;
		}
		
		return safeMetricName;
	}

	protected boolean computeHasContextualMetrics() {
		// Contextual mode is forced by hascontextualmetrics or by business-transaction metrics;
		// otherwise it holds whenever the inherited fShouldUseSharedMetrics flag is false.
		boolean forceHasContextualMetrics = hasContextualMetrics()||this.kGenerateBusinessTransactionMetrics;
		if(forceHasContextualMetrics)
		{
			return true;
		}
		return ! fShouldUseSharedMetrics;
	}

	protected long getFilterEnablerBit() {
		// Long.MAX_VALUE has every bit set except the sign bit; it is passed to each element built
		// by constructTransactionElement.
		return Long.MAX_VALUE;
	}

	protected boolean subscribeToDownstreamErrors() {
		// Both downstream subscriptions default to off and are passed to each new element.
		return false;
	}

	protected boolean subscribeToDownstreamStalls() {
		return false;
	}

	public static IBlameTransactionElement getPreviousBlamePoint(ITransactionElement parent) {
		// determine previous element
		IBlameTransactionElement previous = null;
		// Three parent kinds are handled; any other parent type, or a null parent, yields null.
		ITransactionElement wElement = parent;
		if (wElement != null) {
			if (wElement instanceof WilyTransactionElement) {
				WilyTransactionElement wte = (WilyTransactionElement) wElement;

				// find a wily transaction with a start trace blamepoint
				while (!wte.isStartTrace()) {
					// Walks out of end-trace elements: from an end element it jumps to its start
					// blame point and then to that start's parent, repeating until it reaches a
					// start-trace element.
					wte = (WilyTransactionElement) wte.getStartTraceBlamePoint();
					wte = (WilyTransactionElement) wte.getParent();
				}
				previous = wte;
			} else if (wElement instanceof BlameTransactionElement) {
				// Blame elements that are not WilyTransactionElements already record their
				// predecessor, which is returned as is.
				previous = ((BlameTransactionElement) wElement).getPreviousBlamePoint();
			} else if (wElement instanceof ACrossCorrelationElement) {
				// could be a socket element on the parent side
				ITransactionElement superParent = ((ACrossCorrelationElement) wElement).getParent();
				// For a cross-correlation element, the blame point is the element's own parent, if
				// that parent is a blame element.
				if (superParent != null && superParent instanceof IBlameTransactionElement) {
					previous = (IBlameTransactionElement) superParent;
				}
			}
		}
		return previous;
	}

	protected String getAppMapName(Object key, InvocationData data, int tracerIndex, String fallBack) {
		// Both name methods ignore the key and fallBack and return the component name cached for
		// the tracer index, which may be null before getElementOnStartTrace has run.
		return data.getComponentNameAt(tracerIndex);
	}

	protected String getBTCName(Object key, InvocationData data, int tracerIndex, String fallBack) {
		return data.getComponentNameAt(tracerIndex);
	}
	
	protected IRepository getSharedRepository(boolean shouldBeConsumedOnRead, int numberOfStripes) {

		// Precedence: shared sleep first, then CAS, then a striped structure using
		// numberOfStripes; the synchronized flag is not consulted here.
		if (fShouldUseSharedSleep) {
			return new SharedDataStructure(CountMetricGathererWrapper.getFactory(shouldBeConsumedOnRead)
					.getSharedElementInstance());
		}else if (fShouldUseCAS) {

			AtomicCountMetricGathererWrapper  wrapper = new AtomicCountMetricGathererWrapper(shouldBeConsumedOnRead);
			return new SharedDataStructureCAS2(wrapper);

		} else {
			return new SharedDataStructure4(CountMetricGathererWrapper.getFactory(shouldBeConsumedOnRead), numberOfStripes);
		}
	}

	protected IRepository getSharedRepository(ISharedElement wrapper, int numberOfStripes) {

		// With a ready element wrapper there is no CAS option: shared sleep, or else striped.
		if (fShouldUseSharedSleep) {
			return new SharedDataStructure(wrapper);
		} else {
			return new SharedDataStructure4(wrapper, numberOfStripes);
		}
	}

	/**
	 * returns an unsynchronised repository: may be unsafe for multiple access,
	 * but only if the factory() really BUILDs a new instance !!!
	 * 
	 * @param shouldBeConsumedOnRead
	 * @return
	 */
	protected IRepository getSharedRepositoryNoSharedStructure(boolean shouldBeConsumedOnRead) {

		// Precedence: shared sleep, then synchronized, then CAS, then an unstriped
		// SharedDataStructure3; the synchronized variant is built without using
		// shouldBeConsumedOnRead.
		if (this.fShouldUseSharedSleep) {
			return new SharedDataStructure(CountMetricGathererWrapper.getFactory(shouldBeConsumedOnRead)
					.getSharedElementInstance());
		} else if(fShouldUseSynchronized){ 
			return new SharedDataStructure5(false);
		} else {
			if (fShouldUseCAS) {

				AtomicCountMetricGathererWrapper  wrapper = new AtomicCountMetricGathererWrapper (shouldBeConsumedOnRead);
				return new SharedDataStructureCAS2(wrapper);

			} else {
				return new SharedDataStructure3(CountMetricGathererWrapper.getFactory(shouldBeConsumedOnRead));
			}
		}
	}
	
	public static IRepository getAverageMetricRepository() {
		// Static helpers that do not depend on tracer flags; the queued and average variants use a
		// single stripe.
		return new SharedDataStructure4(AverageMetricGathererWrapper.getFactory(true), 1);
	}

	public static IRepository getCountQueuedRepository(boolean shouldBeConsumedOnRead) {
		return new SharedDataStructure4(CountMetricGathererWrapper.getFactory(shouldBeConsumedOnRead), 1);
	}

	public static IRepository getCountImmediateRepository(boolean shouldBeConsumedOnRead) {
		// Follows only the global synchronized suggestion, since no tracer instance is available
		// here.
		if (WilyTransactionStructure.fSuggestSynchronizedProperty) {
			return new SharedDataStructure5(false);
		} else {
			return new SharedDataStructure3(CountMetricGathererWrapper.getFactory(shouldBeConsumedOnRead));
		}
	}

	public void doOnStartTrace(int tracerIndex, IStackElement elementData, ITransactionElement element) {
		InvocationData data = (InvocationData) elementData;
		// The start cursor is stored per tracer index; doOnAbortedTransactionEndTrace,
		// getElementOnEndTrace and doOnSetEmergencyMode read it back to reach this element's
		// counters.
		data.setStartCursorAt(element, tracerIndex);

		if (this.fShouldComputeMetrics) {

			data.hashCode();
			// Set by doStartBlamePointTrace, which must run first.
			long startTime = data.getWallClockStartTime();

			WilyTransactionElement we = (WilyTransactionElement) element;
			// Overwrites the cached name with the element's own, so the end-trace element is named
			// after the element that actually holds the counters.
			data.setComponentNameAt(we.getComponentName(), tracerIndex);

			// update concurrent invocations
			increaseConcurrentInvocationCounter(we, startTime);
		}

		if (this.fShouldDoStalls) {
			// Stall points are recorded only when both this tracer and the global stall suggestion
			// allow it.
			if (WilyTransactionStructure.fSuggestStallTraceProperty) {
				StallFeatureBase.putStallPoint(data);
			}
		}
	}

	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement elementData) {
		try {
			if (this.fShouldComputeMetrics) {
				InvocationData data = (InvocationData) elementData;
				// Marks the invocation finished before reading the finish time that closes the
				// concurrency count.
				data.setFinished(true);
				long endTime = data.getWallClockFinishTime();

				ITransactionElement startElement = data.getStartCursorAt(tracerIndex);
				WilyTransactionElement start = (WilyTransactionElement) startElement;
				// If no start cursor was stored for this index, nothing is decremented.
				if (start != null) {
					decreaseConcurrentInvocationCounter(start, endTime);
				}
			}
		} catch (ThreadDeath td) {
			// ThreadDeath is rethrown so thread termination is not swallowed; every other
			// throwable only leads to an error and a debug log entry.
			throw td;
		} catch (Throwable t) {
			try {
				getAgent().IAgent_getModuleFeedback().error( kBlamePointTracer, "Unable to execute cleanup on aborted transaction");
				getAgent().IAgent_getModuleFeedback().debug( kBlamePointTracer, "Unable to execute cleanup on aborted transaction", t);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable e) {
			}
		}
	}

	public void doOnEndTrace(int tracerIndex, IStackElement elementData, ITransactionElement element) {
		// Runs only for WilyTransactionElements with metric computation on; the stall step below
		// runs regardless.
		if (this.fShouldComputeMetrics && (element instanceof WilyTransactionElement)) {
			InvocationData data = (InvocationData) elementData;
			data.setFinished(true);
			// The thread hash code goes with every repository update below, alongside the value
			// and the end time.
			int hashcode = data.getThreadHashCode();

			long startTime = data.getWallClockStartTime();
			long endTime = data.getWallClockFinishTime();
			// For example, a start of 1000 and an end of 1250 give an elapsed value of 250.
			long elapsed = endTime - startTime;

			WilyTransactionElement we = (WilyTransactionElement) element;

			// The counters live on the start blame point: the end element built by
			// getElementOnEndTrace carries only a stalls repository, so updates must go through
			// start.
			WilyTransactionElement start = we.getWilyStartTraceBlamePoint();

			// update the concurrent invocation counter

			decreaseConcurrentInvocationCounter(start, endTime);

			// update the timer metrics gatherer
			IRepository rep = start.getTimerRepository();
			if (rep != null) {
				// The shared Updater combines elapsed into the average; the repository is null if
				// it was not created.
				rep.update(updater, elapsed, endTime, hashcode);
			}

			// update the per interval metric gatherer
			rep = start.getPerIntervalRepository();
			if (rep != null) {
				// Counts one response by passing the increasing updater with a value of 0.
				rep.update(increaser, 0, endTime, hashcode);
			}

			// check for custom metrics
			updateCustomMetricsIfAny(start, data);

			// update the appmap socket metrics gatherer
			Iterator i = data.getAppMapSocketCursorsForMetricUpdate();
			if (i != null) {
				while (i.hasNext()) {
					SocketTransactionElement socketCursor = (SocketTransactionElement) i.next();
					socketCursor.getTimerRepository().update(updater, elapsed, endTime, hashcode);
                    socketCursor.getPerIntervalRepository().update(increaser, 0, endTime, hashcode); 
				}
			}

            // Attempt AutoTrace: check if threshold set and passed
            long threshold = start.getElapsedTimeAutoTraceThreshold();
            // A threshold of 0 or less disables auto tracing. With a threshold of 200 and an
            // elapsed time of 250, the transaction is marked; at exactly 200 it is not, since the
            // test is strictly greater.
            if (threshold > 0) {
                // Trace elapsed time at main injection point
                if (Logger.isTraceEnabled()) 
                    Logger.logTraceMessage("Updating ART metric: auto trace threshold set to " + threshold + ", elapsed time " + elapsed);

                // Check if threshold met, then alert auto trace framework
                if (elapsed > threshold) {
                    if (Logger.isTraceEnabled()) {
                        String message = String.format("Response time of Component '%s' exceeded baseline threshold %d ms"  +
                                                       "Actual time %d ms. Requesting AutoTracingController to mark this transaction for tracing.", 
                                                       start.getComponentName(), threshold, elapsed); 
                        Logger.logTraceMessage(message);
                    }
                    // The reason passed on is the baseline template filled with the component name
                    // and the threshold.
                    AutoTracingController.markForAutoTracing(data, String.format(kUnformattedAutoTraceBaselineThresholdTriggerReason, start.getComponentName(), threshold), start.getComponentName());
                }
            }
		}

		if (this.fShouldDoStalls) {
			// Runs whether or not metrics were computed, so stall bookkeeping is separate from
			// metric updates.
			StallFeatureBase.putValidParentInStallPoint(elementData);
		}
	}

	/**
	 * Called when the Transaction enters emergency mode and we'll close off the
	 * Concurrent Invocations metric
	 */
	public static void doOnSetEmergencyMode(InvocationData data) {
		try {
			// One finish time closes every open concurrency count of this invocation.
			long endTime = data.getWallClockFinishTime();

			// Every start cursor is visited, and only WilyTransactionElements are decremented,
			// matching the increases made in doOnStartTrace.
			for (int i = 0; i < data.getStartCursorsCount(); i++) {
				ITransactionElement startElement = data.getStartCursorAt(i);

				if (startElement instanceof WilyTransactionElement) {
					decreaseConcurrentInvocationCounter((WilyTransactionElement) startElement, endTime);
				}
			}
		} catch (ThreadDeath td) {
			// Same error policy as the aborted-end path, but logged through AgentShim, since this
			// method is static.
			throw td;
		} catch (Throwable t) {
			try {
				AgentShim.getAgent().IAgent_getModuleFeedback().error( kBlamePointTracer, "Unable to execute cleanup on set emergency mode");
				AgentShim.getAgent().IAgent_getModuleFeedback().debug( kBlamePointTracer, "Unable to execute cleanup on set emergency mode", t);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Increase the concurrent invocation counter for the args blame point
	 * element. Without a single counter, every stripe of the repository array
	 * is increased.
	 * 
	 * @param wte
	 * @param startTime
	 */
	protected static void increaseConcurrentInvocationCounter(WilyTransactionElement wte, long startTime) {
		// A single counter, when present, is used alone; otherwise each non-null stripe of the
		// array is increased, so a stripe array of three raises three counters.
		ICounterRepository cin = wte.getConcurrentInvocations();
		if (cin == null) {
			ICounterRepository[] repArray = wte.getConcurrentInvocationsRepositoryAsArray();
			for (int i = 0; i < repArray.length; i++) {
				if (repArray[i] != null) {
					repArray[i].increase(startTime);
				}
			}
		} else {
			cin.increase(startTime);
		}
	}

	/**
	 * Decrease the concurrent invocation counter for the args blame point
	 * element
	 * 
	 * @param wte
	 * @param endTime
	 */
	protected static void decreaseConcurrentInvocationCounter(WilyTransactionElement wte, long endTime) {
		// Walks the same counter or stripes as increaseConcurrentInvocationCounter, so the two
		// stay balanced.
		ICounterRepository cin = wte.getConcurrentInvocations();
		if (cin == null) {
			ICounterRepository[] repArray = wte.getConcurrentInvocationsRepositoryAsArray();
			for (int i = 0; i < repArray.length; i++) {
				if (repArray[i] != null) {
					repArray[i].decrease(endTime);
				}
			}
		} else {
			cin.decrease(endTime);
		}
	}

	/**
	 * implement in derived class(es), if the metrics supplied by this base class
	 * needs customization
	 * 
	 * @param start
	 * @param data
	 */
	protected void updateCustomMetricsIfAny(WilyTransactionElement start, InvocationData data) {
	}

	public ITransactionElement getElementOnEndTrace(Object key, int tracerIndex, IStackElement data, ITransactionElement parent) {
		// Reuses the name and start cursor stored during the start path; a missing start cursor
		// for this index makes this method fail.
		String metricName = ((InvocationData) data).getComponentNameAt(tracerIndex);
		WilyTransactionElement startCursor = (WilyTransactionElement) data.getStartCursorAt(tracerIndex);
		// An end element owns no repositories except the start cursor's stalls repository; every
		// other metric update goes through the start cursor.
		WilyTransactionElement result = new WilyTransactionElement(key, metricName, this.getBlameStatus(), false, parent, null, startCursor,
				null, null, null, null, null, startCursor.getStallsRepository(), ((InvocationData)data).getProbeInformation(), null, null,null,null,null,null);
		((InvocationData) data).setHasNewCursor();

		// Tagged like the start element so both carry the same agent component.
		result.setAgentFeatureIndicant(getAgentComponent());
		return result;
	}

	protected int getBlameStatus() {
		// Default blame status 0, used for every element this class builds; subclasses override
		// it.
		return 0;
	}

	protected AgentMetric[] createTimerMetricBtc(String formattedMetricName) {
		// Business-transaction variants with their own type codes, used only by
		// addBusinessTransactionMetrics.
		int metricType = 1073742849;

		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType,
				"Invalid Names:Invalid name given for an integer duration metric");
		return new AgentMetric[] { metric };
	}

	protected AgentMetric[] createPerIntervalMetricBtc(String formattedMetricName) {
		int metricType = 1073750018;

		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType,
				"Invalid Names:Invalid name given for a long interval counter metric");

		return new AgentMetric[] { metric };
	}

	protected AgentMetric[] createConcurrentInvocationMetricBtc(String formattedMetricName) {
		int metricType = 1073742081;

		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType,
				"Invalid Names:Invalid name given for an integer fluctuating counter metric");
		return new AgentMetric[] { metric };
	}

	protected AgentMetric[] createErrorsMetricBtc(String formattedMetricName) {
		int metricType = 1073750018;

		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType,
				"Invalid Names:Invalid name given for a long interval counter metric");
		return new AgentMetric[] { metric };
	}

	protected AgentMetric[] createStallsMetricBtc(String formattedMetricName) {
		int metricType = 1073742209;

		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType,
				"Invalid Names:Invalid name given for an aggregating integer fluctuating counter metric");
		return new AgentMetric[] { metric };
	}
	
	protected void createContextualMetrics(int tracerIndex, InvocationData data,
			WilyTransactionElement result, IBlameTransactionElement previous){
		
		// Returns early outside contextual mode, because these metrics reuse the element-owned
		// repositories that exist only in that mode.
		boolean hasContextualMetricss = computeHasContextualMetrics();
		if(!hasContextualMetricss)
		{
			return;
		}
		List metricsForGrouping = new ArrayList(4);
		
		// Metric names are built from the element's sustainability path instead of the component
		// name.
		String safeMetricPath = getContectualSafePath(result);
		
		if (shouldForceStandardBlameMetrics()) {
			AgentMetric[] stallMetric = null;
			stallMetric = createStallsMetric(getStallsMetricName(safeMetricPath));
			// Each metric array is attached to an existing element repository, so it shares counts
			// with the standard metrics; no concurrency metric is added here.
			result.addMetric(stallMetric, result.fStallsDataStructure);			
			metricsForGrouping.add(stallMetric[0]);
		}
		
		if (shouldForceStandardBlameMetrics()) {
			AgentMetric[] errorMetric = null;
			errorMetric = createErrorsMetric(getErrorsMetricName(safeMetricPath));
			result.addMetric(errorMetric, result.fErrorsDataStructure);			
			metricsForGrouping.add(errorMetric[0]);
		}
		
		AgentMetric[] timerMetric = null;
		timerMetric =(createTimerMetric(getTimerMetricName(safeMetricPath)));
		result.addMetric(timerMetric, result.fTimerDataStructure);		
		metricsForGrouping.add(timerMetric[0]);		
		

		AgentMetric[] perIntervalMetric = null;
		perIntervalMetric = createPerIntervalMetric(getPerIntervalMetricName(safeMetricPath));			
		result.addMetric(perIntervalMetric, result.fPerIntervalDataStructure);		
		metricsForGrouping.add(perIntervalMetric[0]);
		
	
		
		// Grouped under the component name cached for the tracer index.
		getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup( data.getComponentNameAt(tracerIndex), metricsForGrouping );
				
	
	}
	
	protected void createAdditionalMetrics(int tracerIndex, InvocationData data,
																	WilyTransactionElement result, IBlameTransactionElement previous)
	{
		
		// Additional metrics exist only with hascontextualmetrics set.
		if(!hasContextualMetrics()) { return; }
		
		
		
		for(int i = 0;i < kMaxAdditionalMetrics; ++i)
		{
			// Indices are read in order and stop at the first missing name: with name0, name1 and
			// name3 set, only 0 and 1 are processed.
			String additionalName = getParameter( new StringBuilder("name").append(i).toString());
			if(additionalName == null)
			{
				break;
			}
			
			// The default formatter is used unless nameformatterN is set; a formatter that fails
			// to load is reported and that index skipped, without stopping the loop.
			INameFormatter additionalMetricFormatter = kDefaultFormatter;
			String metricNameFormatter = getParameter( new StringBuilder("nameformatter").append(i).toString());
			if(metricNameFormatter != null)
			{
				additionalMetricFormatter = getAgent().IAgent_getTracerAdministrator().loadNameFormatter(metricNameFormatter);
			}
			
			if(additionalMetricFormatter == null)
			{
				getAgent().IAgent_getModuleFeedback().warn( new StringBuilder("Could not load name formatter for ").append(metricNameFormatter).toString());
				continue;
			}
			
			/**
			 * only use one Arraylist per transaction element
			 */
			List metricsForGrouping = new ArrayList(4);
			boolean useSameTypeForMetric = false;
			// usesametypeN true makes the standard create methods be used; otherwise the
			// additional ones are used.
			String useSameType = getParameter(new StringBuilder(kShouldUseSameTypeAdditionalMetrics).append(i).toString());
			if(useSameType != null)
			{
				useSameTypeForMetric = Boolean.valueOf(useSameType).booleanValue();
			}
			
			// With mappedresourceN set, only the resource whose display text matches is created,
			// named by the formatter alone without a suffix; a value matching none of the four
			// leaves the group empty.
			String resourceMapped = getParameter(new StringBuilder(kAdditionalResourceMapped).append(i).toString());
			if(resourceMapped != null)
			{
				
				// Stall and error mappings also need forced standard metrics; the response-time
				// and per-interval mappings do not.
				if(resourceMapped.equals(kStallAttr) && shouldForceStandardBlameMetrics())
				{
					AgentMetric[] stallMetric = null;
					if(useSameTypeForMetric)
					{
						stallMetric = createStallsMetric( additionalMetricFormatter.INameFormatter_format(additionalName,data) );
					}
					else
					{
						stallMetric = createAdditionalStallsMetric( additionalMetricFormatter.INameFormatter_format(additionalName,data) );
					}
					
					result.addMetric(stallMetric, result.fStallsDataStructure);
					metricsForGrouping.add(stallMetric[0]);
				}
				
				if(resourceMapped.equals(kErrorsAttr) && shouldForceStandardBlameMetrics())
				{
					AgentMetric[] errorMetric = null;
					if(useSameTypeForMetric)
					{
						errorMetric = createErrorsMetric(additionalMetricFormatter.INameFormatter_format(additionalName,data));
					}
					else
					{
						errorMetric = createAdditionalErrorsMetric(additionalMetricFormatter.INameFormatter_format(additionalName,data));
					}
					
					result.addMetric(errorMetric, result.fErrorsDataStructure);
					metricsForGrouping.add(errorMetric[0]);
				}	
				
				if(resourceMapped.equals(kResponseTimeAttr))
				{
					
					AgentMetric[] timerMetric = null;
					if(useSameTypeForMetric)
					{
						timerMetric = createTimerMetric( additionalMetricFormatter.INameFormatter_format(additionalName,data));
					}
					else
					{
						timerMetric = createAdditionalTimerMetric( additionalMetricFormatter.INameFormatter_format(additionalName,data));
					}
					
					result.addMetric(timerMetric, result.fTimerDataStructure);		
					metricsForGrouping.add(timerMetric[0]);		
				}	
				
				if(resourceMapped.equals(kPerIntervalAttr))
				{
					

					AgentMetric[] perIntervalMetric = null;
					if(useSameTypeForMetric)
					{
						perIntervalMetric = createPerIntervalMetric( additionalMetricFormatter.INameFormatter_format(additionalName,data));
					}
					else
					{
						perIntervalMetric = createAdditionalPerIntervalMetric( additionalMetricFormatter.INameFormatter_format(additionalName,data));
					}
					
					result.addMetric(perIntervalMetric, result.fPerIntervalDataStructure);		
					metricsForGrouping.add(perIntervalMetric[0]);
				}	
			}
			// apply same standard metrics as always
			else { 
				// Without a mapping, all four metrics are created with the usual suffixes (stalls
				// and errors only when forced), all sharing the element's repositories.
				if(useSameTypeForMetric)
				{
				
				AgentMetric[] timerMetric = createTimerMetric(getTimerMetricName(  additionalMetricFormatter.INameFormatter_format(additionalName,data)));
	            result.addMetric(timerMetric, result.fTimerDataStructure);		
	            metricsForGrouping.add(timerMetric[0]);		
	        
	            AgentMetric[] perIntervalMetric = createPerIntervalMetric(getPerIntervalMetricName(additionalMetricFormatter.INameFormatter_format(additionalName,data)));			
	            result.addMetric(perIntervalMetric, result.fPerIntervalDataStructure);		
	           	metricsForGrouping.add(perIntervalMetric[0]);
	        
	           	if (shouldForceStandardBlameMetrics()) {
	           		AgentMetric[] stallMetric = createStallsMetric(getStallsMetricName(additionalMetricFormatter.INameFormatter_format(additionalName,data)));
	           		result.addMetric(stallMetric, result.fStallsDataStructure);			
	           		metricsForGrouping.add(stallMetric[0]);
	           	}
	        
	           	if (shouldForceStandardBlameMetrics()) {
	           		AgentMetric[] errorMetric = createErrorsMetric(getErrorsMetricName(additionalMetricFormatter.INameFormatter_format(additionalName,data)));
	           		result.addMetric(errorMetric, result.fErrorsDataStructure);			
	           		metricsForGrouping.add(errorMetric[0]);
	           	}
	           }
				else {
					AgentMetric[] timerMetric = createAdditionalTimerMetric(getTimerMetricName(  additionalMetricFormatter.INameFormatter_format(additionalName,data)));
		            result.addMetric(timerMetric, result.fTimerDataStructure);		
		            metricsForGrouping.add(timerMetric[0]);		
		        
		            AgentMetric[] perIntervalMetric = createAdditionalPerIntervalMetric(getPerIntervalMetricName(additionalMetricFormatter.INameFormatter_format(additionalName,data)));			
		            result.addMetric(perIntervalMetric, result.fPerIntervalDataStructure);		
		           	metricsForGrouping.add(perIntervalMetric[0]);
		        
		           	if (shouldForceStandardBlameMetrics()) {
		           		AgentMetric[] stallMetric = createAdditionalStallsMetric(getStallsMetricName(additionalMetricFormatter.INameFormatter_format(additionalName,data)));
		           		result.addMetric(stallMetric, result.fStallsDataStructure);			
		           		metricsForGrouping.add(stallMetric[0]);
		           	}
		        
		           	if (shouldForceStandardBlameMetrics()) {
		           		AgentMetric[] errorMetric = createAdditionalErrorsMetric(getErrorsMetricName(additionalMetricFormatter.INameFormatter_format(additionalName,data)));
		           		result.addMetric(errorMetric, result.fErrorsDataStructure);			
		           		metricsForGrouping.add(errorMetric[0]);
		           	}
		           }

			

				
			}
			
			// The group is keyed by the raw nameN parameter, not by the formatted name.
			getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup( additionalName, metricsForGrouping );
			
		}
		
	}
	
	public boolean canCacheInvocationData()
	{
		// Invocation data and tracer instances may always be cached, while component-name caching
		// follows the inherited canUseCaching.
		return true;
	}
	
	public boolean canCacheTracerInstances()
	{
		return true;
	}
	
	public boolean canCacheComponentNames()
	{
		return canUseCaching();
	}
	
	/**
	 * if using Business Transaction Metrics
	 * we use the very first business txn name found
	 * as the BTC
	 * @param data
	 * @param result
	 */
	protected void addBusinessTransactionMetrics(InvocationData data,	WilyTransactionElement result) 
	{
	
		// The business transaction is read from the invocation data under the key
		// "BusinessTrxData"; nothing is created unless it exists and is identifying.
		IBizTrx businessTransaction = (IBizTrx)data.get("BusinessTrxData");
		if (businessTransaction != null  && businessTransaction.isIdentifying())
		{
			// get the full name of the Business Transaction Component to use it as a prefix for the metrics on it
			String metricName = businessTransaction.getBizFullName();
			// The prefix is empty, so names are the full business-transaction name plus the usual
			// suffix.
			String calledPrefix = "";
			
			List metricsForGrouping = new ArrayList(4);

			/*
		     * create the concurrent invocation data accumulator
			 */ 
			AgentMetric[] concurrentMetric = createConcurrentInvocationMetricBtc( new StringBuilder(calledPrefix).append(getConcurrentInvocationMetricName(metricName)).toString());		
			// Concurrency again goes through the global gatherer; the locally built repository is
			// kept only if the gatherer returns null.
			IRepository concurrentSds = this.getSharedRepositoryNoSharedStructure(false);
			
			getWilyTransactionStructureInstance();
			IRepository  existingSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(concurrentMetric), concurrentSds);
			if (existingSds != null) {
				concurrentSds = existingSds;
			}
			// Registered as an extra concurrency repository on the element, next to the element's
			// own.
			result.addConcurrentInvocation(concurrentSds);
			metricsForGrouping.add(concurrentMetric[0]);
		        
		    /*
		     * create the timer data accumulator
			 */ 
			AgentMetric[] timerMetric = createTimerMetricBtc(new StringBuilder(calledPrefix).append(getTimerMetricName(metricName)).toString( ));		
            // The timer, per-interval, stall and error metrics attach to the element's existing
            // repositories, so they report the same values as the component's metrics.
            result.addMetric(timerMetric, result.fTimerDataStructure);		
            metricsForGrouping.add(timerMetric[0]);		
	        
		   	/*
		   	 * create the "per interval" data accumulator
			 */ 
            AgentMetric[] perIntervalMetric = createPerIntervalMetricBtc(new StringBuilder(calledPrefix).append(getPerIntervalMetricName(metricName)).toString());			
            result.addMetric(perIntervalMetric, result.fPerIntervalDataStructure);		
           	metricsForGrouping.add(perIntervalMetric[0]);
	        
           	/**
           	 * stall stats: optional !!!
           	 */
           	if (shouldForceStandardBlameMetrics()) {
           		/*
           		 * create the "stalls" data accumulator
    			 */ 
           		AgentMetric[] stallMetric = createStallsMetricBtc(new StringBuilder(calledPrefix).append(getStallsMetricName(metricName)).toString());
           		result.addMetric(stallMetric, result.fStallsDataStructure);			
           		metricsForGrouping.add(stallMetric[0]);
           	}
	        
           	if (shouldForceStandardBlameMetrics()) {
           		/*
           		 * create the errors data accumulator
    			 */ 
           		AgentMetric[] errorMetric = createErrorsMetricBtc(new StringBuilder(calledPrefix).append(getErrorsMetricName(metricName)).toString());
           		result.addMetric(errorMetric, result.fErrorsDataStructure);			
           		metricsForGrouping.add(errorMetric[0]);
           	}

			// Grouped under the business-transaction name.
			getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup( metricName, metricsForGrouping );
		}
	}
	
	public boolean isActive() {
		// Reports the generatetransactionelement flag, which defaults to true.
		return kGenerateTransactionElement;
	}
	
	
}

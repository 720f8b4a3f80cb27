/*
 * Records blame-point metrics for traced calls. On start it names the component, pushes it onto
 * the invocation's blame stack and increments a concurrent-invocation counter. On finish it pops
 * the component, takes a blame stack snapshot and records response time and one per-interval
 * incident against it. Metric names are a resource name plus a colon suffix, either fixed or
 * renamed through tracer parameters read once in the constructor, and each name's accumulators are
 * bundled in a DataAccumulatorGroup held in a per-thread map that is rebuilt when the factory's
 * removal key changes. ITracer_startTrace and ITracer_finishTrace must be paired for the same
 * index, since finish reads the name and counter that start stored on the InvocationData.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerAggregatingDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.adt.CanonicalObjectPool;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BlamePointTracer extends ASingleInstanceTracerFactory
    implements ITracer
{

    /**
     * default metric name suffixes, computed once in the constructor
     */
    private String responseTimeAttrSuffix;
    private String perIntervalAttrSuffix;
    private String concurrentAttrSuffix;
    private String errorsAttrSuffix;
    private String stallsAttrSuffix;

    /**
     * suffixes overridden by tracer parameters; null while the default is used
     */
    private String renamedResponseTimeAttrSuffix = null;
    private String renamedPerIntervalAttrSuffix = null;
    private String renamedConcurrentAttrSuffix = null;
    private String renamedErrorsAttrSuffix = null;
    private String renamedStallsAttrSuffix = null;

    /**
     * Reentrancy level returned by ITracerFactory_getReentrancyLevel, resolved once in the
     * constructor with kNone passed as the default.
     */
    private ReentrancyLevel fReentrancyLevel;
    /**
     * The stall and errors attribute names double as the tracer parameter keys that rename those
     * two suffixes in the constructor.
     */
    private static final String kStallAttr = "Stall Count";
    private static final String kResponseTimeAttr = "Average Response Time (ms)";
    private static final String kPerIntervalAttr = "Responses Per Interval";
    private static final String kConcurrentAttr = "Concurrent Invocations";
    private static final String kErrorsAttr = "Errors Per Interval";
    /**
     * Colon-joined list of the renamed metric names, in the order response time, per interval,
     * concurrent, stalls, errors; stays null when no rename parameter is given.
     */
    private String cacheSuffix;
    private static final String kForceStandardBlameMetricsKey = "forcestandardmetrics";
    
    /**
     * Prefix that getFrontendNameForComponent puts before a component name.
     */
    protected static final String kAppsMetricGroupPrefix = "Frontends|Apps|";    
    /**
     * true if the errors and stalls metrics are forced to exist for each blame point.
     */
    private final boolean fShouldForceStandardBlameMetrics;
    /**
     * Set from the manageejbcontext parameter; when true, start and finish also set and clear the
     * component tracer's EJB tracing context.
     */
    private final boolean fShouldManageEJBContext;
    
    /**
     * Per-thread cache of accumulator groups keyed by resource name or default backend name; see
     * getAccumulatorGroup.
     */
    protected MetricGroupContainerCache metricGroupContainerCache;

    /**
     * When true, names are passed through CanonicalObjectPool before they become cache keys and
     * metric base names.
     */
    private boolean optimizeMemory = false;

    /**
     * Reads all configuration once: reentrancy level, the forced-metrics flag, the memory option,
     * the five suffix overrides and the EJB context flag, so the tracing paths only read fields.
     */
    public BlamePointTracer(IAgent iagent, AttributeListing attributelisting,
            ProbeIdentification probeidentification, Object obj)
    {
        super(iagent, attributelisting, probeidentification, obj);
        fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
        fShouldForceStandardBlameMetrics = resolveForceStandardMetricsToExistProperty();
        this.cacheSuffix = null;

        IndexedProperties localIndexedProperties = iagent.IAgent_getIndexedProperties();
        // Agent-wide property, false when unset.
        this.optimizeMemory =  localIndexedProperties.getBooleanProperty("introscope.agent.reduceAgentMemoryOverhead", false);
        
        metricGroupContainerCache = new MetricGroupContainerCache();

        //set default behavior only.  If there were overriding parameters used, this will be modified later.
        this.responseTimeAttrSuffix = ":"+kResponseTimeAttr;
        // A responsetimemetric of Latency makes getTimerMetricName return name + ":Latency"
        // instead of name + ":Average Response Time (ms)"; the default suffix field keeps its
        // value either way.
        String unformattedName = getParameter("responsetimemetric");
        if (unformattedName != null)
        {
            this.renamedResponseTimeAttrSuffix = ":" + unformattedName;
            this.cacheSuffix = unformattedName;
        }

        this.perIntervalAttrSuffix = ":"+kPerIntervalAttr;
        unformattedName = getParameter("perintervalmetric");
        if (unformattedName != null)
        {
            this.renamedPerIntervalAttrSuffix = ":" + unformattedName;
            // Each later override is appended with a colon, so responsetimemetric=RT plus
            // concurrentmetric=CI leaves cacheSuffix as RT:CI.
            if (this.cacheSuffix == null)
            {
                this.cacheSuffix = unformattedName;
            }
            else
            {
                this.cacheSuffix += (":"+unformattedName);
            }
        }
        this.concurrentAttrSuffix = ":"+kConcurrentAttr;
        unformattedName = getParameter("concurrentmetric");
        if (unformattedName != null)
        {
            this.renamedConcurrentAttrSuffix = ":" + unformattedName;
            if (this.cacheSuffix == null)
            {
                this.cacheSuffix = unformattedName;
            }
            else
            {
                this.cacheSuffix += (":"+unformattedName);
            }
        }
        
        this.stallsAttrSuffix = ":"+kStallAttr;
        // Looked up under the display name itself rather than a lowercase key like the three
        // overrides above.
        unformattedName = getParameter(kStallAttr);
        if (unformattedName != null)
        {
            this.renamedStallsAttrSuffix = ":" + unformattedName;
            if (this.cacheSuffix == null)
            {
                this.cacheSuffix = unformattedName;
            }
            else
            {
                this.cacheSuffix += (":"+unformattedName);
            }
        }
        
        this.errorsAttrSuffix = ":"+kErrorsAttr;
        unformattedName = getParameter(kErrorsAttr);
        if (unformattedName != null)
        {
            this.renamedErrorsAttrSuffix = ":" + unformattedName;
            if (this.cacheSuffix == null)
            {
                this.cacheSuffix = unformattedName;
            }
            else
            {
                this.cacheSuffix += (":"+unformattedName);
            }
        }
        
        // Boolean(String) is true only for a case-insensitive "true", so an absent parameter
        // (null) or any other value leaves EJB context management off.
        this.fShouldManageEJBContext = (new Boolean(getParameter("manageejbcontext"))).booleanValue();                
    }
    
    /**
     * Standard blame metrics are forced unless the blame type is set to something
     * other than "boundary" and the tracer entry has forcestandardmetrics=false.
     */
    protected final boolean resolveForceStandardMetricsToExistProperty() {
        // Example: introscope.agent.blame.type=BOUNDARY matches case-insensitively and returns
        // true without reading the parameter, while type=custom with forcestandardmetrics=false
        // returns false.
        boolean result = true;
        boolean agentTypeSetToBoundary = true;
        IndexedProperties lProps = getAgent().IAgent_getIndexedProperties();
        // A missing property set or a missing blame type both count as boundary.
        if (lProps!=null) {
            String lAgentTypeString = lProps.getProperty("introscope.agent.blame.type");
            if (lAgentTypeString!=null) {
                agentTypeSetToBoundary = lAgentTypeString.equalsIgnoreCase("boundary");
            }
        } 
        
        if (!agentTypeSetToBoundary) {
            result = this.calculateBooleanParameter(kForceStandardBlameMetricsKey, true);
        }
        return result;
    }

    /**
     * The result becomes both the blame stack component name and the base of every metric name
     * recorded for this call.
     */
    protected String getComponentName(final InvocationData data)
    {
        String ret = formatParameterizedName(data);
        return ret;
    }
    
    protected void addComponentToBlameStack(String name, final InvocationData data)
    {
        // The callback only captures data and this tracer, so the parameter map is filled when the
        // component tracer invokes it, not when the component is added.
        IComponentParameterCallback paramCallback = new IComponentParameterCallback()
        {
            public void IComponentParameterCallback_addParameters(Map insertParamsHere)
            {
                // The invocation's own parameters go in first, so its Class entry can be compared
                // with declaringClass below.
                data.IComponentParameterCallback_addParameters(insertParamsHere);
                
                // Resource Name is the configured name parameter, not the formatted component
                // name.
                insertParamsHere.put("Resource Name", getNameParameter());
                String value = getParameter("declaringClass");
                // Declaring Class is added only when it differs from the Class the invocation
                // supplied, which includes the case where no Class entry exists.
                if (value != null && !value.equals(insertParamsHere.get("Class")))
                {
                	insertParamsHere.put("Declaring Class", value);
                }
                
                value = getParameter("groupName");
                if (value != null)
                    insertParamsHere.put("Group Name", value);
                
                value = getParameter("tracerName");
                if (value != null)
                    insertParamsHere.put("Tracer Name", value);

                value = getParameter("label");
                if (value != null)
                    insertParamsHere.put("Label", value);

                // Is dynamic and Is temporary are always present, defaulting to the string false.
                value = getParameter("dynamic");
                if (value != null)
                {
                    insertParamsHere.put("Is dynamic", value);
                }                
                else
                {
                    insertParamsHere.put("Is dynamic", "false");
                }
                                
                value = getParameter("temporary");
                if (value != null)
                {
                    insertParamsHere.put("Is temporary", value);
                }
                else
                {
                    insertParamsHere.put("Is temporary", "false");                    
                }

                value = getParameter("callingClass");
                if (value != null)
                {
                	insertParamsHere.put("Calling Class", value);
                }
                
                value = getParameter("callingMethod");
                if (value != null)
                {
                	insertParamsHere.put("Calling Method", value);
                }

            }
        };
        ComponentTracer tracer = getComponentTracer();
        // Fetched with the flag set to true; the removal and finish paths fetch the same stack
        // with false.
        IBlameStack stack = data.getStack(tracer, true);
        tracer.addComponent(stack, name, paramCallback);
    }
    
    
    /**
     * Example: Orders gives Frontends|Apps|Orders.
     */
    protected String getFrontendNameForComponent(String cmpName) {
        StringBuffer sb = new StringBuffer(kAppsMetricGroupPrefix);
        sb.append(cmpName);
        String frontendName = sb.toString();
        return frontendName;
    }
    
    protected void removeComponentFromBlameStack(String name, final InvocationData data)
    {
        ComponentTracer tracer = getComponentTracer();
        IBlameStack stack = data.getStack(tracer, false);
        tracer.removeComponent(stack, name);
    }

    public void ITracer_startTrace(int index, InvocationData data)
    {
        String componentName = getComponentName(data);
        // Stored at index so finish reuses this exact name instead of formatting it again.
        data.setComponentNameAt(componentName, index);
        doStartBlamePointTrace(index, data, componentName);
        // only do this here if EJB context management is enabled, delegate to ComponentTracer
        if (fShouldManageEJBContext){
        	// Set after the blame point has started and cleared in ITracer_finishTrace after it
        	// has finished, so the context spans the traced call.
        	this.getComponentTracer().setInEJBTracingContext();
        }
    }

    protected void doStartBlamePointTrace(int index, InvocationData data, String resourceName)
    {
        // The listener is told the runtime name for the configured name parameter before the
        // component is pushed or any group is looked up.
        notifyMetricListenerRuntimeFormat(getNameParameter(), resourceName); //uses the resource name for this blame point        
        addComponentToBlameStack(resourceName,data);

        data.storeWallClockStartTime();

        DataAccumulatorGroup pdaGroup = getAccumulatorGroup(resourceName);  //uses the resource name for this blame point
        IIntegerFluctuatingCounterDataAccumulator ciCounter = pdaGroup.concurrentInvocationAccumulator;        
        // The counter object itself is saved at index so finish decrements exactly this one, even
        // if this thread's cache is rebuilt before the call ends.
        data.setCounterAt(ciCounter, index);
        ciCounter.IIntegerFluctuatingCounterDataAccumulator_increment();
    }

    public void ITracer_finishTrace(int index, InvocationData data)
    {
    	String componentName = data.getComponentNameAt(index);
        doFinishBlamePointTrace(index, data, componentName);
        // only do this here if EJB context management is enabled, delegate to ComponentTracer
        if (fShouldManageEJBContext){
        	this.getComponentTracer().clearInEJBTracingContext();
        }
    }
    
    protected void doFinishBlamePointTrace(int index, InvocationData data, String resourceName)
    {
        // The component is popped before the snapshot is taken, and that snapshot is the context
        // every metric below is recorded with.
        removeComponentFromBlameStack(resourceName,data);
        
        ComponentTracer componentTracer = getComponentTracer();
        IBlameStack blameStack = data.getStack(componentTracer, false);
        BlameStackSnapshot backtraceSnap = componentTracer.getSnapshot(blameStack, resourceName);
        DataAccumulatorGroup pdaGroup = getAccumulatorGroup(resourceName);  //uses the resource name for this blame point


        pdaGroup.timerAccumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(data.getWallClockElapsedTimeAsInt(), backtraceSnap);
        pdaGroup.perIntervalAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident(backtraceSnap);

		//decrement the counter
        IIntegerFluctuatingCounterDataAccumulator ciCounter = data.getCounterAt(index);
		// Null when no counter was stored at this index, for example if start did not run for it;
		// the decrement is then skipped.
		if (ciCounter != null) {
			ciCounter.IIntegerFluctuatingCounterDataAccumulator_decrement();
		}
        
        // Errors and stalls get no data point here; forceMetricToExist only makes them appear for
        // this snapshot, and the fields are null when forcing was off at group creation.
        if (shouldForceStandardBlameMetrics()) {
            if (pdaGroup.errorsAccumulator != null )
            {
                pdaGroup.errorsAccumulator.forceMetricToExist(backtraceSnap);
            }                    
            if (pdaGroup.stallsAccumulator != null )
            {
                pdaGroup.stallsAccumulator.forceMetricToExist(backtraceSnap);
            }
        }

        // When non-null, element 0 is a frontend name and element 1 a backend name.
        String[] defaultBackendData = componentTracer.getDefaultBackendData(blameStack);
        if (defaultBackendData != null) {
            String frontendName = defaultBackendData[0];
            String backendName = defaultBackendData[1];

            // The backend is recorded only when the finishing component is that frontend, using
            // the backend's own snapshot and a group keyed by the backend name.
            if (frontendName != null && backendName != null & frontendName.equals(resourceName)) {
                // record the call against the accumulators of the default backend
                backtraceSnap = componentTracer.getDefaultBackendSnapshot(blameStack);
                pdaGroup = getDefaultBackendAccumulatorGroup(backendName);
                pdaGroup.timerAccumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(data.getWallClockElapsedTimeAsInt(), backtraceSnap);
                pdaGroup.perIntervalAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident(backtraceSnap);

                if (shouldForceStandardBlameMetrics()) {
                    if (pdaGroup.errorsAccumulator != null) {
                        pdaGroup.errorsAccumulator.forceMetricToExist(backtraceSnap);
                    }
                    if (pdaGroup.stallsAccumulator != null) {
                        pdaGroup.stallsAccumulator.forceMetricToExist(backtraceSnap);
                    }
                }
            }
        }
    }


    /**
     * In each overload pair the two-argument form appends the suffix as given, while the
     * one-argument form always appends the default suffix and ignores any rename from tracer
     * parameters.
     */
    protected final IIntegerAggregatingDataAccumulator getTimerDataAccumulator(String name, String sfx)
    {
        return getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(name+sfx);
    }

    protected final IIntegerAggregatingDataAccumulator getTimerDataAccumulator(String name)
    {
        return getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(name + this.responseTimeAttrSuffix);
    }

    protected final ILongIntervalCounterDataAccumulator getPerIntervalDataAccumulator(String name, String sfx)
    {
        return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(name+sfx);
    }

    protected final ILongIntervalCounterDataAccumulator getPerIntervalDataAccumulator(String name)
    {
        return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(name + this.perIntervalAttrSuffix);
    }

    protected final ILongIntervalCounterDataAccumulator getErrorsDataAccumulator(String name, String sfx)
    {
        return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(name + sfx);
    }

    protected final ILongIntervalCounterDataAccumulator getErrorsDataAccumulator(String name)
    {
        return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(name + this.errorsAttrSuffix);
    }


    /**
     * Example: getConcurrentInvocationDataAccumulator("X") asks the factory for X:Concurrent
     * Invocations.
     */
    protected final IIntegerFluctuatingCounterDataAccumulator getConcurrentInvocationDataAccumulator(String name, String attrSfx)
    {
        return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(name + attrSfx);
    }

    protected final IIntegerFluctuatingCounterDataAccumulator getConcurrentInvocationDataAccumulator(String name)
    {
        return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(name + this.concurrentAttrSuffix);
    }

    /**
     * Stall accumulators come from the aggregating fluctuating counter kind, unlike the plain
     * fluctuating counter used for concurrency.
     */
    protected final IIntegerFluctuatingCounterDataAccumulator getStallDataAccumulator(String name, String attrSfx)
    {
        return getDataAccumulatorFactory().safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(name + attrSfx);
    }

    protected final IIntegerFluctuatingCounterDataAccumulator getStallDataAccumulator(String name)
    {
        return getDataAccumulatorFactory().safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(name + this.stallsAttrSuffix);
    }

    /*
     * Metric groups are cached per thread; the cache is rebuilt whenever the
     * factory's removal key changes.
     */
    protected DataAccumulatorGroup getAccumulatorGroup(String name) {
        // A hit needs both an unchanged removal key for this thread and an existing entry;
        // otherwise dag stays null and a new group is built.
        DataAccumulatorGroup dag = null;
        Map metricGroupThreadLocalMap = null;

        // Example: a thread whose stored key is 0 while the factory reports 3 reinitializes the
        // cache with 3, gets an empty map and rebuilds each group as it is asked for.
        if (metricGroupContainerCache.getRemovalKey() == DataAccumulatorFactory.getRemovalMetricKey()) {
                // use the cache
            metricGroupThreadLocalMap = metricGroupContainerCache.getThreadLocalMap();
            dag = (DataAccumulatorGroup) metricGroupThreadLocalMap.get(name);
        } else {
            // a clear has occurred, recreate the container cache
            metricGroupContainerCache.initialize(DataAccumulatorFactory.getRemovalMetricKey());
            metricGroupThreadLocalMap = metricGroupContainerCache.getThreadLocalMap();
        }

        if (dag == null) {
            if (this.optimizeMemory) {
                // The canonical string is used both as the map key and as the base of the metric
                // names created below.
                name = CanonicalObjectPool.getCanonicalString(name);
            }
            dag = createAccumulatorGroup(name);
            // Building a group also registers it with the metric recording administrator, so
            // storing it here keeps the next lookup in this thread from building and registering
            // it again.
            metricGroupThreadLocalMap.put(name, dag);
        }

        return dag;
    }
    
    /*
     * See comments in #getAccumulatorGroup(String); groups are keyed by the default backend name.
     */
    protected DataAccumulatorGroup getDefaultBackendAccumulatorGroup(String defaultBackendName) {
        // Both this method and getAccumulatorGroup use the same per-thread map, so a backend name
        // equal to a resource name returns whichever group was created first.
        DataAccumulatorGroup dag = null;
        Map metricGroupThreadLocalMap = null;

        if (metricGroupContainerCache.getRemovalKey() == DataAccumulatorFactory.getRemovalMetricKey()) {
            metricGroupThreadLocalMap = metricGroupContainerCache.getThreadLocalMap();
            dag = (DataAccumulatorGroup) metricGroupThreadLocalMap.get(defaultBackendName);
        } else {
            metricGroupContainerCache.initialize(DataAccumulatorFactory.getRemovalMetricKey());
            metricGroupThreadLocalMap = metricGroupContainerCache.getThreadLocalMap();
        }

        if (dag == null) {
            if(this.optimizeMemory) {
                defaultBackendName = CanonicalObjectPool.getCanonicalString(defaultBackendName);
            }
            
            dag = createDefaultBackendAccumulatorGroup(defaultBackendName);
            metricGroupThreadLocalMap.put(defaultBackendName,dag);
        }

        return dag;
    }

    /**
     * Builds the three core accumulators, plus errors and stalls when forcing is on, and registers
     * all their metrics under name in a single addMetricGroup call.
     */
    private DataAccumulatorGroup createAccumulatorGroup(String name)
    {
        String metricName = null;
        // Capacity 5 covers the largest case, all five accumulators.
        ArrayList metricsToAdd = new ArrayList(5);
        DataAccumulatorGroup dag = new DataAccumulatorGroup();
        metricName = getTimerMetricName(name);
        dag.timerAccumulator = createTimerDataAccumulator(metricName);
        metricsToAdd.add(dag.timerAccumulator.IDataAccumulator_getMetric());
        
        metricName = getPerIntervalMetricName(name);
        dag.perIntervalAccumulator = createPerIntervalDataAccumulator(metricName);
        metricsToAdd.add(dag.perIntervalAccumulator.IDataAccumulator_getMetric());

        metricName = getConcurrentInvocationMetricName(name);
        dag.concurrentInvocationAccumulator = createConcurrentInvocationDataAccumulator(metricName);
        metricsToAdd.add(dag.concurrentInvocationAccumulator.IDataAccumulator_getMetric());
        
        // When forcing is off, errorsAccumulator and stallsAccumulator stay null, which the finish
        // path checks before using them.
        if( shouldForceStandardBlameMetrics() ) {
            metricName = getErrorsMetricName(name);
            dag.errorsAccumulator = createErrorsDataAccumulator(metricName);
            metricsToAdd.add(dag.errorsAccumulator.IDataAccumulator_getMetric());

            metricName = getStallsMetricName(name);
            dag.stallsAccumulator = createStallsDataAccumulator(metricName);
            metricsToAdd.add(dag.stallsAccumulator.IDataAccumulator_getMetric());
        }

        getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup(name, metricsToAdd);
        return dag;
    }

    /**
     * Uses the same metric names as createAccumulatorGroup but the backend variant of every
     * factory call.
     */
    private DataAccumulatorGroup createDefaultBackendAccumulatorGroup(String name) {
        String metricName = null;
        ArrayList metricsToAdd = new ArrayList(5);
        DataAccumulatorGroup dag = new DataAccumulatorGroup();
        
        metricName = getTimerMetricName(name);
        dag.timerAccumulator = createDefaultBackendTimerDataAccumulator(metricName);
        metricsToAdd.add(dag.timerAccumulator.IDataAccumulator_getMetric());

        metricName = getPerIntervalMetricName(name);
        dag.perIntervalAccumulator = createDefaultBackendPerIntervalDataAccumulator(metricName);
        metricsToAdd.add(dag.perIntervalAccumulator.IDataAccumulator_getMetric());

        metricName = getConcurrentInvocationMetricName(name);
        dag.concurrentInvocationAccumulator = createDefaultBackendConcurrentInvocationDataAccumulator(metricName);
        metricsToAdd.add(dag.concurrentInvocationAccumulator.IDataAccumulator_getMetric());

        if( shouldForceStandardBlameMetrics() ) {
            metricName = getErrorsMetricName(name);
            dag.errorsAccumulator = createDefaultBackendErrorsDataAccumulator(metricName);
            metricsToAdd.add(dag.errorsAccumulator.IDataAccumulator_getMetric());

            metricName = getStallsMetricName(name);
            dag.stallsAccumulator = createDefaultBackendStallsDataAccumulator(metricName);
            metricsToAdd.add(dag.stallsAccumulator.IDataAccumulator_getMetric());
        }

        getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup(name, metricsToAdd);
        return dag;                    
    }

    /**
     * A renamed suffix wins over the default; example: Foo with no rename gives Foo:Average
     * Response Time (ms).
     */
    protected String getTimerMetricName(String name) {
        if (this.renamedResponseTimeAttrSuffix == null) {
            return name + responseTimeAttrSuffix;
        } else {
            return name + renamedResponseTimeAttrSuffix;
        }
    }

    protected String getPerIntervalMetricName(String name) {
        if (renamedPerIntervalAttrSuffix == null) {
            return name + perIntervalAttrSuffix;
        } else {
            return name + renamedPerIntervalAttrSuffix;
        }
    }

    private String getConcurrentInvocationMetricName(String name) {
        if (renamedConcurrentAttrSuffix == null) {
            return name + concurrentAttrSuffix;
        } else {
            return name + renamedConcurrentAttrSuffix;
        }
    }

    protected String getErrorsMetricName(String name) {
        if (renamedErrorsAttrSuffix == null) {
            return name + errorsAttrSuffix;
        } else {
            return name + renamedErrorsAttrSuffix;
        }
    }

    private String getStallsMetricName(String name) {
        if (renamedStallsAttrSuffix == null) {
            return name + stallsAttrSuffix;
        } else {
            return name + renamedStallsAttrSuffix;
        }
    }
    
    
    /*
     * The createXXXXDataAccumulator() methods are convenience methods that fetch
     * the data accumulators for an already formatted metric name from the factory.
     */
    protected IIntegerAggregatingDataAccumulator createTimerDataAccumulator(String s) {
        // Overridable, so a subclass can change which accumulator kind backs each metric without
        // touching the naming or caching.
        return getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(s);        
    }

    protected ILongIntervalCounterDataAccumulator createPerIntervalDataAccumulator(String s) {
        return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(s);
    }

    protected IIntegerFluctuatingCounterDataAccumulator createConcurrentInvocationDataAccumulator(String s) {
        return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(s);        
    }
    
    protected ILongIntervalCounterDataAccumulator createErrorsDataAccumulator(String s) {
        return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(s);
    }

    protected IIntegerFluctuatingCounterDataAccumulator createStallsDataAccumulator(String s) {
        return getDataAccumulatorFactory().safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(s);
    }

    /**
     * The same five metric kinds as above, fetched through the factory's backend methods for
     * default backend groups.
     */
    protected IIntegerAggregatingDataAccumulator createDefaultBackendTimerDataAccumulator(String s) {
        return getDataAccumulatorFactory().safeGetBackendIntegerAverageDataAccumulator(s);
    }

    protected ILongIntervalCounterDataAccumulator createDefaultBackendPerIntervalDataAccumulator(String s) {
        return getDataAccumulatorFactory().safeGetBackendLongIntervalCounterDataAccumulator(s);
    }
    
    protected IIntegerFluctuatingCounterDataAccumulator createDefaultBackendConcurrentInvocationDataAccumulator(String s) {
        return getDataAccumulatorFactory().safeGetBackendIntegerFluctuatingCounterDataAccumulator(s);
    }

    protected ILongIntervalCounterDataAccumulator createDefaultBackendErrorsDataAccumulator(String s) {
        return getDataAccumulatorFactory().safeGetBackendLongIntervalCounterDataAccumulator(s);
    }
    
    protected IIntegerFluctuatingCounterDataAccumulator createDefaultBackendStallsDataAccumulator(String s) {
        return getDataAccumulatorFactory().safeGetBackendIntegerAggregatingFluctuatingCounterDataAccumulator(s);
    }
        
    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return this.fReentrancyLevel;
    }
    
    /**
     * Constant false: this tracer never reports itself as shut off.
     */
    public boolean ITracerFactory_isShutoff()
    {
        return false;
    }
    
    /**
     * Fixed at construction, so every group built by this tracer uses the same errors and stalls
     * setting.
     */
    public boolean shouldForceStandardBlameMetrics()
    {
        return fShouldForceStandardBlameMetrics;
    }
    
    /**
     * Both thread locals are per thread: each thread has its own map and its own removal key,
     * starting at 0.
     */
    public class MetricGroupContainerCache {
        private ThreadLocal threadLocal = new ThreadLocal() {
            protected Object initialValue() {
                return new HashMap(2);
            }
        };

        private ThreadLocal removalMetricDataLocalKey = new ThreadLocal() {
            protected Object initialValue() {
                return new Integer(0);
            }
        };

        /**
         * Swaps in a fresh map thread local, so every thread's next getThreadLocalMap returns a
         * new empty map, but only the calling thread's removal key is updated.
         */
        public void initialize(int removalKey) {
           this.threadLocal = new ThreadLocal() {
              protected Object initialValue() {
                 return new HashMap(2);
              }
           };
           Integer key = new Integer(removalKey);
           this.removalMetricDataLocalKey.set(key);
        }

        /**
         * Returns 0 for a thread that has never called initialize.
         */
        public int getRemovalKey() {
            Integer removalKey = (Integer) this.removalMetricDataLocalKey.get();
            return removalKey.intValue();
        }

        public HashMap getThreadLocalMap() {
            return (HashMap)this.threadLocal.get();
        }
    }    
    
    /**
     * Holder for one name's accumulators; errors and stalls stay null unless standard metrics are
     * forced.
     */
    public static class DataAccumulatorGroup {
        public IIntegerAggregatingDataAccumulator timerAccumulator;
        public ILongIntervalCounterDataAccumulator perIntervalAccumulator;
        public IIntegerFluctuatingCounterDataAccumulator concurrentInvocationAccumulator;
        public ILongIntervalCounterDataAccumulator errorsAccumulator;
        public IIntegerFluctuatingCounterDataAccumulator stallsAccumulator;
    }
}

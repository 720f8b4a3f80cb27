package com.dorratra.introscope.agent.trace.biz.trx;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.errors.Log;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerAggregatingDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.BlamePointTracer;
import com.dorratra.introscope.agent.trace.FrontendTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.Map;

/**
 * Business transaction tracer. Each finish records metrics and adds the business definition root
 * parameters before removing its component from the blame stack.
 */
public abstract class BizTrxAbstractTracer
extends FrontendTracer
implements IBizTrxTracer {
    
    public BizTrxAbstractTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTracedObject) {
        super(agent, parameters, probeIdentification, sampleTracedObject);
    }
    protected String getComponentName(InvocationData pInvocationData) {
        String result = formatParameterizedName(pInvocationData);
        return result;
    }

    /**
     * Adds the component to the current blame stack and sets its metric
     * propagate flag.
     */
    protected void addComponentToBlameStack(String pComponentName, InvocationData pInvocationData) {
        ComponentTracer componentTracer = getComponentTracer();
        // Flag value 3 is applied to every component added here.
        IBlameStack blameStack = pInvocationData.getStack(componentTracer, true);
        componentTracer.addComponent(blameStack, pComponentName);
        componentTracer.setComponentMetricPropagateFlag(blameStack, pComponentName, 3);
    }
    
    /**
     * This is the start of a blame point trace for a simple lite tracer.
     * No metric group lookup is required since it uses the metric
     * name passed in by the caller.
     */
    protected void doStartBlamePointTraceSimpleLite(int pTracerIndex, InvocationData pInvocationData, String pMetricName) {
        // get the blame stack (create it if it does not exist)
        ComponentTracer componentTracer = getComponentTracer();
        IBlameStack blameStack = pInvocationData.getStack(componentTracer, true);
        
        // store the wall clock start time prior to invoking the instrumented method
        pInvocationData.storeWallClockStartTime();
        
        // add the metric as a component
        componentTracer.addComponent(blameStack, pMetricName);
        
    }
    
    /**
     * This is the start of a blame point trace for a lite probe tracer.
     */
    protected void doStartBlamePointTraceLite(int pTracerIndex, InvocationData pInvocationData, String pMetricName) {
        // get the blame stack (create it if it does not exist)
        ComponentTracer componentTracer = getComponentTracer();
        IBlameStack blameStack = pInvocationData.getStack(componentTracer, true);
        
        // store the wall clock start time prior to invoking the instrumented method
        pInvocationData.storeWallClockStartTime();
        
        // add the metric as a component
        componentTracer.addComponent(blameStack, pMetricName);
        
    }
    
    /**
     * This is the finish of a blame point trace for a lite probe tracer.
     */
    protected void doFinishBlamePointTraceLite(int pTracerIndex, InvocationData pInvocationData, String pMetricName) {
        ComponentTracer componentTracer = getComponentTracer();
        // Passes false, so the stack is not created here. The matching start call created it with
        // true.
        IBlameStack blameStack = pInvocationData.getStack(componentTracer, false);
        // The snapshot is taken before removeComponent, so it still includes this component.
        BlameStackSnapshot results = componentTracer.getSnapshot(blameStack, pMetricName);
        BlamePointTracer.DataAccumulatorGroup result = getAccumulatorGroupLite(pMetricName);

        result.timerAccumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(pInvocationData.getWallClockElapsedTimeAsInt(), results);
        result.perIntervalAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident(results);
        // errorsAccumulator is null when the group was created while forcing was off. The null
        // check covers the setting being turned on later.
        if (shouldForceStandardBlameMetrics() && result.errorsAccumulator != null) {
            result.errorsAccumulator.forceMetricToExist(results);
        }
        
        // Root parameters go on while the component is still on the stack. This asserts that
        // "BusinessTrxData" is present.
        addBusinessDefinitionParameters(pInvocationData);
        componentTracer.removeComponent(blameStack, pMetricName);
    }

    /**
     * This is the finish of a blame point trace for a simple lite probe tracer; the
     * component removed from the stack is the one passed as the second name.
     */
    protected void doFinishBlamePointTraceSimpleLite(int pTracerIndex, InvocationData pInvocationData, String pBlameMetricName, String pBackendMetricName) {
        ComponentTracer componentTracer = getComponentTracer();
        IBlameStack blameStack = pInvocationData.getStack(componentTracer, false);
        BlameStackSnapshot results = componentTracer.getSnapshot(blameStack, pBlameMetricName);
        BlamePointTracer.DataAccumulatorGroup result = getAccumulatorGroupLite(pBlameMetricName);
        
        result.timerAccumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(pInvocationData.getWallClockElapsedTimeAsInt(), results);
        result.perIntervalAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident(results);
        if (shouldForceStandardBlameMetrics() && result.errorsAccumulator != null) {
            result.errorsAccumulator.forceMetricToExist(results);
        }
        
        addBusinessDefinitionParameters(pInvocationData);
        // Removes pBackendMetricName, not the blame name used for the metrics. The start call
        // added this name, so callers must pass the same string here.
        componentTracer.removeComponent(blameStack, pBackendMetricName);
    }
    
    /**
     * This is the finish of a blame point trace that only removes the component
     * from the blame stack without recording metrics.
     */
    protected void doFinishBlamePointTraceNoMatch(int pTracerIndex, InvocationData pInvocationData, String pMetricName) {
        ComponentTracer componentTracer = getComponentTracer();
        // Only pops the component. No timing, count or parameters are recorded.
        IBlameStack blameStack = pInvocationData.getStack(componentTracer, false);
        componentTracer.removeComponent(blameStack, pMetricName);
    }

    /**
     * This is the finish of a blame point trace for a non-lite probe tracer.  Adds the
     * business definition parameters, then finishes as usual.
     */
    protected void doFinishBlamePointTrace(int pTracerIndex, InvocationData pInvocationData, String pMetricName) {
        // Parameters are added before super finishes, so they are on the stack when the standard
        // finish runs.
        addBusinessDefinitionParameters(pInvocationData);        
        super.doFinishBlamePointTrace(pTracerIndex, pInvocationData, pMetricName);
    }

    /**
     * Per-thread cache of lite groups keyed by metric name. The cache counts only while its
     * removal key is the same object (==) as the factory's current key. Otherwise the thread's map
     * is reinitialized and every group is rebuilt on demand.
     */
    private BlamePointTracer.DataAccumulatorGroup getAccumulatorGroupLite(String pMetricName) {
        BlamePointTracer.DataAccumulatorGroup result = null;
        Map groupContainer = null;
        // Reuse the thread's container while the removal key matches; otherwise reinitialize it
        if (metricGroupContainerCache.getRemovalKey() == DataAccumulatorFactory.getRemovalMetricKey()) {
            groupContainer = (Map) metricGroupContainerCache.getThreadLocalMap();
            result = (BlamePointTracer.DataAccumulatorGroup) groupContainer.get(pMetricName);
            // A group with a concurrent invocation accumulator is not a lite group. It is
            // discarded and replaced by a lite one under the same name.
            if (result == null || result.concurrentInvocationAccumulator == null) {
                // still valid...
            } else {
                result = null;
            }
        } else {
            metricGroupContainerCache.initialize(DataAccumulatorFactory.getRemovalMetricKey());
            groupContainer = (Map) metricGroupContainerCache.getThreadLocalMap();
        }

        // No usable group yet? Create a new one
        if (result == null) {
            result = createAccumulatorGroupLite(pMetricName);
            // put overwrites any non-lite group stored under this name.
            groupContainer.put(pMetricName, result);
        }

        return result;
    }

    protected void resetAccumulatorGroup(String pMetricName) {
        Map groupContainer = null;
        // see if the marker is correct for this thread
        if (metricGroupContainerCache.getRemovalKey() == DataAccumulatorFactory.getRemovalMetricKey()) {
            groupContainer = (Map) metricGroupContainerCache.getThreadLocalMap();
            groupContainer.remove(pMetricName);
        }
    }
    
    private BlamePointTracer.DataAccumulatorGroup createAccumulatorGroupLite(String pMetricName) {
        // Capacity 3 covers timer, per interval and the optional errors metric.
        ArrayList allMetrics = new ArrayList(3);
        BlamePointTracer.DataAccumulatorGroup result = new BlamePointTracer.DataAccumulatorGroup();

        result.timerAccumulator = createTimerDataAccumulator(getTimerMetricName(pMetricName));
        allMetrics.add(result.timerAccumulator.IDataAccumulator_getMetric());
        
        result.perIntervalAccumulator = createPerIntervalDataAccumulator(getPerIntervalMetricName(pMetricName));
        allMetrics.add(result.perIntervalAccumulator.IDataAccumulator_getMetric());
        
        if (shouldForceStandardBlameMetrics()) {
            result.errorsAccumulator = createErrorsDataAccumulator(getErrorsMetricName(pMetricName));
            allMetrics.add(result.errorsAccumulator.IDataAccumulator_getMetric());
        }
        
        // Register the metrics as a group under the component name
        this.getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup(pMetricName, allMetrics);
        
        return result;
    }

    /**
     * Adds the business definition and business transaction names as root
     * parameters of the blame stack.
     */
    public void addBusinessDefinitionParameters(InvocationData invocationData) {
        IBizTrx bizTrx = (IBizTrx) invocationData.get("BusinessTrxData");
        Assertion.wilyAssert(bizTrx != null);
        ComponentTracer componentTracer = getComponentTracer();
        IBlameStack blameStack = invocationData.getStack(componentTracer, false);

        componentTracer.addRootParameter( blameStack, "Business Definition", bizTrx.getBizFullName() );
        componentTracer.addRootParameter( blameStack, "EUM Business Transaction", bizTrx.getBizTrxName() );
    }

    protected void checkForErrors(String metricName, InvocationData invocationData) {
        // Does nothing unless the invocation threw.
        if (invocationData.hasInvocationThrownException()) {
            if (Log.out.isDebugEnabled()) {
                ProbeIdentification pi= invocationData.getProbeInformation().getProbeIdentification();
                Log.out.debug("Business Transaction Error Reporter: " + pi.getRuntimeFullClassName() + "." + pi.getProbeMethodName() + " threw an exception");
            }
            Throwable error = invocationData.getInvocationThrownException();
            // With a null metric name, only the debug line is written and nothing is counted.
            if (metricName != null) {
                //Track the exception thrown, class & message.
                String exceptionName = metricName+ ": " + error.getClass().getName() + ": " + error.getMessage();
                if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(exceptionName)) {
                    try {
                   
                        // For example, "Checkout" gives the counter "Checkout:Errors Per
                        // Interval".
                        String formattedErrorMetricName = metricName + ":Errors Per Interval";
                        getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(formattedErrorMetricName).ILongIntervalCounterDataAccumulator_addSingleIncident();
                    } catch (ESEException e) {
                        // An ESEException here is reported as a metric type conflict rather than
                        // propagated.
                        Assertion.wilyFail("Metric type conflict");
                    }
               }
            }
        }
    }

    protected IIntegerAggregatingDataAccumulator createTimerDataAccumulator(String pFormattedMetricName) {
        return(getDataAccumulatorFactory().safeGetBizTrxIntegerAverageDataAccumulator(pFormattedMetricName));
    }

    protected ILongIntervalCounterDataAccumulator createPerIntervalDataAccumulator(String pFormattedMetricName) {
        return (getDataAccumulatorFactory().safeGetBizTrxLongIntervalCounterDataAccumulator(pFormattedMetricName));
    }

    protected IIntegerFluctuatingCounterDataAccumulator createConcurrentInvocationDataAccumulator(String pFormattedMetricName) {
        return (getDataAccumulatorFactory().safeGetBizTrxIntegerFluctuatingCounterDataAccumulator(pFormattedMetricName));
    }

    protected ILongIntervalCounterDataAccumulator createErrorsDataAccumulator(String pFormattedMetricName) {
        return (getDataAccumulatorFactory().safeGetBizTrxLongIntervalCounterDataAccumulator(pFormattedMetricName));
    }
    
    protected IIntegerFluctuatingCounterDataAccumulator createStallsDataAccumulator(String pFormattedMetricName) {
        // Stalls use the aggregating form of the fluctuating counter, unlike concurrent
        // invocations.
        return (getDataAccumulatorFactory().safeGetBizTrxIntegerAggregatingFluctuatingCounterDataAccumulator(pFormattedMetricName));
    }

}

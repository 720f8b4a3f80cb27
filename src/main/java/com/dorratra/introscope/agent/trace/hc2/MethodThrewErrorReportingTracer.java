/*
 * Reports errors from traced invocations that ended by throwing. When an invocation finishes and
 * threw, it builds an error message and asks ErrorFeature whether the error qualifies for the
 * current transaction. If it does, the transaction is decorated with the message, error metrics
 * are incremented, an error snapshot is sent, and the invocation's own error metric is incremented
 * as well. The metric and snapshot go to the virtual cursor's top-of-stack element when that
 * element is not the invocation itself, and otherwise to the invocation. Start of trace does
 * nothing, and the factory reports that it is never shut off and that its data may be cached.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.ICacheableInvocationDataTracerFactory;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

public class MethodThrewErrorReportingTracer extends ASingleInstanceTracerFactory implements ICacheableInvocationDataTracerFactory {
    /**
     * Computed once at construction, with kNone as the value handed to calculateReentrancyLevel,
     * and returned unchanged by ITracerFactory_getReentrancyLevel.
     */
    private final ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);

    /**
     * Default qualification counts any thrown exception; doFinishTrace tests this before
     * evaluating the error, so overriding it narrows which throws are reported.
     */
    protected boolean qualifyingExceptionWasThrown(InvocationData data) {
        return data.hasInvocationThrownException();
    }

    public MethodThrewErrorReportingTracer(IAgent agent,
            AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        doFinishTrace(tracerIndex, data);
    }

    protected void doFinishTrace(int tracerIndex, InvocationData data) {
        // Built before the exception check, so it is computed on every finish; it is null when
        // ErrorFeature has no stored message.
        String errMsg = constructErrorMessage(data);
        // The && short-circuits, so the transaction-level qualification runs only when a
        // qualifying exception was thrown.
        if (qualifyingExceptionWasThrown(data)
                && ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), data
                        .getInvocationThrownException(), errMsg)) {
            decorateTransactionTraceWithErrorData(data, errMsg);
            IStackElement topElement = data.getVirtualCursor().getTopOfStack();
            // A null top element, or one that is this invocation, means there is no distinct
            // enclosing element, so the else branch charges the invocation itself.
            if (topElement != null && topElement != data) {
                // The top element is not the invocation, so the exception is taken from the
                // invocation and passed along explicitly.
                Throwable error = data.getInvocationThrownException();
                // The static type here is IStackElement, so this call picks the IStackElement
                // overload, which delegates straight to ErrorFeature.
                incrementErrorMetric(topElement);
                constructAndSendErrorSnapshot(topElement, error, errMsg);
            } else {
                // Passing InvocationData selects the overload that can create the tracer's own
                // metric.
                incrementErrorMetric(data);
                constructAndSendErrorSnapshot(data, errMsg);
            }
            // Runs after either branch, so the invocation's own error count rises whichever
            // element received the metric and snapshot.
            data.incrementErrorMetric();
        }
    }

    protected void incrementErrorMetric(InvocationData data) {
        // If "ownmetric" is true, the tracer's own metric is always used. Otherwise ErrorFeature's
        // self metric is tried first, and the own metric is created only when that call returns
        // false. The upstream metric is incremented in every case.
        if (calculateBooleanParameter("ownmetric", false)) {
            createOwnErrorMetric(data);
        } else {
            if (!ErrorFeature.incrementSelfErrorMetric(data)) {
                createOwnErrorMetric(data);
            }
        }
        ErrorFeature.incrementUpstreamErrorMetric(data);
    }

    /**
     * Fetches name of the error metric and increments it if the thrown error qualifies.
     * 
     * @param data
     */
    protected void createOwnErrorMetric(InvocationData data) {
        Throwable error = data.getInvocationThrownException();
        if (error != null) {
            String component = formatParameterizedResource(data);
            // Format is "component: exception class: message"; a null exception message is
            // appended as the text "null".
            String errorMessage = component + ": " + error.getClass().getName() + ": " + error.getMessage();
            // The exception argument is null, so qualification rests only on the composed message
            // text.
            if (ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), null, errorMessage)) {
                String name = formatParameterizedName(data);
                try {
                getDataAccumulatorFactory()
                        .getLongIntervalCounterDataAccumulator(name)
                        .ILongIntervalCounterDataAccumulator_addSingleIncident();
                } catch (ESEException e) {
                    // An ESEException from the accumulator lookup or increment is reported through
                    // the assertion channel and not rethrown, so the finish trace continues.
                    Assertion.wilyFail("Metric type conflict");
                }
            }
        }
    }

    /**
     * Attaches the error message to the transaction.
     * 
     * @param data
     * @param errMsg
     */
    protected void decorateTransactionTraceWithErrorData(InvocationData data, String errMsg) {
        ErrorFeature.decorateTransactionsWithError(data, errMsg);
    }

    /**
     * Increments metric tracking the error.
     */
    protected void incrementErrorMetric(IStackElement data) {
        ErrorFeature.incrementErrorMetric(data);
    }

    /**
     * Builds the error message, prefixed with the component name of the last blame point when one is known.
     * 
     * @param data
     * @return the error message, or null if none was stored
     */
    protected String constructErrorMessage(InvocationData data) {
        // When no message is stored, the component lookup is skipped and null is returned.
        String errorMessage = ErrorFeature.fetchErrorMessage(data);
        if (errorMessage != null) {
            String component = getComponentNameOfLastBlamePoint(data);
            if (component != null) {
                return component + ": " + errorMessage;
            } else {
                return errorMessage;
            }
        }
        return null;
    }

    protected void constructAndSendErrorSnapshot(InvocationData data, String errMsg) {
        ErrorFeature.constructAndSendErrorSnapshotToServer(data, errMsg, getAgent());
    }

    protected void constructAndSendErrorSnapshot(IStackElement topElement, Throwable error, String errMsg) {
        ErrorFeature.constructAndSendErrorSnapshotToServer(topElement, error, errMsg, getAgent());
    }

    /**
     * Searches the tracers from the last one backwards for a blame point tracer with a component name.
     * 
     * @param data
     * @return the component name of the last blame point, or null if none is found
     */
    public String getComponentNameOfLastBlamePoint(InvocationData data) {
        String componentName = null;
        ITracer[] tracers = data.getTracersByType(null);
        // The scan runs from the last tracer backwards, so the latest blame point with a name
        // wins. The same index i is used to read the component name, so the tracer array and the
        // component names share indexes.
        for (int i = tracers.length - 1; i >= 0; i--) {
            // Both the hc2 BlamePointTracer and the trace-package BlamePointTracer count; null
            // slots are skipped.
            if (tracers[i] != null && (tracers[i] instanceof BlamePointTracer || tracers[i] instanceof com.dorratra.introscope.agent.trace.BlamePointTracer)) {
                componentName = data.getComponentNameAt(i);
                if (componentName != null) {
                    return componentName;
                }
            }
        }
        // Reached only when no blame point had a non-null name, so this returns null.
        return componentName;
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        // empty
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return this.fReentrancyLevel;
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    public boolean canCacheInvocationData() {
        return true;
    }

    public boolean canCacheTracerInstances() {
        return true;
    }

    public boolean canCacheComponentNames() {
        return true;
    }
}

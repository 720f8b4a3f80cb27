/*
 * Reports every completion of the probed method as an error, with no check for a thrown exception.
 * doFinishTrace builds the message "<resource>: <class>.<method> was called", prefixed with the
 * component of the last blame-point tracer when there is one. If the transaction qualifies it, the
 * trace is decorated, the error metric and snapshot go to the top of the virtual cursor's stack
 * (or to this call when it is the top), and the invocation's own error metric is incremented.
 * Unless "ownmetric" is false, a long interval counter under the parameterized name also gets one
 * incident. The factory allows caching of invocation data, tracer instances and component names,
 * and is never shut off.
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

public class MethodCompletedErrorReportingTracer extends ASingleInstanceTracerFactory implements ICacheableInvocationDataTracerFactory {

	/**
	 * Computed once per factory, passing kNone, and returned by ITracerFactory_getReentrancyLevel.
	 */
	private final ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);

	public MethodCompletedErrorReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// doFinishTrace is protected, so a subclass can replace the finish behavior by overriding
		// it.
		doFinishTrace(tracerIndex, data);
	}

	protected void doFinishTrace(int tracerIndex, InvocationData data) {

		String errMsg = constructErrorMessage(data);

		if (ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), null, errMsg)) {

			decorateTransactionTraceWithErrorData(data, errMsg);

            // The comparison is by identity: the top element is either this invocation or another
            // stack element.
            IStackElement topElement = data.getVirtualCursor().getTopOfStack();
			// report on the top of the virtual stack when another element is there
			if (topElement != data) {
				// The three-argument snapshot overload is used with a null Throwable, since no
				// exception is examined.
				incrementErrorMetric(topElement);
				constructAndSendErrorSnapshot(topElement, null, errMsg);
			} else {
				incrementErrorMetric(data);
				constructAndSendErrorSnapshot(data, errMsg);
			}
			// Runs in both branches, so the invocation's own count rises even when the report is
			// charged to another element.
			data.incrementErrorMetric();
		}

		// the own metric is on unless the parameter turns it off
		if (calculateBooleanParameter("ownmetric", true)) {
			createOwnMetricError(data);
		}
	}

	private void createOwnMetricError(InvocationData data) {
		// Qualify the data based solely on probe data (not thrown exception).
		String errorMessage = constructErrorMessageFromProbeInfo(data);
		// Qualification is checked against the message without the component prefix, so it may
		// differ from the check in doFinishTrace.
		if (ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), null, errorMessage)) {
			String name = formatParameterizedName(data);
			try {
				// One incident is added per qualifying call; an ESEException fails an assertion
				// instead of propagating.
				getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
			} catch (ESEException e) {
				Assertion.wilyFail("Metric type conflict");
			}
		}
	}

	protected void decorateTransactionTraceWithErrorData(InvocationData data, String errMsg) {
		ErrorFeature.decorateTransactionsWithError(data, errMsg);
	}

	protected void incrementErrorMetric(IStackElement data) {
		ErrorFeature.incrementErrorMetric(data);
	}

	protected String constructErrorMessage(InvocationData data) {
		String errorMessage = constructErrorMessageFromProbeInfo(data);

		// For example, resource "Frontends", class "com.shop.Cart" and method "checkout" give
		// "Frontends: com.shop.Cart.checkout was called". With blame-point component
		// "Servlets|Cart" this becomes "Servlets|Cart: Frontends: com.shop.Cart.checkout was
		// called".
		String component = getComponentNameOfLastBlamePoint(data);
		if (component != null) {
			return new StringBuilder(String.valueOf(component)).append(": ").append(errorMessage).toString();
		}
		return errorMessage;
	}

	private String constructErrorMessageFromProbeInfo(InvocationData data) {
		ProbeIdentification probe = data.getProbeInformation().getProbeIdentification();
		String errorMessage = new StringBuilder(String.valueOf(getFormattedResource()))
				.append(": ").append(probe.getRuntimeFullClassName())
				.append(".").append(probe.getProbeMethodName())
				.append(" was called").toString();
		return errorMessage;
	}

	protected void constructAndSendErrorSnapshot(InvocationData data, String errMsg) {

		ErrorFeature.constructAndSendErrorSnapshotToServer(data, errMsg, this.getAgent());
	}

	protected void constructAndSendErrorSnapshot(IStackElement topElement, Throwable error, String errMsg) {
		ErrorFeature.constructAndSendErrorSnapshotToServer(topElement, error, errMsg, this.getAgent());
	}

	public String getComponentNameOfLastBlamePoint(InvocationData data) {

		String componentName = null;
		// Tracers are scanned from the last index to the first, and the same index reads the
		// component name, so the last blame point with a non-null name wins. A match with a null
		// name keeps the scan going, and null is returned when none is found. Both
		// BlamePointTracer classes count.
		ITracer[] tracers = data.getTracersByType(null);

		for (int i = tracers.length - 1; i >= 0; i--) {
			if ((tracers[i] != null) && ((tracers[i] instanceof BlamePointTracer) || (tracers[i] instanceof com.dorratra.introscope.agent.trace.BlamePointTracer))) {
				componentName = data.getComponentNameAt(i);

				if (componentName != null) {
					return componentName;
				}
			}
		}

		return componentName;
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	public boolean canCacheInvocationData() {
		// All three cache flags return true, letting the agent reuse invocation data, tracer
		// instances and component names for this factory.
		return true;
	}

	public boolean canCacheTracerInstances() {
		return true;
	}

	public boolean canCacheComponentNames() {
		return true;
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {

		return fReentrancyLevel;
	}
}

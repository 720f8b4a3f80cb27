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

/**
 * Tracer that reports an error on finishing each traced invocation, with a
 * message built from the traced object.
 */
public class ThisErrorReportingTracer extends ASingleInstanceTracerFactory implements
		ICacheableInvocationDataTracerFactory {

	/**
	 * {@link ReentrancyLevel} of THIS error reporting capability
	 */
	private final ReentrancyLevel fReentrancyLevel;
	
	/**
	 * Constructor
	 * @param agent
	 * @param parameters
	 * @param probe
	 * @param sampleTracedObject
	 */
	public ThisErrorReportingTracer(IAgent agent,
			AttributeListing parameters,
			ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		// Works out the reentrancy level once, starting from kNone, and keeps it for every call.
		fReentrancyLevel =calculateReentrancyLevel(ReentrancyLevel.kNone);
	}

	/**
	 * @see com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory#ITracer_finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		doFinishTrace(tracerIndex, data);
	}
	
	protected void doFinishTrace(int tracerIndex, InvocationData data) {
		IStackElement topElement;
		// The message may carry the component name of the last blame point in front.
		String errMsg = constructErrorMessage(data);
		// Only an error that qualifies for the current transaction gets a trace marker, metrics
		// and a snapshot.
		if (ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), null, errMsg)) {
			/*
			 * If another element is on top of the virtual stack, report the error
			 * against it; otherwise against this invocation.
			 */
			decorateTransactionTraceWithErrorData(data, errMsg);
			topElement=(data.getVirtualCursor()).getTopOfStack();
			// If another element sits above this invocation on the virtual stack, the error is
			// counted and reported against that element instead.
			if(topElement != data){
				incrementErrorMetric(topElement);
				constructAndSendErrorSnapshot(topElement, null, errMsg);
			}else{
				incrementErrorMetric(data);
				constructAndSendErrorSnapshot(data, errMsg);
			}
			// The invocation's own error count goes up whichever element got the report.
			data.incrementErrorMetric();
		}
		// Runs even when the first message did not qualify, since it tests its own message without
		// the component prefix.
		createOwnMetricError(data);
	}
	
	private void createOwnMetricError(InvocationData data){
		String errorMessage = constructErrorMessageFromTracedObject(data);
		if (ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), null, errorMessage)) {
			String name = formatParameterizedName(data);
			try {
				// Each qualifying error adds one incident to the interval counter named for this
				// probe.
				getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
			} catch (ESEException e) {
				// This exception means the name is already used by a metric of another type.
				Assertion.wilyFail("Metric type conflict");
			}
		}
	}

	/**
	 * Puts error marker in transaction trace, by default
	 * @param data
	 * @param errMsg
	 */
	protected void decorateTransactionTraceWithErrorData(InvocationData data, String errMsg){
		ErrorFeature.decorateTransactionsWithError(data, errMsg);
	}
	
	protected void incrementErrorMetric(IStackElement data){
		ErrorFeature.incrementErrorMetric(data);
	}
	
	/**
	 * Builds the error message, prefixed with the component name of the last
	 * blame point if there is one.
	 */
	protected String constructErrorMessage(InvocationData data){
		String errorMessage = constructErrorMessageFromTracedObject(data);
		String component = getComponentNameOfLastBlamePoint(data);
		if (component != null) {
			return component + ": " + errorMessage;
		} else {
			return errorMessage;
		}
	}

	/**
 	* Create error message based on traced object
 	*/
	private String constructErrorMessageFromTracedObject(InvocationData data) {
		Object tracedObject = data.getInvocationObject();
		// A static call has no invocation object, so fixed text stands in for it.
		String errorMessage = getFormattedResource() + ": " + (tracedObject == null ? "static method call" : tracedObject.toString());
		return errorMessage;
	}
	
	protected void constructAndSendErrorSnapshot(InvocationData data, String errMsg){
		ErrorFeature.constructAndSendErrorSnapshotToServer(data,  errMsg, getAgent());
	}

	protected void constructAndSendErrorSnapshot(IStackElement topElement, Throwable error, String errMsg){
		ErrorFeature.constructAndSendErrorSnapshotToServer(topElement, error,  errMsg, getAgent());
	}
	
	/**
	 * Get the component name of the last BlamePoint tracer of the invocation
	 * that has one, or null if there aren't any
	 */
	public String getComponentNameOfLastBlamePoint(InvocationData data){
		String componentName = null;
		ITracer[] tracers = data.getTracersByType(null);
		// Walks from the last tracer to the first, so the innermost blame point with a name wins.
		// Null slots and blame points without a name are skipped.
		for (int i=tracers.length-1; i>=0; i--) {
			if (tracers[i] == null) continue;
			// Both blame point tracer classes, the one in this package and the one in the trace
			// package, count.
			if(tracers[i] instanceof BlamePointTracer || tracers[i] instanceof com.dorratra.introscope.agent.trace.BlamePointTracer){
				componentName = data.getComponentNameAt(i);
				if (componentName != null) break;
			}
		}
		return componentName;
	}
	
	/**
	 * Does nothing.
	 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
	}

	/**
	 * Never shut off.
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_isShutoff()
	 */
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	/**
	 * Yes, these we can cache.
	 * @see com.dorratra.introscope.agent.trace.ICacheableInvocationDataTracerFactory#canCacheInvocationData()
	 */
	public boolean canCacheInvocationData() {
		return true;
	}

	/**
	 * As above, these are also OK.
	 * @see com.dorratra.introscope.agent.trace.ICacheableInvocationDataTracerFactory#canCacheTracerInstances()
	 */
	public boolean canCacheTracerInstances() {
		return true;
	}

	/**
	 * As above, these are also OK.
	 * @see com.dorratra.introscope.agent.trace.ICacheableInvocationDataTracerFactory#canCacheComponentNames()
	 */
	public boolean canCacheComponentNames() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#getReentrancyLevel()
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel(){
		return fReentrancyLevel;
	}

}

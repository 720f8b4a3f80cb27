package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.stat.IIntegerAggregatingDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.util.properties.AttributeListing;

/**
 * The tracer that knows how to trace data
 * about a backend call when entering and when exiting.
 */
public class BackendTracer extends BlamePointTracer {

	/**
	 * Added to names not already starting with "Backends", so "Db" becomes "Backends|Db".
	 */
	private static final String kBackendsCategoryPrefix = "Backends|";

	/**
	 * Initializes the class members for this tracer.
	 * 
	 * @param tracerParameters The name/value pairs configuring the tracer.
	 * 
	 * @param probeIdentification The identification of the traced method.
	 * 
	 * @param sampleTracedObject The sample object that will be used for calculating the "formatted" values in the factory.
	 */
	public BackendTracer(IAgent tracer, AttributeListing tracerParameters, ProbeIdentification probeIdentification, Object sampleTracedObject) {
		super (tracer, tracerParameters, probeIdentification, sampleTracedObject);
	}
	
	/************************************
	 *  Implements ITracer
	 *********************************/
	
	/**
	 * Called when a method associated with this tracer is entered.
	 * 
	 * @param data The data collected while the method associated with this
	 * 			   tracer is being executed.
	 */
	public void ITracer_startTrace(int index, InvocationData data) {
		// The name is stored at this index so that finishTrace reads the same name instead of
		// formatting it again.
		String name = getComponentName(data);
		data.setComponentNameAt(name, index);
		doStartBackendTrace (index, data, name);
	}

	protected void doStartBackendTrace(int index, InvocationData data, String name) {		
		doStartBlamePointTrace (index, data, name);
	}
	
	/**
	 * The parent adds the component first. The stack is then fetched, created if missing, and
	 * marked as this backend.
	 */
	protected void addComponentToBlameStack (String name, InvocationData data) {
		final ComponentTracer componentTracer = getComponentTracer ();
        super.addComponentToBlameStack (name, data);
        final IBlameStack blameStack = data.getStack (componentTracer, true);
        componentTracer.setBackend(blameStack, name);
	}

	/**
	 * Called when a method associated with this tracer is exited.
	 * 
	 * @param data The data collected while the method associated with this
	 * 			   tracer is being executed.
	 */
	public void ITracer_finishTrace(int index, InvocationData data) {
		String name = data.getComponentNameAt(index);	
		final ComponentTracer componentTracer = getComponentTracer ();
		// Tells the component tracer the boundary is popped before the parent finishes the blame
		// point.
		componentTracer.endBoundaryPopped(name);
		doFinishBlamePointTrace (index, data, name);
	}
	
	public boolean ITracerFactory_isShutoff(){
		return false;
	}
	
	/**
	 * Always instance-level, whatever the "reentrancy" parameter says.
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel (){
		return ReentrancyLevel.kInstance;
	}

	protected String getComponentName (InvocationData data){		
		String formattedName = formatParameterizedName (data);
        // This check has no "|", so any name starting with "Backends", such as "BackendsX", is
        // left without the prefix.
        if (!formattedName.startsWith ("Backends")) {
	        formattedName = kBackendsCategoryPrefix + formattedName;
	    }
	    return formattedName;
	}	
	
	public IIntegerAverageDataAccumulator getResponseTimeAccumulator (String name){
		return this.getDataAccumulatorFactory ().safeGetIntegerAverageDataAccumulator (name);
	}
	
	public ILongIntervalCounterDataAccumulator getPerIntervalAccumulator (String name){
		return this.getDataAccumulatorFactory ().safeGetLongIntervalCounterDataAccumulator (name);
	}	

	protected IIntegerAggregatingDataAccumulator createTimerDataAccumulator(String metricName) {
		return getDataAccumulatorFactory ().safeGetBackendIntegerAverageDataAccumulator (metricName);
	}

	protected ILongIntervalCounterDataAccumulator createPerIntervalDataAccumulator(String metricName) {
		return getDataAccumulatorFactory ().safeGetBackendLongIntervalCounterDataAccumulator (metricName);
	}

	protected IIntegerFluctuatingCounterDataAccumulator createConcurrentInvocationDataAccumulator(String metricName) {
		return getDataAccumulatorFactory ().safeGetBackendIntegerFluctuatingCounterDataAccumulator (metricName);
	}

	protected ILongIntervalCounterDataAccumulator createErrorsDataAccumulator(String metricName) {
		return getDataAccumulatorFactory ().safeGetBackendLongIntervalCounterDataAccumulator (metricName);
	}

	protected IIntegerFluctuatingCounterDataAccumulator createStallsDataAccumulator(String metricName) {
		return getDataAccumulatorFactory ().safeGetBackendIntegerAggregatingFluctuatingCounterDataAccumulator (metricName);
	}
}

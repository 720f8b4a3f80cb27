/*
 * Counts invocations per interval in a long interval counter named by formatParameterizedName.
 * Start of trace stores the wall clock start time and then runs the base start. At end of trace,
 * each invocation that passes the result filter adds 1 through the increasing updater. The start
 * time and the element's hash code are passed along with that 1.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedMetricHolder;
import com.dorratra.introscope.agent.trace.cas.IUpdater;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.agent.trace.cas.UpdaterFactory;
import com.dorratra.util.properties.AttributeListing;

public class PerIntervalCounter extends ASingleMetricTracerFactory {

    private static final IUpdater kUpdater = UpdaterFactory.getIncreasingUpdater();
    
    public PerIntervalCounter(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
     * A wall clock start time stamp will be stored in the invocation data.
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        // Stored before the base start runs, so the wall clock start time read in doOnEndTrace is
        // already set.
        data.storeWallClockStartTime();
        super.ITracer_startTrace(tracerIndex, data);

    }

    
    // uses a long interval counter repository
    protected IRepository getRepository(InvocationData data, ISharedMetricHolder holder){
    	
    	// A new RepositoryFactory is built on each call, using the agent's accumulator factory and
    	// the high-concurrency setting.
    	RepositoryFactory rf = new RepositoryFactory(getAgent().IAgent_getDataAccumulatorFactory(), fHighConcurrency);
        IRepository rep = rf.safeGetLongIntervalCounterDataAccumulator(formatParameterizedName(data), holder);
        return rep;
    }
    

    protected void doOnStartTrace(int tracerIndex, IStackElement data, ISingleMetricHolder mh) {
    }

    /**
     * Counts the invocation in the metric repository if it passes the result filter.
     */
    protected void doOnEndTrace(int tracerIndex, IStackElement data, ISingleMetricHolder mh) {
       // With no metric holder there is no repository, so the invocation is not counted.
       if (mh == null) {
            return;
        }
        // Assumes the stack element is an InvocationData. Invocations that fail the result filter
        // add nothing, so three calls with one filtered out add 2.
        if(invocationPassesResultFilter((InvocationData) data)){
         long startTime = data.getWallClockStartTime();
        int hashCode = data.hashCode();
        mh.getRepository().update(kUpdater, 1L , startTime, hashCode);
        }
    }


}

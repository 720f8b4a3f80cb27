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

/**
 * Method timer that gathers the wall clock elapsed time of a method into an average metric.
 */
public class MethodTimer extends ASingleMetricTracerFactory

{

    /**
     * One shared combining updater serves every instance; it is static and never replaced.
     */
    private static final IUpdater kUpdater = UpdaterFactory.getCombiningUpdater();
    
    public MethodTimer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
     * A wall clock start time stamp will be stored in the invocation data.
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        // Must run before the superclass start, which may read the start time; doOnEndTrace needs
        // it to compute the elapsed time.
        data.storeWallClockStartTime();
        super.ITracer_startTrace(tracerIndex, data);

    }

    /**
     * Retrieves repository for average data
     */
    protected IRepository getRepository(InvocationData data, ISharedMetricHolder metricHolder) {
        // The metric name is the plain component name, not a parameterized name.
        RepositoryFactory rf = new RepositoryFactory(getAgent().IAgent_getDataAccumulatorFactory(), fHighConcurrency);
        IRepository rep = rf.safeGetIntegerAverageDataAccumulator(getComponentName(data), metricHolder);
        return rep;
    }

    protected void doOnStartTrace(int tracerIndex, IStackElement data, ISingleMetricHolder mh) {
    }

    /**
     * Read the time from data and updates metric repository.
     */
    protected void doOnEndTrace(int tracerIndex, IStackElement data, ISingleMetricHolder mh) {
       // No metric holder means there is no repository to update, so the invocation is not timed.
       if (mh == null) {
            return;
        }
        // The cast assumes the element passed in is always an InvocationData.
        int elapsed = ((InvocationData)data).getWallClockElapsedTimeAsInt();
        long startTime = data.getWallClockStartTime();
        int hashCode = data.hashCode();
        // The start time and hash code go with the value so the repository can order or key
        // concurrent updates.
        mh.getRepository().update(kUpdater, elapsed,  startTime, hashCode);
    }


}

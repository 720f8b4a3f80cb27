/*
 * Adjusts a fluctuating integer counter by a fixed delta each time the probed method finishes. The
 * delta is read from the "delta" parameter once per factory, with 0 passed as the default. Start
 * records the wall-clock start time before running the superclass start. The end step updates the
 * holder's repository with the combining updater, the delta, that start time and the data's hash.
 * getRepository resolves the repository by component name through a new RepositoryFactory.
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

public class MethodFinishCounter extends ASingleMetricTracerFactory {
    /**
     * Fixed for the life of this factory; changing the parameter later has no effect here.
     */
    private final int fDelta = getIntegerParameter("delta", 0);
    private static final IUpdater kUpdater;

    static {
        kUpdater = UpdaterFactory.getCombiningUpdater();
    }

    public MethodFinishCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    private final int getDelta() {
        return fDelta;
    }

    public final void ITracer_startTrace(int tracerIndex, InvocationData data) {
        // Stored before the superclass start so that doOnEndTrace reads this invocation's start
        // time.
        data.storeWallClockStartTime();
        super.ITracer_startTrace(tracerIndex, data);
    }

    protected IRepository getRepository(InvocationData data, ISharedMetricHolder holder) {
        // A new factory object is built on every call, using the agent's accumulator factory and
        // the inherited fHighConcurrency flag.
        RepositoryFactory rf = new RepositoryFactory(getAgent().IAgent_getDataAccumulatorFactory(), fHighConcurrency);
        IRepository rep = rf.safeGetIntegerFluctuatingCounterDataAccumulator(getComponentName(data), holder);
        return rep;
    }

    /**
     * Nothing is counted at start; the counter moves only when the method finishes.
     */
    protected void doOnStartTrace(int tracerIndex, IStackElement data, ISingleMetricHolder mh) {
    }
    
    protected void doOnEndTrace(int tracerIndex, IStackElement data, ISingleMetricHolder mh) {
        long startTime = data.getWallClockStartTime();
        int hashCode = data.hashCode();
        // The timestamp passed is the start time, not the finish time.
        mh.getRepository().update(kUpdater, getDelta(), startTime, hashCode);
    }
}

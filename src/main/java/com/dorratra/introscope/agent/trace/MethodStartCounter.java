package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

/**
 * The MethodStartCounter increments a counter or decrements
 * the counter by delta when the method starts. <br>
 * <br>
 * To increment use a positive delta. To decrement use a negative
 * delta.
 */
public final class MethodStartCounter extends ASingleMetricTracerFactory {
  private final int fDelta;

  /**
   * Constructs a MethodStartCounter; the delta is read from the "delta" parameter.
   */
  public MethodStartCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
    // A missing "delta" parameter gives 0, so the counter never changes.
    fDelta = getIntegerParameter("delta", 0);
  }

  private final int getDelta() {
    return fDelta;
  }
  /**
     * Creates an IntegerFluctuatingCounterDataAccumulator for the given metric name, delegating
     * to the data accumulator factory.
     * 
     * @see ASingleMetricTracerFactory.createDataAccumulator(String)
     */
  protected final IDataAccumulator createDataAccumulator(String formattedMetricName) {
    return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
  }

  /**
   * At the beginning of the method, increase the counter value by the delta.
   */
  public final void ITracer_startTrace(int tracerIndex, InvocationData data) {    
    // The blame stack snapshot taken on entry is attributed to the counter update.
    BlameStackSnapshot blameSnapshot = addToBlameStackIfEnabledAndReturnSnapshot(data);
    // The counter changes on entry, so an invocation is counted even if it later throws.
    IIntegerFluctuatingCounterDataAccumulator idac = (IIntegerFluctuatingCounterDataAccumulator) getDataAccumulator(data);
    idac.IIntegerFluctuatingCounterDataAccumulator_add(getDelta(), blameSnapshot);
  }

  /**
   * At the end of the method, only the blame stack is updated.
   */
  public final void ITracer_finishTrace(int tracerIndex, InvocationData data) {
    // Needed to pop the entry pushed in startTrace, even though nothing is recorded at finish.
    removeFromBlameStackIfEnabled(data);
  }

}

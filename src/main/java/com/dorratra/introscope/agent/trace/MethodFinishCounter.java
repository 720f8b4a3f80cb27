package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

/**
 * The MethodFinishCounter increments a counter or decrements
 * the counter by delta when the method finishes. <br>
 * <br>
 * To increment use a positive delta. To decrement use a negative
 * delta.
 */
public class MethodFinishCounter extends ASingleMetricTracerFactory {
  /**
   * Read once at construction time; positive values increment the counter and negative values
   * decrement it.
   */
  private final int fDelta;

  /**
   * Constructs a MethodFinishCounter; the delta is read from the "delta" parameter.
   */
  public MethodFinishCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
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
   * At the beginning of the method, only the blame stack is updated.
   */
  public final void ITracer_startTrace(int tracerIndex, InvocationData data) {
    addToBlameStackIfEnabled(data);
  }

  /**
   * At the end of the method, increase the counter value by the delta.
   */
  public final void ITracer_finishTrace(int tracerIndex, InvocationData data) {
    // The blame stack is popped before the filter check so that push and pop stay paired even for
    // invocations that are filtered out.
    BlameStackSnapshot blameSnapshot = removeFromBlameStackIfEnabledAndReturnSnapshot(data);

    /*
     * Only invocations that pass the result filter affect the counter.
     */
    if (!invocationPassesResultFilter(data)) {
      return; // invocation is not acceptable for recording.
    }
    IIntegerFluctuatingCounterDataAccumulator idac = (IIntegerFluctuatingCounterDataAccumulator) getDataAccumulator(data);
    // The counter is fluctuating, so the running total can go below zero when delta is negative.
    idac.IIntegerFluctuatingCounterDataAccumulator_add(getDelta(), blameSnapshot);
  }
}

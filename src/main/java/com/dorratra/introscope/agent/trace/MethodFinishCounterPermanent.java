package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

/**
 * A MethodFinishCounter that is never shut off.<br>
 * <br>
 * It increments a counter or decrements
 * the counter by delta when the method finishes. <br>
 * <br>
 * To increment use a positive delta. To decrement use a negative
 * delta.
 */
public final class MethodFinishCounterPermanent extends ASingleMetricTracerFactory {
  /**
   * Read once at construction time; positive values increment the counter and negative values
   * decrement it.
   */
  private final int fDelta;

  /**
   * Constructs a MethodFinishCounterPermanent; the delta is read from the "delta" parameter.
   */
  public MethodFinishCounterPermanent(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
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
   * Permanent counters are never shut off.
   */
  public boolean ITracerFactory_isShutoff() {
    // Because this always returns false, the factory keeps recording when other factories have
    // been shut off.
    return false;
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
    // Unlike the rate tracers, this does not check whether the accumulator is shut off before
    // adding.
    idac.IIntegerFluctuatingCounterDataAccumulator_add(getDelta(), blameSnapshot);
  }
}

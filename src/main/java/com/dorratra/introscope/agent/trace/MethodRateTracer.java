package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

/**
 * The MethodRateTracer counts the number of times a method is invoked.
 * This is called when the method begins and the count is incremented
 * when the method finishes.
 */
public final class MethodRateTracer extends ASingleMetricTracerFactory {
  /**
   * Constructs a MethodRateTracer.
   */
  public MethodRateTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
  }

  /**
   * At the start of the trace, only the blame stack is updated.
   */
  public void ITracer_startTrace(int tracerIndex, InvocationData data) {
    // The count is taken at finish, so an invocation that never finishes is not counted.
    addToBlameStackIfEnabled(data);
  }

  /**
     * Creates an IntegerRateDataAccumulator for the given metric name, delegating
     * to the data accumulator factory.
     * 
     * @see ASingleMetricTracerFactory.createDataAccumulator(String)
     */
  protected final IDataAccumulator createDataAccumulator(String formattedMetricName) {
    return getDataAccumulatorFactory().safeGetIntegerRateDataAccumulator(formattedMetricName);
  }

  /**
   * At the end of the method increment the counter.
   */
  public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
    // The blame stack is popped before the shut-off check so that it stays balanced with
    // startTrace.
    BlameStackSnapshot blameSnapshot = removeFromBlameStackIfEnabledAndReturnSnapshot(data);

    final IIntegerRateDataAccumulator idraccumulator = (IIntegerRateDataAccumulator) getDataAccumulator(data);
    // Allow the accumulator to be asked if its recording or not.
    if(!idraccumulator.IDataAccumulator_isShutOff()){
      idraccumulator.IIntegerRateDataAccumulator_addSingleIncident(blameSnapshot);
    }
  }
}

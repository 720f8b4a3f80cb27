package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * The MethodResultRateTracer updates a rate metric from the return value of the
 * method.
 */
public class MethodResultRateTracer extends ASingleMetricTracerFactory {
  /**
   * Constructs a MethodResultRateTracer.
   */
  public MethodResultRateTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
  }

  /**
   * At the start of the trace, only the blame stack is updated.
   */
  public void ITracer_startTrace(int tracerIndex, InvocationData data) {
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
   * At the end of the method increment the counter by the value of the return
   * value.
   */
  public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
    // The blame stack is popped first, so the early returns below still leave it balanced.
    BlameStackSnapshot blameSnapshot = removeFromBlameStackIfEnabledAndReturnSnapshot(data);

    IIntegerRateDataAccumulator acc = (IIntegerRateDataAccumulator) getDataAccumulator(data);
    // Allow the accumulator to be asked if its recording or not.
    if(!acc.IDataAccumulator_isShutOff()){
      if (data.hasMethodResultAvailable()) {
          Object resultObj = data.getInvocationReturnValueAsObject();
          // A null return value records nothing and does not assert.
          if (resultObj == null) {
            return;
          }
          if (resultObj instanceof Number) {
            // Fractional and wide results are cut down by intValue; for example, 3.9 adds 3, and a
            // long past the int range wraps.
            int result = ((Number) resultObj).intValue();
            acc.IIntegerRateDataAccumulator_addBatchIncidents(result, blameSnapshot);
          } else {
            // Non-numeric results only raise an assertion; no incidents are recorded for them.
            Assertion.wilyAssert("Instrumented method return value is not a Number");
          }
      }else{
          Assertion.wilyAssert("Instrumented method has no return value");
      }
    }
  }
}

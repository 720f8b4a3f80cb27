package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

public abstract class ChannelMethodResultRateTracer extends ABundledTracerFactory implements  ITracer {



  /** Local version of the reentrancy type to avoid having to re-derive the type from within the tracers.
   * This supports the implementation of the {@link #ITracerFactory_getReentrancyLevel} interface method.
   */
  protected final ReentrancyLevel fReentrancyLevel;
  
  /** Returns the metric this tracer factory will use, based on the invocation data of the current tracer  
   * For example, this could include the invoked instance or its property, the invocation arguments, etc.
   */
  protected abstract IIntegerRateDataAccumulator createDataAccumulator(InvocationData ioData);
  
  /**
   * kNone is passed as the default level to calculateReentrancyLevel.
   */
  public ChannelMethodResultRateTracer(IAgent inAgent, AttributeListing inAttributeListing, ProbeIdentification inProbeIdentification, Object inSampleTracedObject)
  {
    super(inAgent, inAttributeListing, inProbeIdentification, inSampleTracedObject);

    // cache the local version of the reentrancy type to avoid having to re-derive the type from within the tracers
    fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
  }

  /**
   * Implementation that creates a metric name based on a String value.
   */
  protected final  IIntegerRateDataAccumulator createDataAccumulator(String inFormattedMetricName)
  {
    return getDataAccumulatorFactory().safeGetIntegerRateDataAccumulator(inFormattedMetricName);
  }


  /** {@inheritDoc}
   */
  public final ReentrancyLevel ITracerFactory_getReentrancyLevel()
  {
    return fReentrancyLevel;
  }

  /** {@inheritDoc}
   */
  public final boolean ITracerFactory_isShutoff()
  {
    return false;
  }

  /** No-op implementation of start trace
   */

  public final void ITracer_startTrace(int inDebugSerialNumber, InvocationData ioData)
  {
    // No-op
  }
  
  /** Finish trace event.
   * <p>
   * Retrieves the metric data accumulator and adds the numeric return value of the invocation as incidents.
   */
  public final void ITracer_finishTrace(int inDebugSerialNumber, InvocationData ioData)
  {
    // get the accumulator that this tracer should use to store data
    IIntegerRateDataAccumulator dataAccumulator = createDataAccumulator(ioData);
    
    // use the accumulator it if it is non-null and not shut off.
    if(dataAccumulator != null && !dataAccumulator.IDataAccumulator_isShutOff()){
      
      // only add the incident if the result was passed to the data
      if(ioData.hasMethodResultAvailable()){
          // A null result records nothing and raises no assertion.
          Object returnValue = ioData.getInvocationReturnValueAsObject();
          if (returnValue == null)
            return;
          if (returnValue instanceof Number)
            {
              // add that many incidents to the counter; the -1 of a read at end of stream adds none
              int returnValueAsInt = ((Number)returnValue).intValue();
              if (returnValueAsInt > 0)
                dataAccumulator.IIntegerRateDataAccumulator_addBatchIncidents(returnValueAsInt);
            }
          else {
              // wilyAssert and graceful degeneration
              Assertion.wilyAssert("Instrumented method return value is not a Number");
          }
            
        } else {
          // This assertion is reached only when the accumulator is live and no result was passed.
          Assertion.wilyAssert("Instrumented method has no return value");
        }
    }
  }
  
  /** No-op implementation.
   */
  public final void ITracerFactory_releaseTracer(int inDebugSerialNumber, ITracer inTracer)
  {
    // NO OP
    
  }
}

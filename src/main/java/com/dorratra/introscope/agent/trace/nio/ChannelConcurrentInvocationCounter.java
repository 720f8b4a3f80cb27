package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

/**
 * Generates a concurrent invocation metric which uses a count which can both increase and decrease.
 */

public abstract class ChannelConcurrentInvocationCounter extends ABundledTracerFactory implements ITracer
{
  /** Local version of the reentrancy type to avoid having to re-derive the type from within the tracers.
   * This supports the implementation of the {@link #ITracerFactory_getReentrancyLevel} interface method.
   */
  private final ReentrancyLevel fReentrancyLevel;
  
  /**
   * The metric can both rise and fall, so start and finish are paired as increment and decrement.
   */
  protected final IIntegerFluctuatingCounterDataAccumulator createDataAccumulator(String inFormattedMetricName)
  {
    return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(inFormattedMetricName);
  }

  public ChannelConcurrentInvocationCounter(IAgent inAgent, AttributeListing inAttributeListing, ProbeIdentification inProbeIdentification, Object inSampleTracedObject)
  {
    super(inAgent, inAttributeListing, inProbeIdentification, inSampleTracedObject);
    
    // cache the local version of the reentrancy type to avoid having to re-derive the type from within the tracers
    fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
  }
  
  public final ReentrancyLevel ITracerFactory_getReentrancyLevel()
  {
    return fReentrancyLevel;
  }

  /**
   * Always false, so this factory never reports itself shut off.
   */
  public final boolean ITracerFactory_isShutoff()
  {
    return false;
  }

  /** Instantiates the appropriate tracer for the invocation.
   * If the counter can be stored on the invocation data, this instance is used.
   * <br>
   * Otherwise a tracer holding the counter is instantiated.
   */
  protected final ITracer allocateTracer(InvocationData ioData, String inFormattedName)
  {
    // allocate the metric with the parameter-annotated name
    IIntegerFluctuatingCounterDataAccumulator counter = createDataAccumulator(inFormattedName);
    
    // attempt to write the counter onto the InvocationData.
    if(ioData.storeConcurrentInovocationCounter(counter)){
      return this;
    } else {
      return new Counter(counter);
    }
  }
 
  /** Tracer holding its own counter.
   */
  private static final class Counter implements ITracer
  {
    /**
     * the data accumulator that the counter will use.
     */
    private final IIntegerFluctuatingCounterDataAccumulator fAccumulator;
    
    /**
     * Holds the accumulator directly for invocations whose data could not store one.
     */
    public Counter(IIntegerFluctuatingCounterDataAccumulator inAccumulator)
    {
      fAccumulator = inAccumulator;
    }
    
    /**
     * {@inheritDoc}
     */
    public final void ITracer_startTrace(int inDebugSerialNumber, InvocationData ioData)
    {
      fAccumulator.IIntegerFluctuatingCounterDataAccumulator_increment();
    }
    
    /**
     * {@inheritDoc}
     */
    public final void ITracer_finishTrace(int inDebugSerialNumber, InvocationData ioData)
    {
      fAccumulator.IIntegerFluctuatingCounterDataAccumulator_decrement();
    }
    
  }

  /*
   * Note: This Tracer uses the counter stored on the InvocationData.
   */
  public final void ITracer_startTrace(int inDebugSerialNumber, InvocationData ioData)
  {
    // Valid only when allocateTracer returned this, which means the counter was stored on ioData.
    IIntegerFluctuatingCounterDataAccumulator counter = ioData.retrieveConcurrentInvocationCounter();
    counter.IIntegerFluctuatingCounterDataAccumulator_increment();
  }

  public final void ITracer_finishTrace(int inDebugSerialNumber, InvocationData ioData)
  {
    
    IIntegerFluctuatingCounterDataAccumulator counter = ioData.retrieveConcurrentInvocationCounter();
    // Must decrement the same counter that start incremented, or the concurrency count drifts.
    counter.IIntegerFluctuatingCounterDataAccumulator_decrement();
  }
  
  /**
   * Nothing is released; Counter instances are simply dropped when no longer referenced.
   */
  public final void ITracerFactory_releaseTracer(int inDebugSerialNumber, ITracer inTracer)
  {
    // NO OP
  }
}

package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

/** Per-interval counter super class.
 */
public abstract class ChannelPerIntervalCounter
  extends ABundledTracerFactory
{
  /** Local version of the reentrancy type to avoid having to re-derive the type from within the tracers.
   * This supports the implementation of the {@link #ITracerFactory_getReentrancyLevel} interface method.
   */
  protected final ReentrancyLevel fReentrancyLevel;

  /** Returns the metric this tracer factory will use, based on the invocation data of the current tracer  
   * For example, this could include the invoked instance or its property, the invocation arguments, etc.
   */
 protected abstract ILongIntervalCounterDataAccumulator createDataAccumulator(InvocationData ioData);
 
 /**
  * kNone is passed as the default level to calculateReentrancyLevel.
  */
 public ChannelPerIntervalCounter(IAgent inAgent, AttributeListing inAttributeListing, ProbeIdentification inProbeIdentification, Object inSampleTracedObject)
 {
   super(inAgent, inAttributeListing, inProbeIdentification, inSampleTracedObject);
   
   // cache the local version of the reentrancy type to avoid having to re-derive the type from within the tracers
   fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
 }
   
   /**
    * Implementation that creates a metric name based on a String value.
    */
    protected final ILongIntervalCounterDataAccumulator  createDataAccumulator(String inFormattedMetricName)
    {
      return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(inFormattedMetricName);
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
   * Retrieves the metric data accumulator and transfers the collected data into it.
   */
  public void ITracer_finishTrace(int inDebugSerialNumber, InvocationData ioData)
  {
    // do not count the metric if the invocation threw an exception
    if(!ioData.hasInvocationThrownException()){
      // get the accumulator that this tracer should use to store data
      ILongIntervalCounterDataAccumulator dataAccumulator = createDataAccumulator(ioData);
      
      // use the accumulator it if it is non-null and not shut off.
      if(dataAccumulator != null && !dataAccumulator.IDataAccumulator_isShutOff()){
        dataAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
      }
    }
  }
  
  /** No-op implementation.
   */
   public final void ITracerFactory_releaseTracer(int inDebugSerialNumber, ITracer inTracer)
   {
     // NO OP-- this factory does not re-use instances
   }
}

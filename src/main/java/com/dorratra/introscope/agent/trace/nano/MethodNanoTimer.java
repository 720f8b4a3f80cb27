/*
 * Measures the wall-clock time spent in a traced method and feeds it, in nanoseconds, into a long
 * average metric. ITracer_startTrace stamps System.nanoTime onto the shared InvocationData and
 * pushes the blame stack. ITracer_finishTrace must run afterwards on the same InvocationData to
 * pop the blame stack and record the elapsed value with the resulting snapshot.
 */
package com.dorratra.introscope.agent.trace.nano;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongAverageDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

/**
 * Generates a nanosecond average statistic recording the wall clock time elapsed in a method.
 */
public class MethodNanoTimer extends ASingleMetricTracerFactory {
  
  public MethodNanoTimer(
      IAgent inAgent, AttributeListing inAttributeListing, ProbeIdentification inProbeIdentification, Object inSampleTracedObject) {
    super(inAgent, inAttributeListing, inProbeIdentification, inSampleTracedObject);
  }
  
  @Override
  protected IDataAccumulator createDataAccumulator(String inFormattedMetricName)
  {
    return getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(
                                           inFormattedMetricName);
  }
  
  public void ITracer_startTrace(int inDebugSerialNumber, InvocationData ioData) {
    // System.nanoTime only has meaning as a difference, so this stamp is useful only when paired
    // with the finish stamp taken later on the same InvocationData.
    ioData.setWallClockStartTimeNanos(System.nanoTime());
    
    // add to Blame-Stack if enabled
    addToBlameStackIfEnabled(ioData);
  }
  
  public void ITracer_finishTrace(int inDebugSerialNumber, InvocationData ioData) {
    
    // remove from Blame-Stack, if appropriate test passes and snapshot is generated
    BlameStackSnapshot blameStackSnapshot = removeFromBlameStackIfEnabledAndReturnSnapshot(ioData);
    
    // The blame stack is popped above, before the shut-off check, so it stays balanced with the
    // push in ITracer_startTrace even when the metric is shut off.
    ILongAverageDataAccumulator average = (ILongAverageDataAccumulator)getDataAccumulator(ioData);
    if(!average.IDataAccumulator_isShutOff()){
      // The finish stamp is taken only when the value will be recorded, so a shut-off metric also
      // skips this System.nanoTime call.
      ioData.setWallClockFinishTimeNanos(System.nanoTime());
      average.ILongAggregatingDataAccumulator_recordDataPoint(ioData.getWallClockElapsedTimeNanos(), blameStackSnapshot);
    }
  }
  
}

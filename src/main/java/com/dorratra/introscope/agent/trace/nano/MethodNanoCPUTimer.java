package com.dorratra.introscope.agent.trace.nano;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongAverageDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * Generates a nanosecond average statistic recording the CPU time elapsed in a method.
 */
public class MethodNanoCPUTimer extends ASingleMetricTracerFactory {
  
  /**
   * Set once the probe has run, whether or not a bean was obtained, so a failed or disabled lookup
   * is never retried.
   */
  private static boolean fIsLoaded;
  
  /** Static copy of the {@link ThreadMXBean} retrieved from the {@link ManagementFactory}.
   */
  private static ThreadMXBean fThreadBean;

  
  /** Loads the {@link #fThreadBean} once, if available and CPU time measurement is enabled.
   */
  private static synchronized void loadThreadMXBean( IAgent inAgent )
  {
    // Synchronized with the flag check so concurrent constructors probe the MXBean only once.
    if(!fIsLoaded) {
      
      IModuleFeedbackChannel feedback = inAgent.IAgent_getModuleFeedback();
      try {
        // Any Throwable from the lookup is caught below, leaving fThreadBean null and CPU timing
        // off for the life of the class.
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        if (threadBean != null){
          if (threadBean.isThreadCpuTimeSupported()) {
            // support is detected
            
            if (threadBean.isThreadCpuTimeEnabled()){
              // the MXBean is not null and the CPU time is enabled
              fThreadBean = threadBean;
            } else {
              feedback.debug("ThreadMXBean.isThreadCpuTimeEnabled returned false");
            }
          } else {
            feedback.debug("ThreadMXBean.isThreadCpuTimeSupported returned false");
          }
        } else {
          feedback.debug("Null ThreadMXBean returned from the ManagementFactory");
        }
      } catch (Throwable t) {
        feedback.error("Unable to load ManagementFactory", t);
      }
      // Reached on every path, including the failure ones, so a missing or disabled bean is logged
      // only once.
      fIsLoaded = true;
    }
  }
  
  
  public MethodNanoCPUTimer(
      IAgent inAgent, AttributeListing inAttributeListing, ProbeIdentification inProbeIdentification, Object inSampleTracedObject) {
    super(inAgent, inAttributeListing, inProbeIdentification, inSampleTracedObject);
    
    loadThreadMXBean(inAgent);
  }
  
  @Override
  protected IDataAccumulator createDataAccumulator(String inFormattedMetricName)
  {
    return getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(
                                           inFormattedMetricName);
  }
  
  public void ITracer_startTrace(int inDebugSerialNumber, InvocationData ioData) {
    // get the current CPU time if the thread bean contains a valid bean and CPU times are
    // are being collected.
    ThreadMXBean threadBean = fThreadBean;
    // A non-negative start time means another tracer on the same invocation already sampled it;
    // keeping the first reading lets all of them share one CPU interval.
    if (threadBean != null&& ioData.getCPUStartTimeNanos() < 0){
      ioData.setCPUStartTimeNanos(threadBean.getCurrentThreadCpuTime());
    }
    
    // add to Blame-Stack if enabled
    addToBlameStackIfEnabled(ioData);
  }
  
  public void ITracer_finishTrace(int inDebugSerialNumber, InvocationData ioData) {
    
    // remove from Blame-Stack, if appropriate test passes and snapshot is generated
    BlameStackSnapshot blameStackSnapshot = removeFromBlameStackIfEnabledAndReturnSnapshot(ioData);
    
    // and get the 'after' CPU time -- first make sure that the bean is valid and CPU times are being collected
    ThreadMXBean threadBean = fThreadBean;
    
    // A null bean means CPU timing was unsupported, disabled or failed to load; nothing is
    // recorded then.
    if (threadBean != null) {
      // check to see if we collected a start time
      long tcpuStartNanos = ioData.getCPUStartTimeNanos();
      // get the finish CPU time, writing it to the parameter block
      if (tcpuStartNanos >= 0) {
        // The finish time may already have been set by another tracer on this invocation; reusing
        // it keeps the CPU figures consistent.
        long tcpuFinishNanos = ioData.getCPUFinishTimeNanos();
        
        // only make this call if it wasn't already made
        if (tcpuFinishNanos < 0) {
          tcpuFinishNanos = threadBean.getCurrentThreadCpuTime();
          ioData.setCPUFinishTimeNanos(tcpuFinishNanos);
        }
        
        // record the elapsed time
        ILongAverageDataAccumulator average = (ILongAverageDataAccumulator)getDataAccumulator(ioData);
        if(!average.IDataAccumulator_isShutOff()){
          // The finish time is still written to the invocation data when the accumulator is shut
          // off, so other tracers can read it.
          long elapsedTime = elapsedTime(tcpuStartNanos, tcpuFinishNanos);
         
          average.ILongAggregatingDataAccumulator_recordDataPoint(elapsedTime, blameStackSnapshot);
        }
      }
    }
  }
  
  /**
   * Clamps to zero; for example start 500 and finish 400 gives 0, not -100, and equal readings
   * also give 0.
   */
  private long elapsedTime( long inStart, long inFinish ) {
    // never report a negative duration
    if(inFinish > inStart) {
      return inFinish - inStart;
    } else {
      return 0;
    }
  }
  
}

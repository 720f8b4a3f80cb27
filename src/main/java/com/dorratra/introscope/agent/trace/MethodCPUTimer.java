/*
 * Records the CPU time of each traced invocation as a long-average metric. On start it stores a
 * CPU usage reading in the InvocationData, unless one is already there. On finish it reads or
 * reuses a finish reading and records the difference. The CPU usage reporter is held in static
 * fields, so every MethodCPUTimer shares one lookup. A failed lookup or a failed reading sets
 * fHopeless, after which no further lookups are made and no CPU data is recorded. The blame stack
 * is entered on start and left on finish whether or not a reporter exists.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.InformationNotAvailableException;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongAverageDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

/**
 * The MethodCPUTimer starts the timer when the method begins and
 * finishes the timer when the method finishes.
 */
public final class MethodCPUTimer extends ASingleMetricTracerFactory {
  /**
   * Once true, getCPUUsageReporter returns null without retrying the lookup; only
   * debug_resetCPUUsageReporter clears it.
   */
  private static boolean fHopeless;
  private static ICpuUsageReporter fReporter;
  
  /**
   * The unlocked check skips the class lock once a reporter is found or given up on.
   * lookupCPUUsageReporter repeats the check under the lock, so concurrent first callers query the
   * service administrator only once.
   */
  private static ICpuUsageReporter getCPUUsageReporter(IAgent agent) {
    if (!fHopeless && fReporter == null) {
      lookupCPUUsageReporter(agent);
    }
    return fReporter;
  }
  
  private static synchronized void lookupCPUUsageReporter(IAgent agent) {
    if (!fHopeless && fReporter == null) {
      try {
        fReporter = agent.IAgent_getServiceAdministrator().getCpuUsageReporter();
      } catch (InformationNotAvailableException e) {
        // Any lookup failure marks the reporter as unavailable for all instances, so the error is
        // logged once rather than on every trace.
        fHopeless = true;
        fReporter = null;
        agent.IAgent_getModuleFeedback().error(agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Tracer_CPU_Timer_Support_Not_Available_Message"));
      } catch (ThreadDeath td) {
        // Rethrown so that a thread stop is not swallowed by the Throwable handler below.
        throw td;
      } catch (Throwable t) {
        fHopeless = true;
        fReporter = null;
        agent.IAgent_getModuleFeedback().error(agent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_CPU_Timer_Support_Error_Message", t.toString()));
        agent.IAgent_getModuleFeedback().verbose(t);
      }
    }
  }
  
  /**
   * Called when a usage reading fails, disabling CPU timing for every instance from then on.
   */
  private synchronized static void clearCPUUsageReporter() {
    fHopeless = true;
    fReporter = null;
  }
  
  /**
   * This is a debugging only method, not intended for production use.
   */
  static synchronized void debug_resetCPUUsageReporter() {
    fHopeless = false;
    fReporter = null;
  }
  
  /**
   * Constructs a MethodCPUTimer.
   */
  public MethodCPUTimer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
    // Triggers the shared lookup at construction time, so an unsupported platform is reported when
    // the probe is set up; the returned reporter is discarded here.
    getCPUUsageReporter(agent);
  }

  public void ITracer_startTrace(int tracerIndex, InvocationData data) {
    ICpuUsageReporter reporter = getCPUUsageReporter(getAgent());
    if (reporter != null) {
      // only request the CPU time once; a start time < 0 means it was not recorded yet
      if (data.getCPUStartTime() < 0) {
        data.setCPUStartTime(getCPUUsage(reporter));
      }
    }
    addToBlameStackIfEnabled(data);
  }
  
  /**
   * Creates a LongAverageDataAccumulator for the given metric name, delegating
   * to the data accumulator factory.
   * 
   * @see ASingleMetricTracerFactory.createDataAccumulator(String)
   */
  protected final IDataAccumulator createDataAccumulator(String formattedMetricName) {
    return getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(formattedMetricName);
  }

  public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
    BlameStackSnapshot blameSnapshot = removeFromBlameStackIfEnabledAndReturnSnapshot(data);
    ICpuUsageReporter reporter = getCPUUsageReporter(getAgent());
    if (reporter != null) {
      long cpuStartTime = data.getCPUStartTime();
      // A negative start means no reading was taken at start, for example because no reporter
      // existed then, so nothing is recorded.
      if (cpuStartTime >= 0) {
        long cpuFinishTime = data.getCPUFinishTime();
        // A finish time already stored on the same InvocationData is reused, so the CPU reading is
        // taken at most once per invocation.
        if (cpuFinishTime < 0) {
          cpuFinishTime = getCPUUsage(reporter);
          data.setCPUFinishTime(cpuFinishTime);
        }
        final ILongAverageDataAccumulator acc = (ILongAverageDataAccumulator) getDataAccumulator(data);
        if(!acc.IDataAccumulator_isShutOff()){
            acc.ILongAggregatingDataAccumulator_recordDataPoint(elapsedTime(cpuStartTime, cpuFinishTime), blameSnapshot);
        }
      }
    }
  }
  
  /**
   * Clamps negative intervals to zero: start 120 and finish 100 give 0, while start 100 and finish
   * 350 give 250.
   */
  private long elapsedTime(long start, long finish) {
    long result = 0;
    if (finish > start) {
      result = finish - start;
    }
    return result;
  }
  
  private long getCPUUsage(ICpuUsageReporter reporter) {
    try {
      return reporter.ICpuUsageReporter_getCpuUsage();
    } catch (InformationNotAvailableException inae) {
      // After a failure this returns 0, so a start reading becomes 0, and later calls get a null
      // reporter and record nothing.
      clearCPUUsageReporter();
      getAgent().IAgent_getModuleFeedback().debug("Misconfigured platform monitor threw an exception when attempting to access per thread CPU usage");
      getAgent().IAgent_getModuleFeedback().debug(inae);
    }
    return 0L;
  }
}

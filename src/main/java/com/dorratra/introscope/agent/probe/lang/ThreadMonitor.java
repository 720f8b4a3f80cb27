/*
 * Tracks managed threads in a weak set and, on each run of the agent's thread-monitor heartbeat,
 * records how many live ones exist per recorded class name, plus the total active thread count.
 * Agent services are fetched once in the static block, and when the agent is unavailable add()
 * ignores every thread. The constructor registers the counting behavior with the heartbeat, then
 * reads the size limit from configuration; ThreadMonitorMaxThreadLimitProperty can change that
 * limit later. add, remove and the heartbeat's snapshot all synchronize on getThreadMonitorLock(),
 * while the limit is static and shared by all instances.
 */
package com.dorratra.introscope.agent.probe.lang;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.adt.WeakHashSet;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;
import com.dorratra.wilyassert.Assertion;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ThreadMonitor {

  /**
   * Weak set, so the monitor's reference does not keep a thread reachable; dead threads still
   * present are removed on the next heartbeat.
   */
  private final WeakHashSet fThreads;
  private static boolean fAgentNotAvailable = false;
  private static IAgent fAgent = null;
  private static DataAccumulatorFactory sFactory = null;
  private static IModuleFeedbackChannel fFeedback = null;
  private static final Module sModule = new Module("ThreadMonitor");
  /**
   * Static and written by both the constructor and the hot property, so the latest value applies
   * to every instance.
   */
  private static int fMaxThreadsLimit = 5000;
  private static int fDefaultMaxThreadsLimit = 5000;
  private static String kMaxThreadMonitoringLimitProperty = "com.dorratra.introscope.agent.threadMonitor.maxThreadsLimit";
  /**
   * Per instance; zero means no limit warning has been logged yet.
   */
  private long fLastWarningLogTime = 0L;
  private static final int kThreadMonitoringStopWarnInterval = 300000;// 5 Minutes

  /**
   * Root of the thread-group tree, found on the first count and reused afterward.
   */
  private static ThreadGroup fRootThreadGroup = null;

  static {
    try {
      fAgent = AgentShim.getAgent();
      sFactory = fAgent.IAgent_getDataAccumulatorFactory();
      fFeedback = fAgent.IAgent_getModuleFeedback();
    } catch (AgentNotAvailableException aae) {
      fAgentNotAvailable = true;
      // fail silent because if agent is not available we don't know what to do anyway
    }
  }

  public ThreadMonitor() {
    this.fThreads = new WeakHashSet();

    try {
      // When the agent is unavailable fAgent is null, so this throws and is caught below, and the
      // constructor returns with an empty set and the limit unchanged.
      IntervalHeartbeat heartBeat = fAgent.IAgent_getThreadMonitorHeartbeat();

      if (heartBeat != null) {
        ThreadCountingBehavior heartbeatBehavior = new ThreadCountingBehavior();
        // The behavior is an inner class, so each run reads this instance's thread set.
        heartBeat.addBehavior(heartbeatBehavior, "Introscope Thread Monitor", true, 7500, false);
      }
    } catch (Exception e) {
      if (fFeedback != null) {
        fFeedback
            .error("Cannot run Thread Monitor",
                e);
      }
      // Returning here also skips the limit configuration below.
      return; // if you catch any fatal exception, return from the constructor as well
    }

    try {
      fAgent.IAgent_getConfigurationManager().add(new ThreadMonitorMaxThreadLimitProperty(fAgent));
      // A missing property yields the default of 5000, and any failure falls back to the same
      // value.
      fMaxThreadsLimit = fAgent.IAgent_getIndexedProperties().getIntProperty(
          kMaxThreadMonitoringLimitProperty, fDefaultMaxThreadsLimit);
    } catch (Exception exc) {
      fMaxThreadsLimit = fDefaultMaxThreadsLimit;
    }
  }

  public void add(IManagedThread t) {
    if (fAgentNotAvailable || fThreads == null)
      return;

    synchronized (getThreadMonitorLock()) {
      int size = fThreads.size();
      // The check uses the size before adding, so with the default limit a set of 5000 still
      // accepts one more and can hold 5001 entries.
      if (size <= fMaxThreadsLimit)
      {
        fThreads.add(t);
      }
      else
      {
        long currentTime = System.currentTimeMillis();
        //log a warning once every 5 mins when the monitoring is stopped
        if ((fLastWarningLogTime == 0) || (((currentTime - fLastWarningLogTime) > kThreadMonitoringStopWarnInterval))) 
        {
          WilyStringBuilder msgBfr = new WilyStringBuilder(400);
          msgBfr.append("Total number of threads (").append(size).append(
              ") being monitored exceeded the threshold limit of ").append(fMaxThreadsLimit).append(
              " . This situation will lead to inaccurate thread count values. Set higher value for ").append(
                  kMaxThreadMonitoringLimitProperty).append(" to monitor more number of threads and restart the application");
          fFeedback.error(msgBfr.toString());
          fLastWarningLogTime = currentTime; //save current time 
        }
      
      }

    }
  }

  public void remove(IManagedThread t) {
    synchronized (getThreadMonitorLock()) {
      boolean wasThere = fThreads.remove(t);
      // Expects each thread to be removed once; the heartbeat only removes entries it found in its
      // snapshot.
      Assertion.wilyAssert(wasThere);
    }
  }

  /**
   * Single monitor object for add, remove and the heartbeat; a subclass can override it to lock on
   * something else.
   */
  protected Object getThreadMonitorLock() {
    return this;
  }

  public class ThreadCountingBehavior implements ITimestampedRunnable {
    public void ITimestampedRunnable_execute(long nowInMillis) {

      boolean isVerboseEnabled = fFeedback.isVerboseEnabled();

      WeakHashSet listCopy;

      synchronized (getThreadMonitorLock()) {
        // Copies the set under the lock and iterates the copy without it, so add() calls from
        // newly started threads are not blocked while counting runs.
        listCopy = new WeakHashSet(fThreads);
      }

      HashMap threadCounts = new HashMap(16);

      StringBuffer monitoredThreads = new StringBuffer();

      for (Iterator iter = (listCopy).iterator(); iter.hasNext();) {
        try {

          // The cast expects a ManagedThread; any other IManagedThread throws ClassCastException,
          // which the catch below drops for that entry only.
          ManagedThread t = (ManagedThread) iter.next();
          if (t != null && t.isAlive()) {

            // Example: three live threads recorded under the same name leave a count of 3 for that
            // name after this loop.
            Integer tCount = (Integer) threadCounts.get(t.getfThreadClassName());
            if (tCount == null) {
              threadCounts.put(t.getfThreadClassName(), new Integer(1));
            } else
              threadCounts.put(t.getfThreadClassName(), new Integer(tCount.intValue() + 1));

            if (isVerboseEnabled)
              monitoredThreads.append("[").append(t.getName())
                  .append(", ").append(t.getfThreadClassName()).append("]");

          } else {
            // Dead or cleared entries are removed from the real set through remove(), which takes
            // the lock again.
            remove(t);
          }
        } catch (Exception e) {
          // Swallow
        }
      }

      if (fFeedback.isVerboseEnabled())
        fFeedback.verbose(sModule, "Monitored Threads are :" + monitoredThreads.toString());

      for (Iterator iter = (threadCounts.entrySet()).iterator(); iter.hasNext();) {
        try {
          Map.Entry entry = (Map.Entry) iter.next();
          String className = (String) entry.getKey();
          int tCount = ((Integer) entry.getValue()).intValue();
          IIntegerAverageDataAccumulator accumulator = sFactory
              .safeGetIntegerAverageDataAccumulator("Threads|" + className + ":" + "Active Threads");

          accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(tCount);
        } catch (Exception e) {
          //swallow
        }
      }

      int totalThreadCount = 0;
      try {
        // Counts every active thread in the thread-group tree, not only managed ones; a failure
        // leaves 0, which skips the total metric.
        totalThreadCount = getTotalThreadCount();
      } catch (Exception e1) {
        //swallow
      }

      if (totalThreadCount > 0) {
        IIntegerAverageDataAccumulator totalActiveThreadCounter = sFactory
            .safeGetIntegerAverageDataAccumulator("Threads:Active Threads");

        totalActiveThreadCounter.IIntegerAggregatingDataAccumulator_recordDataPoint(totalThreadCount);
      }
    }

  }

  private static int getTotalThreadCount() {
    int totalThreadCount = 0;
    // Walks up from the calling thread's group to the topmost one and caches it in a static field,
    // so the walk happens once.
    if (fRootThreadGroup == null) {
      ThreadGroup rootGroup, parentGroup;
      rootGroup = Thread.currentThread().getThreadGroup();
      while ((parentGroup = rootGroup.getParent()) != null) {
        rootGroup = parentGroup;
      }
      ThreadMonitor.fRootThreadGroup = rootGroup;
      if (fFeedback.isDebugEnabled()) {
        fFeedback.debug(sModule, "Root ThreadGroup is" + fRootThreadGroup.getName());
      }
    }

    // ThreadGroup.activeCount() is an estimate and includes threads in all subgroups.
    totalThreadCount = fRootThreadGroup.activeCount();
    return totalThreadCount;
  }

  final static class ThreadMonitorMaxThreadLimitProperty extends IntegerConfigurationProperty {

    public ThreadMonitorMaxThreadLimitProperty(IAgent agent) {
      // Registers under the same property name with the 5000 default, so configuration changes
      // arrive through set().
      super(kMaxThreadMonitoringLimitProperty, new Integer(fDefaultMaxThreadsLimit), fFeedback, sModule,
          fAgent.IAgent_getStringLocalizer());
    }

    public void set(Object newValue) {
      try {
        // A non-Integer value throws ClassCastException here; only a debug message is logged, and
        // the old limit stays.
        fMaxThreadsLimit = ((Integer) newValue).intValue();
      } catch (Exception e) {
        fFeedback.debug(sModule, "An exception occured in setting Max Thread Limit for thread montor");
      }
    }

  }

}

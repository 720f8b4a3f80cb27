package com.dorratra.introscope.agent.trace.intelligent.frontend;

import com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.intelligent.entrypoint.Logger;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack;
import com.dorratra.introscope.agent.trace.intelligent.SustainabilityMetricsHelper;
import com.dorratra.introscope.agent.trace.intelligent.frontend.FrontendCandidate.FrontEndCandidateState;
import com.dorratra.util.adt.ICappedMap;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.adt.WeakIdentityKey;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.java.MethodName;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * This class creates and maintains all the metrics of the Entry Point
 * Candidate. This class has helper methods to find out various performance
 * characteristics of the entry point candidate.
 * 
 * Candidates could get promoted to Entry Point. This would happen if the
 * transaction count is above the configured threshold.
 * 
 * The entry point promotion code runs in periodic background threads.
 * It finds out which among the candidates is a qualified entry point.
 */
public class FrontEndCandidateAnalyzer {

  /**
   * This special score when given to a method entry protocol, makes frontend
   * candidate score larger than any threshold.
   */
  public static final short AUTO_FRONTEND_METHOD_SCORE = (short)2000;

  /**
   * State value passed to updateMethodScoreAndState together with AUTO_FRONTEND_METHOD_SCORE.
   */
  public static final short INSTRUMENTED_STILL_INSTRUMENTED = 1;

  /** Score index for an Intelligent Instrumentation method tag record. */
  public static final int SCORE_INDEX = 0;

  /** ID index for an Intelligent Instrumentation method tag record. */
  public static final int ID_INDEX = 1;

  /** Index State for IntLli for an Intelligent Instrumentation method tag record. */
  public static final int STATE_INDEX = 2;

  /**
   * Volatile so the heartbeat threads and callers see the flag. initialize does nothing while it
   * is true.
   */
  public static volatile boolean         sIsInitialized                       = false;

  static IRegisteredBehavior             sInitialCandidateProcessor           = null;

  static IRegisteredBehavior             sMonitoredCandidateProcessor         = null;

  public static final String             NULL_DESCRIPTOR                      = null;

  /** Container to hold at VM level Initial Entry Point Candidates*/
  public static ConcurrentHashMap<Integer, InitialFrontEndCandidate> fInitalFrontendMap = new ConcurrentHashMap<Integer, InitialFrontEndCandidate>();
  
  public static ConcurrentHashMap<Integer, FrontendCandidatePerformance> fCandidatePerformanceMap   = new ConcurrentHashMap<Integer, FrontendCandidatePerformance>();

  /** weak identity map to hold all the initial entry point candidate stacks */
  public static IWeakIdentityMap         fDeepStacks;

  private static IAgent                  fAgent;

  private static volatile IIntelligentInstrumentationTracerHelper fHelper;

  // Intervals from the config

  private static volatile long           sInitialCandidateProcessorInterval   = 60000;                          // in
  // millis

  private static volatile long           sMonitoredCandidateProcessorInterval = 60000;                          // in
  // millis

  public static int                      sFrontendCandidateTxCountThreshold   = 100;

  public static long                     fFrontendCandidateStallThreshold       = 300000;

  public static long                     fFrontendCandidateInactivityThreshold  = 600000;

  public static long                     fPseudoCandidateInstrumentationTimeThreshold = 180000;

  public static void initialize(IAgent agent) {
    if (!sIsInitialized) {

      fAgent = agent;
      // The interval values are read here, when the behavior is registered. Calling a setter after
      // initialize does not change the interval of a behavior that is already registered.
      sInitialCandidateProcessor = fAgent.IAgent_getCommonHeartbeat().addBehavior(new InitialEntryPointCandidateProcessor(), "InitialFrontendCandidateProcessor", true, sInitialCandidateProcessorInterval, false);
      sMonitoredCandidateProcessor = fAgent.IAgent_getCommonHeartbeat().addBehavior(new MonitoredFrontendCandidateProcessor(), "MonitoredFrontendCandidateProcessor", true, sMonitoredCandidateProcessorInterval, false);

      // The flag is set before fDeepStacks exists. Until the map is created, registerDeepStack and
      // the sweep see null and skip their work.
      setInitializationStatus(true);

      if (fAgent != null) {
        IConcurrentMapFactory factory = agent.IAgent_getConcurrentMapFactory();
        if (factory != null) {
          // If the factory is null, fDeepStacks stays null for good and deep stacks are never
          // tracked.
          fDeepStacks = factory.getConcurrentCappedWeakIdentityMap("DeepStack");
        }
      }
    }

  }

  public static void setInitializationStatus(boolean status) {
    sIsInitialized = status;
  }

  public static boolean isInitialized() {
    return sIsInitialized;
  }

  /**
   * The argument is in seconds and is stored in milliseconds. For example, 60 becomes 60000.
   */
  public static void setInitialCandidateProcessorInterval(long intervalInSeconds) {
    sInitialCandidateProcessorInterval = TimeUnit.MILLISECONDS.convert(intervalInSeconds, TimeUnit.SECONDS);
  }

  public static void setMonitoredCandidateProcessorInterval(long intervalInSeconds) {
    sMonitoredCandidateProcessorInterval = TimeUnit.MILLISECONDS.convert(intervalInSeconds, TimeUnit.SECONDS);
  }

  /**
   * Get candidate perf data for a given probe index
   * 
   * @param probeIndex
   * @return FrontendCandidatePerformance instance
   */
  public static FrontendCandidatePerformance getFrontendCandidatePerformance(int probeIndex) {
    return fCandidatePerformanceMap.get(probeIndex);
  }

  /**
   * Add given probe index to the frontend candidate perf data map
   * 
   * @param probeIndex
   * @return candidate perf data
   */
  public static FrontendCandidatePerformance addFrontendCandidatePerformance(int probeIndex) {
    FrontendCandidatePerformance fecp = new FrontendCandidatePerformance(probeIndex);
    // putIfAbsent returns the earlier value. This method therefore returns null when the entry was
    // newly added and the existing instance otherwise, so callers must handle a null result.
    fecp = (FrontendCandidatePerformance)fCandidatePerformanceMap.putIfAbsent(probeIndex, fecp);
    
    if(fecp == null) {
      // Only a newly tracked candidate is counted, so a repeated probe index is not counted twice.
      SustainabilityMetricsHelper.reportTrackedCandidate();
    }
    return fecp;
  }

  /**
   * Add the given deep stack marked as a potential EPC to the analyzable list
   * 
   * @param deepStack
   */
  public static void registerDeepStack(HighPerformanceIntelligenceStackElementVirtualStack deepStack) {
    // Before initialize, or without a map factory, the stack is not recorded.
    if (fDeepStacks != null) {
      // Keys are held weakly by identity, so an entry disappears once its stack is collected. The
      // value is only a marker.
      fDeepStacks.putWeak(deepStack, Boolean.TRUE);
    }
  }

  /**
   * Goes through the tracked candidates. Candidates whose completed transaction
   * count is above the threshold are persisted as pseudo entry points; pseudo
   * entry points older than the instrumentation time threshold, and candidates
   * without transactions older than the inactivity threshold, are set back to
   * the instrumented state and no longer tracked.
   */
  public static void analyzeCompletedTransaction() {

    Logger.logTraceMessage("Analyzing Entry Point Candidate Performance Data : - Started");

    // Both cutoffs are computed once for the whole pass. For example, with now = 1,000,000 and the
    // 180000 threshold, pseudo candidates stamped before 820,000 count as stuck.
    long currentTime = (long)MasterClock.currentTimeMillis();

    long stuckPseudoCandidateTimeStampCuttOff = currentTime - fPseudoCandidateInstrumentationTimeThreshold;
    long stuckCandidateTimeStampCuttOff = currentTime - fFrontendCandidateInactivityThreshold;
    
    // The key set of a ConcurrentHashMap iterates weakly consistently, so removing entries inside
    // the loop is allowed.
    Set<Integer> keys = fCandidatePerformanceMap.keySet();
    for (Iterator<Integer> itKeys = keys.iterator(); itKeys.hasNext();) {
      Integer key = itKeys.next();
      // An entry may already have been removed by the sweep or by another thread, hence the null
      // check.
      FrontendCandidatePerformance fec = fCandidatePerformanceMap.get(key);
      if (fec != null) {
        int txNum = fec.getCompletedTransactionCount();
        long timeStamp = fec.getTimeStamp();

        
        if (Logger.isTraceEnabled()) {
          String probeEntry[] = fHelper.getIntelligentInstrumentationInfoForSequentialHashCode(fec.getProbeArrayIndex());
          Logger.logTraceMessage("Entry Point Candidate: " + fec.getProbeArrayIndex() + " " + probeEntry[0] + ":" 
              + probeEntry[1] + " " + probeEntry[2]
              + "[count = " + txNum + ", age = " + (currentTime - timeStamp) + "]");
        }

        // The comparison is strictly greater than. With a threshold of 100, a candidate needs 101
        // completed transactions.
        if (txNum > sFrontendCandidateTxCountThreshold) {

          String probeEntry[] = fHelper.getIntelligentInstrumentationInfoForSequentialHashCode(fec.getProbeArrayIndex());
          
          // Element 6 of the returned info holds the candidate state string.
          if (FrontEndCandidateState.PSEUDOFRONTEND.toString().equals(probeEntry[6])){
            // A pseudo frontend older than the instrumentation time threshold goes back to
            // INSTRUMENTED and stops being tracked.
            if(timeStamp < stuckPseudoCandidateTimeStampCuttOff){
              fHelper.setEntryPointStateForMethod(fec.getProbeArrayIndex(), FrontEndCandidateState.INSTRUMENTED.toString());
              fCandidatePerformanceMap.remove(key);
            }
          } else {
            fHelper.markMethodAsPseudoFrontendAndPersist(fec.getProbeArrayIndex(), FrontEndCandidateState.PSEUDOFRONTEND.toString());

            // Restarting the timestamp makes the pseudo frontend's age count from its promotion,
            // which the check above relies on.
            fec.resetTime();

            Logger.logInfoMessage("Entry Point Identified: " + fec.getProbeArrayIndex() + " " + probeEntry[0] + ":" 
                + probeEntry[1] + " " + probeEntry[2]);
            
            SustainabilityMetricsHelper.reportPersistedEntryPoint();
          }
        }
        
        // This check is independent of the branch above. Only candidates with no completed
        // transactions that are older than the inactivity threshold (600000 ms) are dropped.
        if(txNum == 0 && timeStamp < stuckCandidateTimeStampCuttOff){
          fHelper.setEntryPointStateForMethod(key.intValue(), FrontEndCandidateState.INSTRUMENTED.toString());
          String probeEntry[] = fHelper.getIntelligentInstrumentationInfoForSequentialHashCode(key);
          Logger.logInfoMessage("Removed  Inactive Frontend Candidate: " + key + " " + probeEntry[0] + ":" 
              + probeEntry[1] + " " + probeEntry[2]);
          fCandidatePerformanceMap.remove(key);
        }
      }
    }
    Logger.logTraceMessage("Analyzing Entry Point Candiadate Performance Data : - Completed");
  }
  

  public static void sweepDeepStacksForStuckFrontendCandidates()
  {
    Logger.logTraceMessage("Sweeping deep stacks for stuck entry point candidates: - Started");

    long currentTime = (long) System.currentTimeMillis();

    // A candidate whose stack has been open longer than the stall threshold (300000 ms) counts as
    // stuck.
    long stuckCandidateStartTimeCuttOff = currentTime - fFrontendCandidateStallThreshold;

    if (fDeepStacks != null) {
      fDeepStacks.iterateThrougEntries(new ICappedMap.IOperateOnEntry() {
        public void doOnEntry(Map.Entry entry) {

          WeakIdentityKey wk = (WeakIdentityKey) entry.getKey();
          HighPerformanceIntelligenceStackElementVirtualStack deepStack = (HighPerformanceIntelligenceStackElementVirtualStack) wk.get();
          // The stack may already have been collected even though its entry is still present.
          if (deepStack != null) {
            FrontendCandidate candidate = deepStack.getFrontendCandidate();
            int probeInfo = candidate.getProbeInfoIndex();
            // A negative probe index means the candidate has no probe assigned and is skipped.
            if (probeInfo > -1 && candidate.getTimestamp() < stuckCandidateStartTimeCuttOff) {
              fHelper.setEntryPointStateForMethod(probeInfo, FrontEndCandidateState.REJECTED.toString());
              String probeEntry[] = fHelper.getIntelligentInstrumentationInfoForSequentialHashCode(probeInfo);
              Logger.logDebugMessage("Blacklisted  Stuck Frontend Candidate: " + probeInfo + " " + probeEntry[0] + ":"
                  + probeEntry[1] + " " + probeEntry[2]);
              candidate.reset();
              // The blacklist metric counts only candidates that were actually being tracked.
              if (fCandidatePerformanceMap.remove(new Integer(probeInfo)) != null){
                SustainabilityMetricsHelper.reportBlacklistedCandidate();
              }
            }
          }
        }
      });
    }

    Logger.logTraceMessage("Sweeping deep stacks for stuck entry point candidates: - Completed");
  }
  
  /** Add this method to initial candidate list */
  public static void addInitialFrontEndCandidate(String className,String methodName, String desc){
    // log
    Logger.logDebugMessage("Initial Entry Point Candidate from stack: " + className + ":" + methodName + " " + desc);
    if(fHelper != null){
      // If the descriptor is null, then we will add all the
      // possibilities to the pool and let the agent instrumentation decide
      // which ones are actually instrumented.
      if(desc == NULL_DESCRIPTOR){
        
        // Fetch all matching methods
        ArrayList methods = fHelper.getMatchingMethods(className, methodName, fHelper.getAllClassesInVm());
        for( int i = 0; i < methods.size(); i++){
          Method m = (Method)methods.get(i);
          try {
            MethodName mname = MethodName.getMethodName(m, true);
            addInitialFrontEndCandidateHelper(className,methodName,mname.getMethodDescriptor().toString());
          } catch (InvalidMethodDescriptorException e) {
            Logger.logException(e);
          } catch (InvalidMethodNameException e) {
            Logger.logException(e);
          }
        }
        // Return here so that a null descriptor is never stored as a candidate itself.
        return;
      }
      addInitialFrontEndCandidateHelper(className,methodName,desc);
    }
  }
  
  private static void addInitialFrontEndCandidateHelper(String className, String methodName, String desc) {
    Logger.logDebugMessage("Initial Entry Point Candidate from VM: " + className + ":" + methodName + " " + desc);
    InitialFrontEndCandidate fec = new InitialFrontEndCandidate(className,methodName,desc);
    StringBuffer buf = new StringBuffer();
    buf.append(className).append(methodName).append(desc);
    String str = buf.toString();
    // The key is the hash of class, method and descriptor joined without separators. Candidates
    // that produce the same hash share a slot, and putIfAbsent keeps the first.
    int hash = str.hashCode();
    Integer key = new Integer(hash);
    if(fInitalFrontendMap.putIfAbsent(key, fec) == null){
      
      SustainabilityMetricsHelper.reportInitialCandidate();
    }
  }

  /** 
   * 
   * This is the timer driven thread that will make increment the score of the frontend candidate entry point method
   * if it is instrumented.  It is important this does not take more than a few seconds to occur.
   * 
   */
  public static class InitialEntryPointCandidateProcessor implements ITimestampedRunnable {

    public InitialEntryPointCandidateProcessor() {
      // The helper is fetched when this processor is built inside initialize, after fAgent is set.
      // If fAgent is null, fHelper stays null and the loop below skips every entry.
      initializeHelper();
    }

    public void ITimestampedRunnable_execute(long nowInMillis) {
      Logger.logTraceMessage("InitialEntryPointCandidateProcessor executing ..");

      SustainabilityMetricsHelper.reportInitialCandidateSustainabilityMetrics();
    
      // If we need to redefine some classes get created - no frontends for those 
      // classes  - we will add it ot this list and schedule class redef.
      ArrayList<String[]> redefineList = new ArrayList<String[]>();
      
      Set keys = fInitalFrontendMap.keySet();
      try {
        for (Iterator<Integer> itKeys = keys.iterator(); itKeys.hasNext();) {
          Integer key = itKeys.next();
          InitialFrontEndCandidate fec = fInitalFrontendMap.get(key);
          if (fec != null && fHelper != null) {
            // if EPCs get redefined, clinit on those classes doesn't get run
            // again - but during redefine, all IntLi tags for those methods
            // get cleared and will have to be re-added - we do that here.
            if (fHelper.isMethodInstrumented(fec.getClassname(), fec.getMethodname(), fec.getMethodDescriptor())) {
              short[] meta = fHelper.getMethodMetadata(fec.getClassname(), fec.getMethodname(), fec.getMethodDescriptor());
              // Null metadata means the method is in a transient state. The entry stays in the map
              // and is retried on the next run.
              if (meta == null) {
                Logger.logDebugMessage("Initial Entry Point Candidate method instrumented, but in transient state - " 
                    + fec.getClassname() + ":" + fec.getMethodname() + fec.getMethodDescriptor());
                continue;
              }
              // Index 1 is ID_INDEX, the probe info index of the method.
              int probeInfoIndex = meta[1];
              Logger.logInfoMessage("Initial Entry Point Candidate: " + probeInfoIndex + " " + fec.getClassname() + ":" + fec.getMethodname() + " " + fec.getMethodDescriptor());
              // check to see this does not already exist in active tracking
              // and add it if needed.
              FrontEndCandidateAnalyzer.addFrontendCandidatePerformance(probeInfoIndex);
              // bump score up, set state
              fHelper.updateMethodScoreAndState(fec.getClassname(), fec.getMethodname(), fec.getMethodDescriptor(), AUTO_FRONTEND_METHOD_SCORE, INSTRUMENTED_STILL_INSTRUMENTED);
              // make sure IntLi methodTag has same info - this is needed here
              // since in suspension and restart scenarise, the methodtag create
              // routine does this instead of the clinit like during first boot.
              fHelper.markMethodAsFrontendCandidate(probeInfoIndex, FrontEndCandidateState.MONITORED.toString());
              // done with it - remove from monitor map.
              fInitalFrontendMap.remove(key);
            } else {
              Logger.logDebugMessage("Initial Entry Point Candidate method not instrumented -"  
                  + fec.getClassname() + ":" + fec.getMethodname() + fec.getMethodDescriptor());
              String [] methodInfo = new String[3];
              methodInfo[0] = fec.getClassname();
              methodInfo[1] = fec.getMethodname();
              methodInfo[2] = fec.getMethodDescriptor();
              redefineList.add(methodInfo);
              continue;
            }
          }
        }
        // All uninstrumented candidates found in this pass are redefined in one scheduled batch.
        if (redefineList.size() > 0 ){
          Logger.logDebugMessage("Scheduling redefinition of classes with methods not instrumented but marked as Initial Entry Point Candidate(s)");
          fHelper.scheduleRedefinition(redefineList);
        }
      } catch (Exception e) {
        Logger.logException("Exception while processing entry point candidates", e);
      }
      
      Logger.logDebugMessage("InitialEntryPointCandidateProcessor finished.");
    }

    private void initializeHelper() {
      if (fHelper == null && fAgent != null) {
        try {
          fHelper = (IIntelligentInstrumentationTracerHelper) fAgent.IAgent_getTracerAdministrator().getIntelligentInstrumentationService();
        } catch (Exception e) {
          Logger.logException(e);
        }
      }
    }
  }

  /** 
   * 
   * This is the time driven thread that looks at all the candidate transactions.
   * Decide which one of them could be entry point candidates.
   * Start the analysis to promote so intrumentation could be scaled back.
   * 
   */
  public static class MonitoredFrontendCandidateProcessor implements ITimestampedRunnable {

    public MonitoredFrontendCandidateProcessor() {
    }

    public void ITimestampedRunnable_execute(long nowInMillis) {

      try {
        SustainabilityMetricsHelper.reportTrackedCandidateSustainabilityMetrics();
        
        // The sweep runs before the analysis, so candidates rejected as stuck are already out of
        // the performance map when counts are evaluated.
        sweepDeepStacksForStuckFrontendCandidates();

        FrontEndCandidateAnalyzer.analyzeCompletedTransaction();

      } catch (Exception e) {
        Logger.logException("Exception while processing monitored entry point candidates", e);
      }
    }
  }
}

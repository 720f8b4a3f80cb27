/*
 * Collects agent self-monitoring metrics for deep tracing, auto tracing and entry point detection,
 * all under the Agent Stats|Sustainability|Deep Tracing tree. setSustainabilityEnabled(true) must
 * run first. It fetches the agent and takes its data accumulator factory. It then caches six
 * monotonic total counters and builds three averaging repositories, and only after that raises the
 * shared enabled flag. The report methods are called from elsewhere in the agent and, apart from
 * reportAutoTracingSustainibilityMetrics, do nothing while that flag is false. Most report methods
 * look up their accumulator by name on each call, while the total counters and the repositories
 * are fetched once and held in static fields.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.ILongMonotonicallyIncreasingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedMetricHolder;
import com.dorratra.introscope.agent.trace.cas.IUpdater;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.agent.trace.cas.UpdaterFactory;
import com.dorratra.introscope.agent.trace.intelligent.frontend.FrontEndCandidateAnalyzer;
import com.dorratra.introscope.spec.metric.AgentMetric;

/**
 * Holds only static members, so the enabled flag, the factories and the cached accumulators are
 * shared by every caller in the agent.
 */
public class SustainabilityMetricsHelper
{
	/**
	 * Read without locking by the report methods and written only by setSustainabilityEnabled,
	 * which sets it true only once the repository factory exists; so a true value means sDaf, the
	 * six total counters and the three repositories are all assigned.
	 */
	public static volatile boolean sIsSustainabilityEnabled = false;
	
	/**
	 * One holder instance is passed when each of the three averaging repositories is created; see
	 * ASharedMetricsHolder for what it keeps.
	 */
	public static final ASharedMetricsHolder kSharedMetricHolder = new ASharedMetricsHolder();
	/**
	 * Built at most once, and only after sDaf is set; whether it is non-null is how
	 * setSustainabilityEnabled decides that initialization succeeded.
	 */
	private static volatile RepositoryFactory sRepositoryFactory = null;
	/**
	 * Taken from the agent on the first enable that finds one and kept afterwards; every by-name
	 * accumulator lookup in the report methods goes through it.
	 */
	private static DataAccumulatorFactory sDaf;
	
	
	public static final String sSustainabilityBaseMetricName = "Agent Stats|Sustainability|Deep Tracing";
	public static final String sAutoTracingSustainabilityBaseMetricName = "Agent Stats|Sustainability|Deep Tracing|Auto Tracing";
	public static final String sEntryPointDetectionSustainabilityBaseMetricName = "Agent Stats|Sustainability|Deep Tracing|Entry Point Detection";
	public static final String kInstrumentedMethodsMetricName = "Agent Stats|Sustainability|Deep Tracing:Instrumented Methods Count";
	public static final String kAnalyzedMethodsMetricName = "Agent Stats|Sustainability|Deep Tracing:Analyzed Methods Count";
	public static final String kProbeInfoMapSizeMetricName = "Agent Stats|Sustainability|Deep Tracing:ProbeInfo Collection Size";
	public static final String kMaxInstrumentableMethodsMetricName = "Agent Stats|Sustainability|Deep Tracing:Max Instrumentable Methods Count";
	public static final String kInstrumentationLevelMetricName = "Agent Stats|Sustainability|Deep Tracing|Instrumentation Level:Current Instrumentation Level";
	public static final String kProcessedClassesMetricName = "Agent Stats|Sustainability|Deep Tracing:Classes Processed Per Interval";
	
	//SHARED STUFF
	public static final String kAverageDeepComponentPerTxnMetricName = "Agent Stats|Sustainability|Deep Tracing:Average Deep Component Count Per Transaction";
	public static final String kAverageComponentPerTxnMetricName = "Agent Stats|Sustainability|Deep Tracing:Average Component Count Per Transaction";
	public static final String kAverageComponentArraySizeMetricName = "Agent Stats|Sustainability|Deep Tracing:Average Component Array Size";
	
	//SHARED REPOSITORIES
	public static final IUpdater kIntAverageUpdater = UpdaterFactory.getCombiningUpdater();
	/**
	 * Null until initializeSustainabilityRepositories runs; reportDeepTraceSustainabilityMetrics
	 * dereferences them only behind the enabled flag.
	 */
	public static volatile IRepository sAverageDeepComponentPerTxnRep = null;
	public static volatile IRepository sAverageComponentPerTxnRep = null;
	public static volatile IRepository sAverageComponentArraySizeRep = null;
	
	//AUTO TRACING STUFF
	public static final String kClampedAutoTracesName = "Agent Stats|Sustainability|Deep Tracing|Auto Tracing:Clamped Traces";
	public static final String kSentAutoTracesName = "Agent Stats|Sustainability|Deep Tracing|Auto Tracing:Sent Traces";
	//AUTOTRACING TRACE CACHE LOOKUP METRICS
	public static final String kSentNumberOfTraceFromCacheName = "Agent Stats|Sustainability|Deep Tracing|Auto Tracing:Trace Cache Hits";
	public static final String kNumberOfTraceMissedInCacheName = "Agent Stats|Sustainability|Deep Tracing|Auto Tracing:Trace Cache Misses";
	//AUTOTRACING TRANSACTION CACHE STUFF
	public static final String kUpstreamGuidCount = "Agent Stats|Sustainability|Deep Tracing|Auto Tracing:Upstream GUID Count Per Interval";
	public static final String kDownstreamGuidCount = "Agent Stats|Sustainability|Deep Tracing|Auto Tracing:Downstream GUID Count Per Interval";
	public static final String kCachedTransactionCount = "Agent Stats|Sustainability|Deep Tracing|Auto Tracing:Cached Transaction Count Per Interval";
	
	
	//ENTRY POINT DETECTION STUFF
	public static final String kInitialCandidatesName = "Agent Stats|Sustainability|Deep Tracing|Entry Point Detection:Initial Candidates Current";
	public static final String kInitialCandidatesTotalName = "Agent Stats|Sustainability|Deep Tracing|Entry Point Detection:Initial Candidates Total";
	public static final String kTrackedCandidatesName = "Agent Stats|Sustainability|Deep Tracing|Entry Point Detection:Tracked Candidates Current";
	public static final String kTrackedCandidatesTotalName = "Agent Stats|Sustainability|Deep Tracing|Entry Point Detection:Tracked Candidates Total";
	public static final String kBlacklistedCandidatesTotalName = "Agent Stats|Sustainability|Deep Tracing|Entry Point Detection:Candidates Discarded";
	public static final String kPersistedEntryPointsTotalName = "Agent Stats|Sustainability|Deep Tracing|Entry Point Detection:Entry Points Discovered";
	public static final String kBlacklistedEntryPointsTotalName = "Agent Stats|Sustainability|Deep Tracing|Entry Point Detection:Entry Points Discarded";
	public static final String kEvaluatedStacksTotalName = "Agent Stats|Sustainability|Deep Tracing|Entry Point Detection:Analyzed Stack Snapshots";
	public static final String kStackSnapshotQueueLenName = "Agent Stats|Sustainability|Deep Tracing|Entry Point Detection:Stack Snapshot Queue Length";
	public static final String kTrackedStacksName = "Agent Stats|Sustainability|Deep Tracing|Entry Point Detection:Tracked Threads";
	/**
	 * Fetched once by initializeSustainabilityAccumulators, so the per-event increment methods
	 * reuse the same accumulator instead of looking it up by name.
	 */
	private static ILongMonotonicallyIncreasingCounterDataAccumulator sInitialCandidatesTotal;
	private static ILongMonotonicallyIncreasingCounterDataAccumulator sTrackedCandidatesTotal;
	private static ILongMonotonicallyIncreasingCounterDataAccumulator sBlacklistedCandidatesTotal;
	private static ILongMonotonicallyIncreasingCounterDataAccumulator sPersistedEntryPointsTotal;
	private static ILongMonotonicallyIncreasingCounterDataAccumulator sBlacklistedEntryPointsTotal;
	private static ILongMonotonicallyIncreasingCounterDataAccumulator sAnalyzedStacksTotal;
	
	public static final String kInstrumentedMethodsCount = "Agent Stats|Sustainability|Deep Tracing|Entry Point Detection:Total Entry Points";
	public static final String kSkippedMethodsCount = "Agent Stats|Sustainability|Deep Tracing|Entry Point Detection:Total Entry Points Discarded";
	
	
	/**
	 * Cached after the first successful AgentShim lookup; a failed lookup leaves it null, so the
	 * next enable tries again.
	 */
	private static IAgent sAgent = null;
	
	/**
	 * Requires sRepositoryFactory to be set, and registers each of the three averaging metrics
	 * with the shared holder.
	 */
	public static void initializeSustainabilityRepositories()
	{
		sAverageDeepComponentPerTxnRep = sRepositoryFactory.safeGetLongAverageDataAccumulator(kAverageDeepComponentPerTxnMetricName, kSharedMetricHolder);
		sAverageComponentPerTxnRep = sRepositoryFactory.safeGetLongAverageDataAccumulator(kAverageComponentPerTxnMetricName, kSharedMetricHolder);
		sAverageComponentArraySizeRep = sRepositoryFactory.safeGetLongAverageDataAccumulator(kAverageComponentArraySizeMetricName, kSharedMetricHolder);
	}
	
	/**
	 * Requires sDaf to be set; each total counter is fetched here once and reused by the increment
	 * methods.
	 */
	public static void initializeSustainabilityAccumulators()
	{
		sInitialCandidatesTotal = sDaf.safeGetLongMonotonicallyIncreasingCounterDataAccumulator(kInitialCandidatesTotalName);
		sTrackedCandidatesTotal = sDaf.safeGetLongMonotonicallyIncreasingCounterDataAccumulator(kTrackedCandidatesTotalName);
		sBlacklistedCandidatesTotal = sDaf.safeGetLongMonotonicallyIncreasingCounterDataAccumulator(kBlacklistedCandidatesTotalName);
		sPersistedEntryPointsTotal = sDaf.safeGetLongMonotonicallyIncreasingCounterDataAccumulator(kPersistedEntryPointsTotalName);
		sBlacklistedEntryPointsTotal = sDaf.safeGetLongMonotonicallyIncreasingCounterDataAccumulator(kBlacklistedEntryPointsTotalName);
		sAnalyzedStacksTotal = sDaf.safeGetLongMonotonicallyIncreasingCounterDataAccumulator(kEvaluatedStacksTotalName);
	}
	
	/**
	 * Disabling only clears the flag; factories and cached accumulators stay, so a later enable
	 * reuses them without rebuilding anything.
	 */
	public static void setSustainabilityEnabled(boolean value)
	{
		if(!value)
		{
			sIsSustainabilityEnabled = false;
		}
		else
		{
			// If the agent is not yet available, the exception is logged and the call falls
			// through to the failure branch below.
			if(sAgent == null)
			{
				try
				{
					sAgent = AgentShim.getAgent();
				}
				catch (AgentNotAvailableException e)
				{
					Logger.logException(e);
				}
			}
			if(sAgent != null)
			{
				// The total counters are fetched right after sDaf is assigned, so a non-null sDaf
				// means they have been initialized.
				if(sDaf == null)
				{
					sDaf = sAgent.IAgent_getDataAccumulatorFactory();
					initializeSustainabilityAccumulators();
				}
				
				// Requiring sDaf here means the repository factory is never built before the data
				// accumulator factory exists.
				if(sRepositoryFactory == null && sDaf != null)
				{
					sRepositoryFactory = new RepositoryFactory(sAgent.IAgent_getDataAccumulatorFactory(),true);
					initializeSustainabilityRepositories();
				}
				
			}
			// Success is judged by the repository factory alone; if the agent lookup has failed on
			// this and every earlier call, it is still null and the flag is forced false.
			if(sRepositoryFactory == null)
			{
				//Failed Initialization 
				SustainabilityMetricsHelper.sIsSustainabilityEnabled = false;
			}
			else
			{
				sIsSustainabilityEnabled = true;
			}
		}
	}
	
	/**
	 * Feeds one data point per call into each of the three averaging repositories through the
	 * shared combining updater; the two trailing arguments are always zero here.
	 */
	public static void reportDeepTraceSustainabilityMetrics(int deepCount, int elementCount, int stackLen)
	{
		if(sIsSustainabilityEnabled)
		{
			sAverageDeepComponentPerTxnRep.update(kIntAverageUpdater, deepCount, 0L, 0);
			sAverageComponentPerTxnRep.update(kIntAverageUpdater, elementCount, 0L, 0);
			sAverageComponentArraySizeRep.update(kIntAverageUpdater, stackLen, 0L, 0);
		}
	}
	
	public static void reportAutoTracingSustainibilityMetrics(int tracesMatched)
	{
		// Guarded by sDaf rather than the enabled flag, so after one successful enable this keeps
		// recording even while sustainability is disabled.
		if(sDaf == null)
		{
			return;
		}
		int clampLimit = AutoTracingClampHelper.fClampLimit;
		int clampedTraces = 0;
		int sentTraces = tracesMatched;
		// Splits matched traces at the clamp limit: with a limit of 10, 12 matches record 10 sent
		// and 2 clamped, while 5 matches record 5 sent and 0 clamped.
		if(tracesMatched > clampLimit)
		{
			clampedTraces = tracesMatched - clampLimit;
			sentTraces = clampLimit;
		}
		// Both counters record on every call, zero included, so each call leaves a data point in
		// both metrics.
		sDaf.safeGetLongIntervalCounterDataAccumulator(kClampedAutoTracesName).ILongAggregatingDataAccumulator_recordDataPoint(clampedTraces);
		sDaf.safeGetLongIntervalCounterDataAccumulator(kSentAutoTracesName).ILongAggregatingDataAccumulator_recordDataPoint(sentTraces);
	}
	
	public static void reportNumberOfTracesFromCacheMetric(int sentNumberDownStreamTraces)
	{
		// The accumulator is looked up by name through sDaf on each call; the enabled flag
		// guarantees sDaf is already set.
		if (sIsSustainabilityEnabled)
		{
			sDaf.safeGetLongIntervalCounterDataAccumulator(kSentNumberOfTraceFromCacheName).ILongAggregatingDataAccumulator_recordDataPoint(sentNumberDownStreamTraces);
		}
	}
	
	public static void reportNumberOfTracesMissedInCacheMetric(int numberOfMissedDownStreamTraces)
	{
		if (sIsSustainabilityEnabled)
		{
			sDaf.safeGetLongIntervalCounterDataAccumulator(kNumberOfTraceMissedInCacheName).ILongAggregatingDataAccumulator_recordDataPoint(numberOfMissedDownStreamTraces);
		}
	}
	
	public static void reportUpstreamGuidCountSustainabilityMetrics(int upstreamGuidCount)
	{
		if (sIsSustainabilityEnabled)
		{
			sDaf.safeGetLongIntervalCounterDataAccumulator(kUpstreamGuidCount).ILongAggregatingDataAccumulator_recordDataPoint(upstreamGuidCount);;
		}
	}
	
	public static void reportDownstreamGuidCountSustainabilityMetrics(int downstreamGuidCount)
	{
		if (sIsSustainabilityEnabled)
		{
			sDaf.safeGetLongIntervalCounterDataAccumulator(kDownstreamGuidCount).ILongAggregatingDataAccumulator_recordDataPoint(downstreamGuidCount);;
		}
	}
	
	public static void reportCachedTransactionCountSustainabilityMetrics(int cachedTransactionCount)
	{
		if (sIsSustainabilityEnabled)
		{
			sDaf.safeGetLongIntervalCounterDataAccumulator(kCachedTransactionCount).ILongAggregatingDataAccumulator_recordDataPoint(cachedTransactionCount);;
		}
	}
	
	public static void reportInitialCandidateSustainabilityMetrics()
	{
		if(sIsSustainabilityEnabled)
		{
			// Sets a fluctuating counter to the analyzer's current map size, so the metric
			// reflects the present level rather than a running total.
			sDaf.safeGetLongFluctuatingCounterDataAccumulator(kInitialCandidatesName).ILongCounterDataAccumulator_setValue(FrontEndCandidateAnalyzer.fInitalFrontendMap.size());
		}
	}
	
	public static void reportTrackedCandidateSustainabilityMetrics()
	{
		if(sIsSustainabilityEnabled)
		{
			sDaf.safeGetLongFluctuatingCounterDataAccumulator(kTrackedCandidatesName).ILongCounterDataAccumulator_setValue(FrontEndCandidateAnalyzer.fCandidatePerformanceMap.size());
			// When fDeepStacks is null, only the tracked candidate count is set on this call and
			// the tracked threads metric is left untouched.
			if(FrontEndCandidateAnalyzer.fDeepStacks != null)
			{
				sDaf.safeGetLongFluctuatingCounterDataAccumulator(kTrackedStacksName).ILongCounterDataAccumulator_setValue(FrontEndCandidateAnalyzer.fDeepStacks.getSize());
			}
			
			
		}
	}
	
	public static void reportInitialCandidate()
	{
		if(sIsSustainabilityEnabled)
		{
			// Uses the counter cached at enable time; each call adds one to the running total of
			// initial candidates.
			sInitialCandidatesTotal.ILongMonotonicallyIncreasingCounterDataAccumulator_increment();
		}
	}
	
	public static void reportInstrumentedMethodsPersisted(int val)
	{
		if (sIsSustainabilityEnabled)
		{
			// Sets the caller's absolute count, replacing the previous value rather than adding to
			// it.
			sDaf.safeGetLongFluctuatingCounterDataAccumulator(kInstrumentedMethodsCount		).ILongCounterDataAccumulator_setValue(val);
		}
	}
	
	public static void reportSkippedMethodsPersisted(int val)
	{
		if (sIsSustainabilityEnabled)
		{
			sDaf.safeGetLongFluctuatingCounterDataAccumulator(kSkippedMethodsCount		).ILongCounterDataAccumulator_setValue(val);
		}
	}
	
	public static void reportTrackedCandidate()
	{
		if(sIsSustainabilityEnabled)
		{
			sTrackedCandidatesTotal.ILongMonotonicallyIncreasingCounterDataAccumulator_increment();
		}
	}
	
	public static void reportBlacklistedCandidate()
	{
		if(sIsSustainabilityEnabled)
		{
			sBlacklistedCandidatesTotal.ILongMonotonicallyIncreasingCounterDataAccumulator_increment();
		}
	}
	
	public static void reportPersistedEntryPoint()
	{
		if(sIsSustainabilityEnabled)
		{
			sPersistedEntryPointsTotal.ILongMonotonicallyIncreasingCounterDataAccumulator_increment();
		}
	}
	
	public static void reportBlacklistedEntryPoint()
	{
		if(sIsSustainabilityEnabled)
		{
			sBlacklistedEntryPointsTotal.ILongMonotonicallyIncreasingCounterDataAccumulator_increment();
		}
	}
	
	public static void reportAnalyzedStacks(int num)
	{
		if(sIsSustainabilityEnabled)
		{
			// Adds a whole batch in one call, unlike the other totals here, which increase by one
			// per call.
			sAnalyzedStacksTotal.ILongMonotonicallyIncreasingCounterDataAccumulator_add(num);
		}
	}
	
	public static void reportStackQueueLength(int len)
	{
		if(sIsSustainabilityEnabled)
		{
			sDaf.safeGetLongFluctuatingCounterDataAccumulator(kStackSnapshotQueueLenName).ILongCounterDataAccumulator_setValue(len);
		}
	}
	
	/**
	 * Sets five integer gauges to the given absolute values, and records classesProcessed as a
	 * data point in a long interval counter, as the per-interval name of that metric suggests.
	 */
	public static void reportDeepInstrumentationMetrics(int instrumentedMethods, int analyzedMethods, int probeInfoSize, int maxIntrumentableMethods, int instrumentationLevel, long classesProcessed)
	{
		if(sIsSustainabilityEnabled)
		{
			sDaf.safeGetIntegerFluctuatingCounterDataAccumulator(kInstrumentedMethodsMetricName).IIntegerCounterDataAccumulator_setValue(instrumentedMethods);
			sDaf.safeGetIntegerFluctuatingCounterDataAccumulator(kAnalyzedMethodsMetricName).IIntegerCounterDataAccumulator_setValue(analyzedMethods);
			sDaf.safeGetIntegerFluctuatingCounterDataAccumulator(kProbeInfoMapSizeMetricName).IIntegerCounterDataAccumulator_setValue(probeInfoSize);
			sDaf.safeGetIntegerFluctuatingCounterDataAccumulator(kMaxInstrumentableMethodsMetricName).IIntegerCounterDataAccumulator_setValue(maxIntrumentableMethods);
			sDaf.safeGetIntegerFluctuatingCounterDataAccumulator(kInstrumentationLevelMetricName).IIntegerCounterDataAccumulator_setValue(instrumentationLevel);
			sDaf.safeGetLongIntervalCounterDataAccumulator(kProcessedClassesMetricName).ILongAggregatingDataAccumulator_recordDataPoint(classesProcessed);
		}
	}
	
	/**
	 * Each addMetric overload replaces both fields, so the holder keeps only the last metric and
	 * repository passed to it; because the same instance serves all three repositories, earlier
	 * registrations are not retained here.
	 */
	private static class ASharedMetricsHolder implements ISharedMetricHolder {

		AAgentMetricArray metric;
		IRepository rep;
		
		@Override
		public void addMetric(AgentMetric addedMetric, IRepository structure)
		{
			rep = structure;
			metric = AAgentMetricArray.getInstance(addedMetric);
		}
		@Override
		public void addMetric(AgentMetric[] addedMetric, IRepository structure)
		{

			rep = structure;
			metric = AAgentMetricArray.getInstance(addedMetric);
		}
		
	}
}

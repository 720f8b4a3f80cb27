/*
 * Maintains the agent's shared tree of transaction elements through a singleton that becomes live
 * only when setAgent hands it an agent, registers its hot configuration properties and starts its
 * heartbeat behaviors and asynchronous queue. Tracers call
 * conditionalStartTransactionInstanceCreate and conditionalEndTransactionInstanceCreate, which
 * read the per-transaction collect status and the filter controller to decide whether an element
 * joins a transaction trace, subject to a component clamp. Repositories shared by elements with
 * the same metrics live in two concurrent maps, one keyed by metric array and one keyed by
 * repository, the second holding weak references to referring elements. Periodic behaviors count
 * the tree, age stale subtrees on the queue under time and size thresholds, purge repositories
 * with no live referrers and publish sustainability metrics, while aborted transactions are logged
 * under a per-period cap.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.BlameStackAnnotationHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IBlameStackAnnotator;
import com.dorratra.introscope.agent.IHarvester;
import com.dorratra.introscope.agent.LazyMetricNameProvider;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.connection.IAgentBridgeCommand;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.introscope.agent.enterprise.IServerConnectionObserver;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.feature.StallFeatureBase;
import com.dorratra.introscope.agent.filter.FilterController;
import com.dorratra.introscope.agent.probe.net.DefaultBackendHelper;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IDataAccumulatorTracker;
import com.dorratra.introscope.agent.stat.IIntegerAggregatingDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.WrappedInvocationData;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.ACrossCorrelationElement;
import com.dorratra.introscope.agent.trace.cas.BlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IChildEditor;
import com.dorratra.introscope.agent.trace.cas.IChildRead;
import com.dorratra.introscope.agent.trace.cas.IEditableTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.IStackElementCallbackOnRecursion;
import com.dorratra.introscope.agent.trace.cas.IStringRepresentable;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElementProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstance;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstanceListProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstanceProvider;
import com.dorratra.introscope.agent.trace.cas.SetElement;
import com.dorratra.introscope.agent.trace.cas.StackRecursionHelper;
import com.dorratra.introscope.agent.trace.cas.TransactionStructure;
import com.dorratra.introscope.agent.trace.cas.TransactionTransitionException;
import com.dorratra.introscope.agent.trace.cas.impl.AChildReadEditorStack;
import com.dorratra.introscope.agent.trace.intelligent.AutoTracingHelper;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.spec.agent.beans.autotracing.AgentMetricThresholdTrigger;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.adt.IConcurrentMapHealthStatus;
import com.dorratra.util.adt.IConcurrentMapHealthStatusProvider;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.task.AsynchExecutionQueue;
import com.dorratra.util.task.IExecutableItem;
import com.dorratra.util.task.IExecutionQueue;
import com.dorratra.util.task.TaskAlreadyStartedException;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.AssertionFailureException;

import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The transaction structure that tracers, the connection manager and the harvester all work
 * through. Most state is static or reached through getInstance, so the singleton's setAgent call
 * is what brings the features below into service.
 */
public class WilyTransactionStructure extends TransactionStructure implements IServerConnectionObserver, IHarvester, ITransactionInstanceListProvider {

	/**
	 * Refreshed from the stack module's trace level by the constructor, by setAgent and on every
	 * memory-model count, so it follows log level changes at that interval.
	 */
	public static boolean developmentDebug = false;

	public final static Module kStackModule = new Module("VirtualStack");

	final static Module kWilyHarvestingModule = new Module("WilyTransactionStructure");

	private static final String kDebugMetricsEnablingProperty = "com.dorratra.introscope.agent.harvesting.debugmetrics.enabled";

	private static final String kOptimizeHarvestingEnablingProperty = "com.dorratra.introscope.agent.harvesting.optimize.enabled";

	private static final String kCEMForceTraceEnablingProperty = "com.dorratra.introscope.agent.cem.force.trace.enabled";

	private static final String kTransactionTraceEnablingProperty = "com.dorratra.introscope.agent.blame.transaction.doTransactionTrace";

	private static final String kHighConcurrencyEnablingProperty = "com.dorratra.introscope.agent.blame.highconcurrency.enabled";

	private static final String kShouldUseSharedAccumulatorsForSameMetricProperty = "com.dorratra.introscope.agent.blame.usesharedaccumulators.enabled";

	private static final String kHighConcurrencyStripesDefaultProperty = "com.dorratra.introscope.agent.blame.highconcurrency.stripes";

	private static final String kStallTraceEnablingProperty = "com.dorratra.introscope.agent.blame.stall.trace.enabled";

	private static final String kErrorEnablingProperty = "com.dorratra.introscope.agent.blame.error.enabled";

	private static final String kConcurrentEnablingProperty = "com.dorratra.introscope.agent.blame.concurrent.enabled";

	private static final String kPerIntervalEnablingProperty = "com.dorratra.introscope.agent.blame.perinterval.enabled";

	private static final String kTimerEnablingProperty = "com.dorratra.introscope.agent.blame.timer.enabled";

	private static final String kSynchronizedEnablingProperty = "com.dorratra.introscope.agent.blame.synchronized.enabled";

	private static final String kGenerateMetricsLengthProperty = "com.dorratra.introscope.agent.blame.transactions.metrics.maxlength";

	private static final String kGenerateDebugMetricsEnablingProperty = "com.dorratra.introscope.agent.blame.transactions.debugmetrics.enabled";

	private static final String kGenerateContextualMetricsEnablingProperty = "com.dorratra.introscope.agent.blame.transactions.contextualmetrics.enabled";

	private static final String kTransactionStructureAgingProperty = "com.dorratra.introscope.agent.harvesting.transaction.aging.period";

	private static final String kTransactionStructureAgingDurationMaxProperty = "com.dorratra.introscope.agent.harvesting.transaction.aging.duration.max";

	private static final String kTransactionStructureAgingCheckProperty = "com.dorratra.introscope.agent.harvesting.transaction.aging.checkperiod";

	private static final String kTransactionStructureAgingPercentageAttentionLevelProperty = "com.dorratra.introscope.agent.harvesting.transaction.aging.attentionlevel.percentage";

	private static final String kTransactionStructureAgingAbsoluteAttentionLevelProperty = "com.dorratra.introscope.agent.harvesting.transaction.attentionlevel.absolute";

	private static final String kTransactionStructureCreationAbsoluteAttentionLevelProperty = "com.dorratra.introscope.agent.harvesting.transaction.creation.attentionlevel.absolute";

	private static final String kTransactionStructureCreationCheckProperty = "com.dorratra.introscope.agent.harvesting.transaction.creation.checkperiod";

	private static final String fConcurrentMapHealthStatusCheckProperty = "concurrentMapPolicy.generatemetrics";

	private static final String kBusinessComponentBackendsEnablingProperty = "com.dorratra.introscope.agent.blame.backend.BTC.enable";

	private static final String kMaxTraceableStackDepthProperty = "com.dorratra.introscope.agent.blame.transactions.depth.max";

	public static final String kMaxStackElementsCallerHasSeenProperty = "wily.TransactionCache.maxCallerHasSeenStackElements";

	// Stalled point tracking
	public static final String kStalledInvocationDataThreshold = "com.dorratra.introscope.agent.blame.stall.invocationData.max";

	public static final String kMaxInvocationDatasFromWebServicesProperty = "wily.TransactionCache.maxInvocationDatasFromWebServices";

	public static final String kMaxDBConnectionsProperty = "wily.TransactionCache.maxDBConnections";

	public static final String kMaxDecorationsProperty = "wily.VirtualStackCursor.maxDecorations";

	public static final int kDefaultMaxStackElementsCallerHasSeen = 20;

	public static final int kDefaultMaxInvocationDatasFromWebServices = 20;

	public static final int kDefaultMaxDBConnections = 100;

	public static final int kDefaultMaxDecorations = 5000;

	/**
	 * Default period in ms of the aging behavior; TransactionStructureAgingCheckProperty replaces
	 * it and restarts aging.
	 */
	private final static int kDefaultClenerInterval = 30000;

	/**
	 * Default period in ms of the counting behavior that feeds the creation watchdog.
	 */
	private final static int kDefaultMemoryModelInterval = 30000;

	/**
	 * Fixed period in ms of the concurrent map health status behavior, which is registered only
	 * while its property is true.
	 */
	private final static int kConcurrentMapHeathStatusInterval = 7000;

	/**
	 * Default age in ms handed to each aging editor as its aging time.
	 */
	private final static int kDefaultAgingTime = 60000;

	/**
	 * Default cap in ms on one executeAging pass; past it the walk stops early and what is left
	 * waits for a later run.
	 */
	private final static int kDefaultAgingDurationMax = 30000;

	/**
	 * Divides the app map aging period fetched from the server to get the counter advance
	 * interval, and is also handed to the aging editor; 60000 ms gives an advance every 30000 ms.
	 */
	private final static int kDoubleBufferConstant = 2;

	// default percentage increase of the structure size that triggers aging
	private final static int kDefaultAttentionLevel = 5;

	/**
	 * Default node count above which aging runs whatever the growth; an absolute level of 0 makes
	 * every check age.
	 */
	private final static int kDefaultAbsoluteAttentionLevel = 100000;

	/**
	 * Floor in ms for the aging value fetched from the server; smaller positive values are raised
	 * to it.
	 */
	private final static long kMinimumAppMapAgingValue = 15000; // 15 seconds

	private final static int kDefaultTransactionStructureMetricsMaxLength = 1000;

	/**
	 * Period in ms of the cleanup behavior on the configuration heartbeat.
	 */
	private final static int kCleanupInterval = 120000;

	/**
	 * Default depth limit enforced by getDepth and handed to the recursion helper.
	 */
	private final static short kDefaultMaxTraceableStackDepth = 4096;

	// Stalled point tracking
	private final static int kDefaultStalledInvocationDataThreshold = 1000;

	/**
	 * Clamp warnings are logged only while the running warning count stays below this, so at most
	 * 49 are written.
	 */
	private static final int kMaxWarnMsgsForTransactionTraceComponentLimitReached = 50;

	/**
	 * Default creation attention level, written into the watchdog's static field by its property.
	 */
	static final int kDefaultCreationAttentionLevel = 100000;

	/**
	 * Master switch read by shouldTraceTransactionInstances and both conditional create methods;
	 * false keeps any trace element from being offered.
	 */
	private static volatile boolean fTransactionTraceEnablingProperty = true;

	public static volatile boolean fSuggestHighConcurrency = false;

	public static volatile boolean fShouldUseSharedAccumulatorsForSameMetric = true;

	public static volatile boolean fSuggestStallTraceProperty = true;

	public static volatile boolean fSuggestConcurrentProperty = true;

	public static volatile boolean fSuggestErrorProperty = true;

	public static volatile boolean fSuggestPerIntervalProperty = true;

	public static volatile boolean fSuggestTimerProperty = true;

	public static volatile boolean fDoBackendForTransactionComponents = false;

	public static volatile boolean fGenerateDebugMetrics = false;

	public static volatile boolean fGenerateContextualMetrics = false;

	public static volatile int fTransactionStructureMetricsMaxLength = kDefaultTransactionStructureMetricsMaxLength;

	public static volatile int fDefaultNumberOfStripes = 16;

	/**
	 * Maximum components counted per transaction before recording stops. The clamp property sets
	 * it, default 5000, once setAgent registers that property; until then it is 0, so any counted
	 * component exceeds it.
	 */
	public static volatile int fComponentCountClamp = 0;

	/**
	 * Initial value comes from computeSynchronized and so depends on the running Java
	 * specification version.
	 */
	public static volatile boolean fSuggestSynchronizedProperty = computeSynchronized();

	public static volatile boolean fConcurrentMapHealthStatusCheck = false;

	// limits the logging of the head filter clamp event to once per JVM run
	public static volatile boolean fHeadFilterClampEventLogged = false;

	/**
	 * Read by getDepth and abortTransaction. It is a short, so the property can only set values up
	 * to 32767 without narrowing.
	 */
	public static volatile short sMaxTraceableStackDepth = kDefaultMaxTraceableStackDepth;

	/**
	 * Holds a one-element list with a TransitiveWeakReference to null, filled once by setAgent.
	 * Because cleared references compare equal to it, removeAll with this list purges every
	 * cleared reference from a referrer set.
	 */
	private static final AtomicReference kListUsedToRemoveNullWeakReferences = new AtomicReference();

	/**
	 * Running count compared against kMaxWarnMsgsForTransactionTraceComponentLimitReached before
	 * each clamp warning.
	 */
	private static int fCountWarnMsgsForTransactionTraceComponentLimitReached = 0;

	/**
	 * Heartbeat behavior that queues one command asking the connected server for the aging
	 * granularity once a connection is up. sent keeps it from queueing another while one is
	 * outstanding; the command's completion either kills this behavior or clears sent so a later
	 * tick retries.
	 */
	private final class FetchGranularityFromEmBehavior extends WaitAndExecuteBehavior {

		/**
		 * Guards writes of sent from both this behavior and the command's completion callback.
		 */
		final Object lock = new Object();

		volatile boolean sent = false;

		private FetchGranularityFromEmBehavior(IntervalHeartbeat register, long wait, String name) {
			super(register, wait, name);
		}

		/**
		 * Always returns false; the behavior ends only when the command completion calls kill. The
		 * connection checks run before a command is built, and addToCommandQueue's result becomes
		 * sent, so a rejected enqueue is retried on the next tick.
		 */
		@Override
		protected boolean execute() {
			IsengardServerConnectionManager manager = getAgent().IAgent_getIsengardServerConnection();
			if (manager != null && manager.getConnectedServer() != null && manager.getConnectedServer().isConnected() && !sent) {
				IAgentBridgeCommand command = new WilyTransactionStructureAgingValueCommand(this);
				synchronized (lock) {
					sent = manager.addToCommandQueue(command);
				}
			}
			return false;
		}

	}

	/**
	 * Bridge command whose handleAgentCommand stores the server's granularity and whose completion
	 * applies it, raised to the 15 second floor if needed, by restarting the app map aging
	 * behavior.
	 */
	private final class WilyTransactionStructureAgingValueCommand implements IAgentBridgeCommand {

		private WilyTransactionStructureAgingValueCommand(FetchGranularityFromEmBehavior behavior) {
			this.behavior = behavior;
		}

		private final FetchGranularityFromEmBehavior behavior;

		/**
		 * -1 until handleAgentCommand runs; a non-positive value at completion is reported as
		 * invalid.
		 */
		private long valueFromEm = -1;

		/**
		 * A status of 0 takes the value: 10000 is raised to 15000 and 60000 is kept, then
		 * restartAppMapAging schedules the counter advance at half that period. Any throwable, or
		 * a non-zero status, clears sent instead, so the next tick sends the command again.
		 */
		@Override
		public void onAgentCommandCompletion(int status) {
			if (status == 0) {
				try {
					if (valueFromEm > 0) {
						if (valueFromEm < kMinimumAppMapAgingValue) {
							valueFromEm = kMinimumAppMapAgingValue;
							getAgent().IAgent_getModuleFeedback().warn(
									kWilyHarvestingModule,
									"Retrieved value " + valueFromEm + " for Triage Map ageing. The value is too small, increasing it to "
											+ kMinimumAppMapAgingValue + " . Please check configuration");
						} else {
							getAgent().IAgent_getModuleFeedback().debug(
									kWilyHarvestingModule,
									"Retrieved value " + valueFromEm + " for Triage Map ageing");
						}
						restartAppMapAging(valueFromEm);
					} else {
						getAgent().IAgent_getModuleFeedback().error(
								kWilyHarvestingModule,
								"Retrieved value " + valueFromEm + " for Triage Map ageing. The value is not valid, please check configuration");
					}
					// Reached for both valid and non-positive values, so an invalid value is not
					// fetched again.
					behavior.kill();
				} catch (Throwable t) {// NOSONAR
					synchronized (behavior.lock) {
						behavior.sent = false;
					}
				}
			} else {
				synchronized (behavior.lock) {
					behavior.sent = false;
				}
			}
		}

		@Override
		public void handleAgentCommand(IAgentBridgeService service) throws ConnectionException {
			valueFromEm = service.getGranularityForAgent();
		}

	}

	/**
	 * Tracker handed to shared accumulators: tracking registers the accumulator's metric on the
	 * shared element of the agent's metric recording administrator, untracking removes that
	 * metric.
	 */
	private static final class SharedElementTracker implements IDataAccumulatorTracker {

		private SharedElementTracker(IAgent agent) {
			fAgent = agent;
		}

		private final IAgent fAgent;

		public void IDataAccumulatorTracker_trackAccumulator(IDataAccumulator accumulator) {
			fAgent.IAgent_getMetricRecordingAdministrator().trackMetricOnSharedElement(accumulator.IDataAccumulator_getMetric(), accumulator);
		}

		public void IDataAccumulatorTracker_untrackAccumulator(IDataAccumulator accumulator) {
			fAgent.IAgent_getMetricRecordingAdministrator().untrackMetric(accumulator.IDataAccumulator_getMetric());
		}

	}

	/**
	 * Registered by setAgent for incoming cross-process correlations. A non-null correlation blame
	 * key is pushed onto the virtual stack as a placeholder whose element provider and instance
	 * provider are both the default cross-correlation provider; data without a key leaves the
	 * stack untouched.
	 */
	private final class CrossProcessCorrelationTransactionCallback implements SharedCrossProcessData.IOnCorrelationIncomingCallBack {

		public void doOnCorrelation(SharedCrossProcessData data) {
			String key = data.getCorrelationBlameKey();
			if (key != null) {
				VirtualStack.pushPlaceholder(key, kDefaultCrossCorrelationProvider, (ITransactionInstanceProvider) kDefaultCrossCorrelationProvider);
			}
		}

	}

	/**
	 * Memory-model behavior: counts the live tree, hands the count to the creation watchdog both
	 * as the current node total and for its check, then refreshes developmentDebug.
	 */
	private final class CountTransactionStructureElementsBehavior implements ITimestampedRunnable {

		/**
		 * Reused across runs; countElements clears it before each walk.
		 */
		final AChildReadEditorStack target = new AChildReadEditorStack();

		public void ITimestampedRunnable_execute(long timestamp) {
			int elements = countElements(target);
			fChecker.setTotalNumberOfNodesAsOfNow(elements);
			fChecker.checkTransactionStructure(elements);
			developmentDebug = getAgent().IAgent_getModuleFeedback().isTraceEnabled(kStackModule);
		}

	}

	/**
	 * Aging behavior run every fCleanerInterval ms. It feeds the counters from its previous run
	 * into ageTransactionStructureAndReturnCount and keeps the returned array as the baseline for
	 * the next run.
	 */
	private final class AgingTransactionStructureNodesBehavior implements ITimestampedRunnable {

		/**
		 * Counters of the previous run; they start as zeros, which makes the first growth check
		 * read 100 percent.
		 */
		volatile long[] numberOfElements = new long[3];

		public void ITimestampedRunnable_execute(long timestamp) {
			IModuleFeedbackChannel feedback = getAgent().IAgent_getModuleFeedback();
			boolean isDebugEnabled = feedback.isDebugEnabled(kWilyHarvestingModule);
			// ThreadDeath is rethrown so the thread can stop; any other failure is only logged at
			// debug level and leaves the previous baseline in place.
			try {
				numberOfElements = ageTransactionStructureAndReturnCount(timestamp, numberOfElements);
			} catch (ThreadDeath t) {
				throw t;
			} catch (Throwable t) {// NOSONAR
				if (isDebugEnabled)
					feedback.debug(kWilyHarvestingModule, "Error while checking transaction structure for aging", t);
			}

		}

	}

	/**
	 * Publishes a group of metrics for each concurrent map the agent's map factory reports: a type
	 * string, the initial capacity, the current size and, for capped maps, the maximum capacity. A
	 * factory without health status support produces nothing.
	 */
	private final class FetchConcurrentMapHealthStatusBehavior implements ITimestampedRunnable {

		public void ITimestampedRunnable_execute(long timestamp) {
			IConcurrentMapFactory factory = getAgent().IAgent_getConcurrentMapFactory();
			if (factory == null || !(factory instanceof IConcurrentMapHealthStatusProvider)) {
				return;
			}
			DataAccumulatorFactory daf = getAgent().IAgent_getDataAccumulatorFactory();
			IConcurrentMapHealthStatusProvider provider = (IConcurrentMapHealthStatusProvider) factory;
			IConcurrentMapHealthStatus status = provider.getConcurrentMapHealthStatus();
			Iterator i = status.getCurrentHealthStatusItems();
			while (i.hasNext()) {
				// Each item has its own try, so a failure on one map leaves the others published;
				// ThreadDeath is still rethrown.
				try {
					IConcurrentMapHealthStatus.IConcurrentMapHealthStatusItem item = (IConcurrentMapHealthStatus.IConcurrentMapHealthStatusItem) i.next();
					String baseMetricName = "Agent Stats|Sustainability|Singleton Maps|" + item.getName();
					String statusString = getStatusString(item);
					daf.safeGetStringConstantDataAccumulator(baseMetricName + ":type", statusString);

					if (item.isCapped()) {
						daf.safeGetIntegerFluctuatingCounterDataAccumulator(baseMetricName + ":max capacity").IIntegerCounterDataAccumulator_setValue(
								item.getMaxCapacity());
					}
					daf.safeGetIntegerFluctuatingCounterDataAccumulator(baseMetricName + ":initial capacity").IIntegerCounterDataAccumulator_setValue(
							item.getStartCapacity());
					daf.safeGetIntegerFluctuatingCounterDataAccumulator(baseMetricName + ":current size").IIntegerCounterDataAccumulator_setValue(
							item.getCurrentSize());

				} catch (ThreadDeath t) {
					throw t;
				} catch (Throwable t) {
				}
			}

		}

		/**
		 * Builds the type string: Aging replaces Standard, then ", Capped" and ", Weak" are
		 * appended. An aging, weak, uncapped map gives "Aging, Weak"; a map with none of the three
		 * gives "Standard".
		 */
		private String getStatusString(IConcurrentMapHealthStatus.IConcurrentMapHealthStatusItem item) {
			String result = "Standard";
			if (item.isAging()) {
				result = "Aging";
			}
			if (item.isCapped()) {
				result += ", Capped";
			}
			if (item.isWeakKey()) {
				result += ", Weak";
			}
			return result;
		}
	}

	/**
	 * Hot property turning map health status metrics on or off; each set restarts the health
	 * status behavior, which stays registered only while the value is true.
	 */
	final class DoGenerateMapHealthStatusMetricsProperty extends BooleanConfigurationProperty {

		private DoGenerateMapHealthStatusMetricsProperty(IAgent agent) {
			super(fConcurrentMapHealthStatusCheckProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback(), kWilyHarvestingModule, agent
					.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fConcurrentMapHealthStatusCheck = ((Boolean) newValue).booleanValue();
			restartConcurrentMapHealthStatus();
		}

	}

	/**
	 * Writes the creation attention level into a static field of AElementCreationWatchdog, so the
	 * value is shared by every watchdog.
	 */
	private final class TransactionStructureCreationAbsoluteAttentionLevelProperty extends PositiveIntegerConfigurationProperty {

		private TransactionStructureCreationAbsoluteAttentionLevelProperty(IAgent agent) {
			super(kTransactionStructureCreationAbsoluteAttentionLevelProperty, new Integer(kDefaultCreationAttentionLevel), agent
					.IAgent_getModuleFeedback(), kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			AElementCreationWatchdog.kAbsoluteCreationAttentionLevel = ((Integer) newValue).intValue();
		}

	}

	final class DoGenerateDebugMetricsProperty extends BooleanConfigurationProperty {

		private DoGenerateDebugMetricsProperty(IAgent agent) {
			super(kGenerateDebugMetricsEnablingProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback(), kWilyHarvestingModule, agent
					.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fGenerateDebugMetrics = ((Boolean) newValue).booleanValue();
		}

	}

	/**
	 * Default 1000; the setter only stores the new length in the shared static field.
	 */
	final class DoGenerateMetricLengthProperty extends PositiveIntegerConfigurationProperty {

		private DoGenerateMetricLengthProperty(IAgent agent) {
			super(kGenerateMetricsLengthProperty, new Integer(kDefaultTransactionStructureMetricsMaxLength), agent.IAgent_getModuleFeedback(),
					kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fTransactionStructureMetricsMaxLength = ((Integer) newValue).intValue();
		}

	}

	final class DoGenerateContextualMetricsProperty extends BooleanConfigurationProperty {

		private DoGenerateContextualMetricsProperty(IAgent agent) {
			super(kGenerateContextualMetricsEnablingProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback(), kWilyHarvestingModule, agent
					.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fGenerateContextualMetrics = ((Boolean) newValue).booleanValue();
		}

	}

	/**
	 * Default false; the setter only stores the flag in fDoBackendForTransactionComponents for
	 * other code to read.
	 */
	final class DoBusinessComponentBackendsConfigurationProperty extends BooleanConfigurationProperty {

		private DoBusinessComponentBackendsConfigurationProperty(IAgent agent) {
			super(kBusinessComponentBackendsEnablingProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback(), kWilyHarvestingModule, agent
					.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fDoBackendForTransactionComponents = ((Boolean) newValue).booleanValue();
		}

	}

	/**
	 * Default false; the stored flag is only a suggestion for code that creates accumulators.
	 */
	final class HighConcurrencyConfigurationProperty extends BooleanConfigurationProperty {

		private HighConcurrencyConfigurationProperty(IAgent agent) {
			super(kHighConcurrencyEnablingProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback(), kWilyHarvestingModule, agent
					.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fSuggestHighConcurrency = ((Boolean) newValue).booleanValue();
		}

	}

	/**
	 * Default true, unlike the high concurrency switch above.
	 */
	final class ShouldUseSharedAccumulatorsForSameMetricConfigurationProperty extends BooleanConfigurationProperty {

		private ShouldUseSharedAccumulatorsForSameMetricConfigurationProperty(IAgent agent) {
			super(kShouldUseSharedAccumulatorsForSameMetricProperty, Boolean.TRUE, agent.IAgent_getModuleFeedback(), kWilyHarvestingModule, agent
					.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fShouldUseSharedAccumulatorsForSameMetric = ((Boolean) newValue).booleanValue();
		}

	}

	/**
	 * Default follows computeSynchronized. The setter only changes the suggestion flag and logs
	 * which approach newly created counters will use; existing counters are not touched here.
	 */
	final class SynchronizedConfigurationProperty extends BooleanConfigurationProperty {

		private SynchronizedConfigurationProperty(IAgent agent) {
			super(kSynchronizedEnablingProperty, computeSynchronized() ? Boolean.TRUE : Boolean.FALSE, agent.IAgent_getModuleFeedback(),
					kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fSuggestSynchronizedProperty = ((Boolean) newValue).booleanValue();
			if (fSuggestSynchronizedProperty) {
				getAgent().IAgent_getModuleFeedback().info(kWilyHarvestingModule,
						"Newly created concurrent counters will use synchronized approach");
			} else {
				getAgent().IAgent_getModuleFeedback().info(kWilyHarvestingModule,
						"Newly created concurrent counters will use CAS approach");
			}
		}

	}

	/**
	 * The timer, per-interval, error, concurrent and stall trace properties below all default to
	 * true and only store their flag in the matching static field.
	 */
	final class TimerConfigurationProperty extends BooleanConfigurationProperty {

		private TimerConfigurationProperty(IAgent agent) {
			super(kTimerEnablingProperty, Boolean.TRUE, agent.IAgent_getModuleFeedback(), kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fSuggestTimerProperty = ((Boolean) newValue).booleanValue();
		}

	}

	final class PerIntervalConfigurationProperty extends BooleanConfigurationProperty {

		private PerIntervalConfigurationProperty(IAgent agent) {
			super(kPerIntervalEnablingProperty, Boolean.TRUE, agent.IAgent_getModuleFeedback(), kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fSuggestPerIntervalProperty = ((Boolean) newValue).booleanValue();
		}

	}

	final class ErrorConfigurationProperty extends BooleanConfigurationProperty {

		private ErrorConfigurationProperty(IAgent agent) {
			super(kErrorEnablingProperty, Boolean.TRUE, agent.IAgent_getModuleFeedback(), kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fSuggestErrorProperty = ((Boolean) newValue).booleanValue();
		}

	}

	final class ConcurrentConfigurationProperty extends BooleanConfigurationProperty {

		private ConcurrentConfigurationProperty(IAgent agent) {
			super(kConcurrentEnablingProperty, Boolean.TRUE, agent.IAgent_getModuleFeedback(), kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fSuggestConcurrentProperty = ((Boolean) newValue).booleanValue();
		}

	}

	final class StallTraceConfigurationProperty extends BooleanConfigurationProperty {

		private StallTraceConfigurationProperty(IAgent agent) {
			super(kStallTraceEnablingProperty, Boolean.TRUE, agent.IAgent_getModuleFeedback(), kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fSuggestStallTraceProperty = ((Boolean) newValue).booleanValue();
		}

	}

	/**
	 * Unlike the other properties, its name, default and channel are passed in; setAgent registers
	 * it for the transaction trace switch with a default of true.
	 */
	private final class TransactionEnablingProperty extends BooleanConfigurationProperty {

		private TransactionEnablingProperty(String name, Boolean value, IModuleFeedbackChannel channel, Module module, IStringLocalizer localizer) {
			super(name, value, channel, module, localizer);
		}

		public void set(Object newValue) {
			fTransactionTraceEnablingProperty = ((Boolean) newValue).booleanValue();
		}
	}

	/**
	 * Changing the check period restarts the aging behavior, since its interval is fixed when it
	 * is registered.
	 */
	private final class TransactionStructureAgingCheckProperty extends PositiveIntegerConfigurationProperty {

		private TransactionStructureAgingCheckProperty(IAgent agent) {
			super(kTransactionStructureAgingCheckProperty, new Integer(kDefaultClenerInterval), agent.IAgent_getModuleFeedback(), kWilyHarvestingModule,
					agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fCleanerInterval = (((Integer) newValue).intValue());
			restartAging();
		}

	}

	/**
	 * Changing the period restarts the memory-model behavior for the same reason.
	 */
	private final class TransactionStructureCreationCheckProperty extends PositiveIntegerConfigurationProperty {

		private TransactionStructureCreationCheckProperty(IAgent agent) {
			super(kTransactionStructureCreationCheckProperty, new Integer(kDefaultMemoryModelInterval), agent.IAgent_getModuleFeedback(), kWilyHarvestingModule,
					agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fMemoryModelInterval = (((Integer) newValue).intValue());
			restartMemoryModel();
		}

	}

	/**
	 * Clamp on counted components per transaction, default 5000;
	 * conditionalStartTransactionInstanceCreate compares each incremented count against it.
	 */
	private final class TTComponentClampConfigurationProperty extends PositiveIntegerConfigurationProperty {

		private TTComponentClampConfigurationProperty(IAgent agent) {
			super("introscope.agent.transactiontrace.componentCountClamp", new Integer(5000), "TT_Component_Count_Limit", agent.IAgent_getModuleFeedback(),
					kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fComponentCountClamp = (((Integer) newValue).intValue());
		}

	}

	/**
	 * Component limit applied when head and tail filtering have both finished and intelligent
	 * instrumentation keeps tracing; default 3.
	 */
	private final class IntelligentInstrumentationMinComponentCountConfigurationProperty extends PositiveIntegerConfigurationProperty {
		private IntelligentInstrumentationMinComponentCountConfigurationProperty(IAgent agent) {
			super("com.dorratra.introscope.agent.intelligentinstrumentation.min.componentcount",
					new Integer(3), "TT_Min_Component_Count", agent
							.IAgent_getModuleFeedback(), kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fIntelligentInstrumentationMinComponentCount = (((Integer) newValue).intValue());
		}

	}

	/**
	 * Aging time handed to each new VerifyAgingChildrenEditor; no restart is needed because an
	 * editor is built per run.
	 */
	private final class TransactionStructureAgingProperty extends PositiveIntegerConfigurationProperty {

		private TransactionStructureAgingProperty(IAgent agent) {
			super(kTransactionStructureAgingProperty, new Integer(kDefaultAgingTime), agent.IAgent_getModuleFeedback(), kWilyHarvestingModule, agent
					.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fAgingTime = (((Integer) newValue).intValue());
		}

	}

	/**
	 * Read during every executeAging pass, so a change applies to the next pass without a restart.
	 */
	private final class TransactionStructureAgingDurationMaxProperty extends PositiveIntegerConfigurationProperty {

		private TransactionStructureAgingDurationMaxProperty(IAgent agent) {
			super(kTransactionStructureAgingDurationMaxProperty, new Integer(kDefaultAgingDurationMax), agent.IAgent_getModuleFeedback(), kWilyHarvestingModule,
					agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fAgingDurationMax = (((Integer) newValue).intValue());
		}

	}

	/**
	 * This and the absolute level below decide, inside the queued aging item, whether a run ages
	 * the tree.
	 */
	private final class TransactionStructureAgingAgingPercentageAttentionLevelProperty extends PositiveIntegerConfigurationProperty {

		private TransactionStructureAgingAgingPercentageAttentionLevelProperty(IAgent agent) {
			super(kTransactionStructureAgingPercentageAttentionLevelProperty, new Integer(kDefaultAttentionLevel), agent.IAgent_getModuleFeedback(),
					kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fPercentageAttentionLevel = (((Integer) newValue).intValue());
		}

	}

	private final class TransactionStructureAgingAbsoluteAttentionLevelProperty extends PositiveIntegerConfigurationProperty {

		private TransactionStructureAgingAbsoluteAttentionLevelProperty(IAgent agent) {
			super(kTransactionStructureAgingAbsoluteAttentionLevelProperty, new Integer(kDefaultAbsoluteAttentionLevel), agent.IAgent_getModuleFeedback(),
					kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fAbsoluteAttentionLevel = (((Integer) newValue).intValue());
		}

	}

	/**
	 * Default stripe count for high-concurrency counters, 16.
	 */
	private final class HighConcurrencyStripesConfigurationProperty extends PositiveIntegerConfigurationProperty {

		private HighConcurrencyStripesConfigurationProperty(IAgent agent) {
			super(kHighConcurrencyStripesDefaultProperty, new Integer(16), agent.IAgent_getModuleFeedback(), kWilyHarvestingModule, agent
					.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fDefaultNumberOfStripes = (((Integer) newValue).intValue());
		}

	}

	/**
	 * Debug metrics flag read through the static fDebugMetricProperty. harvest, the aging methods,
	 * the abort logger and notifyNewElement dereference that static, so they need setAgent to have
	 * run first.
	 */
	final class DebugMetricsConfigurationProperty extends BooleanConfigurationProperty {

		volatile boolean value;

		private DebugMetricsConfigurationProperty(IAgent agent) {
			super(kDebugMetricsEnablingProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback(), kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public boolean isEnabled() {
			return value;
		}

		public void set(Object newValue) {
			value = ((Boolean) newValue).booleanValue();
		}

	}

	final class OptimizeHarvestingConfigurationProperty extends BooleanConfigurationProperty {

		volatile boolean value;

		private OptimizeHarvestingConfigurationProperty(IAgent agent) {
			super(kOptimizeHarvestingEnablingProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback(), kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public boolean isEnabled() {
			return value;
		}

		public void set(Object newValue) {
			value = ((Boolean) newValue).booleanValue();
		}

	}

	final class CEMForceTraceConfigurationProperty extends BooleanConfigurationProperty {

		volatile boolean value;

		private CEMForceTraceConfigurationProperty(IAgent agent) {
			super(kCEMForceTraceEnablingProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback(), kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public boolean isEnabled() {
			return value;
		}

		public void set(Object newValue) {
			value = ((Boolean) newValue).booleanValue();
		}

	}

	/**
	 * The setter narrows the integer to a short, reinitializes the recursion helper with it and
	 * queues an age-all, which empties the tree that was built under the old limit.
	 */
	private final class MaxTraceableStackDepthProperty extends PositiveIntegerConfigurationProperty {

		private MaxTraceableStackDepthProperty(IAgent agent) {
			super(kMaxTraceableStackDepthProperty, new Integer(kDefaultMaxTraceableStackDepth), agent.IAgent_getModuleFeedback(), kWilyHarvestingModule, agent
					.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			sMaxTraceableStackDepth = new Integer(((Integer) newValue).intValue()).shortValue();
			StackRecursionHelper.initializeMaxRecursionHelper(sMaxTraceableStackDepth);
			ageAllImmediately();
		}

	}

	/**
	 * Writes the shared threshold fstalledInvocationDataThreshold, default 1000.
	 */
	public static class MaxStalledInvocationDataThresholdProperty extends PositiveIntegerConfigurationProperty {

		private MaxStalledInvocationDataThresholdProperty(IAgent agent) {
			super(kStalledInvocationDataThreshold, new Integer(kDefaultStalledInvocationDataThreshold), agent.IAgent_getModuleFeedback(), kWilyHarvestingModule, agent
					.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fstalledInvocationDataThreshold = ((Integer) newValue).intValue();
		}

	}

	/**
	 * Recursion callback used by abortTransaction. Each invocation data that has a parent is
	 * passed to BlamePointTracer's emergency handling, put into emergency mode and answered with
	 * true; the stack root and other element types give false.
	 */
	final static class EmergencyInvocationDataCleaner implements IStackElementCallbackOnRecursion {

		public boolean doOnElement(IStackElement pivot) {
			if (pivot instanceof InvocationData && pivot.getParent() != null) {
				InvocationData data = (InvocationData) pivot;
				BlamePointTracer.doOnSetEmergencyMode(data);
				data.setEmergencyMode();
				return true;
			}
			return false;
		}
	}

	static EmergencyInvocationDataCleaner kEmergencyCallbackInstance = new EmergencyInvocationDataCleaner();

	/**
	 * Null for the singleton until setAgent, which assigns it only while it is still null.
	 */
	private volatile IAgent fAgent;

	/**
	 * Created at the end of setAgent; abortTransaction logs through it, so aborts also need
	 * setAgent first.
	 */
	private volatile AbortedTransactionReportLogger logger;

	/**
	 * Provider for the cross-correlation placeholders pushed by the correlation callback: start
	 * and end produce ACrossCorrelationElement flagged true or false, and the provider always
	 * reports itself active.
	 */
	static final class DefaultCrossCorrelationProvider implements ITransactionElementProvider, ITransactionInstanceProvider {

		public ITransactionElement getElement(Object objectKey, ITransactionElement parent) {
			return getElementOnStartTrace(objectKey, 0, null, parent);
		}

		/**
		 * Tells the stack element about the new correlation key before creating the start element,
		 * so data must be non-null here.
		 */
		public ITransactionElement getElementOnStartTrace(Object objectKey, int tracerIndex, IStackElement data, ITransactionElement parent) {
			data.notifyStackElementOfNewCrossCorrelation(objectKey);
			return new ACrossCorrelationElement(objectKey, parent, true, kDefaultCrossCorrelationProvider);
		}

		public ITransactionElement getElementOnEndTrace(Object objectKey, int tracerIndex, IStackElement data, ITransactionElement parent) {
			return new ACrossCorrelationElement(objectKey, parent, false, kDefaultCrossCorrelationProvider);
		}

		public boolean isActive() {
			return true;
		}

		public void offerNewTransactionInstanceElementOnEndTrace(int tracerIndex, IStackElement data, ITransactionElement element) {
			// do nothing!
		}

		/**
		 * Decrements the component count that conditionalStartTransactionInstanceCreate
		 * incremented before offering, so placeholders do not count toward the clamp. Without a
		 * collect status nothing changes.
		 */
		public void offerNewTransactionInstanceElementOnStartTrace(int tracerIndex, IStackElement data, ITransactionElement element) {

			TransactionCollectStatus tcs = data.getTransactionCollectionStatus();
			if (tcs != null)
				tcs.decrementTxnTraceComponentCount();
		}

		public void suggestEndTrace(int tracerIndex, IStackElement data, ITransactionElement element) {
			// do nothing!
		}

	}

	/**
	 * Returns false only when java.specification.version starts with 1.5; for 1.8, 11 or a missing
	 * property it returns true.
	 */
	private static boolean computeSynchronized() {
		String property = System.getProperty("java.specification.version");
		if (property != null && property.startsWith("1.5")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Root provider used by the one-argument constructor: every request, start or end, returns a
	 * fresh anonymous AWilyTransactionElement under the given parent and ignores the key.
	 */
	static class DefaultStructureProvider implements ITransactionElementProvider {

		private DefaultStructureProvider() {
		}

		public ITransactionElement getElement(Object objectKey, ITransactionElement parent) {
			return new AWilyTransactionElement(parent, false) {
			};
		}

		public ITransactionElement getElementOnStartTrace(Object objectKey, int tracerIndex, IStackElement data, ITransactionElement parent) {
			return getElement(objectKey, parent);
		}

		public ITransactionElement getElementOnEndTrace(Object objectKey, int tracerIndex, IStackElement data, ITransactionElement parent) {
			return getElement(objectKey, parent);
		}

	}

	/**
	 * Default backend annotator registered by startDefaultBackendFeature. It attaches at most one
	 * default backend socket cursor under the current invocation's cursor, and only while no
	 * backend exists above that cursor and none has been counted in the transaction cache.
	 */
	private static class DefaultBackendBlameStackAnnotator implements IBlameStackAnnotator {

		/**
		 * Works from the top of the virtual stack, unwrapping WrappedInvocationData; an empty
		 * stack, any other element type or an aborted transaction returns early. The cursor is
		 * always annotated with doAppMap true; the caller's doAppMap only decides whether data is
		 * linked to the parent invocation afterwards.
		 */
		public void annotateBlameStack(Object objectKey, LazyMetricNameProvider metricNameProvider, InvocationData data, boolean doAppMap) {
			IStackElement element = VirtualStack.peek();
			boolean isElementWrappedData = element instanceof WrappedInvocationData;
			boolean isElementInvocationData = element instanceof InvocationData;
			if (element == null || !(isElementInvocationData || isElementWrappedData))
				return;

			InvocationData parentData = null;
			if (isElementInvocationData) {
				parentData = (InvocationData) element;
			} else if (isElementWrappedData) {
				parentData = ((WrappedInvocationData) element).getInvocationData();
			}

			if (parentData.isTransactionAborted()) {
				return;
			}
			ITransactionElement currentCursor = parentData.getCursor();
			annotateBlameStack(objectKey, metricNameProvider, currentCursor, parentData, true);
			// Linking happens only when doAppMap was false; parentData is set by both element
			// types that get this far.
			if (!doAppMap && data != null && parentData != null) {
				data.setHasNewCursor();
				data.setParent(parentData);
			}
		}

		/**
		 * Checks in order: a missing cursor, a blame ancestor that already holds a backend, then a
		 * backend already counted in the transaction cache. The helper overload is chosen by
		 * whether a metric name provider was given, and a null or dummy result is not recorded.
		 */
		private void annotateBlameStack(Object objectKey, LazyMetricNameProvider metricNameProvider, ITransactionElement currentCursor, IStackElement data,
				boolean doAppMap) {
			if (currentCursor == null) {
				return;
			}
			if (hasBackendInStack(currentCursor)) {
				return;
			}
			if (VirtualStack.getTransactionCache().getBackendsFoundSoFar() != 0) {
				return;
			}
			SocketTransactionElement cursorElement = null;
			if (metricNameProvider == null) {
				cursorElement = DefaultBackendHelper.getInstance().submitNextDefaultBackendCursor(objectKey, currentCursor, data, doAppMap);
			} else {
				cursorElement = DefaultBackendHelper.getInstance().submitNextDefaultBackendCursor(objectKey, metricNameProvider, currentCursor, data, doAppMap);
			}
			if (cursorElement != null && cursorElement.isNotDummy()) {
				data.addAppMapSocketCursor(cursorElement);
			}
		}

		/**
		 * Entry for callers that have their own cursor; aborted data stops it, and no metric name
		 * provider is passed on.
		 */
		public void annotateBlameStack(Object objectKey, ITransactionElement currentCursor, IStackElement data, boolean doAppMap) {
			if (data.isTransactionAborted()) {
				return;
			}
			annotateBlameStack(objectKey, null, currentCursor, data, doAppMap);
		}

		/**
		 * Walks upward and answers from the nearest IBlameTransactionElement ancestor only; with
		 * no such ancestor up to the root the answer is false.
		 */
		private boolean hasBackendInStack(ITransactionElement cursor) {
			while (cursor != null) {
				if (cursor instanceof IBlameTransactionElement)
					return ((IBlameTransactionElement) cursor).hasBackendInStack();
				cursor = cursor.getParent();
			}
			return false;
		}

	}

	/**
	 * Hot-configurable timings and thresholds, written by the property setters and read by the
	 * behaviors and the queued aging item.
	 */
	private volatile int fCleanerInterval = kDefaultClenerInterval;

	private volatile int fMemoryModelInterval = kDefaultMemoryModelInterval;

	private volatile int fAgingTime = kDefaultAgingTime;

	private volatile int fAgingDurationMax = kDefaultAgingDurationMax;

	private volatile int fAbsoluteAttentionLevel = kDefaultAbsoluteAttentionLevel;

	private volatile int fPercentageAttentionLevel = kDefaultAttentionLevel;

	// Stalled point tracking
	public static volatile int fstalledInvocationDataThreshold = kDefaultStalledInvocationDataThreshold;

	/**
	 * Weak identity map from objects to blame keys, created in setAgent; the accessors treat a
	 * null map as empty.
	 */
	private volatile IWeakIdentityMap fKeyCacheMap;

	public final CopyOnWriteArraySet privateMetricHolder = new CopyOnWriteArraySet();

	/**
	 * Metric array to shared repository; putIntoGlobalGathererIfAbsent keeps the first repository
	 * registered for a metric array.
	 */
	private final ConcurrentHashMap globalGatherers = new ConcurrentHashMap();

	/**
	 * Repository to a CopyOnWriteArraySet of TransitiveWeakReference to the elements referring to
	 * it; executeAging drops repositories whose sets hold no live reference.
	 */
	private final ConcurrentHashMap globalGatherersElements = new ConcurrentHashMap();

	private volatile IWeakIdentityMap reportedStallPoints;

	private volatile IDataAccumulatorTracker fTracker;

	/**
	 * Starts as a default watchdog so calls before setAgent have one; setAgent replaces it with
	 * one bound to the agent.
	 */
	private volatile AElementCreationWatchdog fChecker = new AElementCreationWatchdog();

	private final static ITransactionElementProvider kDefaultCrossCorrelationProvider = new DefaultCrossCorrelationProvider();

	/**
	 * Each handle holds the currently registered heartbeat behavior. The restart methods take and
	 * close the old one with getAndSet(null), register a new one and close it again if a
	 * concurrent restart filled the handle first, so at most one behavior per handle stays
	 * registered.
	 */
	private static final AtomicReference abortMaxHandle = new AtomicReference(null);

	public static final AtomicReference memoryModelHandle = new AtomicReference(null);

	public static final AtomicReference agingHandle = new AtomicReference(null);

	public static final AtomicReference agingTransactionStructureHandle = new AtomicReference(null);

	public static final AtomicReference appMapFetchingBehavior = new AtomicReference(null);

	public static final AtomicReference concurrentMapHealthStatusFetchBehavior = new AtomicReference(null);

	public static final AtomicReference cleanupHandle = new AtomicReference(null);

	/**
	 * Static so the nested abort logger and the aging code can read it; assigned in setAgent.
	 */
	static volatile DebugMetricsConfigurationProperty fDebugMetricProperty;

	static volatile OptimizeHarvestingConfigurationProperty fOptimizeHarvestingProperty;

	static volatile CEMForceTraceConfigurationProperty fCEMForceTraceConfigurationProperty;

	public Iterator iterateOverGlobalGatherer() {
		return globalGatherers.entrySet().iterator();
	}

	/**
	 * Looks up the singleton's map, whichever instance the caller holds.
	 */
	public static IRepository getGlobalGatherer(AAgentMetricArray metricArray) {
		return (IRepository) getInstance().globalGatherers.get(metricArray);
	}

	public static IRepository removeGlobalGatherer(AAgentMetricArray metricArray) {
		return (IRepository) getInstance().globalGatherers.remove(metricArray);
	}

	/**
	 * Rejects the null metric with an assertion, then wraps the metric in its metric array before
	 * the put.
	 */
	public static IRepository putIntoGlobalGathererIfAbsent(AgentMetric metric, IRepository sds) {
		if (metric == AgentMetric.kNullAgentMetric) {
			throw new AssertionFailureException();
		}
		return putIntoGlobalGathererIfAbsent(AAgentMetricArray.getInstance(metric), sds);
	}

	/**
	 * The referrer is ignored here; referrers are recorded separately through
	 * addTransactionElementReferrer.
	 */
	public static IRepository putIntoGlobalGathererIfAbsent(AgentMetric metric, IRepository sds, ITransactionElement referrer) {
		return putIntoGlobalGathererIfAbsent(metric, sds);
	}

	public static IRepository putIntoGlobalGathererIfAbsent(AAgentMetricArray metric, IRepository sds, ITransactionElement referrer) {
		return putIntoGlobalGathererIfAbsent(metric, sds);
	}

	/**
	 * Returns whichever repository ends up in the map: the one already present, else sds. Callers
	 * must use the returned repository, because a losing sds is not stored.
	 */
	public static IRepository putIntoGlobalGathererIfAbsent(AAgentMetricArray metric, IRepository sds) {
		AAgentMetricArray.assertNoNullMetric(metric);
		IRepository result = null;
		IRepository alreadyInMap = (IRepository) getInstance().globalGatherers.putIfAbsent(metric, sds);
		if (alreadyInMap != null) {
			result = alreadyInMap;
		} else {
			result = sds;
		}
		return result;
	}

	/**
	 * <p>
	 * This class is a weak reference that 'fakes' the equals / hashCode of what
	 * is inside it!
	 */
	static class TransitiveWeakReference extends WeakReference {

		public TransitiveWeakReference(Object key) {
			super(key);
		}

		/**
		 * Hashes as the referent, or 0 once cleared, so a new reference to the same object lands
		 * in the same bucket as the stored one.
		 */
		@Override
		public int hashCode() {
			Object o = get();
			return o == null ? 0 : o.hashCode();
		}

		/**
		 * Two references are equal when their referents are equal or when both are cleared;
		 * removal by a fresh reference and the purge through the null list both depend on this.
		 */
		@Override
		public boolean equals(Object other) {
			if (other == null) {
				return false;
			}
			if (other == this) {
				return true;
			}
			if (other instanceof WeakReference) {
				Object otherObject = ((WeakReference) other).get();
				Object mine = get();
				if (mine == null) {
					if (otherObject == null) {
						return true;
					} else {
						return false;
					}
				}
				return mine.equals(otherObject);
			} else {
				return false;
			}
		}
	}

	/**
	 * Fetches the repository's referrer set or builds a one-element set; putIfAbsent then either
	 * installs the new set or returns the set already there, into which the referrer is added.
	 * Adding a referrer already present changes nothing, since references compare by referent.
	 */
	public static void addTransactionElementReferrer(IRepository globalRepository, ITransactionElement referrer) {
		CopyOnWriteArraySet elements = (CopyOnWriteArraySet) getInstance().globalGatherersElements.get(globalRepository);
		if (elements == null) {
			elements = initializeElementCollection(referrer);
		}
		// When get found a set, putIfAbsent returns that same set, so the add below covers both an
		// existing set and one installed by another thread in between.
		CopyOnWriteArraySet existingElements = (CopyOnWriteArraySet) getInstance().globalGatherersElements.putIfAbsent(globalRepository, elements);
		if (existingElements != null) {
			existingElements.add(new TransitiveWeakReference(referrer));
		}
	}

	private static CopyOnWriteArraySet initializeElementCollection(ITransactionElement referrer) {
		CopyOnWriteArraySet result = new CopyOnWriteArraySet();
		result.add(new TransitiveWeakReference(referrer));
		return result;
	}

	/**
	 * Returns true when the repository has no referrer set or its set is empty after the removal,
	 * telling the caller no element refers to it any more. Cleared references still count in size
	 * until aging purges them.
	 */
	public static boolean removeTransactionElementReferrer(IRepository globalRepository, ITransactionElement referrer) {
		CopyOnWriteArraySet elements = (CopyOnWriteArraySet) getInstance().globalGatherersElements.get(globalRepository);
		if (elements == null) {
			return true;
		}
		elements.remove(new TransitiveWeakReference(referrer));
		if (elements.size() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The agent may be null, as for the singleton; setAgent supplies it later.
	 */
	public WilyTransactionStructure(IAgent agent, ITransactionElementProvider root) {
		super(root);
		fAgent = agent;
		if (agent != null)
			developmentDebug = agent.IAgent_getModuleFeedback().isTraceEnabled(kStackModule);
	}

	public WilyTransactionStructure(IAgent agent) {
		this(agent, new DefaultStructureProvider());
	}

	/**
	 * Singleton built with no agent and the default structure provider; the static accessors all
	 * go through it.
	 */
	private final static WilyTransactionStructure instance = new WilyTransactionStructure(null);

	public static final WilyTransactionStructure getInstance() {
		return instance;
	}

	public static IDataAccumulatorTracker getSharedElementTracker(IAgent agent) {
		return new SharedElementTracker(agent);
	}

	/**
	 * Only the first call does anything and returns true; later calls return false. The queue is
	 * created and started before the properties are registered, since the stack depth setter
	 * queues an age-all on it, and the debug metrics property is assigned first because harvest,
	 * aging and abort logging read it.
	 */
	public synchronized boolean setAgent(IAgent agent) {
		if (fAgent == null) {
			fAgent = agent;
			developmentDebug = agent.IAgent_getModuleFeedback().isTraceEnabled(kStackModule);
			fAgeAllQueue = new AsynchExecutionQueue("Transaction Structure Queue", fAgent.IAgent_getModuleFeedback(),
					fAgent.IAgent_getStringLocalizer(), fAgent.IAgent_getAgentThreadFactory(), false);
			// A queue that is already started is accepted silently.
			try {
				fAgeAllQueue.start();
			} catch (TaskAlreadyStartedException ignore) {
			}
			final WilyTransactionStructure wts = this;
			fDebugMetricProperty = new DebugMetricsConfigurationProperty(fAgent);
			fOptimizeHarvestingProperty = new OptimizeHarvestingConfigurationProperty(fAgent);
			fCEMForceTraceConfigurationProperty = new CEMForceTraceConfigurationProperty(fAgent);
			fAgent.IAgent_getConfigurationManager().add(fDebugMetricProperty, true);
			fAgent.IAgent_getConfigurationManager().add(fOptimizeHarvestingProperty, true);
			fAgent.IAgent_getConfigurationManager().add(fCEMForceTraceConfigurationProperty, false);
			fAgent.IAgent_getConfigurationManager().add(
					new TransactionEnablingProperty(kTransactionTraceEnablingProperty, Boolean.TRUE, agent.IAgent_getModuleFeedback(),
							kWilyHarvestingModule, agent.IAgent_getStringLocalizer()));
			fAgent.IAgent_getConfigurationManager().add(new HighConcurrencyConfigurationProperty(wts.getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new ShouldUseSharedAccumulatorsForSameMetricConfigurationProperty(wts.getAgent()), true);
			fAgent.IAgent_getConfigurationManager().add(new TransactionStructureAgingProperty(wts.getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new TransactionStructureAgingDurationMaxProperty(wts.getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new TransactionStructureAgingCheckProperty(wts.getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new TransactionStructureAgingAbsoluteAttentionLevelProperty(wts.getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new TransactionStructureAgingAgingPercentageAttentionLevelProperty(wts.getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new SynchronizedConfigurationProperty(wts.getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new TimerConfigurationProperty(wts.getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new PerIntervalConfigurationProperty(wts.getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new ErrorConfigurationProperty(wts.getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new ConcurrentConfigurationProperty(wts.getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new StallTraceConfigurationProperty(wts.getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new DoBusinessComponentBackendsConfigurationProperty(wts.getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new HighConcurrencyStripesConfigurationProperty(wts.getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new TransactionStructureCreationAbsoluteAttentionLevelProperty(fAgent), true);
			fAgent.IAgent_getConfigurationManager().add(new TransactionStructureCreationCheckProperty(wts.getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new TTComponentClampConfigurationProperty(wts.getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new DoGenerateDebugMetricsProperty(wts.getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new DoGenerateContextualMetricsProperty(wts.getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new DoGenerateMetricLengthProperty(wts.getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new DoGenerateMapHealthStatusMetricsProperty(wts.getAgent()), true);
			fAgent.IAgent_getConfigurationManager().add(new MaxTraceableStackDepthProperty(wts.getAgent()), true);
			fAgent.IAgent_getConfigurationManager().add(new MaxStalledInvocationDataThresholdProperty(wts.getAgent()), true);
			fAgent.IAgent_getConfigurationManager().add(new IntelligentInstrumentationMinComponentCountConfigurationProperty(wts.getAgent()), true);
			// The key cache comes from the agent's map factory as a capped weak identity map.
			fKeyCacheMap = fAgent.IAgent_getConcurrentMapFactory().getConcurrentCappedWeakIdentityMap("ObjectToBlameKeyMap");

			fTracker = getSharedElementTracker(agent);
			fChecker = new AElementCreationWatchdog(agent, wts);
			agent.IAgent_getModuleFeedback().info(kWilyHarvestingModule,
					"Wily Transaction Structure is adding the callback for incoming correlations");
			// From here the instance reacts to incoming correlations and starts the stall, error
			// and default backend features.
			SharedCrossProcessData.addOnCorrelationIncomingCallback(new CrossProcessCorrelationTransactionCallback(), agent);
			StallFeatureBase.startStallFeature(agent);
			ErrorFeature.startErrorFeature(agent);
			startDefaultBackendFeature();
			final IServerConnectionObserver observer = this;
			final IHarvester harvester = this;
			// Retries with a 1000 ms wait until a server is connected, then registers this
			// instance as connection observer and harvester and returns true. The agent has to be
			// an EnterpriseAgent for the harvester cast.
			new WaitAndExecuteBehavior(agent.IAgent_getCommonHeartbeat(), 1000, "Register Wily TransactionStructure Observer") {

				protected boolean execute() {
					IsengardServerConnectionManager manager = wts.fAgent.IAgent_getIsengardServerConnection();
					if (manager != null && manager.getConnectedServer() != null && manager.getConnectedServer().isConnected()) {
						manager.addConnectionObserver(observer);
						((EnterpriseAgent) agent).addHarvester(harvester);
						return true;
					}
					return false;
				}

			};
			// The behaviors are registered only after the properties above have set their
			// intervals.
			restartAppMapFetchingBehavior();
			restartAging();
			restartMemoryModel();
			restartCleanup();
			FilterController.init(fAgent);
			// The logger reads its period and cap from the agent's properties when it is built.
			logger = new AbortedTransactionReportLogger(wts.fAgent, wts.fAgent.IAgent_getConfigurationResource());

			// A VirtualStack bound to the agent becomes the cache helper for invocation data and
			// the default boundary stack helper provider for component tracers.
			VirtualStack stackInstance = new VirtualStack(fAgent);
			InvocationData.setCacheHelper(stackInstance);
			ComponentTracer.setDefaultBoundaryBlameStackHelperProvider(stackInstance);

			// compareAndSet seeds the purge list only once, even if another instance runs
			// setAgent.
			ArrayList oneList = new ArrayList(1);
			oneList.add(new TransitiveWeakReference(null));
			kListUsedToRemoveNullWeakReferences.compareAndSet(null, oneList);
			return true;
		}
		return false;
	}

	/**
	 * Harvester that builds the aggregated metrics in harvest and runs the periodic cleanup.
	 */
	private final WilyAggregateMetricsHarvester aggharvester = new WilyAggregateMetricsHarvester();

	private volatile boolean enableFeature;

	/**
	 * True while no server connection is up or reporting is off; the harvest structures are
	 * cleaned only then.
	 */
	private volatile boolean fShouldCleanup = true;

	private volatile AsynchExecutionQueue fAgeAllQueue;

	/**
	 * Advanced every half app map aging period by the behavior that restartAppMapAging registers.
	 */
	private AtomicInteger fAppMapAgingCounter = new AtomicInteger(0);

	final static ThreadLocal stack = new ThreadLocal() {
		public IStackElement initialValue() {
			return null;
		}
	};

	/**
	 * Set by its property, default 3, and read when the intelligent instrumentation branch decides
	 * whether to keep tracing.
	 */
	private static volatile int fIntelligentInstrumentationMinComponentCount;

	/**
	 * Metric names used by the log helpers at the end of this class while debug metrics are on.
	 */
	private static final String kAgingTotalNodesAged = "Agent Stats|Sustainability|Aging:Aged nodes (total)";

	private static final String kAgingNodesAged = "Agent Stats|Sustainability|Aging:Aged nodes";

	private static final String kAgingAgingTime = "Agent Stats|Sustainability|Aging:Aging time";

	private static final String kAgingAgingTimeInGlobal = "Agent Stats|Sustainability|Aging:Aging time in gatherers structure";

	private static final String kAgingSizeInGlobal = "Agent Stats|Sustainability|Aging:Size of gatherers Element structure";

	private static final String kAgingNullInGlobal = "Agent Stats|Sustainability|Aging:Null in gatherers Element structure";

	private static final String kAgingGathererSize = "Agent Stats|Sustainability|Aging:Size in gatherers structure";

	private static final String kAgingGatherersRemoved = "Agent Stats|Sustainability|Aging:Gatherers structure elements removed";

	private static final String kAgingGatherersElementsRemoved = "Agent Stats|Sustainability|Aging:Gatherers Elements structure elements removed";

	private static final String kAgingPrepareAgingTime = "Agent Stats|Sustainability|Aging:Prepare Aging time";

	private static final String kAgingSizeAtCount = "Agent Stats|Sustainability|Aging:Size at count";

	private static final String kAgingSizeBeforeAging = "Agent Stats|Sustainability|Aging:Size Before aging";

	private static final String kAgingEmergencyAging = "Agent Stats|Sustainability|Aging:Emergency Aging count";

	/**
	 * Delegates to the aggregate harvester and times it with System.nanoTime, integer-divided to
	 * ms; 8,200,000,000 ns gives 8200 ms. The timing metric and trace messages need debug metrics
	 * on, while the warning above 7500 ms is logged in any case.
	 */
	public AgentMetricData[] harvest() {
		AgentMetricData result[] = null;
		long startTime = System.nanoTime();
		boolean isHarvesting = fDebugMetricProperty.value;
		if (isHarvesting) {
			fAgent.IAgent_getModuleFeedback().trace(kWilyHarvestingModule, "Starting harvesting of metrics");
		}
		result = aggharvester.doHarvest(fAgent);
		int ms = ((int) ((System.nanoTime() - startTime) / 1000000));
		if (isHarvesting) {
			fAgent.IAgent_getModuleFeedback().trace(kWilyHarvestingModule, "Harvesting completed in " + ms + " nanoseconds");
			IIntegerFluctuatingCounterDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory()
					.safeGetIntegerFluctuatingCounterDataAccumulator("Agent Stats|Sustainability|Harvester:Time to harvest");
			accumulator.IIntegerCounterDataAccumulator_setValue(ms);
		}
		if (ms > 7500L) {

			fAgent.IAgent_getModuleFeedback().warn(kWilyHarvestingModule,
					"The harvesting took " + ms + "; this is too long and could lead to data loss. Please review your system");
		}

		return result;
	}

	public final void agentControlAddTTFilter(ITransactionTraceFilter aFilter) {
		FilterController.addFilter(aFilter);
	}

	public void agentControlRemoveTTFilter(ITransactionTraceFilter aFilter) {
		FilterController.removeFilter(aFilter);
	}

	/**
	 * Reporting on means the harvest structures are not cleaned; reporting off allows the cleanup
	 * again.
	 */
	public void agentControlSetReportingState(boolean aState) {
		fShouldCleanup = !aState;
	}

	public void agentControlStartReportingMetric(AgentMetric aMetric) {
	}

	public void agentControlStopReportingMetric(AgentMetric aMetric) {
	}

	/**
	 * Connection events switch cleanup: connecting stops it, a failed cycle or a disconnect
	 * resumes it.
	 */
	public void serverConnected() {
		fShouldCleanup = false;
	}

	public void serverConnectionCycleFailed(int cycleCount) {
		fShouldCleanup = true;
	}

	public void serverDisconnected() {
		fShouldCleanup = true;

	}

	/**
	 * Gives the backend helper the agent and registers the default backend annotator under its
	 * key.
	 */
	private void startDefaultBackendFeature() {
		DefaultBackendHelper.getInstance().setAgent(fAgent);
		BlameStackAnnotationHelper.registerBlameStackAnnotator(BlameStackAnnotationHelper.kDefaultBackendBlameStackAnnotator,
				new DefaultBackendBlameStackAnnotator());
	}

	/**
	 * Needs the master switch and either a filter match or auto tracing; auto tracing is only
	 * checked when the filters decline.
	 */
	public final boolean shouldTraceTransactionInstances(IStackElement data) {
		if (fTransactionTraceEnablingProperty && (FilterController.shouldTraceTransactionInstances(data) || AutoTracingHelper.checkForAutoTracing())) {
			return true;
		}
		return false;
	}

	public DataAccumulatorFactory getDataAccumulatorFactory() {
		return fAgent.IAgent_getDataAccumulatorFactory();
	}

	public IAgent getAgent() {
		return fAgent;
	}

	public int advanceAppMapAgingCounter() {
		return fAppMapAgingCounter.incrementAndGet();
	}

	public int getAppMapAgingCounter() {
		return fAppMapAgingCounter.get();
	}

	public void dump(PrintStream out) {
		super.dump(out);
		out.println("[Size of map of shared reps=" + globalGatherers.values().size());
	}

	/**
	 * Prints the string form when there is one, otherwise toString with the child count in
	 * brackets; a SetElement is unwrapped one level first.
	 */
	protected void printNodeString(PrintStream out, ITransactionElement child) {
		if (child instanceof IStringRepresentable) {
			out.print(((IStringRepresentable) child).getStringRepresentation());
		} else if (child instanceof SetElement) {
			child = ((SetElement) child).getElement();
			if (child instanceof IStringRepresentable) {
				out.print(((IStringRepresentable) child).getStringRepresentation());
			} else if (child instanceof ITransactionElement) {
				out.print(child.toString() + "[" + child.countChildren() + "]");
			}
		} else if (child instanceof ITransactionElement) {
			out.print(child.toString() + "[" + child.countChildren() + "]");
		}
	}

	/**
	 * Adds the errors, stalls, timer, per-interval and concurrent invocations repositories, plus
	 * the concurrent invocations repository set, of a WilyTransactionElement, unwrapping one
	 * SetElement level; other element types add nothing.
	 */
	protected void addReps(Set reps, ITransactionElement element) {
		if (element instanceof WilyTransactionElement) {
			reps.add(((WilyTransactionElement) element).getErrorsRepository());
			reps.add(((WilyTransactionElement) element).getStallsRepository());
			reps.add(((WilyTransactionElement) element).getTimerRepository());
			reps.add(((WilyTransactionElement) element).getPerIntervalRepository());
			reps.add(((WilyTransactionElement) element).getConcurrentInvocations());
			Set concRep = ((WilyTransactionElement) element).getConcurrentInvocationsRepository();
			reps.addAll(concRep);
		} else if (element instanceof SetElement) {
			element = ((SetElement) element).getElement();
			if (element instanceof WilyTransactionElement) {
				reps.add(((WilyTransactionElement) element).getErrorsRepository());
				reps.add(((WilyTransactionElement) element).getStallsRepository());
				reps.add(((WilyTransactionElement) element).getTimerRepository());
				reps.add(((WilyTransactionElement) element).getPerIntervalRepository());
				reps.add(((WilyTransactionElement) element).getConcurrentInvocations());
				Set concRep = ((WilyTransactionElement) element).getConcurrentInvocationsRepository();
				reps.addAll(concRep);
			}
		}
	}

	public List getTransactionInstanceList() {
		return VirtualStack.getTransactionCache().transactionInstanceList;
	}

	/**
	 * A transaction counts as valid when its start instance's element hangs directly under the
	 * root, or when the transaction cache marks it as ended by a cross-correlation element; a
	 * missing start instance or element gives false.
	 */
	public boolean validateTransaction(ITransactionInstance tFirstEnd) {
		ITransactionInstance tFirstStart = tFirstEnd.getStartInstance();
		if (tFirstStart != null) {
			ITransactionElement firstElement = tFirstStart.getTransactionElement();
			if (firstElement != null) {
				ITransactionElement parent = firstElement.getParent();
				if (VirtualStack.getTransactionCache().isCrossCorrelationElementEndedTxn()) {
					return true;
				}
				if (parent == getRoot()) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * A refresh resets the collect status with both flags false and a head component count of 0.
	 */
	protected void refreshTransactionCollectionStatus(IStackElement data) {
		updateTransactionCollectionStatus(data, false, false, 0);
	}

	protected TransactionCollectStatus updateTransactionCollectionStatus(IStackElement data, boolean stopTracingFlag, boolean stopCheckingFlag,
			int headComponentCount) {
		return FilterController.updateTransactionCollectStatus(data, stopTracingFlag, stopCheckingFlag, headComponentCount);
	}

	/**
	 * Offers the end element only when the start did: the switch must be on, the provider active,
	 * a start position recorded for this tracer index, and the collect status must show tracking
	 * started on start. With both stop flags set only intelligent instrumentation still offers the
	 * end; without a collect status nothing is offered.
	 */
	protected void conditionalEndTransactionInstanceCreate(ITransactionInstanceProvider instanceProvider, IStackElement data,
			ITransactionElement element, int tracerIndex) {
		if (!fTransactionTraceEnablingProperty) {
			return;
		}
		if (!instanceProvider.isActive()) {
			return;
		}
		// the start didn't trigger, end should not
		if (data.getStartInstancePositionAt(tracerIndex) == -1) {
			return;
		}
		TransactionCollectStatus tcs = data.getTransactionCollectionStatus();
		if (tcs != null) {
			if (!tcs.getStartedTrackingOnStartTransaction()) {
				return;
			}
			if (tcs.getStopCheckingFlag() && tcs.getStopTracingFlag()) {
				// if the pipeline is still running, e.g. an intelligent
				// triggered transaction abort, the system can roll-back and
				// trace the entire stack

				if (TransactionHarvestHelper.fIntelligentInstrumentationEnabled) {
					instanceProvider.offerNewTransactionInstanceElementOnEndTrace(tracerIndex, data, element);
				}
			} else {
				instanceProvider.offerNewTransactionInstanceElementOnEndTrace(tracerIndex, data, element);
			}
		}
	}

	/**
	 * Decides whether element starts a trace instance for tracerIndex and, when it returns true at
	 * a transaction start, marks that tracking started so the matching end is offered. With a
	 * collect status it checks for corruption, the component clamp, then either the
	 * finished-checking path or the head filters; without one it creates the status and runs the
	 * head filters.
	 */
	protected final boolean conditionalStartTransactionInstanceCreate(ITransactionInstanceProvider instanceProvider, IStackElement data,
			ITransactionElement element, int tracerIndex, boolean onStartTransaction, boolean doTrySampling) {
		boolean result = false;
		if (!fTransactionTraceEnablingProperty) {
			return false;
		}
		if (!instanceProvider.isActive()) {
			return false;
		}
		// The trace level is read once per call so the message strings are only built when tracing
		// is on.
		boolean isTraceEnabled = getAgent().IAgent_getModuleFeedback().isTraceEnabled(kWilyHarvestingModule);
		if (isTraceEnabled)
			getAgent().IAgent_getModuleFeedback().trace(
					kWilyHarvestingModule,
					"WilyTransactionStructure: conditionalTransactionInstanceCreate element " + element + " tracerIndex " + tracerIndex
							+ " onStartTransaction " + onStartTransaction + " doTrySampling " + doTrySampling);
		TransactionCollectStatus tcs = data.getTransactionCollectionStatus();
		if (tcs != null) {
			// Filters left pending from an earlier transaction are reset only at a transaction
			// start.
			if (onStartTransaction) {
				// a non-zero component count at the start of a transaction
				// means the count is corrupt; don't trace
				if (tcs.fComponentCountInTT != 0) {
					getAgent().IAgent_getModuleFeedback().debug(
							kWilyHarvestingModule,
							Thread.currentThread().getName() + ": A corruption in the counting of transaction trace element blocks a transaction from being traced. "
									+ "The stack appears to have a count of element not equal to zero: " + tcs.fComponentCountInTT + ";" + tcs.doTraceFlag
									+ ";" + tcs.isSampled());
					return false;
				}
				// re-initialize any filters in pending state
				FilterController.prepareFiltersForTransaction(tcs, getAgent());
			}
			// Once the clamp is hit, each later component returns at once with start position -1,
			// which keeps its end from being offered, and is counted as after-clamp.
			if (tcs.isComponentClampAlreadyHitForTxn()) {
				data.setStartInstancePositionAt(-1, tracerIndex);
				tcs.incrementComponentClampAfterCount();
				return false;
			}
			// Every component reaching here is counted, even ones declined later. With a clamp of
			// 5000 the 5001st component exceeds it, sets the clamp mark and returns false; the
			// warning appears only while the global warning count is under 50.
			if (tcs.incrementAndGetTxnTraceComponentCount() > fComponentCountClamp) {
				// limit the number of warnings logged
				int currentWarnMsgsCount = ++fCountWarnMsgsForTransactionTraceComponentLimitReached;
				if (currentWarnMsgsCount < kMaxWarnMsgsForTransactionTraceComponentLimitReached) {
					getAgent().IAgent_getModuleFeedback().warn(kWilyHarvestingModule,
							"Transaction trace component limit of " + fComponentCountClamp + " reached, recording of any new components will cease for this transaction.");
				}
				if (getAgent().IAgent_getModuleFeedback().isDebugEnabled(kWilyHarvestingModule)) {
					getAgent().IAgent_getModuleFeedback().debug(kWilyHarvestingModule, "last traced component: " + element.toString());
				}
				// flag this element as not having a start position index in
				// case of a mismatched element on the stack (a corrupt txn!)
				data.setStartInstancePositionAt(-1, tracerIndex);
				tcs.markComponentClampAlreadyHitForTxn();
				return false;
			}
			if (isTraceEnabled)
				getAgent().IAgent_getModuleFeedback().trace(
						kWilyHarvestingModule,
						"WilyTransactionStructure: conditionalTransactionInstanceCreate tcs stopcheckingflag " + tcs.stopCheckingFlag + " stopTracingFlag "
								+ tcs.stopTracingFlag + " cmpCount " + tcs.headComponentCount);
			// if the start didn't trigger, don't do anything on end either!
			if (!onStartTransaction && !tcs.getStartedTrackingOnStartTransaction()) {
				return false;
			}
			// Checking has finished. If tracing also stopped, only intelligent instrumentation
			// continues, limited by fIntelligentInstrumentationMinComponentCount; otherwise a tail
			// filter is pending and the element is offered without touching the head count.
			if (tcs.getStopCheckingFlag()) {
				// If the stack head filters have completed, but a tail filter
				// is not complete, trace the stack (don't start tracing!)
				if (tcs.getStopTracingFlag()) {
					if (!TransactionHarvestHelper.fIntelligentInstrumentationEnabled) {
						return false;
					} else {

						if (tcs.isComponentClampAlreadyHitForTxn()) {
							data.setStartInstancePositionAt(-1, tracerIndex);
							tcs.incrementComponentClampAfterCount();
							return false;
						}
						// With the default of 3, the limit trips once the counted total exceeds 3,
						// for example at the fourth component, setting the clamp mark and position
						// -1.
						if (tcs.getTxnTraceComponentCount() > fIntelligentInstrumentationMinComponentCount) {
							if (getAgent().IAgent_getModuleFeedback().isDebugEnabled(kWilyHarvestingModule)) {
								getAgent()
										.IAgent_getModuleFeedback()
										.debug(kWilyHarvestingModule,
												"Transaction trace component limit of top "
														+ fIntelligentInstrumentationMinComponentCount
														+ " reached, recording of any new components will cease for this transaction.");
								getAgent().IAgent_getModuleFeedback().debug(kWilyHarvestingModule, "last traced component: " + element.toString());
							}
							// flag this element as not having a start
							// position index in case of a mismatched element
							// on the stack (a corrupt txn!)
							data.setStartInstancePositionAt(-1, tracerIndex);
							tcs.markComponentClampAlreadyHitForTxn();
							return false;
						}
						// The element is offered but the method returns false, so the
						// started-tracking mark is not set from this branch.
						instanceProvider.offerNewTransactionInstanceElementOnStartTrace(tracerIndex, data, element);
						result = true;
						return false;
					}
				} else {
					instanceProvider.offerNewTransactionInstanceElementOnStartTrace(tracerIndex, data, element);
					result = true;
					// continue (dont increase the component count either)
				}
			} else {
				// Head filters are still open. Sampling is tried on each call until it succeeds, a
				// head filter pass carried by cross correlation in the transaction cache overrides
				// everything, and otherwise the optimistic filter runs when sampling did not pass.
				// The head count is read before evaluation, so the clamp compares the count up to
				// the previous element.
				boolean headFilterStatus = false;
				long filterEnablerKey = element.getFilterEnablerBit();
				int headComponentCount = tcs.getHeadComponentCount();
				if (doTrySampling && !tcs.isSampled()) {
					headFilterStatus = FilterController.samplingExecute(filterEnablerKey, getAgent());
					tcs.setSampled(headFilterStatus);
				}
				tcs.fTriggerHeadFilterPass = VirtualStack.getTransactionCache().isfTriggerHeadFilterPass();
				if (tcs.fTriggerHeadFilterPass) {
					// cross correlation with filter in remote queue
					// already passed head filter check
					headFilterStatus = true;
				} else {
					if (!headFilterStatus)
						headFilterStatus = FilterController.optimisticFilterExecute(filterEnablerKey, tcs, data, getAgent());
				}

				if (isTraceEnabled)
					getAgent().IAgent_getModuleFeedback().trace(
							kWilyHarvestingModule,
							"WilyTransactionStructure: conditionalTransactionInstanceCreate stopChecking is false  filterEnableKey " + filterEnablerKey
									+ " headFilterStaus " + headFilterStatus);

				result = postHeadFilterEvaluate(headFilterStatus, instanceProvider, data, element, tcs, tracerIndex, headComponentCount,
						FilterController.getHeadFilterComponentLimit());
			}
		} else {
			// -- initialize the context into the tldata
			tcs = updateTransactionCollectionStatus(data, false, false, 0);

			// First element of the transaction: the new status starts with a head count of 0, and
			// this path does not increment the component count. Filters are prepared only when
			// sampling did not pass, just before the optimistic filter runs.
			tcs.fTriggerHeadFilterPass = VirtualStack.getTransactionCache().isfTriggerHeadFilterPass();

			boolean headFilterStatus = false;
			int headComponentCount = 0;
			if (tcs.fTriggerHeadFilterPass) {
				// cross correlation with filter in remote queue
				// already passed head filter check
				headFilterStatus = true;
			}

			else {
				long filterEnablerKey = element.getFilterEnablerBit();
				if (doTrySampling) {
					headFilterStatus = FilterController.samplingExecute(filterEnablerKey, getAgent());
					tcs.setSampled(headFilterStatus);
				}
				if (!headFilterStatus) {
					FilterController.prepareFiltersForTransaction(tcs, getAgent());
					headFilterStatus = FilterController.optimisticFilterExecute(filterEnablerKey, tcs, data, getAgent());
				}
			}

			if (isTraceEnabled)
				getAgent().IAgent_getModuleFeedback().trace(kWilyHarvestingModule,
						"WilyTransactionStructure: conditionalTransactionInstanceCreate NEW TCS  headFilterStaus " + headFilterStatus);

			result = postHeadFilterEvaluate(headFilterStatus, instanceProvider, data, element, tcs, tracerIndex, headComponentCount,
					FilterController.getHeadFilterComponentLimit());
		}
		// keep track of whether we should do stuff on the end trace... if
		// the start did not do anything, we should not do something on the
		// end either!
		if (result && onStartTransaction) {
			tcs.setStartedTrakingOnStartTransaction();
		}
		return result;
	}

	/**
	 * Applies the head filter outcome and returns whether the element was offered as a trace
	 * start, except in the tail-filter case noted below. With a head clamp of 10, a failed filter
	 * with head filters pending offers and counts components until the count read before
	 * evaluation reaches 10, then the final filters decide.
	 */
	private boolean postHeadFilterEvaluate(boolean headFilterStatus, ITransactionInstanceProvider instanceProvider, IStackElement data,
			ITransactionElement element, TransactionCollectStatus tcs, int tracerIndex, int headComponentCount, int headFilterClamp) {
		boolean result = false;
		if (headFilterStatus) {// yes
			// A pass stops checking and traces the whole transaction.
			tcs.setStopCheckingFlag(true);
			// trace the entire transaction
			tcs.setDoTraceFlag(true);
			instanceProvider.offerNewTransactionInstanceElementOnStartTrace(tracerIndex, data, element);
			result = true;
			// no need to increase the tick.
		} else {
			if (tcs.anyPendingHeadFilters()) {// yes
				if (headComponentCount >= headFilterClamp) { // is limit reached?

					// fHeadFilterClampEventLogged makes this info message appear once per JVM, not
					// once per transaction.
					if (!fHeadFilterClampEventLogged) {
						fHeadFilterClampEventLogged = true;
						fAgent.IAgent_getModuleFeedback().info(kWilyHarvestingModule,
								"Head filter check has reached component clamp at " + headComponentCount);
					}

					tcs.setStopCheckingFlag(true);
					// run any final filter checks such as 'Clamp Reached'
					// filters for sampling
					result = FilterController.finalFiltersExecute(tcs);
					if (result) {
						tcs.setDoTraceFlag(true);
						instanceProvider.offerNewTransactionInstanceElementOnStartTrace(tracerIndex, data, element);
						result = true;
					} else {
						// The element is still offered and counted for the pending tail filters,
						// while result stays false from finalFiltersExecute.
						if (tcs.anyPendingTailFilters()) {
							instanceProvider.offerNewTransactionInstanceElementOnStartTrace(tracerIndex, data, element);
							tcs.incrementHeadComponentCount();
						} else {
							// No final or tail filter wants the transaction, so tracing stops;
							// intelligent instrumentation still offers and counts the element.
							tcs.setStopTracingFlag(true);
							if (!TransactionHarvestHelper.fIntelligentInstrumentationEnabled) {
								// do nothing
							} else {

								instanceProvider.offerNewTransactionInstanceElementOnStartTrace(tracerIndex, data, element);
								result = true;
								tcs.incrementHeadComponentCount();
							}
						}
					}
				} else { // no
					instanceProvider.offerNewTransactionInstanceElementOnStartTrace(tracerIndex, data, element);
					result = true;
					tcs.incrementHeadComponentCount();
				}
			} else {
				// No head filter is left and none passed: checking stops, a pending tail filter
				// still lets this element start the trace, and without one tracing stops unless
				// intelligent instrumentation is on.
				tcs.setStopCheckingFlag(true);
				if (tcs.anyPendingTailFilters()) {// yes
					// decouple head filters with tail filter. Now, this
					// component that came in should still start a trace.
					instanceProvider.offerNewTransactionInstanceElementOnStartTrace(tracerIndex, data, element);
					result = true;
				} else {
					tcs.setStopTracingFlag(true);
					if (!TransactionHarvestHelper.fIntelligentInstrumentationEnabled) {
						// do nothing
					} else {

						instanceProvider.offerNewTransactionInstanceElementOnStartTrace(tracerIndex, data, element);
						result = true;
					}
				}
			}
		}
		return result;
	}

	public IDataAccumulatorTracker getTracker() {
		return fTracker;
	}

	/**
	 * Before setAgent the map is null, so every lookup misses.
	 */
	public Object getFromKeyCacheMap(Object key) {
		if (fKeyCacheMap != null) {
			return fKeyCacheMap.getWeak(key);
		}
		return null;
	}

	/**
	 * Returns whatever the weak map's put returns; before setAgent nothing is stored and value
	 * comes back unchanged.
	 */
	public Object putInKeyCacheMap(Object key, Object value) {
		if (fKeyCacheMap != null) {
			return fKeyCacheMap.putWeak(key, value);
		}
		return value;
	}

	/**
	 * Logs aborted transactions at debug level with a cap per period. A heartbeat behavior resets
	 * the agent's guaranteed counter every minute, hour or day, and reports beyond the cap are
	 * suppressed after one notice; built without an agent the logger does nothing.
	 */
	public static class AbortedTransactionReportLogger implements IConfigurationListener {

		private static final String kAbortLogTotalMetricString = "Agent Stats|Sustainability|Memory Model:Non Traced Transactions (total)";

		private static final String kAbortLogMetricString = "Agent Stats|Sustainability|Memory Model:Non Traced Transactions";

		private static final String kMaxAbortPeriodPropertyName = "com.dorratra.transactionstructure.abort.log.resetmaxperiod";

		private static final String kMaxAbortPeriodDay = "day";

		private static final String kMaxAbortPeriodHour = "hour";

		private static final String kMaxAbortPeriodMinute = "minute";

		private static final long kMaxAbortPeriodDayValue = 86400000;

		private static final long kMaxAbortPeriodHourValue = 3600000;

		private static final long kMaxAbortPeriodMinuteValue = 60000;

		private static final String kMaxAbortLogPropertyName = "com.dorratra.transactionstructure.abort.log.maxreportperperiod";

		private static final int kDefaultMaxAbortReportValue = 30;

		private volatile String fMaxAbortLogPeriod;

		private volatile int fMaxAbortLogReportingPerPeriod;

		private final IResource fResource;

		private final IAgent fAgent;

		final IGuaranteedCounter fCounter;

		/**
		 * With an agent it applies the current properties at once through onChange, which also
		 * schedules the counter reset.
		 */
		AbortedTransactionReportLogger(IAgent agent, IResource resource) {
			fAgent = agent;
			if (fAgent != null) {
				fCounter = fAgent.IAgent_getGuaranteedCounter();
				fResource = resource;
				onChange(agent.IAgent_getIndexedProperties());
			} else {
				fResource = null;
				fCounter = null;
			}
		}

		/**
		 * Re-reads the period name, default minute, and the cap, default 30, then reschedules the
		 * reset so a new period takes effect.
		 */
		public void onChange(IndexedProperties newProps) {
			if (fAgent != null) {
				fMaxAbortLogPeriod = newProps.getTrimmedProperty(kMaxAbortPeriodPropertyName, kMaxAbortPeriodMinute);
				fMaxAbortLogReportingPerPeriod = newProps.getIntProperty(kMaxAbortLogPropertyName, kDefaultMaxAbortReportValue);
				restartAbortLoggingMaxCleaning();
			}
		}

		/**
		 * Maps the period name case-insensitively: day gives 86,400,000 ms, hour 3,600,000 ms, and
		 * minute or any other word 60,000 ms. The handle is static, so the swap keeps one reset
		 * behavior across all logger instances.
		 */
		private void restartAbortLoggingMaxCleaning() {
			IRegisteredBehavior currentBehavior = (IRegisteredBehavior) abortMaxHandle.getAndSet(null);
			if (currentBehavior != null) {
				currentBehavior.close();
			}
			long interval = kMaxAbortPeriodMinuteValue;
			if (fMaxAbortLogPeriod.equalsIgnoreCase(kMaxAbortPeriodDay)) {
				interval = kMaxAbortPeriodDayValue;
			}
			if (fMaxAbortLogPeriod.equalsIgnoreCase(kMaxAbortPeriodHour)) {
				interval = kMaxAbortPeriodHourValue;
			}
			IRegisteredBehavior agingBehavior = fAgent.IAgent_getCommonHeartbeat().addBehavior(new ITimestampedRunnable() {
				public void ITimestampedRunnable_execute(long nowInMillis) {
					fCounter.reset();
				}
			}, "Abort Logging Max In Interval clean Behavior", Boolean.TRUE.booleanValue(), interval, Boolean.FALSE.booleanValue());
			if (!abortMaxHandle.compareAndSet(null, agingBehavior)) {
				agingBehavior.close();
			}
		}

		/**
		 * <p>
		 * Logs an aborted transaction. Send here from WTS.abortTransaction.
		 */
		public void log(Throwable th, IStackElement source) {
			// With debug metrics on, each abort counts in a total and a per-interval counter. The
			// counter value then picks the outcome: with a cap of 30, values up to 30 go to
			// reportAbort, 31 logs the one-time notice, and higher values stay silent until the
			// reset. A negative cap turns suppression off.
			if (fAgent != null) {
				if (fDebugMetricProperty.value) {
					try {
						IIntegerFluctuatingCounterDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory()
								.safeGetIntegerFluctuatingCounterDataAccumulator(kAbortLogTotalMetricString);
						if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl))
							accumulator.IIntegerFluctuatingCounterDataAccumulator_increment();

					} catch (ThreadDeath t) {
						throw t;
					} catch (Throwable t) {
					}
					try {
						ILongIntervalCounterDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory()
								.safeGetLongIntervalCounterDataAccumulator(kAbortLogMetricString);
						if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl))
							accumulator.ILongAggregatingDataAccumulator_recordDataPoint(1);
					} catch (ThreadDeath t) {
						throw t;
					} catch (Throwable t) {
					}
				}
				int valueOfCounter = fCounter.next();
				try {
					if (fMaxAbortLogReportingPerPeriod >= 0 && valueOfCounter > fMaxAbortLogReportingPerPeriod) {
						if (valueOfCounter == fMaxAbortLogReportingPerPeriod + 1) {
							fAgent
									.IAgent_getModuleFeedback()
									.debug(
											kWilyHarvestingModule,
											"Reached "
													+ valueOfCounter
													+ " stopped transaction traces in the time period of one "
													+ fMaxAbortLogPeriod
													+ ". This is above the clamp limit of "
													+ fMaxAbortLogReportingPerPeriod
													+ ". No more log information will be reported in this time period");
						}
					} else {
						reportAbort(th, source);
					}

				} catch (ThreadDeath t) {
					throw t;
				} catch (Throwable t) {
				}
			}
		}

		/**
		 * Builds the report only when debug logging is on. The message falls back from localized
		 * message to message to toString, so a throwable without a message still names its class.
		 */
		private void reportAbort(Throwable th, IStackElement data) {
			if (fAgent.IAgent_getModuleFeedback().isDebugEnabled(kWilyHarvestingModule)) {

				String localizedMessage = th.getLocalizedMessage();
				if (localizedMessage == null) {
					localizedMessage = th.getMessage();
				}
				if (localizedMessage == null) {
					localizedMessage = th.toString();
				}

				fAgent.IAgent_getModuleFeedback().debug(kWilyHarvestingModule,
						Thread.currentThread().getName() + " Transaction tracing can't continue: " + localizedMessage);
				WilyStringBuilder result = new WilyStringBuilder("");
				result
						.append("-------------------<start>--------------------")
						.append("\n")
						.append("Report of stop of transaction tracing").append("\n");
				try {
					result.append("----- Thread and Stack Trace").append("\n");
					String threadSignature = Thread.currentThread().getName();
					result.append("Thread name: ").append(threadSignature).append("]").append("\n");
					result.append(th.toString()).append("\n");
				} catch (Exception t) {// NOSONAR
				}
				// Every cause in the chain adds its frames, separated by a Caused by line; each
				// frame and each cause is guarded, so a failure drops only that part.
				Throwable pivot = th;
				while (pivot != null) {
					try {
						StackTraceElement[] ste = pivot.getStackTrace();
						for (int i = 0; i < ste.length; i++) {
							try {
								result.append("  ").append(ste[i].getClassName()).append(".").append(ste[i].getMethodName()).append("(").append(
										ste[i].getLineNumber()).append("\n");
							} catch (Exception t) {// NOSONAR
							}
						}
						pivot = pivot.getCause();
						if (pivot != null)
							result.append("Caused by").append("\n");
					} catch (Exception t) {// NOSONAR
						// NOP
					}
				}
				// The path is built by prepending while walking up from the cursor, so it reads
				// from the root side to the leaf and stops after 258 elements. The final substring
				// drops the trailing newline and caps the text at 2048 characters.
				result.append("----- Transaction Structure path").append("\n");
				try {
					ITransactionElement leaf = data.getCursor();
					int leafCounter = 0;
					if (leaf != null) {
						String path = "\n";
						while (leaf != null) {
							if (leaf instanceof IStringRepresentable) {
								path = "->" + ((IStringRepresentable) leaf).getStringRepresentation() + path;
							} else if (leaf instanceof SetElement) {
								leaf = ((SetElement) leaf).getElement();
								if (leaf instanceof IStringRepresentable) {
									path = "->" + ((IStringRepresentable) leaf).getStringRepresentation() + path;
								} else if (leaf instanceof ITransactionElement) {
									path = "->" + leaf.toString() + "[" + leaf.countChildren() + "]" + path;
								}
							} else if (leaf instanceof ITransactionElement) {
								path = "->" + leaf.toString() + "[" + leaf.countChildren() + "]" + path;
							}

							leaf = leaf.getParent();
							if (leafCounter++ > 256) {
								break;
							}
						}
						result.append(path.substring(0, Math.min(2048, path.length() - 1))).append("\n");

					}
				} catch (Exception t) {// NOSONAR
					// NOP
				}
				// Walks up the stack element parents, printing the invocation object, its class
				// and each tracer with its component name, or a virtual element's component name;
				// the counter stops the walk after 66 elements.
				int stackCounter = 0;
				while (data != null) {
					if (data instanceof InvocationData) {
						InvocationData iData = (InvocationData) data;
						result.append("----- Stack Information").append("\n");
						try {
							result.append("Invocation Object: ").append(iData.getInvocationObject().toString()).append("\n");
						} catch (Exception t) {// NOSONAR
							// NOP
						}
						try {
							result.append("Invocation class: ").append(iData.getInvocationObject().getClass().getName()).append("\n");
						} catch (Exception t) {// NOSONAR
							// NOP
						}

						try {
							ITracer[] tracers = iData.getTracersByType(null);
							for (int i = 0; i < tracers.length; i++) {
								try {
									result.append(tracers[i].getClass().getName()).append(";").append(iData.getComponentNameAt(i)).append("\n");
								} catch (Exception t) {// NOSONAR
									// NOP
								}
							}
						} catch (Exception t) {// NOSONAR
							// NOP
						}
					} else if (data instanceof VirtualStack.VirtualElement) {
						try {
							VirtualStack.VirtualElement element = (VirtualStack.VirtualElement) data;
							result.append("-------------").append("\n");
							result.append(element.getComponentName()).append("\n");
						} catch (Exception t) {// NOSONAR
							// NOP
						}
					}
					data = data.getParent();
					// guard against a cyclic stack
					if (stackCounter++ > 64) {
						break;
					}
				}
				result.append("-------------------<end>----------------------").append("\n");
				fAgent.IAgent_getModuleFeedback().debug(kWilyHarvestingModule, result.toString());
			}
		}
	}

	/**
	 * After the base class aborts, the abort is logged, the stall point for the data's thread, or
	 * the current thread if none is set, is dropped, both stop flags are set on the collect status
	 * from data or else from the virtual stack, and invocation data down to the depth limit is put
	 * into emergency mode.
	 */
	public void abortTransaction(Throwable th, IStackElement data) {
		super.abortTransaction(th, data);
		logAbortTransaction(th, data);

		Runnable t = data.getMyThread();
		if (t == null) {
			t = Thread.currentThread();
		}
		StallFeatureBase.getStallPoints().removeWeak(t);
		TransactionCollectStatus tcs = data.getTransactionCollectionStatus();
		if (tcs == null) {
			tcs = VirtualStack.getTransactionCollectStatus();
		}
		if (tcs != null) {
			tcs.setStopTracingFlag(true);
			tcs.setStopCheckingFlag(true);
		}
		StackRecursionHelper.staticSafeRecurseAccessAll(data, kEmergencyCallbackInstance, sMaxTraceableStackDepth);
	}

	private void logAbortTransaction(Throwable th, IStackElement data) {
		logger.log(th, data);
	}

	/**
	 * Return true to tell the caller to take the drop action.
	 */
	public boolean notifyNewElement(ITransactionElementProvider provider, Object objectKey, int tracerIndex, IStackElement data,
			ITransactionElement parent) {
		// The creation watchdog alone decides the drop; provider, key, index, data and parent are
		// not consulted here.
		if (fChecker.checkAddedElement()) {
			return true;
		}
		if (fDebugMetricProperty.value) {
			try {
				ILongIntervalCounterDataAccumulator accumulator = getAgent().IAgent_getDataAccumulatorFactory()
						.safeGetLongIntervalCounterDataAccumulator("Agent Stats|Sustainability|Memory Model:Vetoed Elements");
				accumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
			} catch (ThreadDeath t) {
				throw t;
			} catch (Throwable t) {
			}
		}
		return false;
	}

	/**
	 * Runs in two phases: the walk that counts nodes and lifts touch times runs on the calling
	 * heartbeat thread, then the growth test and the aging walk are queued on the transaction
	 * structure queue. The new counters are returned at once and become the next baseline whether
	 * or not aging ran.
	 */
	private long[] ageTransactionStructureAndReturnCount(final long nowInMillis, final long[] previousNumberOfElements) {
		final long[] newCounters = prepareTransactionStructureForAgingAndReturnCount();

		fAgeAllQueue.IExecutionQueue_addExecutableItem(new IExecutableItem() {

			public boolean IExecutableItem_shouldStillExecute() {
				return true;
			}

			public void IExecutableItem_executionAborted() {

			}

			public void IExecutableItem_execute() {
				boolean isDebugEnabled = fAgent.IAgent_getModuleFeedback().isDebugEnabled(kWilyHarvestingModule);

				// Growth of counters[0] in percent over the previous run, 100 when the previous
				// count is 0. From 2000 to 2150 nodes gives 7.5, above the default 5, so aging
				// runs; from 2000 to 2050 gives 2.5, which ages only above the absolute level or
				// when that level is 0.
				double percentageIncrease = previousNumberOfElements[0] == 0 ? 100 : 100 * ((((double) newCounters[0] - (double) previousNumberOfElements[0])) / ((double) previousNumberOfElements[0]));

				if (percentageIncrease > fPercentageAttentionLevel || newCounters[0] > fAbsoluteAttentionLevel || fAbsoluteAttentionLevel == 0) {
					if (isDebugEnabled) {
						fAgent.IAgent_getModuleFeedback().debug(kWilyHarvestingModule, "Executing aging");
						fAgent.IAgent_getModuleFeedback().debug(kWilyHarvestingModule, "percentageIncrease = " + percentageIncrease);
						fAgent.IAgent_getModuleFeedback().debug(kWilyHarvestingModule, "Elements = " + newCounters[0]);
						fAgent.IAgent_getModuleFeedback().debug(kWilyHarvestingModule, "fAbsoluteAttentionLevel = " + fAbsoluteAttentionLevel);
						fAgent.IAgent_getModuleFeedback().debug(kWilyHarvestingModule, "fPercentageAttentionLevel = " + fPercentageAttentionLevel);
						fAgent.IAgent_getModuleFeedback().debug(kWilyHarvestingModule,
								"percentageIncrease > fPercentageAttentionLevel " + (percentageIncrease > fPercentageAttentionLevel));
						fAgent.IAgent_getModuleFeedback().debug(kWilyHarvestingModule,
								"elements >  fAbsoluteAttentionLevel " + (newCounters[0] > fAbsoluteAttentionLevel));
						fAgent.IAgent_getModuleFeedback().debug(kWilyHarvestingModule, "fAbsoluteAttentionLevel == 0 " + (fAbsoluteAttentionLevel == 0));
					}
					try {
						// The watchdog admits one aging run at a time, and the finally hands the
						// slot back.
						if (!fChecker.setIsExecutingAging(this)) {
							if (isDebugEnabled) {
								fAgent.IAgent_getModuleFeedback().debug(kWilyHarvestingModule,
										"Executing aging not performed because " + fChecker.fStartedAging.get() + " is already aging");
							}
						} else {

							ITransactionElement root = getRoot();

							// The editor gets the current time, the aging time and the double
							// buffer constant to judge each child.
							VerifyAgingChildrenEditor editor = new VerifyAgingChildrenEditor(fAgent.IAgent_getModuleFeedback(), nowInMillis, fAgingTime,
									kDoubleBufferConstant);
							if (executeAging(root, editor)) {
								if (isDebugEnabled) {
									fAgent.IAgent_getModuleFeedback().debug(kWilyHarvestingModule, "Executing aging failed, aging all");
								}
							}
						}
					} finally {
						fChecker.unsetIsExecutingAging(this);
					}
					if (isDebugEnabled) {
						fAgent.IAgent_getModuleFeedback().debug(kWilyHarvestingModule, "End Executing aging");
					}

				}

			}

		});
		return newCounters;
	}

	/**
	 * Walks the tree depth first from the root with an explicit stack, offering each editable
	 * element's children to editor. Children it removes are counted, children it keeps are pushed
	 * for a later visit, so a removed subtree is never entered. The walk stops once
	 * fAgingDurationMax ms have passed; repository bookkeeping is cleaned afterwards, and true
	 * means the time cap cut the walk short.
	 */
	boolean executeAging(ITransactionElement root, final IChildEditor editor) {
		boolean isAgingDebugActive = fDebugMetricProperty.value;
		long start = 0;
		if (isAgingDebugActive) {
			start = System.currentTimeMillis();
		}
		final IModuleFeedbackChannel feedback = getAgent().IAgent_getModuleFeedback();
		final boolean isTraceEnabled = feedback.isTraceEnabled(kWilyHarvestingModule);
		final boolean isDebugEnabled = feedback.isDebugEnabled(kWilyHarvestingModule);
		final long startTime = System.currentTimeMillis();
		final Stack target = new Stack();
		final int[] countRemoved = new int[1];
		final int[] countExecuted = new int[1];
		final boolean[] forceExit = new boolean[1];
		forceExit[0] = false;
		// Wrapper that counts removals, queues kept editable children and raises forceExit once
		// the time cap is passed, even in the middle of one element's children.
		IChildEditor localEditor = new IChildEditor() {
			public boolean removeElement(ITransactionElement element, Object objectKey) {
				boolean result = editor.removeElement(element, objectKey);
				if (result) {
					countRemoved[0]++;
				} else {
					if (element instanceof IEditableTransactionElement) {
						target.push(element);
					}
				}
				long elapsed = System.currentTimeMillis() - startTime;
				if (elapsed > fAgingDurationMax) {
					if (isDebugEnabled) {
						feedback.debug(kWilyHarvestingModule, "The aging process started at " + new Date(startTime) + " took more than " + fAgingDurationMax
								+ " ms.");
					}
					forceExit[0] = true;
				}
				return result;
			}

			public void onPostRemove(ITransactionElement element) {
				editor.onPostRemove(element);
			}
		};
		target.push(getRoot());
		while (!target.isEmpty() && !forceExit[0]) {
			ITransactionElement cursor = (ITransactionElement) target.pop();
			// A SetElement is unwrapped so its inner element is edited.
			if (cursor instanceof SetElement) {
				cursor = ((SetElement) cursor).element;
			}
			IEditableTransactionElement element = null;
			if (cursor instanceof IEditableTransactionElement) {
				element = (IEditableTransactionElement) cursor;
			}
			if (element != null) {
				element.offerChildrenForEdit(localEditor);
				countExecuted[0]++;
			}
			long elapsed = System.currentTimeMillis() - startTime;
			if (elapsed > fAgingDurationMax) {
				forceExit[0] = true;
			}
			if (forceExit[0]) {
				if (isDebugEnabled) {
					feedback.debug(kWilyHarvestingModule, "The aging process started at " + new Date(startTime) + " took more than " + fAgingDurationMax
							+ " ms. Ending it now. Elements left in the stack" + target.size() + "; processed elements: " + countExecuted[0]);
				}
			}
		}
		if (isTraceEnabled) {
			feedback.trace(kWilyHarvestingModule, "aged out " + countRemoved[0] + " subtrees");
		}

		long start2 = System.currentTimeMillis();
		int removedGlobalGatherers = 0;
		int removedGlobalGathererElements = 0;
		// Cleaning up globalGatherers and globalGatherersElements
		// Need to clean up the globalGatherers that map to no objects
		// in globalGatherersElements
		int consideredGlobalGatherersElement = 0;
		int consideredGlobalGatherersElementThatAreEmpty = 0;
		// A referrer set with no live reference marks its repository for removal from
		// globalGatherers. Emptiness is checked again right before each removal, since referrers
		// can be added meanwhile, and the set itself is removed last under the same test.
		for (Iterator i = globalGatherersElements.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			Collection map = (Collection) e.getValue();
			int countNotNull = isCleanOrNullWeakReferenceCollection(map);
			consideredGlobalGatherersElement += map.size();
			consideredGlobalGatherersElementThatAreEmpty += (map.size() - countNotNull);
			if (countNotNull == 0) {
				// Find any key in globalGatherers with this value and remove
				// it if its referrer set is still empty
				IRepository rep = (IRepository) e.getKey();
				// globalGatherers is keyed by metric array, so the entry is found by scanning for
				// the repository by identity.
				for (Iterator j = globalGatherers.entrySet().iterator(); j.hasNext();) {
					Map.Entry ej = (Map.Entry) j.next();
					if (ej.getValue() == rep) {
						Collection gatherers = (Collection) globalGatherersElements.get(rep);
						if (gatherers != null && isCleanOrNullWeakReferenceCollection(gatherers) == 0) {
							j.remove();
							if (isTraceEnabled) {
								feedback.trace(kWilyHarvestingModule, "Repository " + rep + " is aging out");
							}
							removedGlobalGatherers++;
						}
					}
				}
				// Remove the entry from globalGatherersElements if the set
				// is still empty...
				Collection gatherers = (Collection) globalGatherersElements.get(rep);
				if (gatherers != null && isCleanOrNullWeakReferenceCollection(gatherers) == 0) {
					i.remove();
					removedGlobalGathererElements++;
				}
			}
		}
		if (isAgingDebugActive) {
			logGathererStructureSize(consideredGlobalGatherersElement);
			logGathererStructureNullSize(consideredGlobalGatherersElementThatAreEmpty);
			logGathererSize(globalGatherers.size());
			logGathererRemoved(removedGlobalGatherers);
			logGathererElementsRemoved(removedGlobalGathererElements);
		}
		if (isTraceEnabled) {
			feedback.trace(kWilyHarvestingModule, "consideredGlobalGatherersElement: " + consideredGlobalGatherersElement
					+ ";  consideredGlobalGatherersElementThatAreEmpty:  " + consideredGlobalGatherersElementThatAreEmpty + "; removedGlobalGatherers: "
					+ removedGlobalGatherers + "; remaining global gatherers = " + globalGatherers.size());
		}

		long end = System.currentTimeMillis();
		long time = (end - start);
		long time2 = (end - start2);
		if (isAgingDebugActive) {
			logTimeToAgeInGlobal(time2);
			logTimeToAge((int) time);
			logNodesAged(countRemoved[0]);
		}
		return forceExit[0];
	}

	/**
	 * Returns the number of live references and, when any are cleared, removes every cleared one
	 * through the shared null-reference list. Three references with one cleared give 2 and leave
	 * two entries; an empty collection gives 0 without iterating.
	 */
	private int isCleanOrNullWeakReferenceCollection(Collection collection) {
		if ((collection.size()) == 0) {
			return 0;
		}
		Iterator i = collection.iterator();
		int result = 0;
		boolean hasNulls = false;
		if (i.hasNext()) {
			while (i.hasNext()) {
				WeakReference wr = (WeakReference) i.next();
				if (wr.get() != null) {
					result++;
				} else {
					hasNulls = true;
				}
			}
		}
		if (hasNulls) {
			Collection toBeUsed = (Collection) kListUsedToRemoveNullWeakReferences.get();
			if (toBeUsed != null)
				collection.removeAll(toBeUsed);
		}
		return result;
	}

	// Post-order walk that counts the nodes and propagates the latest touch
	// time of each node up to its parent.
	protected void updateAllPaths(ITransactionElement cursor, long[] counters) {
		// counters[0] receives the node count and counters[1] the mean last-touched time of the
		// nodes that have a usable time stamp.
		Stack stack = new Stack();
		stack.push(cursor);
		long nowTimeStamp = System.currentTimeMillis();
		long sumOfTimeStamps = 0;
		long countOfTimeStamps = 0;
		ITransactionElement pivot = cursor;
		ITransactionElement next = cursor;
		while (!stack.isEmpty()) {
			next = (ITransactionElement) stack.peek();
			// A node is processed when it has no children or when the node just processed is one
			// of its children: its children were pushed together above it, so reaching it again
			// means all are done. Otherwise its children are pushed and it waits.
			boolean processNow = true;
			Iterator children = next.iterateChildren();
			if (children != null && children.hasNext()) {
				processNow = false;
				while (children.hasNext()) {
					ITransactionElement child = (ITransactionElement) children.next();
					if (child == pivot) {
						processNow = true;
						break;
					}
				}
				if (!processNow) {
					children = next.iterateChildren();
					while (children.hasNext()) {
						stack.push(children.next());
					}
				}
			}
			if (!processNow) {
				continue;
			} else {
				counters[0]++;
				long timeStamp = next.lastTouched();
				// Time stamps of 0 or of the long extremes are neither summed nor propagated.
				if (timeStamp == 0 || timeStamp == Long.MAX_VALUE || timeStamp == Long.MIN_VALUE) {
					// do not record wrong timestamps
				} else {
					sumOfTimeStamps = sumOfTimeStamps + (nowTimeStamp - timeStamp);
					countOfTimeStamps++;

					ITransactionElement parent = next.getParent();
					if (parent == null) {
						// the root: nothing to propagate to
					} else {
						// Children finish before their parent, so by the time the parent is
						// processed its touch time is the latest of its whole subtree.
						long maxBetweenNextAndParent = Math.max(timeStamp, parent.lastTouched());
						parent.touch(maxBetweenNextAndParent);
					}
				}
				stack.pop();
				pivot = next;
			}
		}
		// now minus the average age is the average time stamp; now 100000 with ages 1000 and 3000
		// gives 98000.
		counters[1] = (nowTimeStamp - (sumOfTimeStamps / countOfTimeStamps));
	}

	/**
	 * Wraps updateAllPaths with timing; with debug metrics on it records the preparation time and
	 * the node count. counters[2] stays 0.
	 */
	long[] prepareTransactionStructureForAgingAndReturnCount() {
		long start = 0;
		if (fDebugMetricProperty.value) {
			start = System.currentTimeMillis();
		}
		long[] counters = new long[3];
		updateAllPaths(getRoot(), counters);
		if (fDebugMetricProperty.value) {
			long end = System.currentTimeMillis();
			long time = (end - start);
			logTimeToPrepareAging(time);
			logDataStructureSize((int) counters[0]);
		}
		return counters;
	}

	/**
	 * Counts every element popped, root included, with a SetElement counted once as its inner
	 * element. The read editor comes from target itself, and the walk relies on it putting offered
	 * children back onto target.
	 */
	private int countElements(AChildReadEditorStack target) {
		int numberOfAliveElement = 0;
		target.clear();
		IChildRead read = target.getEditor();
		target.push(getRoot());
		while (!target.isEmpty()) {
			numberOfAliveElement++;
			ITransactionElement cursor = (ITransactionElement) target.pop();
			if (cursor instanceof SetElement) {
				cursor = ((SetElement) cursor).element;
			}
			if (cursor.hasChildren()) {
				IEditableTransactionElement element = null;
				if (cursor instanceof IEditableTransactionElement) {
					element = (IEditableTransactionElement) cursor;
				}
				if (element != null) {
					element.offerChildrenForRead(read);
				}
			}
		}
		if (fDebugMetricProperty.value) {
			logDataStructureCount(numberOfAliveElement);
		}
		if (getAgent().IAgent_getModuleFeedback().isDebugEnabled(kWilyHarvestingModule)) {
			getAgent().IAgent_getModuleFeedback().debug(kWilyHarvestingModule, "Transaction structure count = " + numberOfAliveElement);
		}
		return numberOfAliveElement;
	}

	/**
	 * This method returns the number of transaction structure nodes
	 */
	public static final int countElements() {
		// A fresh stack keeps this call apart from the memory-model behavior's reused stack.
		return getInstance().countElements(new AChildReadEditorStack());
	}

	/**
	 * Drops the agent, watchdog, key cache, tracker and both repository maps, empties the app map
	 * fetching handle without killing its behavior, and calls the clear method declared on the
	 * root's superclass through reflection; it throws if that method does not exist.
	 */
	private void clear() throws Exception {
		fAgent = null;
		fChecker = null;
		fKeyCacheMap = null;
		fTracker = null;
		globalGatherers.clear();
		globalGatherersElements.clear();
		appMapFetchingBehavior.getAndSet(null);

		Method clear = getRoot().getClass().getSuperclass().getDeclaredMethod("clear");
		clear.setAccessible(true);
		clear.invoke(getRoot());
	}

	/**
	 * <p>
	 * Creates the behavior that sends a command to fetch the AppMap time and
	 * restarts aging appmap.
	 */
	private void restartAppMapFetchingBehavior() {
		// Kills the previous fetcher first; the new behavior's name starts with the current time
		// in ms. Nothing is registered without an agent or a heartbeat.
		WaitAndExecuteBehavior currentBehavior = (WaitAndExecuteBehavior) appMapFetchingBehavior.getAndSet(null);
		if (currentBehavior != null) {
			currentBehavior.kill();
		}
		IAgent agent = getAgent();
		if (agent != null) {
			IntervalHeartbeat ih = agent.IAgent_getCommonHeartbeat();
			if (ih != null) {
				WaitAndExecuteBehavior fetchAppMapGranularityFromServer = new FetchGranularityFromEmBehavior(ih, 1000, System.currentTimeMillis()
						+ "Fetch App Map Granularity for Wily Transaction Structure");
				if (!appMapFetchingBehavior.compareAndSet(null, fetchAppMapGranularityFromServer)) {
					fetchAppMapGranularityFromServer.kill();
				}
			}
		}

	}

	/**
	 * Creates the behavior that ages the transaction structure and restarts it
	 */
	private void restartAging() {
		// The aging behavior runs every fCleanerInterval ms, fixed at registration, which is why
		// the check period property calls this again.
		IRegisteredBehavior currentBehavior = (IRegisteredBehavior) agingHandle.getAndSet(null);
		if (currentBehavior != null) {
			currentBehavior.close();
		}
		IRegisteredBehavior agingBehavior = fAgent.IAgent_getCommonHeartbeat().addBehavior(
				new AgingTransactionStructureNodesBehavior(),
				"Aging Transaction Structure Behavior",
				Boolean.TRUE.booleanValue(),
				fCleanerInterval,
				Boolean.FALSE.booleanValue());
		if (!agingHandle.compareAndSet(null, agingBehavior)) {
			agingBehavior.close();
		}
	}

	/**
	 * Creates the behavior that advances the appmap aging counter and restarts
	 * it.
	 */
	private void restartAppMapAging(long appMapAging) {
		// Each tick advances the app map aging counter; the period is half of appMapAging, so
		// 15000 ms gives 7500 ms.
		IRegisteredBehavior currentBehavior = (IRegisteredBehavior) agingTransactionStructureHandle.getAndSet(null);
		if (currentBehavior != null) {
			currentBehavior.close();
		}
		IRegisteredBehavior agingBehavior = fAgent.IAgent_getCommonHeartbeat().addBehavior(new ITimestampedRunnable() {
			public void ITimestampedRunnable_execute(long nowInMillis) {
				getAgent().IAgent_getModuleFeedback().debug(kWilyHarvestingModule, "Advancing AppMap aging counter.");
				advanceAppMapAgingCounter();
			}
		}, "AppMap Aging Transaction Structure Behavior", Boolean.TRUE.booleanValue(), appMapAging / kDoubleBufferConstant, Boolean.FALSE.booleanValue());
		if (!agingTransactionStructureHandle.compareAndSet(null, agingBehavior)) {
			agingBehavior.close();
		}
	}

	/**
	 * Creates the behavior that counts the current transaction structure size
	 * and restarts it.
	 */
	private void restartMemoryModel() {
		// A non-positive interval leaves the memory model off.
		IRegisteredBehavior currentBehavior = (IRegisteredBehavior) memoryModelHandle.getAndSet(null);
		if (currentBehavior != null) {
			currentBehavior.close();
		}
		if (fMemoryModelInterval > 0) {
			IRegisteredBehavior memoryModelBehavior = fAgent.IAgent_getCommonHeartbeat().addBehavior(
					new CountTransactionStructureElementsBehavior(),
					"Memory Model Behavior",
					Boolean.TRUE.booleanValue(),
					fMemoryModelInterval,
					Boolean.FALSE.booleanValue());
			if (!memoryModelHandle.compareAndSet(null, memoryModelBehavior)) {
				memoryModelBehavior.close();
			}
		}
	}

	/**
	 * Registers the health status behavior, every 7000 ms, only while its property is true;
	 * turning the property off just closes the old one.
	 */
	private void restartConcurrentMapHealthStatus() {
		IRegisteredBehavior currentBehavior = (IRegisteredBehavior) concurrentMapHealthStatusFetchBehavior.getAndSet(null);
		if (currentBehavior != null) {
			currentBehavior.close();
		}

		if (fConcurrentMapHealthStatusCheck) {
			IRegisteredBehavior memoryModelBehavior = fAgent.IAgent_getCommonHeartbeat().addBehavior(
					new FetchConcurrentMapHealthStatusBehavior(),
					"Concurrent Map fetch health status Behavior",
					Boolean.TRUE.booleanValue(),
					kConcurrentMapHeathStatusInterval,
					Boolean.FALSE.booleanValue());
			if (!concurrentMapHealthStatusFetchBehavior.compareAndSet(null, memoryModelBehavior)) {
				memoryModelBehavior.close();
			}
		}
	}

	/**
	 * Creates the behavior that cleans the concurrent harvest structures and
	 * restarts it.
	 */
	private void restartCleanup() {
		// Runs on the configuration heartbeat every 120000 ms; the body does nothing while
		// fShouldCleanup is false, and any error other than ThreadDeath is swallowed.
		IRegisteredBehavior currentBehavior = (IRegisteredBehavior) cleanupHandle.getAndSet(null);
		if (currentBehavior != null) {
			currentBehavior.close();
		}
		IRegisteredBehavior memoryModelBehavior = fAgent.IAgent_getConfigHeartbeat().addBehavior(new ITimestampedRunnable() {
			public void ITimestampedRunnable_execute(long nowInMillis) {
				try {
					getAgent().IAgent_getModuleFeedback().trace(kWilyHarvestingModule, "Cleaning the concurrent harvest structures");
					cleanupConcurrentHarvestStructures();
				} catch (ThreadDeath t) {
					throw t;
				} catch (Throwable t) {
				}
			}
		}, "Cleanup new data structures Behavior", Boolean.TRUE.booleanValue(), kCleanupInterval, Boolean.FALSE.booleanValue());
		if (!cleanupHandle.compareAndSet(null, memoryModelBehavior)) {
			memoryModelBehavior.close();
		}
	}

	/**
	 * Queues removal of the subtree that starts at the data's start transaction element;
	 * RemoveSubtreeEditor is offered the root's children with that element as its target.
	 */
	public void ageImmediately(InvocationData data) {
		fAgeAllQueue.IExecutionQueue_addExecutableItem(new IExecutableItem() {

			public boolean IExecutableItem_shouldStillExecute() {
				return true;
			}

			public void IExecutableItem_executionAborted() {

			}

			public void IExecutableItem_execute() {

				if (fAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
					fAgent.IAgent_getModuleFeedback().debug("Executing aging from invocation data immediately");
				}

				((IEditableTransactionElement) getRoot()).offerChildrenForEdit(new RemoveSubtreeEditor(getAgent().IAgent_getModuleFeedback(), data
						.getStartTransactionElement()));

				if (fAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
					fAgent.IAgent_getModuleFeedback().debug("End executing aging from invocation data immediately");
				}

			}

		});
	}

	/**
	 * Same removal as above, for an element the caller already holds.
	 */
	public void ageImmediately(final ITransactionElement element) {
		fAgeAllQueue.IExecutionQueue_addExecutableItem(new IExecutableItem() {

			public boolean IExecutableItem_shouldStillExecute() {
				return true;
			}

			public void IExecutableItem_executionAborted() {

			}

			public void IExecutableItem_execute() {

				if (fAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
					fAgent.IAgent_getModuleFeedback().debug("Executing aging from invocation data immediately");
				}

				((IEditableTransactionElement) getRoot()).offerChildrenForEdit(new RemoveSubtreeEditor(getAgent().IAgent_getModuleFeedback(), element));
				if (fAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
					fAgent.IAgent_getModuleFeedback().debug("End executing aging from invocation data immediately");
				}

			}

		});
	}

	/**
	 * Queues removal of every child of the root. For each removed child, onPostRemove walks its
	 * subtree depth first, notifying each element of its removal and clearing its children so no
	 * links remain. With debug metrics on it records one emergency aging data point.
	 */
	public void ageAllImmediately() {
		fAgeAllQueue.IExecutionQueue_addExecutableItem(new IExecutableItem() {

			public boolean IExecutableItem_shouldStillExecute() {
				return true;
			}

			public void IExecutableItem_executionAborted() {

			}

			public void IExecutableItem_execute() {
				long start = 0;
				if (fDebugMetricProperty.value)
					start = System.currentTimeMillis();
				fAgent.IAgent_getModuleFeedback().debug("Executing aging all immediately");
				((IEditableTransactionElement) getRoot()).offerChildrenForEdit(new IChildEditor() {

					public boolean removeElement(ITransactionElement element, Object objectKey) {
						return true;
					}

					public void onPostRemove(ITransactionElement element) {
						AChildReadEditorStack stack = new AChildReadEditorStack();
						stack.push(element);
						IChildRead read = stack.getEditor();
						while (!stack.isEmpty()) {
							ITransactionElement e = (ITransactionElement) stack.pop();
							if (e != null) {
								e.notifyRemoved();
								if (e instanceof IEditableTransactionElement) {
									IEditableTransactionElement ee = (IEditableTransactionElement) e;
									ee.offerChildrenForRead(read);
									ee.clearAllChildren();
								}
							}
						}
					}

				});
				fAgent.IAgent_getModuleFeedback().debug("End executing aging all immediately");
				if (fDebugMetricProperty.value) {
					long end = System.currentTimeMillis();
					int time = (int) (end - start);
					logEmergencyAging(time);
				}
			}
		});
	}

	/**
	 * Runs on the agent's shared async queue, not the transaction structure queue, through
	 * executeAging with an editor for one business transaction id, so it is bounded by the aging
	 * time cap.
	 */
	public void ageBizTrxDataImmediately(final long bizId) {
		getAgent().IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(new IExecutableItem() {

			final IChildEditor bizTrxEditor;
			{
				bizTrxEditor = new BizTCChildrenEditor(fAgent.IAgent_getModuleFeedback(), bizId);
			}

			public boolean IExecutableItem_shouldStillExecute() {
				return true;
			}

			public void IExecutableItem_executionAborted() {
			}

			public void IExecutableItem_execute() {
				ITransactionElement root = getRoot();
				executeAging(root, bizTrxEditor);
			}

		});
	}

	/**
	 * Same as the business transaction case, with an editor built for one agent feature indicant.
	 */
	public void ageFeatureDataImmediately(final int agentFeatureIndicant) {
		getAgent().IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(new IExecutableItem() {

			final IChildEditor featureEditor = new FeatureConfigAgingChildrenEditor(fAgent.IAgent_getModuleFeedback(), agentFeatureIndicant);

			public boolean IExecutableItem_shouldStillExecute() {
				return true;
			}

			public void IExecutableItem_executionAborted() {
			}

			public void IExecutableItem_execute() {
				ITransactionElement root = getRoot();
				executeAging(root, featureEditor);
			}

		});
	}

	private void cleanupConcurrentHarvestStructures() {
		if (fShouldCleanup) {
			aggharvester.doCleanup(fAgent);
		}
	}

	/**
	 * Depth is one more than the parent's, 1 for a null parent. With the default limit of 4096, a
	 * parent at depth 4096 gives 4097 and throws TransactionTransitionException, which ends
	 * recording for that transaction.
	 */
	public static short getDepth(ITransactionElement parent) {
		short parentDepth = (parent == null) ? 0 : parent.getDepth();
		short result = (short) (parentDepth + 1);
		if (result > sMaxTraceableStackDepth) {
			throw new TransactionTransitionException("Max depth of traceable stack reached (" + sMaxTraceableStackDepth
					+ "). The agent will not record further information on this transaction. Consider reviewing the level of intrumentation");
		}
		return result;
	}

	public IExecutionQueue getTransactionStructureQueue() {
		return fAgeAllQueue;
	}

	/**
	 * Returns the threshold of the first metric, in array order, whose URL and type key is in map,
	 * or null when none matches.
	 */
	public static AgentMetricThresholdTrigger findArtMetricInArrayForThresholdTrigger(AgentMetric[] metricSet,
			Map<AgentMetric.AgentMetricKey, AgentMetricThresholdTrigger> map, IModuleFeedbackChannel feedback, Module module) {
		for (int i = 0; i < metricSet.length; i++) {
			AgentMetric candidateMetric = metricSet[i];

			AgentMetric.AgentMetricKey key = new AgentMetric.AgentMetricKey(candidateMetric.getAttributeURL(), candidateMetric.getAttributeType());
			AgentMetricThresholdTrigger threshold = (AgentMetricThresholdTrigger) map.get(key);
			if (feedback != null)
				feedback.trace(module, "Auto trace threshold: searching for " + key.toString());
			if (threshold != null) {
				if (feedback != null)
					feedback.trace(module, "Auto trace threshold: setting " + key.toString() + " to " + threshold.getElapsedTimeThreshold());
				return threshold;
			}
		}
		return null;
	}

	/**
	 * Applies thresholds in two passes: each blame element in the tree picks its own entry from
	 * map, then for every shared repository whose metrics match a threshold, each live referrer
	 * gets that threshold's elapsed time. Cleared references give null and fail the instanceof
	 * test. Returns true if anything changed; feedback is nulled unless tracing is on, which skips
	 * the trace calls in findArtMetricInArrayForThresholdTrigger.
	 */
	public boolean setElapsedTimeAutoTracingThresholds(AgentMetricThresholdTrigger[] aThresholds) {
		IModuleFeedbackChannel feedback = fAgent.IAgent_getModuleFeedback();
		Module module = new Module("IntelligentInstrumentationService");

		if (!feedback.isTraceEnabled(module))
			feedback = null;

		HashMap<AgentMetric.AgentMetricKey, AgentMetricThresholdTrigger> map = getThresholdMap(aThresholds);
		Stack stack = new Stack();
		stack.push(getRoot());

		boolean result = false;

		while (!stack.isEmpty()) {
			ITransactionElement pivot = (ITransactionElement) stack.pop();
			if (pivot instanceof SetElement)
				pivot = ((SetElement) pivot).element;
			if (pivot instanceof BlameTransactionElement) {
				BlameTransactionElement element = (BlameTransactionElement) pivot;
				boolean res = element.setElapsedTimeAutoTraceThreshold(map, feedback, module);
				result = result || res;
			}
			Iterator children = pivot.iterateChildren();
			if (children != null && children.hasNext()) {
				while (children.hasNext()) {
					stack.push(children.next());
				}
			}
		}
		for (Iterator it = iterateOverGlobalGatherer(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			AAgentMetricArray metricArray = (AAgentMetricArray) e.getKey();
			AgentMetric[] metricSet = (AgentMetric[]) metricArray.getMetrics();
			AgentMetricThresholdTrigger threshold = findArtMetricInArrayForThresholdTrigger(metricSet, map, feedback, module);
			if (threshold != null) {
				IRepository rep = (IRepository) e.getValue();
				CopyOnWriteArraySet elements = (CopyOnWriteArraySet) globalGatherersElements.get(rep);
				if (elements != null) {
					for (Iterator it2 = elements.iterator(); it2.hasNext();) {
						ITransactionElement element = (ITransactionElement) ((TransitiveWeakReference) it2.next()).get();
						if (element instanceof BlameTransactionElement) {
							((BlameTransactionElement) element).setElapsedTimeAutoTraceThreshold(threshold.getElapsedTimeThreshold());
							result = true;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Mirror of the setter: both passes clear the thresholds that match instead of setting them.
	 */
	public boolean clearElapsedTimeAutoTracingThresholds(AgentMetricThresholdTrigger[] aThresholds) {
		IModuleFeedbackChannel feedback = fAgent.IAgent_getModuleFeedback();
		Module module = new Module("IntelligentInstrumentationService");

		if (!feedback.isTraceEnabled(module))
			feedback = null;

		HashMap<AgentMetric.AgentMetricKey, AgentMetricThresholdTrigger> map = getThresholdMap(aThresholds);
		Stack stack = new Stack();
		stack.push(getRoot());

		boolean result = false;
		while (!stack.isEmpty()) {
			ITransactionElement pivot = (ITransactionElement) stack.pop();
			if (pivot instanceof SetElement)
				pivot = ((SetElement) pivot).element;
			if (pivot instanceof BlameTransactionElement) {
				BlameTransactionElement element = (BlameTransactionElement) pivot;
				boolean res = element.clearElapsedTimeAutoTraceThreshold(map, feedback, module);
				result = result || res;
			}
			Iterator children = pivot.iterateChildren();
			if (children != null && children.hasNext()) {
				while (children.hasNext()) {
					stack.push(children.next());
				}
			}
		}
		for (Iterator it = iterateOverGlobalGatherer(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			AAgentMetricArray metricArray = (AAgentMetricArray) e.getKey();
			AgentMetric[] metricSet = (AgentMetric[]) metricArray.getMetrics();
			AgentMetricThresholdTrigger threshold = findArtMetricInArrayForThresholdTrigger(metricSet, map, feedback, module);
			if (threshold != null) {
				IRepository rep = (IRepository) e.getValue();
				CopyOnWriteArraySet elements = (CopyOnWriteArraySet) globalGatherersElements.get(rep);
				if (elements != null) {
					for (Iterator it2 = elements.iterator(); it2.hasNext();) {
						ITransactionElement element = (ITransactionElement) ((TransitiveWeakReference) it2.next()).get();
						if (element instanceof BlameTransactionElement) {
							((BlameTransactionElement) element).clearElapsedTimeAutoTraceThreshold();
							result = true;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Clears every blame element reached in the tree; unlike the two methods above, referrers of
	 * shared repositories are not visited separately.
	 */
	public void clearAllElapsedTimeAutoTracingThresholds() {
		IModuleFeedbackChannel feedback = fAgent.IAgent_getModuleFeedback();
		Module module = new Module("IntelligentInstrumentationService");

		if (!feedback.isTraceEnabled(module))
			feedback = null;

		Stack stack = new Stack();
		stack.push(getRoot());
		while (!stack.isEmpty()) {
			ITransactionElement pivot = (ITransactionElement) stack.pop();
			if (pivot instanceof SetElement)
				pivot = ((SetElement) pivot).element;
			if (pivot instanceof BlameTransactionElement) {
				BlameTransactionElement element = (BlameTransactionElement) pivot;
				if (feedback != null)
					feedback.trace(module, "Auto trace threshold  : clearing " + pivot.toString());
				((BlameTransactionElement) element).clearElapsedTimeAutoTraceThreshold();
			}
			Iterator children = pivot.iterateChildren();
			if (children != null && children.hasNext()) {
				while (children.hasNext()) {
					stack.push(children.next());
				}
			}
		}
	}

	/**
	 * A later threshold with the same metric key replaces an earlier one.
	 */
	private HashMap<AgentMetric.AgentMetricKey, AgentMetricThresholdTrigger> getThresholdMap(AgentMetricThresholdTrigger[] aThresholds) {
		HashMap<AgentMetric.AgentMetricKey, AgentMetricThresholdTrigger> map = new HashMap<AgentMetric.AgentMetricKey, AgentMetricThresholdTrigger>();
		for (int i = 0; i < aThresholds.length; i++) {
			map.put(aThresholds[i].getMetricKey(), aThresholds[i]);
		}
		return map;
	}

	private long updateStartTime(long lastExecuted) {
		return 0;
	}

	/**
	 * @param totalNodesAged
	 *            current count of the nodes aged during the node ageing process
	 * 
	 */
	private void logNodesAged(int totalNodesAged) {
		if (fAgent != null) {
			try {
				IIntegerFluctuatingCounterDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory()
						.safeGetIntegerFluctuatingCounterDataAccumulator(kAgingTotalNodesAged);
				if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl))
					accumulator.IIntegerFluctuatingCounterDataAccumulator_add(totalNodesAged);
			} catch (ThreadDeath t) {
				throw t;
			} catch (Throwable t) {
			}
			try {
				IIntegerAggregatingDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(kAgingNodesAged);
				if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl))
					accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(totalNodesAged);
			} catch (ThreadDeath t) {
				throw t;
			} catch (Throwable t) {
			}
		}
	}

	private void logTimeToAge(int value) {
		if (fAgent != null) {
			try {
				IIntegerAggregatingDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(kAgingAgingTime);
				if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl))
					accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(value);
			} catch (ThreadDeath t) {
				throw t;
			} catch (Throwable t) {
			}
		}
	}

	private void logGathererStructureSize(int value) {
		if (fAgent != null) {
			try {
				IIntegerAggregatingDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(
						kAgingSizeInGlobal);
				if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl))
					accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(value);
			} catch (ThreadDeath t) {
				throw t;
			} catch (Throwable t) {
			}
		}
	}

	private void logGathererStructureNullSize(int value) {
		if (fAgent != null) {
			try {
				IIntegerAggregatingDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(
						kAgingNullInGlobal);
				if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl))
					accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(value);
			} catch (ThreadDeath t) {
				throw t;
			} catch (Throwable t) {
			}
		}
	}

	private void logGathererSize(int value) {
		if (fAgent != null) {
			try {
				IIntegerAggregatingDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(
						kAgingGathererSize);
				if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl))
					accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(value);
			} catch (ThreadDeath t) {
				throw t;
			} catch (Throwable t) {
			}
		}
	}

	private void logGathererRemoved(int value) {
		if (fAgent != null) {
			try {
				IIntegerAggregatingDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(
						kAgingGatherersRemoved);
				if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl))
					accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(value);
			} catch (ThreadDeath t) {
				throw t;
			} catch (Throwable t) {
			}
		}
	}

	private void logGathererElementsRemoved(int value) {
		if (fAgent != null) {
			try {
				IIntegerAggregatingDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(
						kAgingGatherersElementsRemoved);
				if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl))
					accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(value);
			} catch (ThreadDeath t) {
				throw t;
			} catch (Throwable t) {
			}
		}
	}

	private void logTimeToAgeInGlobal(long value) {
		if (fAgent != null) {
			try {
				ILongIntervalCounterDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(
						kAgingAgingTimeInGlobal);
				if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl))
					accumulator.ILongAggregatingDataAccumulator_recordDataPoint(value);
			} catch (ThreadDeath t) {
				throw t;
			} catch (Throwable t) {
			}
		}
	}

	private void logTimeToPrepareAging(long value) {
		if (fAgent != null) {
			try {
				ILongIntervalCounterDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(
						kAgingPrepareAgingTime);
				if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl))
					accumulator.ILongAggregatingDataAccumulator_recordDataPoint(value);
			} catch (ThreadDeath t) {
				throw t;
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * The value passed in is ignored; each call records 1, so the metric counts emergency agings.
	 */
	private void logEmergencyAging(long value) {
		if (fAgent != null) {
			try {
				IIntegerAggregatingDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(kAgingEmergencyAging);
				if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl))
					accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(1);
			} catch (ThreadDeath t) {
				throw t;
			} catch (Throwable t) {
			}
		}
	}

	private void logDataStructureSize(int value) {
		if (fAgent != null) {
			try {
				IIntegerAggregatingDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(
						kAgingSizeBeforeAging);
				if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl))
					accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(value);
			} catch (ThreadDeath t) {
				throw t;
			} catch (Throwable t) {
			}
		}
	}

	private void logDataStructureCount(int value) {
		if (fAgent != null) {
			try {
				IIntegerAggregatingDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(
						kAgingSizeAtCount);
				if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl))
					accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(value);
			} catch (ThreadDeath t) {
				throw t;
			} catch (Throwable t) {
			}
		}
	}

}

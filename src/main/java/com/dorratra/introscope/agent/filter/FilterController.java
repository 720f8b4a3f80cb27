/*
 * Keeps the agent's transaction trace filters in static shared state and decides, for each
 * transaction, whether a trace should be collected or propagated. Transient filters are added and
 * removed at runtime in a concurrent map keyed by fail-fast filters, with each filter's encoding
 * as the value. These filters, together with permanent filters fetched from the trace controller,
 * are mirrored into a copy-on-write set of entries. prepareFiltersForTransaction refreshes the
 * permanent filters and copies that set into a TransactionCollectStatus as pending filters.
 * optimisticFilterExecute then runs head conditions, finalFiltersExecute runs deferred ones, and
 * the pessimistic methods run tail conditions against collected parameters or root component data.
 * Presence flags are recomputed after every add or remove so callers can skip work, and init
 * registers hot configuration properties that set the clamps and switches.
 */
package com.dorratra.introscope.agent.filter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.WrappedInvocationData;
import com.dorratra.introscope.agent.trace.cas.ITransactionCache;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.transactiontrace.FirstNPerIntervalSamplingFilter;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.agent.transactiontrace.URLSamplingTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.AFailFastTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.AFilterListTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.AndTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.IFailFastTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.IStatefulTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.ITailParameterTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.OrTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.adt.SimpleEntry;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Main interface class for handling Transaction Trace Filters.
 */
public class FilterController {

  /**
   * Transient filters only: each key is an IFailFastTransactionTraceFilter (a wrapper when the
   * added filter was not fail-fast), and each value is the Long encoding from FilterEncodeHelper.
   */
  private static final ConcurrentHashMap fFilters = new ConcurrentHashMap();
  /**
   * Map entries for transient and permanent filters, handed to each status as its pending filters;
   * being copy-on-write, iterations see a snapshot while filters are added or removed.
   */
  private static final CopyOnWriteArraySet fFilterArray = new CopyOnWriteArraySet();
  /**
   * The presence flags describe fFilters only, are rewritten after each add or remove, and are
   * read on transaction paths without locking.
   */
  private static volatile boolean sDynamicFilterPresence = false;
  private static volatile boolean sTailFilterPresence = false;
  private static volatile boolean sErrorFilterPresence = false;
  private static volatile boolean sTransientHeadFilterPresence = false;
  /**
   * The clamps and the propagate switch are written only by the configuration properties
   * registered in defineConfigurationProperties.
   */
  private static volatile int fComponentCountClamp;
  private static volatile int fHeadFilterClamp;
  private static volatile boolean fTailFilterPropagate;
  private static volatile boolean fSustainabilityMetricEnabled = false;
  /**
   * Last controller update marker whose permanent filters were fetched; 0 means none fetched yet.
   */
  private static volatile long lastFetchedPermanentFilters = 0l;
  /**
   * Stays null until init stores the agent's factory; until then, metric updates are skipped.
   */
  private static DataAccumulatorFactory dataAccumulator = null;
  private static final String kTransactionTraceFilterDebugMetricsEnabledProperty = "com.dorratra.introscope.agent.trace.filter.metrics.enabled";
  private static String sFilterCountMetricName = "Agent Stats|Sustainability|Transaction Trace Filter:Transient Filter Count";
  /**
   * Replaced as a whole map rather than changed in place, so volatile readers see either the old
   * set or the new one.
   */
  private static volatile HashMap sPermanentFilters = new HashMap();
  /**
   * Rises only when addFilter puts a new entry into fFilterArray, and falls only when removeFilter
   * actually removed a mapping.
   */
  private static AtomicInteger transientFilterCount = new AtomicInteger(0);
  private static final HashMap emptyMap = new HashMap(0);


  /**
   * Builds a fresh status for an element, or for no element when data is null, and picks the
   * shared cross-process data it will carry.
   */
  public static TransactionCollectStatus updateTransactionCollectStatus(IStackElement data, boolean stopTracingFlag, boolean stopCheckingFlag, int headComponentCount) {
    TransactionCollectStatus tcs = new TransactionCollectStatus();
    SharedCrossProcessData cache = null;
    if (data instanceof InvocationData) {
      cache = ((InvocationData) data).getSharedCrossProcessData();
    }
    // A wrapped element takes the shared data of its inner InvocationData; because this check runs
    // second, it decides for an element that matches both types.
    if (data instanceof WrappedInvocationData) {
      cache = ((WrappedInvocationData) data).getInvocationData().getSharedCrossProcessData();
    }
    // With no element-specific data, the process-wide correlation cache is used, so the status
    // cache is set whenever that call returns a value.
    if (cache == null) {
      cache = CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();
    }

    tcs.cache = cache;
    // The cache is set first because the reset below leaves it alone.
    resetTransactionCollectStatusValues(tcs, stopTracingFlag, stopCheckingFlag, headComponentCount);
    // When an element is given, the status is attached to it before it is returned, so later
    // lookups through this element see the same object.
    if (data != null) {
      data.setTransactionCollectStatus(tcs);
    }
    return tcs;
  }

  /**
   * Reinitialises every per-transaction field of a status that is being reused, leaving cache
   * untouched. filterParameters gets a new map so parameters from an earlier transaction are never
   * evaluated again.
   */
  public static void resetTransactionCollectStatusValues(TransactionCollectStatus tcs, boolean stopTracingFlag, boolean stopCheckingFlag, int headComponentCount) {
    tcs.stopCheckingFlag = stopCheckingFlag;
    tcs.startedTrackingOnStartTransaction = false;
    tcs.stopTracingFlag = stopTracingFlag;
    tcs.doTraceFlag = false;
    tcs.headComponentCount = headComponentCount;
    tcs.fComponentCountInTT = 0;
    tcs.fComponentClampAlreadyHitForTT = false;
    tcs.fTriggerHeadFilterPass = false;
    tcs.filterParameters = new HashMap();
  }

  /**
   * The order matters: permanent filters are refreshed before the shared set is copied in, and
   * initializePendingFilterStatus reads the pending arrays that addPendingFilters has just filled.
   */
  public static void prepareFiltersForTransaction(TransactionCollectStatus status, IAgent agent) {
    status.stopCheckingFlag = false;
    status.stopTracingFlag = false;
    status.doTraceFlag = false;
    updatePermanentFilters(agent);
    status.addPendingFilters(fFilterArray);
    initializePendingFilterStatus(status);
  }

  /**
   * Sets or clears the head-filter trigger on the transaction cache that VirtualStack currently
   * returns.
   */
  public static void triggerTxnTraceCollectionAtHeadFilterTime() {
    VirtualStack.getTransactionCache().setfTriggerHeadFilterPass(true);
  }

  public static void resetTxnTraceCollectionAtHeadFilterTime() {
    VirtualStack.getTransactionCache().setfTriggerHeadFilterPass(false);
  }

  /**
   * Each overload differs only in where the status comes from: the current virtual stack, an
   * element, or a cache.
   */
  public static boolean shouldTraceTransactionInstances() {
    return shouldTraceTransaction(VirtualStack.getTransactionCollectStatus());
  }

  public static boolean shouldTraceTransactionInstances(IStackElement data) {
    return shouldTraceTransaction(data.getTransactionCollectionStatus());
  }

  public static boolean shouldTraceTransactionInstances(ITransactionCache cache) {
    return shouldTraceTransaction(cache.getTransactionCollectionStatus());
  }

  /**
   * A null status falls back to VirtualStack's status. When none exists there either, tracing
   * defaults to allowed; otherwise the result is the negation of stopTracingFlag.
   */
  private static boolean shouldTraceTransaction(TransactionCollectStatus tcs) {
    if (tcs == null) {
      tcs = VirtualStack.getTransactionCollectStatus();
    }
    if (tcs != null) {
      return !tcs.stopTracingFlag;
    }
    return true;
  }

  /**
   * All three entry points share one check. isCurrentTransactionMarkedForCollection uses the same
   * test despite its different name.
   */
  public static final boolean canCurrentTransactionBeMarkedForCollection(ITransactionCache cache) {
    return canTransactionBeMarkedForCollection(cache.getTransactionCollectionStatus());
  }

  public static final boolean canCurrentTransactionBeMarkedForCollection(IStackElement data) {
    return canTransactionBeMarkedForCollection(data.getTransactionCollectionStatus());
  }

  public static final boolean isCurrentTransactionMarkedForCollection() {
    return canTransactionBeMarkedForCollection(VirtualStack.getTransactionCollectStatus());
  }

  /**
   * Unlike shouldTraceTransaction, a missing status here means false, so the transaction is not
   * marked for collection.
   */
  private static boolean canTransactionBeMarkedForCollection(TransactionCollectStatus tcs) {
    if (tcs == null) {
      tcs = VirtualStack.getTransactionCollectStatus();
    }
    if (tcs != null) {
      return tcs.getDoTraceFlag();
    }
    return false;
  }

  /**
   * The filter is stored (wrapped when needed) with its encoding, and then every map entry is
   * copied into fFilterArray as a SimpleEntry. The count only rises when the set reports an entry
   * as newly added, so re-adding an entry the set already holds leaves the count unchanged.
   */
  public static void addFilter(ITransactionTraceFilter filter) {
    categorizeAndAddFilter(fFilters, filter);
    Iterator itr = fFilters.entrySet().iterator();
    while (itr.hasNext()) {
      Map.Entry e = (Map.Entry) itr.next();
      if (fFilterArray.add(new SimpleEntry(e.getKey(), e.getValue()))) {
        transientFilterCount.incrementAndGet();
      }
    }
    updateHeadAndTailFilterPresenceStatus();
    updateErrorFilterPresenceStatus();
    updateTransientFilterSustainabilityMetric();
  }

  /**
   * A filter that is not fail-fast is looked up through a new AFailFastTransactionTraceFilter
   * wrapper. Removal therefore depends on that wrapper matching the key that
   * categorizeAndAddFilter stored.
   */
  public static void removeFilter(ITransactionTraceFilter filter) {
    Object value;
	if (filter instanceof IFailFastTransactionTraceFilter) {
    	value = fFilters.remove(filter);
    } else {
    	value = fFilters.remove(new AFailFastTransactionTraceFilter(filter));
    }
    // retainAll drops every entry not in fFilters, which includes the permanent ones, so they are
    // added back from sPermanentFilters right after.
    fFilterArray.retainAll (fFilters.entrySet());
    fFilterArray.addAll(sPermanentFilters.entrySet());
    if (value != null) {
      transientFilterCount.decrementAndGet();
    }
    updateHeadAndTailFilterPresenceStatus();
    updateErrorFilterPresenceStatus();
    updateTransientFilterSustainabilityMetric();
  }

  public static boolean shouldCurrentTraceBePropagated() {
    return shouldTraceBePropagated(VirtualStack.getTransactionCollectStatus());
  }

  public static boolean shouldCurrentTraceBePropagated(IStackElement data) {
    return shouldTraceBePropagated(data.getTransactionCollectionStatus());
  }

  public static boolean shouldCurrentTraceBePropagated(ITransactionCache cache) {
    return shouldTraceBePropagated(cache.getTransactionCollectionStatus());
  }

  /**
   * Returns true when the transaction is marked for collection, or when tracing is not stopped and
   * both tail propagation and a transient tail filter are active. Example: doTrace false,
   * stopTracing false, propagate true and a tail filter present gives true; the same case with
   * stopTracing true gives false.
   */
  private static boolean shouldTraceBePropagated(TransactionCollectStatus tcs) {
    if (tcs == null) {
      tcs = VirtualStack.getTransactionCollectStatus();
    }
    if (tcs != null) {
      if ((tcs.getDoTraceFlag()) || (((!tcs.getStopTracingFlag()) && (fTailFilterPropagate && getTailFilterPresence())))) {
        return true;
      } else {
        return false;
      }
    }
    return false;
  }

  /**
   * The flags are cleared and recomputed from scratch. Any entry sets the dynamic flag, a filter
   * whose isHeadFilter is false counts as a tail filter, and the scan stops once both kinds are
   * seen.
   */
  private static void updateHeadAndTailFilterPresenceStatus() {
    sDynamicFilterPresence = false;
    sTailFilterPresence = false;
    sTransientHeadFilterPresence = false;
    Set filterEntries = fFilters.entrySet();
    Iterator itr = filterEntries.iterator();
    while (itr.hasNext()) {
      sDynamicFilterPresence = true;
      Map.Entry entry = (Map.Entry) itr.next();
      Object filter = entry.getKey();
      if (((ITransactionTraceFilter) filter).isHeadFilter()) {
        sTransientHeadFilterPresence = true;
      } else {
        sTailFilterPresence = true;
      }
      if (sTransientHeadFilterPresence && sTailFilterPresence) {
        break;
      }
    }
  }

  /**
   * Sets the flag to true on the first error-type filter and returns; the flag becomes false only
   * after every transient filter has been checked.
   */
  private static void updateErrorFilterPresenceStatus() {
    Set filterEntries = fFilters.entrySet();
    Iterator itr = filterEntries.iterator();
    while (itr.hasNext()) {
      Map.Entry entry = (Map.Entry) itr.next();
      Object filter = entry.getKey();
      int type = ((ITransactionTraceFilter) filter).ITransactionTraceFilter_getFilterType();
      // filter type 4 marks an error filter
      if (type == 4) {
    	  sErrorFilterPresence = true;
    	  return;
      }
    }
    sErrorFilterPresence = false;
  }

  public static boolean getDynamicFilterPresence() {
    return sDynamicFilterPresence;
  }

  public static boolean getTailFilterPresence() {
    return sTailFilterPresence;
  }

  /**
   * Returns false only when no permanent filters are held and the controller has reported nothing
   * newer than the last fetch. Example: size 0, fetched 5, controller at 7 gives true, even if
   * that update later turns out to be empty.
   */
  public static boolean getPermanentFilterMayBePresent(IAgent agent) {
    long lastPermanentFiltersUpdated = agent.IAgent_getTransactionTraceController().getLastUpdatedPermanentFilters();
    if(sPermanentFilters.size() <= 0 && lastFetchedPermanentFilters >= lastPermanentFiltersUpdated) {
      return false;
    }
    return true;
  }
  
  public static boolean getErrorFilterPresence() {
	  return sErrorFilterPresence;
  }

  public static boolean getTransientHeadFilterPresence() {
    return sTransientHeadFilterPresence;
  }

  /**
   * Both branches take the encoding from the filter as it was passed in; only the key differs. An
   * existing equal key has its value replaced.
   */
  private static void categorizeAndAddFilter(Map filterMap, ITransactionTraceFilter filter) {
	if(filter instanceof IFailFastTransactionTraceFilter) {
	    Long encoding = FilterEncodeHelper.getFilterEncoding(filter);
	    filterMap.put(filter, encoding);
	} else {
	    Long encoding = FilterEncodeHelper.getFilterEncoding(filter);
	    filterMap.put(new AFailFastTransactionTraceFilter(filter), encoding);
	}
  }

  // return true if we should take a transaction trace
  public static boolean samplingExecute(long filterEnablerKey, IAgent agent) {
    if(FilterMaskEnablerUtil.checkIfFilterBitEnabledInField(4L,filterEnablerKey)) {
      return FirstNPerIntervalSampler.shouldSample();
    } else {
      return false;
    }
  }

  /**
   * Returns false at once when no error filter is flagged. Otherwise the first transient
   * error-type filter that passes on the root data returns true; permanent filters are not
   * consulted.
   */
  public static boolean errorFilterExecute(TransactionComponentData root) {
    boolean ret = false;
    if (sErrorFilterPresence) {
      Set filterEntries = fFilters.entrySet();
      Iterator itr = filterEntries.iterator();
      while (itr.hasNext()) {
        Map.Entry entry = (Map.Entry) itr.next();
        ITransactionTraceFilter filter = (ITransactionTraceFilter) entry.getKey();
        // only error filters (type 4) are considered here
        if (filter.ITransactionTraceFilter_getFilterType() == 4 && filter.ITransactionTraceFilter_passesFilter(root)) {
          return true;
        }
      }
    }
    return ret;
  }

  /*
   * andFilter and orFilter optimization consists of 3 stages. In this approach
   * dynamic filters are broken down into head filter, simple tail filter and the
   * collection filters. Each one of them has different usage.
   *  a) Head Filter: Filters applicable at the head of the transaction. These filters
   * do not have any dependency on tail filters.
   *  b) Tail Filter: Filters applicable at the tail of the transaction. These filters
   * do not have any dependency on head filters.
   *  c) Collection Filter: These are filters which try to emulate the legacy behavior
   * of dynamic filters. It is achieved by having the collection filters
   * specify the head and tail filter conditions.

   // optimisticFilterExecute executes Head Filters and Collection Filters at txn start.
   * During this process status for pending filters is stored in the transaction collect status.
   * Individual filters can ask for collection or offer more filters to be evaluated at tail time.
   * So in essence only head filter conditions are used during init time.

   // finalFiltersExecute executes Head Filters and Collection Filters which defer to execution to 'tail'.
   // For this filters contribute their tail conditions.
   * Individual filters again can ask for collection or offer more filters to be evaluated at legacy tail time.
   * So in essence at this stage only the tail filter conditions are satisfied.

   // pessimisticLegacyFiltersExecute executes the legacy path
   * During this process filters are provided complete legacy tcdData. So all of the
   * conditions including head and tail conditions, which are relevant to the filter
   * are evaluated in this filters.
   *
   * Tail Filters and legacy filter which do not fall into any of the categories above
   * are designated for legacy pessimisticLegacyFiltersExecute path
   */
  // optimisticFilterExecute executes Head Filters and Collection Filters
  public static boolean optimisticFilterExecute(long filterEnablerKey, TransactionCollectStatus tcs, IStackElement data, IAgent agent) {
    // The two arrays run in parallel: filterStatus[i] is the state of filterEntries[i], which is
    // why removal is done by index.
    Map.Entry[] filterEntries = tcs.getPendingFilters();
    Object[] filterStatus = tcs.getPendingFilterStatus();
    if (!tcs.anyPendingHeadFilters()) {
      return false;
    }

    Map parameters = tcs.getParameters(data);
    VirtualStack.addParameterCallbacks(parameters, data);
    for (int i = 0; i < filterEntries.length; i++) {
      Map.Entry entry = (Map.Entry) filterEntries[i];
      // Null slots are filters already removed from the pending head list.
      if (entry == null) {
        continue;
      }
      IFailFastTransactionTraceFilter filter = (IFailFastTransactionTraceFilter) entry.getKey();
      Object filterEncodeObj = entry.getValue();
      // Entry values come from categorizeAndAddFilter, and the cast unboxes them to compare
      // against filterEnablerKey.
      long filterencoding = (Long) filterEncodeObj;
      if (filter.isHeadFilter()) {
        // possibily collect ?
    	  if(FilterMaskEnablerUtil.checkIfFilterBitEnabledInField(filterencoding,filterEnablerKey)) {
	        // A null result means the filter cannot decide yet, so it stays pending for a later
	        // call or for finalFiltersExecute.
	        Boolean headFilterResult = shouldCollectHead(filter, parameters, filterStatus[i]);
	        if (headFilterResult != null) {
	          if (headFilterResult.booleanValue()) {
	            return true;
	          } else {
	            tcs.removePendingHeadFilter(i);
	          }
	        }
    	  }
      } else if (filter instanceof AndTransactionTraceFilter) {
        // if true, defer to the tail check
        // either way it is no longer a pending head filter
    	if(FilterMaskEnablerUtil.checkIfFilterBitEnabledInField(filterencoding,filterEnablerKey)) {
          Boolean headFilterResult = shouldCollectHead(filter, parameters, filterStatus[i]);
	      if (headFilterResult != null) {
	          if (headFilterResult.booleanValue()) {
	            tcs.addFilterForTailCheck(filter);
	            tcs.removePendingHeadFilter(i);
	          } else {
	            tcs.removePendingHeadFilter(i);
	          }
	      }
    	}
      } else if (filter instanceof OrTransactionTraceFilter) {
        // if true, collect
        // else add a pending filter
    	if(FilterMaskEnablerUtil.checkIfFilterBitEnabledInField(filterencoding,filterEnablerKey)) {
	      Boolean headFilterResult = shouldCollectHead(filter, parameters, filterStatus[i]);
	      if (headFilterResult != null) {
	        if (headFilterResult.booleanValue()) {
	          return true;
	        } else {
	          tcs.addFilterForTailCheck(filter);
	          tcs.removePendingHeadFilter(i);
	        }
	      }
    	}
      } else {
        // Filters that are neither head, And nor Or go straight to the tail check, without
        // consulting the enabler key.
        tcs.addFilterForTailCheck(filter);
        tcs.removePendingHeadFilter(i);
      }
    }
    return false;
  }

  // Permanent filters can change while the agent is running. When the trace controller
  // reports a newer update than the last fetched one, the permanent filters are rebuilt
  // and merged with the transient filters.
  private static boolean updatePermanentFilters(IAgent agent) {
    long lastPermanentFiltersUpdated = agent.IAgent_getTransactionTraceController().getLastUpdatedPermanentFilters();
    if(lastFetchedPermanentFilters < lastPermanentFiltersUpdated) {
      // The marker is stored before fetching, so later calls skip the rebuild until the controller
      // reports another update.
      lastFetchedPermanentFilters = lastPermanentFiltersUpdated;
      Collection permanentFiltersSet = agent.IAgent_getTransactionTraceController().getPermanentFilters();
      List permanentFiltersWeWantToConsider = new ArrayList();
      Iterator i = permanentFiltersSet.iterator();
      while(i.hasNext()) {
        Object o = i.next();
        // It is beneficial to handle these separately instead of throwing them into the filter processing mechanism
        if(o instanceof FirstNPerIntervalSamplingFilter || o instanceof URLSamplingTransactionTraceFilter) {
          continue;
        }
        permanentFiltersWeWantToConsider.add(o);
      }
      HashMap newPermanentFilters = new HashMap();
      for (int j = 0; j < permanentFiltersWeWantToConsider.size(); j++) {
        categorizeAndAddFilter(newPermanentFilters, (ITransactionTraceFilter) permanentFiltersWeWantToConsider.get(j));
      }
      sPermanentFilters = newPermanentFilters;
      // The same retain-then-add pair as in removeFilter: permanent entries that are no longer
      // present are dropped, and the new ones are added.
      fFilterArray.retainAll (fFilters.entrySet());
      fFilterArray.addAll(sPermanentFilters.entrySet());
    }
    if (sPermanentFilters.size() > 0) {
    	return true;
    } else {
        return false;
    }
  }

  /**
   * Each stateful pending filter receives its initial per-transaction state from
   * initializeFilterState, which is passed the slot's current value. The loop is bounded by the
   * shorter array, and a null pending list is skipped.
   */
  private static void initializePendingFilterStatus(TransactionCollectStatus tcs) {
    Map.Entry[] filterEntries = tcs.getPendingFilters();
    if (filterEntries == null) {
      return;
    }
    Object[] filterStatus = tcs.getPendingFilterStatus();
    for (int i = 0; i < filterEntries.length && i < filterStatus.length; i++) {
      Map.Entry filterEntry = filterEntries[i];
      if (filterEntry != null) {
        Object filter = ((Map.Entry) filterEntries[i]).getKey();
        if (filter instanceof IStatefulTransactionTraceFilter) {
          filterStatus[i] = ((IStatefulTransactionTraceFilter) filter).initializeFilterState(filterStatus[i]);
        }
      }
    }
  }

  /**
   * Stateful filters are evaluated with their status object; other filters use the stateless
   * overload. The Boolean result is three-valued, with null meaning undecided.
   */
  private static Boolean shouldCollectHead(IFailFastTransactionTraceFilter filter, Map parameters, Object status) {
    Boolean headFilterResult = null;
    if (filter instanceof IStatefulTransactionTraceFilter) {
      headFilterResult = ((IStatefulTransactionTraceFilter) filter).shouldCollectHead(parameters, status);
    } else {
      headFilterResult = filter.shouldCollectHead(parameters);
    }
    return headFilterResult;
  }

  /**
   * The same dispatch for the final decision, but the result is a primitive, so there is no
   * undecided case here.
   */
  private static boolean shouldCollectFinal(IFailFastTransactionTraceFilter filter, Object status) {
    boolean headFilterResult = false;
    if (filter instanceof IStatefulTransactionTraceFilter) {
      headFilterResult = ((IStatefulTransactionTraceFilter) filter).shouldCollectFinal(status);
    } else {
      headFilterResult = filter.shouldCollectFinal();
    }
    return headFilterResult;
  }

  // finalFiltersExecute executes Head Filters and Collection Filters which defer to execution to 'tail'.
  public static boolean finalFiltersExecute(TransactionCollectStatus tcs) {
    Map.Entry[] filterEntries = tcs.getPendingFilters();
    Object[] filterStatus = tcs.getPendingFilterStatus();
    if (!tcs.anyPendingHeadFilters()) {
      return false;
    }

    for (int i = 0; i < filterEntries.length; i++) {
      Map.Entry entry = (Map.Entry) filterEntries[i];
      if (entry == null) {
        continue;
      }
      IFailFastTransactionTraceFilter filter = (IFailFastTransactionTraceFilter) entry.getKey();
      if (filter.isHeadFilter()) {
        // possibly collect ?
        boolean headFilterResult = shouldCollectFinal(filter, filterStatus[i]);
        if (headFilterResult) {
          return true;
        }
      } else if (filter instanceof AndTransactionTraceFilter) {
        // if true, add a pending filter for the tail check
        boolean headFilterResult = shouldCollectFinal(filter, filterStatus[i]);
        if (headFilterResult) {
          tcs.addFilterForTailCheckIfMissing(filter);
        }
      } else if (filter instanceof OrTransactionTraceFilter) {
        // if true, collect
        // else add a pending filter
        boolean headFilterResult = shouldCollectFinal(filter, filterStatus[i]);
        if (headFilterResult) {
          return true;
        } else {
          tcs.addFilterForTailCheckIfMissing(filter);
        }
      }
    }
    return false;
  }

  /**
   * Runs the queued tail filters against the root component data and returns true on the first one
   * that passes. Filter lists check only their tail conditions; other filters run their full
   * check.
   */
  public static boolean pessimisticLegacyFiltersExecute(TransactionComponentData rootTcdData, TransactionCollectStatus tcs) {
    if (!tcs.anyPendingTailFilters()) {
      return false;
    }

    ITransactionTraceFilter[] filters = tcs.getFiltersForTailCheck();
    if ((filters == null) || (filters.length == 0)) {
      return false;
    }
    boolean filterResult = false;
    for (int i = 0; i < filters.length; i++) {
      ITransactionTraceFilter filter = filters[i];
      if (filter != null) {
    	  
    	  // filter lists evaluate their tail conditions through passesTailFilter
    	if(filter instanceof AFilterListTransactionTraceFilter) {
    		filterResult = ((AFilterListTransactionTraceFilter) filter).passesTailFilter(rootTcdData);
    	} else {	  
		    filterResult = filter.ITransactionTraceFilter_passesFilter(rootTcdData);
    	}
        if (filterResult) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Evaluates queued tail filters against the parameters gathered in the status, without component
   * data. Only filter lists and fail-fast wrappers that have no custom legacy tail filter are
   * evaluated; each of those that fails is removed from the tail list by index.
   */
  public static boolean pessimisticFiltersExecute(TransactionCollectStatus tcs) {
    if (!tcs.anyPendingTailFilters()) {
      return false;
    }

    ITransactionTraceFilter[] filters = tcs.getFiltersForTailCheck();
    if ((filters == null) || (filters.length == 0)) {
      return false;
    }

    boolean filterResult = false;
    for (int i = 0; i < filters.length; i++) {
      // Reset for each filter, so only filters actually evaluated are removed; skipped ones stay
      // queued for the legacy path.
      boolean isFilterProcessed = false;
      ITransactionTraceFilter filter = filters[i];
      if (filter != null) {
        if (filter instanceof AFilterListTransactionTraceFilter) {
          if (!((AFilterListTransactionTraceFilter) filter).hasCustomLegacyTailFilter()) {
            isFilterProcessed = true;
            filterResult = ((ITailParameterTransactionTraceFilter) filter).ITailParameterTransactionTraceFilter_passesFilter(tcs.getFilterParameters());
          }
        } else if (filter instanceof AFailFastTransactionTraceFilter) {
          if (!((AFailFastTransactionTraceFilter) filter).hasCustomLegacyTailFilter()) {
            isFilterProcessed = true;
            filterResult = ((AFailFastTransactionTraceFilter) filter).ITailParameterTransactionTraceFilter_passesFilter(tcs.getFilterParameters());
          }
        }
        if (filterResult) {
          return true;
        } else if (isFilterProcessed) {
          tcs.removePendingTailFilter(i);
        }
      }
    }

    return false;
  }

  /**
   * When any transient filter exists, runs every transient filter's full check on the root data,
   * ignoring the per-transaction pending lists and the permanent filters.
   */
  public static boolean pessimisticLegacyFiltersExecute(TransactionComponentData rootTcdData) {
    if (sDynamicFilterPresence) {
      Set filterEntries = fFilters.entrySet();
      Iterator itr = filterEntries.iterator();
      while (itr.hasNext()) {
        Map.Entry entry = (Map.Entry) itr.next();
        ITransactionTraceFilter filter = (ITransactionTraceFilter) entry.getKey();        
        boolean filterResult = filter.ITransactionTraceFilter_passesFilter(rootTcdData);
        if (filterResult) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Both clamps hold 0 until their configuration property's set method runs.
   */
  public static int getComponentCountLimit() {
    return fComponentCountClamp;
  }

  public static int getHeadFilterComponentLimit() {
    return fHeadFilterClamp;
  }

  private static boolean isSustainabilityMetricsEnabled() {
    return fSustainabilityMetricEnabled;
  }

  /**
   * Publishes the current transient filter count as a fluctuating counter, but only after init has
   * stored the factory and the metrics property is on.
   */
  private static void updateTransientFilterSustainabilityMetric() {
    if ((dataAccumulator != null) && (isSustainabilityMetricsEnabled())) {
      dataAccumulator.safeGetIntegerFluctuatingCounterDataAccumulator(sFilterCountMetricName).IIntegerCounterDataAccumulator_setValue(transientFilterCount.intValue());
    }
  }

  /**
   * Registers the properties and keeps the first data accumulator factory it is given. Without a
   * configuration manager, only a warning is issued, so the clamps keep their defaults and metrics
   * stay off.
   */
  public static void init(IAgent agent) {
	  ConfigurationManager cm = agent.IAgent_getConfigurationManager();
	  if(cm != null) {
		  defineConfigurationProperties(cm, agent.IAgent_getModule(), agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
	 	  if(dataAccumulator == null) {
	 		  dataAccumulator = agent.IAgent_getDataAccumulatorFactory();
	 	  }
	  } else {
	      agent.IAgent_getModuleFeedback().warn("Filter Controller properties could not be initialized because the configuration manager was not found");
	  }
  }

  /**
   * Registers four hot properties; the set method of each anonymous subclass writes its matching
   * static field. Defaults are 5000 components, 30 for the head filter clamp, propagation on and
   * metrics off.
   */
  private static void defineConfigurationProperties(ConfigurationManager configManager, Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
    configManager.add(new PositiveIntegerConfigurationProperty("introscope.agent.transactiontrace.componentCountClamp", new Integer(5000), "TT_Component_Count_Limit", feedback, module, localizer) {
      public void set(Object value) {
        fComponentCountClamp = ((Integer) value).intValue();
      }
    });
    
    configManager.add(new PositiveIntegerConfigurationProperty("introscope.agent.transactiontrace.headFilterClamp", new Integer(30), "TT_Head_Filter_Limit", feedback, module, localizer) {
      public void set(Object value) {
        fHeadFilterClamp = ((Integer) value).intValue();
        // Clearing this flag lets the head filter clamp event be logged again under the new limit.
        WilyTransactionStructure.fHeadFilterClampEventLogged = false;
      }
    });
    

    configManager.add(new BooleanConfigurationProperty("introscope.agent.transactiontracer.tailfilterPropagate.enable", new Boolean(true), feedback, module, localizer) {
      public void set(Object value) {
        fTailFilterPropagate = ((Boolean) value).booleanValue();
      }
    });
    
    configManager.add(new BooleanConfigurationProperty("com.dorratra.introscope.agent.trace.filter.metrics.enabled", Boolean.FALSE, feedback, module, localizer) {
      public void set(Object value) {
        fSustainabilityMetricEnabled = ((Boolean) value).booleanValue();
        // Publishes the count immediately, so turning the property on shows the current value
        // without waiting for the next add or remove.
        updateTransientFilterSustainabilityMetric();
      }
    });
  }
}

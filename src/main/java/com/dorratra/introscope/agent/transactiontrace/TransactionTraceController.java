/*
 * Decides which transaction trace filters feed a blame stack allocator, and limits how many
 * finished traces are passed on to a downstream listener. Filters are kept in an ordered list that
 * also records which entries are permanent and which are transient. Permanent entries are the
 * sampling and cross-JVM filters plus any added by addFilter; transient entries are those added by
 * addEMFilter. Most filter changes hand the allocator a fresh array snapshot while the filter lock
 * is held. Reported traces pass through a counter under a separate reporting lock, and a heartbeat
 * behavior zeroes that counter every 15 seconds. Filter change listeners sit in a weak set and are
 * notified from a copy of it, outside the listener lock.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.KTransactionTraceConstants;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.adt.WeakHashSet;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.text.IStringLocalizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Also serves as the trace listener itself: each reported trace is forwarded to fListener only
 * while the current period is still under the reporting limit.
 */
public final class TransactionTraceController implements ITransactionTraceListener {

  /**
   * A list of filters paired with a set marking which entries are permanent. Every mutator stamps
   * lastUpdatedPermanent, even when only a transient entry changes.
   */
  class FilterRepository extends ArrayList {
    private Set permanent;
    /**
     * Volatile so that getLastUpdatedPermanentFilters can read it without taking the filter lock.
     */
    public volatile long lastUpdatedPermanent;

    FilterRepository() {
      this.lastUpdatedPermanent = System.currentTimeMillis();
      this.permanent = new HashSet();
    }

    /**
     * Removes the entry from the permanent set as well, so the set never keeps a filter the list
     * no longer holds.
     */
    public Object remove(int index) {
      this.lastUpdatedPermanent = System.currentTimeMillis();
      Object removed = super.remove(index);
      permanent.remove(removed);
      return removed;
    }

    /**
     * The permanent set is cleared of the filter even when the list did not contain it. The return
     * value reflects only the list removal.
     */
    public boolean remove(Object filter) {
      this.lastUpdatedPermanent = System.currentTimeMillis();
      boolean isRemoved = super.remove(filter);
      permanent.remove(filter);
      return isRemoved;
    }

    public void addPermanent(ITransactionTraceFilter filter) {
      this.lastUpdatedPermanent = System.currentTimeMillis();
      super.add(filter);
      permanent.add(filter);
    }

    /**
     * Removing the filter from the permanent set means a filter equal to a permanent one is
     * counted as transient from then on, so removeTransient will drop it.
     */
    public void addTransient(ITransactionTraceFilter filter) {
      this.lastUpdatedPermanent = System.currentTimeMillis();
      super.add(filter);
      permanent.remove(filter);
    }

    public Set getPermanentFilters() {
      return permanent;
    }

    /**
     * Scans from the front and stops at the first entry not in the permanent set. For example,
     * [P1, P2, T1] gives 2, an all-permanent list gives its size, and an empty list gives 0.
     */
    public int getFirstNonPermanentFilterIndex() {
      // Assumes that all permanent filters have been added first
      int x = 0;
      for(; x < this.size(); ++x) {
        if (!permanent.contains(get(x))) {
          break;
        }
      }
      return x;
    }

    public void removeTransient() {
      // Removes through the iterator so the list is not structurally modified during the loop. The
      // timestamp changes only when something is actually removed.
      for(Iterator i = this.iterator(); i.hasNext(); ) {
        Object filter = i.next();
        if (!permanent.contains(filter)) {
          lastUpdatedPermanent = System.currentTimeMillis();
          i.remove();
        }
      }
    }

    public String toString() {
      return super.toString() + ", permanent: " + permanent + ", last updated: " + lastUpdatedPermanent;
    }
  }

  /**
   * Static, so every controller instance shares it. It is set when the reporting limit is first
   * hit in a period and cleared by resetReportedTransactionCount.
   */
  private static boolean fbHasBeenClamped = false;
  
  /**
   * Incremented by addEMFilter and decremented by removeFilter. getDynamicFilterPresence reports
   * whether it is above zero.
   */
  private volatile int                      fDynamicFilterCount;
  /**
   * Three separate monitors, so that filter changes, reporting counts and the listener set do not
   * block one another.
   */
  private final Object                      fFilterLock           = new Object();
  private final Object                      fReportingLock        = new Object();
  private final Object                      fListenerLock         = new Object();
  private final TransactionRecordingBlameStackAllocator fAllocator;
  private final ITransactionTraceListener   fListener;
  private final MetricRecordingAdministrator fAdministrator;
  private final IntervalHeartbeat           fHeartbeat;
  private final IModuleFeedbackChannel      fFeedback;
  private final IStringLocalizer            fLocalizer;
  private final ITransactionEnvironment     fTransactionEnv;
  private       FilterRepository            fFilterRepository;
  /**
   * Maximum number of traces forwarded per 15-second period. It is read from configuration by
   * loadReportingLimit.
   */
  private       int                         fReportingLimit;
  /**
   * Number of traces forwarded in the current period, guarded by fReportingLock.
   */
  private       int                         fReportedTransactions;
  /**
   * Ensures the limit-reached message is logged at most once per period.
   */
  private       boolean                     fLoggedOverLimit;
  /**
   * Stays null until initializePermanentFilters runs with sampling enabled. Its null state is what
   * isTransactionTracingSetInAgent checks first.
   */
  private FirstNPerIntervalSamplingFilter fFirstNPerIntervalSamplingFilter;
  private IAgent fAgent;
  /**
   * A weak set, so registering here does not by itself keep a listener reachable.
   */
  private WeakHashSet fFilterChangeListeners;
  
  private final Set                         fSupportedFilterTypes;

  /**
   * Set only by initializePermanentFilters and never cleared here. Until it is set, the
   * permanent-filter getters return 0 or an empty set.
   */
  private volatile boolean                     fAreFiltersInitialized        = false;

  private static final int kReportingLimitPeriodInSeconds = 15;
  private static final int kDefaultReportingLimit = 200;
  /**
   * Static and assigned in the constructor. The two property inner classes read it in their own
   * constructors, so it must be set before they are built.
   */
  private static Module fModule;
  
  public TransactionTraceController (
                              ConfigurationManager           configManager,
                              Module module,
                              ITransactionTraceListener      listener,
                              IAgent                         agent,
                              MetricRecordingAdministrator    administrator,
                              ComponentTracer                componentTracer,
                              IntervalHeartbeat              heartbeat,
                              IModuleFeedbackChannel         feedback,
                              IStringLocalizer               localizer) {
    fAgent = agent;
    // The allocator starts with an empty filter array. Permanent filters are added later and
    // lazily by initializePermanentFilters, not here.
    fAllocator = new TransactionRecordingBlameStackAllocator(agent, configManager, module, feedback, localizer, this, new ITransactionTraceFilter[0], componentTracer);
    fListener = listener;
    fAdministrator = administrator;
    fHeartbeat = heartbeat;
    fFeedback = feedback;
    fLocalizer = localizer;
    fTransactionEnv = componentTracer;
    // loadReportingLimit logs through fFeedback and fLocalizer, so those fields must already be
    // assigned, as they are just above.
    loadConfiguration(fAgent.IAgent_getIndexedProperties());
    fAreFiltersInitialized = false;
    // Runs ReportingLimitResetBehavior every 15 * 1000 = 15000 ms, and each run starts a new
    // reporting period.
    fHeartbeat.addBehavior(new ReportingLimitResetBehavior(), "Reporting Limit Reset Behavior", true, kReportingLimitPeriodInSeconds * 1000L, true);
    this.fFilterRepository = new FilterRepository();
    this.fReportedTransactions = 0;
    this.fLoggedOverLimit = false;
    this.fDynamicFilterCount = 0;
    this.fSupportedFilterTypes = new HashSet();
    addDefaultFilterTypes();
    fFilterChangeListeners = new WeakHashSet();
    fModule = module;
    // Registered with the configuration manager, whose calls to set() keep this property's value
    // current.
    fIsTailFilterPropagateEnabledProperty = new TransactionPropagationConfigurationProperty(agent);
    fAgent.IAgent_getConfigurationManager().add(fIsTailFilterPropagateEnabledProperty, true);
    
    // Only the configuration manager holds this property. Its set() writes fIsSessionEnabled
    // directly.
    SessionIdPropagationConfigurationProperty sessionIdPropagateProperty = new SessionIdPropagationConfigurationProperty(agent);
    fAgent.IAgent_getConfigurationManager().add(sessionIdPropagateProperty, true);
  }
  
  /**
   * Copies the constant type codes into the set as boxed Integers.
   */
  private void addDefaultFilterTypes() {
   for(int i = 0; i < KTransactionTraceConstants.kAgentTransactionTraceFilterTypes.length; i++) {
     fSupportedFilterTypes.add(new Integer(KTransactionTraceConstants.kAgentTransactionTraceFilterTypes[i]));
   }
 }
  
  /**
   * Guarded by the listener lock so that registration does not race with the set copies taken in
   * addEMFilter, removeFilter and stopRecording.
   */
  public void registerTransactionTraceFilterChangeListener(ITransactionTraceFilterChangeListener listener) {
    synchronized ( getListenerLock() ) {
      fFilterChangeListeners.add(listener);
    }
  }

  public boolean unregisterTransactionTraceFilterChangeListener( ITransactionTraceFilterChangeListener listener ) {
    boolean res = false;
    synchronized( getListenerLock() ) {
      res = fFilterChangeListeners.remove( listener );
    }
    return res;
  }
  
  public int getFirstNonPermanentFilterIndex() {
    synchronized(getFilterLock()) {
      return fFilterRepository.getFirstNonPermanentFilterIndex();
    }
  }
  
  public ITransactionTraceFilter getFilterAt(int index) {
    synchronized(getFilterLock()) {
      // Only the upper bound is checked here. A negative index is left for ArrayList.get to
      // reject.
      if( index >= this.fFilterRepository.size() ) {
        throw new ArrayIndexOutOfBoundsException();
      }
      return (ITransactionTraceFilter)this.fFilterRepository.get(index);
    }
  }
  
  public long getLastUpdatedPermanentFilters() {
    // Returns 0 before initialization, so callers see no permanent filters as ever updated.
    if (fAreFiltersInitialized) {
      return fFilterRepository.lastUpdatedPermanent;
    }
    return 0L;
  }

  public Set getPermanentFilters() {
    if (fAreFiltersInitialized) {
      // Returns a new HashSet so callers cannot change the repository's own set.
      return new HashSet(fFilterRepository.getPermanentFilters());
    }
    return new HashSet();
  }


  /**
   * Adds the permanent filters (sampling filters if enabled, and the cross-JVM
   * sympathetic filter) once, then updates the allocator.
   */
  void initializePermanentFilters() {
    // Holding the filter lock ensures concurrent callers add the permanent filters only once. The
    // order puts the URL sampler at index 0, which ITransactionTraceListener_reportTransaction
    // relies on.
    synchronized( getFilterLock() ) {
      if (!fAreFiltersInitialized) {
        getModuleFeedback().debug("Initializing Permanent Filters");

        // Sampling is on unless this property is set to false.
        boolean shouldSample = fAgent.IAgent_getIndexedProperties().safeGetBooleanProperty("introscope.agent.transactiontracer.sampling.enabled", true, fFeedback, fLocalizer);
        if (shouldSample) {
          fFilterRepository.addPermanent(new URLSamplingTransactionTraceFilter(fFeedback, fLocalizer, fAgent));
          fFirstNPerIntervalSamplingFilter = new FirstNPerIntervalSamplingFilter(fHeartbeat, fAgent.IAgent_getIndexedProperties(), fTransactionEnv, getModuleFeedback(), getStringLocalizer());
          fFilterRepository.addPermanent(fFirstNPerIntervalSamplingFilter);
          fFeedback.info("Started transaction sampling service");
        }
        // Added whether or not sampling is enabled, so at least one permanent filter always exists
        // after initialization.
        fFilterRepository.addPermanent(new CrossJVMSympatheticTransactionTraceFilter(fFeedback, fTransactionEnv));
        fAreFiltersInitialized = true;
        updateAllocator();
      }
    }
  }

  
  /**
   * Non-positive values are warned about and skipped independently of each other. For example, (0,
   * 5) warns about the interval, updates only samples-per-interval, and then refreshes the
   * allocator.
   */
  public void setTTSamplingProperties(long samplingInterval, int samplesPerInterval) {

    // Force the TT filter initialization so the sampling filter exists
    // before its values are changed.
    if (!isTransactionTracingSetInAgent()) {
      initializePermanentFilters(); 
    }

    // Still null when the sampling property disabled sampling, so there is no filter to update.
    if (this.fFirstNPerIntervalSamplingFilter == null) {
      getModuleFeedback().debug("TT Sampling not initialized");
      return;
    }
    if ( samplingInterval <= 0) {
      getModuleFeedback().warn(getStringLocalizer()
                              .IStringLocalizer_getFormattedLocalizedString( "Agent_Transaction_Trace_Sampling_Interval_Negative_Value_Message",
                                                                             String.valueOf(samplingInterval)));
    }
    if ( samplesPerInterval <= 0) {
      getModuleFeedback().warn(getStringLocalizer()
                              .IStringLocalizer_getFormattedLocalizedString( "Agent_Transaction_Trace_Samples_Per_Interval_Negative_Value_Message",
                                                                             String.valueOf(samplesPerInterval)));
    }
    // When both values are non-positive, the filter lock is not taken at all.
    if (samplingInterval > 0 ||  samplesPerInterval > 0) {
      synchronized(getFilterLock()) {
        if ( samplingInterval > 0) {
          fFirstNPerIntervalSamplingFilter.updateSamplingInteval( samplingInterval);
          getModuleFeedback().info(getStringLocalizer()
                                  .IStringLocalizer_getFormattedLocalizedString( "Agent_Transaction_Trace_Sampling_Interval_Set_Message",
                                                                                 String.valueOf(samplingInterval)));
        }
        if ( samplesPerInterval > 0) {
          fFirstNPerIntervalSamplingFilter.updateSamplesPerInterval( samplesPerInterval);
          getModuleFeedback().info(getStringLocalizer()
                                  .IStringLocalizer_getFormattedLocalizedString( "Agent_Transaction_Trace_Samples_Per_Interval_Set_Message",
                                                                                 String.valueOf(samplesPerInterval)));
        }
        updateAllocator();
      }
    }
  }

  /**
   * True only when the sampling filter exists and reports that sampling was set in the agent
   * properties.
   */
  public boolean isTransactionTracingSetInAgent() {
    if ( this.fFirstNPerIntervalSamplingFilter == null) {
      return false;
    }
    return this.fFirstNPerIntervalSamplingFilter.isSamplingSetInAgentProperties();
  }
  
  /**
   * @return Returns the ModuleFeedback
   */
  private IModuleFeedbackChannel getModuleFeedback() {
    return fFeedback;
  }

  /**
   * @return Returns the StringLocalizer
   */
  private IStringLocalizer getStringLocalizer() {
    return fLocalizer;
  }
  
  /**
   * @return the filter lock
   */
  private Object getFilterLock() {
    return fFilterLock;
  }

  
  /**
   * @return the reporting lock
   */
  private Object getReportingLock() {
    return fReportingLock;
  }
  /**
   * @return True if the TT reporting limit has been exceeded since
   * the last reset.
   */
  public static boolean getHasBeenClamped() {
    return fbHasBeenClamped;
  }
  
  /**
   * @return the listener lock
   */
  private Object getListenerLock() {
    return fListenerLock;
  }

  /**
   * Only the reporting limit is taken from the properties.
   */
  public  void                         loadConfiguration( IndexedProperties props ) {
    fReportingLimit = loadReportingLimit(props);
  }

  /**
   * Defaults to 200 when the threshold property is absent. When present, it is read through
   * safeGetPositiveIntProperty with 200 as the fallback, and the resulting limit is logged
   * together with the 15-second period.
   */
  private int                          loadReportingLimit( IndexedProperties props ) {
    int result = kDefaultReportingLimit;
    if (props.getProperty("introscope.agent.transactiontracer.antifloodthreshold") != null) {
      result = props.safeGetPositiveIntProperty("introscope.agent.transactiontracer.antifloodthreshold", kDefaultReportingLimit, getModuleFeedback(), getStringLocalizer());
      getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Transaction_Trace_Reporting_Limit_Configured", String.valueOf(result), String.valueOf(kReportingLimitPeriodInSeconds)));
    }
    return result;
  }
  
  public void registerTransactionTraceFilterType( int type ) {
    // Boxed into an Integer to match the set's contents, and duplicate types collapse in the set.
    fSupportedFilterTypes.add( new Integer( type ));
  }
  
  public Set getSupportedTransactionTraceFilterTypes() {
    // An unmodifiable view, so later registrations still show through it.
    return Collections.unmodifiableSet( fSupportedFilterTypes );
  }

  public int getFilterCount() {
    synchronized ( getFilterLock() ) {
      return fFilterRepository.size();
    }
  }
  
  /**
   * Copies the list into an array under the filter lock, so callers iterate a stable snapshot. A
   * null repository yields an empty array.
   */
  public ITransactionTraceFilter[] getCurrentlyActiveTransactionTraceFilters() {
    ITransactionTraceFilter[] tranTraceFilterArr = null;
    int                            size      = 0;
    synchronized ( getFilterLock() ) {
      if( fFilterRepository != null ) {
        size = fFilterRepository.size();
      }
      tranTraceFilterArr = new ITransactionTraceFilter[ size ];
      
      for( int i=0; i<size; ++i ) {
        tranTraceFilterArr[i] = (ITransactionTraceFilter)fFilterRepository.get( i );
      }
      return tranTraceFilterArr;
    }
  }

  /**
   * Adds a permanent filter.
   */
  public void addFilter( ITransactionTraceFilter filter ) {
    if ( getModuleFeedback().isDebugEnabled() )
      getModuleFeedback().debug( "addFilter: " + filter );
    synchronized ( getFilterLock() ) {
      fFilterRepository.addPermanent( filter );
      updateAllocator();
    }
  }

  /**
   * Adds a transient filter and notifies the filter change listeners.
   */
  public void addEMFilter( ITransactionTraceFilter filter ) {
    if ( getModuleFeedback().isDebugEnabled() )
      getModuleFeedback().debug( "addEMFilter: " + filter );
    
    // Force the TT filter initialization so the permanent filters are
    // in place before a transient filter is added.
    if (!isTransactionTracingSetInAgent()) {
      initializePermanentFilters(); 
    }
    
    // The filter lock is released before the listener lock is taken, so the two are never held
    // together.
    synchronized ( getFilterLock() ) {
      fFilterRepository.addTransient( filter );
      updateAllocator();
      ++fDynamicFilterCount;
    }
    
    
    // The listeners are copied under the lock and called outside it, so a callback can register or
    // unregister without disturbing this iteration.
    Set iterateOn = null;
    synchronized ( getListenerLock() ) {
      if ( fFilterChangeListeners.size() > 0 )
        iterateOn = new HashSet( fFilterChangeListeners.keySet() );
    }
    if ( iterateOn != null ) {
      for (Iterator it = iterateOn.iterator(); it.hasNext();) {
        ITransactionTraceFilterChangeListener listener = (ITransactionTraceFilterChangeListener) it.next();
        listener.sessionFilterAdd( filter );
      }
    }
    
  }
  
  /**
   * Removes the filter from both the list and the permanent set, decrements the dynamic count, and
   * then calls sessionFilterRemove on a copy of the listeners.
   */
  public void removeFilter( ITransactionTraceFilter filter ) {
    if ( getModuleFeedback().isDebugEnabled() )
      getModuleFeedback().debug( "removeFilter: " + filter );
    synchronized ( getFilterLock() ) {
      fFilterRepository.remove( filter );
      updateAllocator();
      --fDynamicFilterCount;
    }
    
    
    Set iterateOn = null;
    synchronized ( getListenerLock() ) {
      if ( fFilterChangeListeners.size() > 0 )
        iterateOn = new HashSet( fFilterChangeListeners.keySet() );
    }
    if ( iterateOn != null ) {
      for (Iterator it = iterateOn.iterator(); it.hasNext();) {
        ITransactionTraceFilterChangeListener listener = (ITransactionTraceFilterChangeListener) it.next();
        listener.sessionFilterRemove( filter );
      }
    }
  }

  
  public boolean getDynamicFilterPresence() {
    // Reads the volatile count under the filter lock, so the answer is consistent with any add or
    // remove in progress.
    boolean    dynamicPresenceStatus = false;
    synchronized ( getFilterLock() )
    {
	if(fDynamicFilterCount> 0)
    	{
	 dynamicPresenceStatus = true;
	}	
    }	
    return dynamicPresenceStatus;
  }

  /**
   * Removes all transient filters. 
   */
  public void stopRecording() {
    getModuleFeedback().debug("stopRecording");
    synchronized( getFilterLock()) {
      fFilterRepository.removeTransient();
      fAllocator.setFilters(new ITransactionTraceFilter[0]);
    }
    
    Set iterateOn = null;
    synchronized ( getListenerLock() )
    {
      if ( fFilterChangeListeners.size() > 0 )
        iterateOn = new HashSet( fFilterChangeListeners.keySet() );
    }
    if ( iterateOn != null ) {
      for (Iterator it = iterateOn.iterator(); it.hasNext();) {
        ITransactionTraceFilterChangeListener listener = (ITransactionTraceFilterChangeListener) it.next();
        listener.sessionFilterReset();
      }
    }
  }


  /**
   * Since stopRecording shuts down all filter recording, we need a restart.
   */
  public void restartRecording() {
    getModuleFeedback().debug("restartRecording");
    // initializePermanentFilters takes the same filter lock again, which works because Java
    // monitors are reentrant.
    synchronized( getFilterLock()) {
      // initializePermanentFilters does nothing once its flag is set, and stopRecording never
      // clears that flag, so the allocator is given the remaining filters again here.
      initializePermanentFilters();
      updateAllocator();
    }
  }



  /**
   * Every caller holds the filter lock, so the snapshot matches a single consistent state of the
   * repository. toArray fills the pre-sized array in list order.
   */
  private void updateAllocator() {
    if (getModuleFeedback().isDebugEnabled()) {
      getModuleFeedback().debug("Update Allocator with Filter Repository: " + fFilterRepository);
    }

    ITransactionTraceFilter[] snapshot = new ITransactionTraceFilter[fFilterRepository.size()];
    snapshot = (ITransactionTraceFilter[]) fFilterRepository.toArray(snapshot);
    fAllocator.setFilters( snapshot );
  }

  public void ITransactionTraceListener_reportTransaction(TransactionComponentData root) {
    // When the global shut-off is on, the trace is dropped without being counted.
    if (!fAdministrator.getGlobalShutOff()) {
      boolean willNotExceedReportingLimit = false;
      boolean shouldLog = false;
      synchronized (getReportingLock()) {
        // With a limit of 200, calls 1 through 200 in a period are counted and forwarded. Call 201
        // sets the logged flag and the static clamped flag, and later calls are dropped until the
        // next heartbeat reset.
        if (fReportedTransactions < fReportingLimit) {
          ++fReportedTransactions;
          willNotExceedReportingLimit = true;
        }
        else {
          if (!fLoggedOverLimit) {
            shouldLog = true;
            fLoggedOverLimit = true;
            TransactionTraceController.fbHasBeenClamped = true;
          }
          willNotExceedReportingLimit = false;
          // If this transaction is a sample, clear its URL from the sampler so it can be sampled again
          String typeValue = root.getParameterValue("Trace Type");
          if ("Sampled".equals(typeValue) && fFilterRepository.size() > 0 &&
              fFilterRepository.get(0) instanceof URLSamplingTransactionTraceFilter) {
            URLSamplingTransactionTraceFilter sampler = (URLSamplingTransactionTraceFilter)fFilterRepository.get(0);
            String url = root.getParameterValue("Normalized URL");
            sampler.clearSingleEntry(url);
          }
        }
      }
      
      // The forward and the log message both happen outside the reporting lock, so the downstream
      // listener is never called while that lock is held.
      if (willNotExceedReportingLimit) {
        fListener.ITransactionTraceListener_reportTransaction(root);
      }
      
      if (shouldLog) {
        getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Transaction_Trace_Reporting_Limit_Reached", String.valueOf(fReportingLimit), String.valueOf(kReportingLimitPeriodInSeconds)));
      }
    }
  }
  
  /**
   * Starts a new period: the count, the once-per-period log flag and the shared clamped flag are
   * all reset together under the reporting lock.
   */
  private void resetReportedTransactionCount() {
    synchronized (getReportingLock()) {
      fReportedTransactions = 0;
      fLoggedOverLimit = false;
      TransactionTraceController.fbHasBeenClamped = false;
    }
  }
  
  public TransactionRecordingBlameStackAllocator getBlameStackAllocator() {
    return fAllocator;
  }
  
  private final class ReportingLimitResetBehavior implements ITimestampedRunnable {
    /**
     * The timestamp is ignored, because each heartbeat tick simply starts a new period.
     */
    public void ITimestampedRunnable_execute( long nowInMillis ) {
      resetReportedTransactionCount();
    }
  }
  
  /**
   * Assigned in the constructor before it is registered, so isTailFilterPropagationEnabled can
   * dereference it afterwards.
   */
  private TransactionPropagationConfigurationProperty fIsTailFilterPropagateEnabledProperty;
  /**
   * Holds the last value passed to set() in its own field, and isEnabled returns that field.
   */
  private final class TransactionPropagationConfigurationProperty extends BooleanConfigurationProperty {
    boolean value;
    private TransactionPropagationConfigurationProperty(IAgent agent) {
      super("introscope.agent.transactiontracer.tailfilterPropagate.enable", 
            new Boolean(true), agent.IAgent_getModuleFeedback(), fModule, agent.IAgent_getStringLocalizer());
    }
    
    public final boolean isEnabled() {
      return value;
    }
    
    public void set(Object newValue) {
      // The configuration manager is expected to pass a Boolean, which is unboxed into value.
      this.value = ((Boolean)newValue).booleanValue();
    }    
  }
  
  private final class SessionIdPropagationConfigurationProperty extends BooleanConfigurationProperty {
    private SessionIdPropagationConfigurationProperty(IAgent agent) {
      super("introscope.agent.transactiontracer.parameter.capture.sessionid", Boolean.TRUE, "Hot_Property_Configuration_Property", true, false, 
         agent.IAgent_getModuleFeedback(), fModule, agent.IAgent_getStringLocalizer());
    }
    public void set(Object newValue) {
      // Writes straight into the outer controller's volatile field rather than keeping its own
      // copy.
      fIsSessionEnabled = ((Boolean)newValue).booleanValue();
    }
  }
  
  /**
   * Volatile so that isSessionIdPropagationEnabled sees the latest hot-configured value without
   * locking.
   */
  private volatile boolean fIsSessionEnabled;  

  public boolean isSessionIdPropagationEnabled() {
    return fIsSessionEnabled;
  }

  public boolean isTailFilterPropagationEnabled() {
    return fIsTailFilterPropagateEnabledProperty.isEnabled();
  }
}

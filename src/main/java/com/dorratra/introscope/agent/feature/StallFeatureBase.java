/*
 * Tracks stalled stack elements for the agent and undoes the counts their stalls added.
 * startStallFeature reads the enable flag and registers the threshold and resolution properties.
 * It then creates the map of repositories each reporting element incremented and the weak
 * per-thread StallPoint map, and registers a StallCheckBehaviorCorrect on the common heartbeat.
 * reportStall builds a transaction snapshot of a stalled element and queues it to the agent.
 * addReportingInvocationData records what a stall incremented, and
 * checkAndDecrementStallsIfFinished later decrements those records once the element finished, was
 * collected or the clamp size was passed. startStallFeature must run first, because the other
 * methods read the fields it sets.
 */
package com.dorratra.introscope.agent.feature;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.WrappedInvocationData;
import com.dorratra.introscope.agent.trace.cas.IIntegerFluctuatingCounterDataAccumulatorWrapper;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.IStackElementCallbackOnRecursion;
import com.dorratra.introscope.agent.trace.cas.IStallPoint;
import com.dorratra.introscope.agent.trace.cas.StackRecursionHelper;
import com.dorratra.introscope.agent.trace.cas.UpdaterFactory;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.trace.intelligent.DeepTraceConfigurations;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligentStackHelper;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.adt.WeakReferenceKey;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

public class StallFeatureBase
{
  
  /**
   * Threshold in milliseconds; StallThresholdProperty stores configured seconds times 1000, so the
   * 30 second default becomes 30000.
   */
  public static final AtomicLong sStallThreshold = new AtomicLong();
  /**
   * Heartbeat period in milliseconds, written by StallResolutionProperty; the 10 second default
   * becomes 10000.
   */
  public static final AtomicLong sStallResolution = new AtomicLong();
  /**
   * Stays null until startStallFeature registers the behavior, which is why
   * StallResolutionProperty checks it before changing the period.
   */
  private static IRegisteredBehavior sStallBehavior =  null;
  

  private static boolean fIntelligentInstrumentationEnabled = false;

  static {
    try {
      // Read once at class load; when no agent is available the exception is ignored and the flag
      // stays false, which turns off deep snapshots in isDeepSnapshotEnabled.
      fIntelligentInstrumentationEnabled = AgentShim.getAgent().IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.deep.instrumentation.enabled", true);
    } catch (AgentNotAvailableException e) {
      // Ignore
    }
  }

  // properties to control the high concurrency stall feature
  public static final String StallThresholdKey = "introscope.agent.stalls.thresholdseconds";
  public static final int DefaultStallThresholdInSeconds = 30;
  public static final String StallResolutionKey = "introscope.agent.stalls.resolutionseconds";
  public static final int DefaultStallResolutionInSeconds = 10;
  public static final String StallEnableKey = "introscope.agent.stalls.enable";
  /**
   * Set only by startStallFeature; while false, initializeStallPoint, putStallPoint and
   * removeStallPoint do nothing.
   */
  private static volatile boolean enableFeature = false;
  
  
  /**
   * reportStall queues events through this agent, so it relies on startStallFeature having stored
   * it.
   */
  private static volatile IAgent fAgent;
  
  /**
   * Maps a WeakReferenceKey around a stack element to a CopyOnWriteArraySet of the IRepository and
   * accumulator-wrapper objects its stall incremented; created only when the feature is enabled.
   */
  static volatile Map fInvocationDataThatReported; 
  
  /**
   * Weak identity map from a thread Runnable to its StallPoint; null while the feature is
   * disabled.
   */
  static volatile IWeakIdentityMap fStallPointsMap;

  
  /**
   * True when a snapshot was queued or the transaction was already aborted; false only when no
   * snapshot could be built.
   */
  public final static boolean reportStall(IStackElement data)
  {
  	if (data.isTransactionAborted())
  	{
  		return true;
  	}
  	
    TransactionComponentData root = getTCD(data);
    
    if (root == null)
    {
    	return false;
    }
    
    fAgent.IAgent_queueEvent(root);
    
    return true;
  }
 
  private static TransactionComponentData getTCD(IStackElement data)
  {
    TransactionComponentData tcd = null;
    
    // The deep snapshot is tried first and the virtual-stack snapshot is the fallback when it
    // yields null; both pass no Throwable.
    if (isDeepSnapshotEnabled())
    {
      tcd = getMergedTCD(data);
      if (tcd == null)
      {
        tcd = VirtualStackFeatureHelper.getTransactionSnapshotFromStack(data,data.getMyThread(), null, "Stalled Transaction");
      }
    }
    else
    {
      tcd = VirtualStackFeatureHelper.getTransactionSnapshotFromStack(data,data.getMyThread(), null, "Stalled Transaction");
    }
    
    return tcd;
  }

  
  private static boolean isDeepSnapshotEnabled()
  {
    // All three switches must be on: the deep instrumentation property read at class load plus
    // both DeepTraceConfigurations flags.
    if (fIntelligentInstrumentationEnabled && DeepTraceConfigurations.fDeepStallSnapshotEnabled && DeepTraceConfigurations.fDeepTracingEnabled)
      return true;
    
    return false;
  }

  private static TransactionComponentData getMergedTCD(IStackElement data)
  {
    return HighPerformanceIntelligentStackHelper.getTransactionSnapshotFromStack(data, data.getMyThread(), null, "Stalled Transaction");
  }
  
  
  
  // Does nothing; see checkStallAndDecrement(IStackElement, boolean)
  public final static void checkStallAndDecrement(IStackElement data, WilyTransactionStructure structure)
  {
  }
  
  /**
   * Returns true once the element's stall counts were undone, telling
   * checkAndDecrementStallsIfFinished to drop its entry; false keeps it for the next pass. A hit
   * clamp skips the stalled and finished test, so unfinished elements are handled too.
   */
  public final static boolean checkStallAndDecrement(IStackElement data, boolean isStallClampHit)
  {
    // unless the clamp is hit, only elements that stalled and have finished are handled
    if( !isStallClampHit )
    {
      if (!data.isStalled() || !data.isFinished())
      {
        return false;
      }
    }
    
    long endTime = data.getWallClockFinishTime();
    // Storing this time on the thread's StallPoint makes isComponentStalled measure the next stall
    // from here rather than from the component start.
    updateLastReportedStallTime(data,endTime);

    
    // A fresh key is built for the lookup, so it finds the entry from addReportingInvocationData
    // only if key equality follows the wrapped element.
    WeakReferenceKey<IStackElement> key = new WeakReferenceKey<IStackElement>(data);
    Set repositoriesUpdatedByStallChecker = (Set) fInvocationDataThatReported.get(key);
    if (repositoriesUpdatedByStallChecker != null && !repositoriesUpdatedByStallChecker.isEmpty())
    {
      decrementRepositories(repositoriesUpdatedByStallChecker,endTime,data);
    }
    
    // With the flag cleared, a later pass without the clamp returns false for this element at the
    // first test.
    data.unsetStalled();
    
    return true;
  }
  
  /**
   * Used for keys whose element was collected; null data makes decrementRepositories use hashcode
   * 1 for plain repositories.
   */
  public final static void decrementForGCedInvocationData(WeakReferenceKey<IStackElement> key, WilyTransactionStructure structure)
  {
    // a collected invocation data element has no finish time, so use the current time
    long endTime = System.currentTimeMillis();
    
    Set repositoriesUpdatedByStallChecker = (Set) fInvocationDataThatReported.get(key);
    if (repositoriesUpdatedByStallChecker != null && !repositoriesUpdatedByStallChecker.isEmpty())
    {
      decrementRepositories(repositoriesUpdatedByStallChecker,endTime, null);
    }
  }
  

  /**
   * Accumulator wrappers are decremented against the blame snapshot they carry; plain repositories
   * get a decreasing updater with value 0 at endTime. Other object types are skipped.
   */
  private static void decrementRepositories(Set repositorisUpdatedByStallChecker, long endTime, IStackElement data)
  {
    Iterator itr = repositorisUpdatedByStallChecker.iterator();
    while (itr.hasNext()) {
      Object o = itr.next();
      if (o instanceof IIntegerFluctuatingCounterDataAccumulatorWrapper)
      {
        IIntegerFluctuatingCounterDataAccumulatorWrapper accumulator = (IIntegerFluctuatingCounterDataAccumulatorWrapper)o;
        
        BlameStackSnapshot snap = accumulator.getSnapshot();
        
        accumulator.getAccumulator().IIntegerFluctuatingCounterDataAccumulator_decrement(snap);
      }
      else if (o instanceof IRepository)
      {
        IRepository repository = (IRepository) o;
        // We don't know for sure that the invocation data is getting incremented in this
        // repository so use the the hashcode here. The accumulator update above will have done
        // the decrement in the right place.
        int hashcode = (data != null)?data.hashCode():1;
        repository.update(UpdaterFactory.getDecreasingUpdater(), 0, endTime, hashcode);
      }

    }
    // Emptying the set means a second call with it decrements nothing, even before the caller
    // removes the map entry.
    repositorisUpdatedByStallChecker.clear();
  }

  
  /**
   * Returns the per-thread stall point map, or null when StallEnableKey is false; its default is
   * true.
   */
  public static IWeakIdentityMap startStallFeature(IAgent agent)
  {
    fAgent = agent;
    // property to enable/disable the high concurrency stall feature
    enableFeature = fAgent.IAgent_getIndexedProperties().safeGetBooleanProperty(StallEnableKey, true, fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getStringLocalizer());


    if(!enableFeature)
    {
      return null;
    }
    
    ConfigurationManager cm = fAgent.IAgent_getConfigurationManager();
    cm.add(new StallThresholdProperty(fAgent),true);
    cm.add(new StallResolutionProperty(fAgent),true);
    
    fInvocationDataThatReported = new HashMap();
    
    fStallPointsMap = fAgent.IAgent_getConcurrentMapFactory().getConcurrentWeakIdentityMap("StalledThreads");      
    // The behavior's first period is read from sStallResolution after both properties were added;
    // later changes reach it through StallResolutionProperty.set.
    sStallBehavior = fAgent.IAgent_getCommonHeartbeat().addBehavior(new StallCheckBehaviorCorrect(), "High Concurrency Stall Feature", true, sStallResolution.get(), false );
    return fStallPointsMap;
  }
  
  public static IWeakIdentityMap getStallPoints()
  {
    return fStallPointsMap;
  }
  
  public static Set getStallPointsEntrySet()
  {
    // The cast requires the map returned by the concurrent map factory to also implement Map.
    return ((Map) fStallPointsMap).entrySet();
  }
  
  /**
   * A null thread means the calling thread. The first call for a thread creates and stores a
   * StallPoint, so later calls for that thread get the same instance; returns null when the
   * feature is off.
   */
  public static final StallPoint initializeStallPoint(Runnable thread)
  {
    if(enableFeature)
    {
      if(thread==null)
      {
        thread = Thread.currentThread();
      }
    
      IWeakIdentityMap map = getStallPoints();
      StallPoint sp = (StallPoint)map.getWeak(thread);
      if(sp==null)
      {
        sp = new StallPoint();
        map.putWeak(thread, sp);
      }
  
      return sp;
    }
    else
    {
      return null;
    }

  }

  public static final void putStallPoint(IStackElement data)
  {
    putStallPoint(data.getStallPoint(), data);
  }
  
  /**
   * Tries the given stall point, then the element's own, then the one mapped to the element's
   * thread or the current thread; if none is found nothing is stored.
   */
  public final static void putStallPoint(IStallPoint s, IStackElement data)
  {
    if(enableFeature)
    {
      IStallPoint sp = s;
      if(sp==null)
      {
        sp = data.getStallPoint();
        if(sp==null)
        {
          sp = getStallPoint(data);
        }
      }
      
      if( sp!=null )
      {
        sp.setInvocationData(data);
      }

    }
  }
  
  public static void putValidParentInStallPoint(IStackElement data)
  {
    /*
     * We have possible Dummy and Wrapped elements in the stack so we must not
     * just add data.getParent() to the map, that would cause blame allocations
     * to be dropped as if not tracked in deepDive
     */
    
    IStackElement parent = data.getParent();
    IStallPoint stallPoint = data.getStallPoint();
    
    // The callback accepts InvocationData, VirtualElement and WrappedInvocationData ancestors and
    // rejects the rest; the dummy test comes before the VirtualElement test, so dummy elements are
    // rejected whatever that test would say.
    parent = StackRecursionHelper.staticSafeRecurseAccessParent(parent, new IStackElementCallbackOnRecursion()
    {
      public boolean doOnElement(IStackElement pivot)
      {
        if (pivot instanceof InvocationData)
        {
          return true;
        } 
        else if (pivot instanceof VirtualStack.DummyVirtualElement)
        {
          return false; // ignore blame allocations if we're under DummyVirtualElement 
        }
        else if (pivot instanceof VirtualStack.VirtualElement) 
        {
          return true;
        } 
        else if (pivot instanceof WrappedInvocationData) 
        {
          return true;
        }
        return false;
      }
    });

    if (parent != null)
    {
      // A wrapper is unwrapped so the stall point refers to the underlying invocation data.
      if (parent instanceof WrappedInvocationData)
      {
        IStackElement invocationData = ((WrappedInvocationData) parent).getInvocationData();
        StallFeatureBase.putStallPoint(stallPoint,invocationData);
      } 
      else
      {
        StallFeatureBase.putStallPoint(stallPoint,parent);
      }
    } 
    else 
    {
      // With no accepted ancestor the stall point is reset to no element and time 0 instead of
      // keeping data.
      StallFeatureBase.removeStallPoint(stallPoint,data);
    }
  }

  /**
   * Keyed by the element's thread, falling back to the current thread when data or its thread is
   * null; null when that thread has no StallPoint.
   */
  private static StallPoint getStallPoint(IStackElement data)
  {
    Runnable myThread = null;
    
    if( data!=null)
    {
      myThread = data.getMyThread();
    }
    
    if(myThread==null)
    {
      myThread = Thread.currentThread();
    }
    
    return (StallPoint)getStallPoints().getWeak(myThread);
  }
  
  private static void updateLastReportedStallTime(IStackElement data,long timeToUpdate)
  {
    StallPoint stallPoint = getStallPoint(data);   
    if(stallPoint!=null)
    {
      stallPoint.updateLastReportedStallTime(timeToUpdate);   
    }
  }

  
  /**
   * Measures from the later of component start and last report. Example: start 1000, last report
   * 0, stallStart 5000 uses 1000 and returns true; with last report 4000 and stallStart 3000 it
   * uses 4000 and returns false.
   */
  public final static boolean isComponentStalled(IStackElement data,long stallStart)
  {
    StallPoint stallPoint = getStallPoint(data);
       
    long lastReportedStallTime = 0;
    if(stallPoint!=null)
    {
      lastReportedStallTime = stallPoint.getLastReportedStallTime();
    }

    long componentStartedTime = data.getWallClockStartTime();
    
    long timeToUseForStallCheck = (((lastReportedStallTime == 0) || lastReportedStallTime < componentStartedTime)?componentStartedTime:lastReportedStallTime);
    
    if( timeToUseForStallCheck < stallStart )
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public final static void removeStallPoint(IStallPoint s,IStackElement data)
  {
    if(enableFeature)
    {
      IStallPoint sp = s;
      if(sp==null)
      {    
        if(data!=null)
        {
          sp = data.getStallPoint();
        }
        if(sp==null)
        {
          sp = getStallPoint(data);
        }
      }
      
      if(sp==null)
        return;

      // A zero time makes isComponentStalled fall back to the component's start time.
      sp.updateLastReportedStallTime(0);
      sp.setInvocationData(null);
    }

  }
  

   private static class StallThresholdProperty extends PositiveIntegerConfigurationProperty {

     public StallThresholdProperty(IAgent agent) {
       super( StallFeatureBase.StallThresholdKey,
              new Integer(StallFeatureBase.DefaultStallThresholdInSeconds),
              agent.IAgent_getModuleFeedback(),
              agent.IAgent_getModule(),
              agent.IAgent_getStringLocalizer());
     }

     public void set(Object newValue) {
      // Seconds to milliseconds: 45 becomes 45000.
      StallFeatureBase.sStallThreshold.set( ((Integer) newValue).intValue()*1000);
    }
    
  }
  
  private static class StallResolutionProperty extends PositiveIntegerConfigurationProperty {
    
         public StallResolutionProperty(IAgent agent) {
           super( StallFeatureBase.StallResolutionKey,
                  new Integer(StallFeatureBase.DefaultStallResolutionInSeconds),
                  agent.IAgent_getModuleFeedback(),
                  agent.IAgent_getModule(),
                  agent.IAgent_getStringLocalizer());
         }
    
         public void set(Object newValue) {
          // Stores the new period and, once the behavior exists, applies it to the heartbeat, so a
          // change takes effect while running.
          long newLongValue = ((Integer) newValue).intValue()*1000;
          StallFeatureBase.sStallResolution.set( newLongValue );
          if (StallFeatureBase.sStallBehavior != null) {
            StallFeatureBase.sStallBehavior.IRegisteredBehavior_setPeriod(newLongValue);
          }
        }
        
      }
  /**
   * The set is created on the element's first report; being a set, the same repository added twice
   * is decremented once, and its iterator is a snapshot, so adds during decrementRepositories do
   * not disturb it.
   */
  public static void addReportingInvocationData(IStackElement invocationData, IRepository sds)
  {
    WeakReferenceKey<IStackElement> key = new WeakReferenceKey<IStackElement>(invocationData);
    Set repositoriesUpdated = (Set)fInvocationDataThatReported.get(key);
    if (repositoriesUpdated == null)
    {
      repositoriesUpdated = new CopyOnWriteArraySet();
      fInvocationDataThatReported.put(key, repositoriesUpdated);
    }
    
    repositoriesUpdated.add(sds);
  }
  
  /**
   * Same bookkeeping for accumulator wrappers; both kinds may share one set, and
   * decrementRepositories tells them apart by type.
   */
  public static void addReportingInvocationData(IStackElement invocationData, IIntegerFluctuatingCounterDataAccumulatorWrapper sds)
  {
    WeakReferenceKey<IStackElement> key = new WeakReferenceKey<IStackElement>(invocationData);
    Set repositoriesUpdated = (Set)fInvocationDataThatReported.get(key);
    if (repositoriesUpdated == null)
    {
      repositoriesUpdated = new CopyOnWriteArraySet();
      fInvocationDataThatReported.put(key, repositoriesUpdated);
    }
    
    repositoriesUpdated.add(sds);
  }
  
  /**
   * True from the first addReportingInvocationData for the element until its entry is removed by
   * checkAndDecrementStallsIfFinished.
   */
  public static boolean hasAlreadyReported(IStackElement currentInvocationData)
  {

    WeakReferenceKey<IStackElement> key = new WeakReferenceKey<IStackElement>(currentInvocationData);
    return fInvocationDataThatReported.containsKey(key);
    
  }
  
  public static void checkAndDecrementStallsIfFinished()
  {
    WilyTransactionStructure inst = WilyTransactionStructure.getInstance();
    int size = fInvocationDataThatReported.size();
    // Clamp: when more elements are tracked than fstalledInvocationDataThreshold, every entry is
    // decremented and removed in this pass whatever its state. Example: threshold 1000 with 1001
    // entries empties the map.
    boolean isClampHit =  (size > WilyTransactionStructure.fstalledInvocationDataThreshold);
    
    Iterator itr = fInvocationDataThatReported.keySet().iterator();
    while (itr.hasNext())
    {
          
      WeakReferenceKey<IStackElement> key = (WeakReferenceKey<IStackElement>)itr.next();
      IStackElement data = key.get();
      if (data != null)
      {
        
        // this is where our clamping algorithm plugs in
        // elements stay in the map until their stall has been decremented,
        // so the same invocationdata element is checked again on the next run
        
        boolean stallDecremented = StallFeatureBase.checkStallAndDecrement(data, isClampHit);
        
        // if the stall was removed, the entry is no longer needed
        if(stallDecremented)
        {
          // Removing through the iterator is needed; a direct remove on the HashMap while
          // iterating would throw ConcurrentModificationException.
          itr.remove();
        }
        
      }
      else
      {
        // the invocation data was garbage collected
        StallFeatureBase.decrementForGCedInvocationData(key, inst);
        // Collected elements are always dropped after their counts are decremented, since no later
        // pass could read them.
        itr.remove();
      }
    }
  }
}

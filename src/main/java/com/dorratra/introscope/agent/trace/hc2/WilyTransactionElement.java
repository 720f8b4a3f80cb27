/*
 * Trace element for one traced component that holds that component's metric repositories (timer,
 * per-interval, errors, stalls, concurrent invocations) and serves as its own error and stall
 * subscriber. The constructors choose between two modes by whether a metric map is given. With a
 * map, concurrent-invocation repositories live in a copy-on-write set that can grow, mirrored into
 * an array. Without a map, one counter repository is held directly and the shared sentinel set
 * blocks additions. notifyPublished registers this element as referrer of each repository through
 * WilyTransactionStructure, and notifyRemoved invalidates it and unregisters the same
 * repositories.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.BlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ICounterRepository;
import com.dorratra.introscope.agent.trace.cas.IErrorSubscriber;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.IStallSubscriber;
import com.dorratra.introscope.agent.trace.cas.IStringRepresentable;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class WilyTransactionElement extends BlameTransactionElement implements IErrorSubscriber, IStallSubscriber, IStringRepresentable
{
  /**
   * Shared sentinel set: elements built without a metric map point fConcurrentInvocationSet at it,
   * and addConcurrentInvocation compares by identity so this class never adds to it.
   */
  static final CopyOnWriteArraySet kStaticRepository = new CopyOnWriteArraySet();
  final IRepository fTimerDataStructure;
  final IRepository fPerIntervalDataStructure;
  final ICounterRepository fConcurrentInvocationDataStructure;
  final CopyOnWriteArraySet fConcurrentInvocationSet;
  /**
   * Snapshot of fConcurrentInvocationSet for lock-free iteration; this class replaces it whole
   * rather than writing into it, with length 1 when built with a map and 0 without.
   */
  volatile ICounterRepository[] fConcurrentInvocation;
  volatile int invocationSetSize;
  final IRepository fErrorsDataStructure;
  public final IRepository fStallsDataStructure;
  public final ProbeInformation fInfo;
  final boolean isSubscribedForDownstreamErrors;
  final boolean isSubscribedForDownstreamStalls;
  private volatile boolean hasCalledBackendMetrics = false;
  /**
   * Long.MAX_VALUE (every bit but the sign bit) unless the constructor taking filterEnableBit
   * overrides it.
   */
  private long fFilterEnablerBit = 9223372036854775807L;

  public WilyTransactionElement(Object transactionIdentifier, String componentName, int cost, boolean isSST, ITransactionElement parent, IBlameTransactionElement blamePointThatOnWhichSubscribeToDirectDownstreamErrors, IBlameTransactionElement blamePointThatOnWhichSubscribeToDirectDownstreamStalls, Map metricMap, IRepository timerSet, IRepository perIntervalSet, IRepository concurrentInvocationRepository, IRepository errorRepository, IRepository stallsRepository, ProbeInformation info, boolean isSubscribedForDownstreamErrors, boolean isSubscribedForDownstreamStalls)
  {
    super(componentName, isSST, cost, parent, blamePointThatOnWhichSubscribeToDirectDownstreamErrors, blamePointThatOnWhichSubscribeToDirectDownstreamStalls, metricMap);

    this.fTimerDataStructure = timerSet;
    this.fPerIntervalDataStructure = perIntervalSet;
    // With a map, the given repository seeds both the set and the one-slot array, and
    // fConcurrentInvocationDataStructure stays null; the notify methods use that null to choose
    // the multi-repository path. A null repository is allowed here, because the set accepts null
    // and the notify loops skip null slots.
    if (metricMap != null) {
      this.fConcurrentInvocation = new ICounterRepository[1];
      this.fConcurrentInvocation[0] = ((ICounterRepository)concurrentInvocationRepository);

      this.fConcurrentInvocationSet = new CopyOnWriteArraySet();
      this.fConcurrentInvocationSet.add(concurrentInvocationRepository);
      this.fConcurrentInvocationDataStructure = null;
    }
    else
    {
      // Without a map, the array is empty and the set is the sentinel, so publish and remove touch
      // only the single counter repository; the cast fails with ClassCastException if it is not an
      // ICounterRepository.
      this.fConcurrentInvocation = new ICounterRepository[0];
      this.fConcurrentInvocationSet = kStaticRepository;
      this.fConcurrentInvocationDataStructure = ((ICounterRepository)concurrentInvocationRepository);
    }
    this.fErrorsDataStructure = errorRepository;
    this.fStallsDataStructure = stallsRepository;
    this.isSubscribedForDownstreamErrors = isSubscribedForDownstreamErrors;
    this.isSubscribedForDownstreamStalls = isSubscribedForDownstreamStalls;
    this.fInfo = info;
  }

  public WilyTransactionElement(Object transactionIdentifier, String componentName, int cost, boolean isSST, ITransactionElement parent, IBlameTransactionElement startTraceBlamePoint, IBlameTransactionElement registeredDownstreamIADErrorBlamePoint, Map metricMap, IRepository timerSet, IRepository perIntervalSet, IRepository concurrentInvocationRepository, IRepository errorRepository, IRepository stallsRepository, ProbeInformation info, boolean isSubscribedForDownstreamErrors, boolean isSubscribedForDownstreamStalls, long filterEnableBit)
  {
    this(transactionIdentifier, componentName, cost, isSST, parent, startTraceBlamePoint, registeredDownstreamIADErrorBlamePoint, metricMap, timerSet, perIntervalSet, concurrentInvocationRepository, errorRepository, stallsRepository, info, isSubscribedForDownstreamErrors, isSubscribedForDownstreamStalls);

    // Set after delegation, so it replaces the Long.MAX_VALUE default.
    this.fFilterEnablerBit = filterEnableBit;
  }

  public WilyTransactionElement(Object raw, String componentName, int cost, boolean isSST, ITransactionElement parent, IBlameTransactionElement startTraceBlamePoint, IBlameTransactionElement registeredDownstreamIADErrorBlamePoint, Map metricMap, IRepository timerSet, IRepository perIntervalSet, IRepository concurrentInvocationRepository, IRepository errorRepository, IRepository stallsRepository, ProbeInformation info, String nodeType, String ownerType, String appMapName, String btcMapName, String nodeLevel, String boundaryType)
  {
    // Delegates with both downstream error and stall subscriptions turned off.
    this(raw, componentName, cost, isSST, parent, startTraceBlamePoint, registeredDownstreamIADErrorBlamePoint, metricMap, timerSet, perIntervalSet, concurrentInvocationRepository, errorRepository, stallsRepository, info, false, false);
  }

  public String toString()
  {
    // Concatenation renders a null parent as "null"; for example, a root start-trace frontend
    // element "Foo" with no children and fUseMap set yields "null(WTE-S)Foo;[F][0]+".
    return getParent() + getStringRepresentation();
  }

  public String getStringRepresentation()
  {
    // Backend elements show only "[B]"; all others show "[F]" or "[N]", then the child count in
    // brackets, then "+" or "-" for fUseMap.
    return "(WTE" + (isStartTrace() ? "-S)" : "-E)") + this.fComponentName + ";" + (isBackend() ? "[B]" : new StringBuilder(String.valueOf(isFrontend() ? "[F]" : "[N]")).append("[").append(countChildren()).append("]").append(this.fUseMap ? "+" : "-").toString());
  }

  public String getBlameName()
  {
    return this.fComponentName;
  }

  /**
   * Adds a repository, registering this element as its referrer only on first addition (a
   * duplicate add returns false), then republishes the array snapshot.
   */
  public void addConcurrentInvocation(IRepository concurrentInvocations)
  {
    if (this.fConcurrentInvocationSet == kStaticRepository)
    {
      // Sentinel set means the element was built without a metric map; additions are ignored.
      return;
    }

    if (this.fConcurrentInvocationSet.add(concurrentInvocations))
    {
      WilyTransactionStructure.addTransactionElementReferrer(concurrentInvocations, this);
    }
    // Rebuild the array snapshot, retrying if the set changed while copying
    int size;
    do
    {
      size = this.fConcurrentInvocationSet.size();
      ICounterRepository[] newRepositoryArray = new ICounterRepository[size];
      int index = 0;
      Iterator iter = this.fConcurrentInvocationSet.iterator();
      while (iter.hasNext()) {
        ICounterRepository next = (ICounterRepository)iter.next();
        // The set may grow after its size was read, so extra entries are dropped rather than
        // overflowing the array; the size check below then forces a retry.
        if (index < newRepositoryArray.length)
        {
          newRepositoryArray[(index++)] = next;
        }
      }
      // The snapshot is published only if the size is unchanged. Example: size 2 is read, another
      // thread adds a third, continue reaches the condition 2 != 3 and the loop copies again.
      if (size != this.fConcurrentInvocationSet.size())
        continue;
      this.fConcurrentInvocation = newRepositoryArray;
    }
    while (size != this.fConcurrentInvocationSet.size());
  }

  public String getComponentName()
  {
    return this.fComponentName;
  }

  public IRepository getPerIntervalRepository()
  {
    return this.fPerIntervalDataStructure;
  }

  public IRepository getTimerRepository()
  {
    return this.fTimerDataStructure;
  }

  public IRepository getErrorsRepository()
  {
    return this.fErrorsDataStructure;
  }

  public IRepository getStallsRepository()
  {
    return this.fStallsDataStructure;
  }

  public CopyOnWriteArraySet getConcurrentInvocationsRepository()
  {
    return this.fConcurrentInvocationSet;
  }

  public ICounterRepository[] getConcurrentInvocationsRepositoryAsArray()
  {
    return this.fConcurrentInvocation;
  }

  public int getPosition()
  {
    return 0;
  }

  public boolean subscribeToDownstreamStalls()
  {
    return this.isSubscribedForDownstreamStalls;
  }

  public IRepository getLocalStallRepository()
  {
    return this.fStallsDataStructure;
  }

  public boolean subscribeToDownstreamErrors()
  {
    return this.isSubscribedForDownstreamErrors;
  }

  public IRepository getLocalErrorRepository()
  {
    return this.fErrorsDataStructure;
  }

  /**
   * Null when built with a metric map; in that mode use the set or array instead.
   */
  public ICounterRepository getConcurrentInvocations()
  {
    return this.fConcurrentInvocationDataStructure;
  }

  /**
   * This element answers for its own errors, and getStallSubscriber likewise for stalls.
   */
  public IErrorSubscriber getErrorSubscriber()
  {
    return this;
  }

  public IStallSubscriber getStallSubscriber()
  {
    return this;
  }

  public long getFilterEnablerBit()
  {
    return this.fFilterEnablerBit;
  }

  public void notifyPublished()
  {
    // Timer, per-interval, stall and error repositories are registered only when getMetrics()
    // returns null; null repositories are skipped.
    if (getMetrics() == null)
    {
      if (this.fTimerDataStructure != null)
        WilyTransactionStructure.addTransactionElementReferrer(this.fTimerDataStructure, this);
      if (this.fPerIntervalDataStructure != null)
        WilyTransactionStructure.addTransactionElementReferrer(this.fPerIntervalDataStructure, this);
      if (this.fStallsDataStructure != null)
        WilyTransactionStructure.addTransactionElementReferrer(this.fStallsDataStructure, this);
      if (this.fErrorsDataStructure != null)
        WilyTransactionStructure.addTransactionElementReferrer(this.fErrorsDataStructure, this);
    }
    // Multi-repository mode: walk the current snapshot, skipping null slots; repositories added
    // later were already registered by addConcurrentInvocation.
    if (this.fConcurrentInvocationDataStructure == null)
    {
      for (int i = 0; i < this.fConcurrentInvocation.length; ++i)
      {
        if (this.fConcurrentInvocation[i] != null) {
          WilyTransactionStructure.addTransactionElementReferrer(this.fConcurrentInvocation[i], this);
        }
      }
      return;
    }
    WilyTransactionStructure.addTransactionElementReferrer(this.fConcurrentInvocationDataStructure, this);
  }

  public void notifyRemoved()
  {
    // Mirrors notifyPublished after invalidate(), unregistering the same set of repositories,
    // including any added through addConcurrentInvocation, since they appear in the snapshot.
    invalidate();
    if (getMetrics() == null)
    {
      if (this.fTimerDataStructure != null)
        WilyTransactionStructure.removeTransactionElementReferrer(this.fTimerDataStructure, this);
      if (this.fPerIntervalDataStructure != null)
        WilyTransactionStructure.removeTransactionElementReferrer(this.fPerIntervalDataStructure, this);
      if (this.fStallsDataStructure != null)
        WilyTransactionStructure.removeTransactionElementReferrer(this.fStallsDataStructure, this);
      if (this.fErrorsDataStructure != null)
        WilyTransactionStructure.removeTransactionElementReferrer(this.fErrorsDataStructure, this);
    }
    if (this.fConcurrentInvocationDataStructure == null)
    {
      for (int i = 0; i < this.fConcurrentInvocation.length; ++i)
      {
        if (this.fConcurrentInvocation[i] != null) {
          WilyTransactionStructure.removeTransactionElementReferrer(this.fConcurrentInvocation[i], this);
        }
      }
      return;
    }
    WilyTransactionStructure.removeTransactionElementReferrer(this.fConcurrentInvocationDataStructure, this);
  }

  public WilyTransactionElement getWilyStartTraceBlamePoint()
  {
    // Null when no start-trace blame point exists; throws ClassCastException if that point is
    // another element type.
    return ((WilyTransactionElement)getStartTraceBlamePoint());
  }

  public void setHasCalledBackendMetrics(boolean hasCalledBackendMetrics)
  {
    // Only affects what isHasCalledBackendMetrics reports when this element has no start-trace
    // blame point.
    this.hasCalledBackendMetrics = hasCalledBackendMetrics;
  }

  public boolean isHasCalledBackendMetrics() {
    // The flag is read from the start-trace blame point when one exists, so all elements under the
    // same start point report that point's value.
    ITransactionElement startTracePoint = getStartTraceBlamePoint();
    if (startTracePoint != null)
    {
      return ((WilyTransactionElement)startTracePoint).hasCalledBackendMetrics;
    }
    return this.hasCalledBackendMetrics;
  }
}

/*
 * Routes gatherer calls to one underlying gatherer per blame stack. The empty blame stack always
 * goes to a default gatherer made at construction. Any other blame stack gets its own gatherer,
 * made from the type cookie by GathererFactory on first use and kept in a lazily created map
 * guarded by fGathererLock. Harvest, reset and reinitialize calls without a blame stack act on the
 * default gatherer first and then on every mapped one, and harvested arrays are concatenated. When
 * built with a metric, each new blame stack is also recorded by its first component, and this
 * object is registered in the GathererFactory cache for that component so that removeGatherer can
 * later drop it by that name.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.util.ArrayUtilities;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BlameHandlingGatherer implements IGatherer {
    private final int fTypeCookie;
    /**
     * Maps each non-empty BlameStackSnapshot to its own underlying gatherer; stays null until the
     * first such blame stack is seen, and every null check below treats null as having no
     * per-blame gatherers.
     */
    private Map fGatherers;
    /**
     * Guards fGatherers; the copies taken under it let harvest, reset and reinitialize call the
     * underlying gatherers without holding it.
     */
    private final Object fGathererLock = new Object();
    private final IGatherer fDefaultGatherer;
    /**
     * Taken from the default gatherer at construction, so every blame stack is reported with the
     * default gatherer's combinability.
     */
    private final boolean fCanCombine;
    /**
     * Maps a blame stack's first component to that blame stack so that removeGatherer can find it
     * by name; it is null when built without a metric, which turns off both this record and the
     * factory cache registration.
     */
    private final Map fBlameStackSnapshot;
    private AgentMetric fMetric;

    public BlameHandlingGatherer(int typeCookie) {
        fTypeCookie = typeCookie;
        fGatherers = null;
        fDefaultGatherer = createUnderlyingGatherer();
        fMetric = null;
        fBlameStackSnapshot = null;
        // Must run after fDefaultGatherer is set: for the empty blame stack the lookup returns
        // that field, so an earlier call would dereference null.
        fCanCombine = getGathererForBlameStackSnapshot(BlameStackSnapshot.kEmptyBlameStackSnapshot).IGatherer_canCombineData();
    }

    public BlameHandlingGatherer(int typeCookie, AgentMetric metric) {
        fTypeCookie = typeCookie;
        fGatherers = null;
        fDefaultGatherer = createUnderlyingGatherer();
        fMetric = metric;
        fBlameStackSnapshot = new HashMap(2);
        fCanCombine = getGathererForBlameStackSnapshot(BlameStackSnapshot.kEmptyBlameStackSnapshot).IGatherer_canCombineData();
    }

    private int getTypeCookie() {
        return fTypeCookie;
    }

    private IGatherer createUnderlyingGatherer() {
        // Each underlying gatherer starts its timeslice at the current master clock time, not at
        // any timestamp passed in by the caller.
        return GathererFactory.newGathererByType(getTypeCookie(), MasterClock.currentTimeMillis());
    }

    public AgentMetric getMetric() {
        return fMetric;
    }

    protected Map getGatherersMap() {
        if (fGatherers == null) {
            fGatherers = new HashMap(2);
        }
        return fGatherers;
    }

    /**
     * Return the specific Gatherer for the given blame stack.
     * @param blameStack blame stack snapshot to get gatherer for.
     */
    public IGatherer getGathererForBlameStackSnapshot(BlameStackSnapshot blameStack) {
        // The default gatherer is handed out without locking, since it is final and never stored
        // in fGatherers.
        if (blameStack.equals(BlameStackSnapshot.kEmptyBlameStackSnapshot)) {
            return fDefaultGatherer;
        }

        synchronized (fGathererLock) {
            if (fGatherers == null) {
                fGatherers = new HashMap(2);
            }
            // Get Gatherer for the blamestack
            IGatherer result = (IGatherer) fGatherers.get(blameStack);
            if (result == null) {
                // A blame stack seen for the first time gets a fresh gatherer here; lookups,
                // harvests and accepts all pass through this method, so even a harvest for an
                // unknown blame stack leaves an empty gatherer behind.
                result = createUnderlyingGatherer();
                fGatherers.put(blameStack, result);

                if (!blameStack.equals(BlameStackSnapshot.kEmptyBlameStackSnapshot)) {
                    // Component 0 is the key used by removeGatherer; a later blame stack with the
                    // same first component replaces this one in fBlameStackSnapshot.
                    String metricResourceName = blameStack.getComponent(0);
                    
                    // Remember the blame stack by resource and register this gatherer in the factory cache
                    if (fBlameStackSnapshot != null) {
                        fBlameStackSnapshot.put(metricResourceName, blameStack);
                        Map blameStackSnapshotMap = GathererFactory.getBlameStackSnapshotCache(metricResourceName);
                        // The factory cache map is locked on its own while its list is read or
                        // created, with fGathererLock still held; this object is appended once for
                        // each new blame stack it sees.
                        synchronized (blameStackSnapshotMap) {
                            ArrayList gatherers = (ArrayList) blameStackSnapshotMap.get(metricResourceName);
                            if (gatherers == null) {
                                gatherers = new ArrayList(5);
                                blameStackSnapshotMap.put(metricResourceName, gatherers);
                            }
                            gatherers.add(this);
                        }
                    }
                }
            }
            return result;
        }   
    }

    public ATimeslicedValue[] IGatherer_harvestAndReset(long when, BlameStackSnapshot blameStack) {
        // Starts as the shared zero-length array, which is returned unchanged if the lookup yields
        // no gatherer.
        ATimeslicedValue result[] = ATimeslicedValue.kZeroLengthTimeslicedValueArray;

        IGatherer gatherer = getGathererForBlameStackSnapshot(blameStack);
        if ( gatherer!=null ) {
            result = gatherer.IGatherer_harvestAndReset(when, blameStack);
        }
        return result;
    }

    public ATimeslicedValue[] IGatherer_harvest(long when, BlameStackSnapshot blameStack) {
        ATimeslicedValue result[] = ATimeslicedValue.kZeroLengthTimeslicedValueArray;

        IGatherer gatherer = getGathererForBlameStackSnapshot(blameStack);
        if ( gatherer!=null ) {
            result = gatherer.IGatherer_harvest(when, blameStack);
        }
        return result;
    }

    public ATimeslicedValue[] IGatherer_harvestAndReset(long when) {
        // Default Gatherer harvest

        ATimeslicedValue result[] = ATimeslicedValue.kZeroLengthTimeslicedValueArray;
        // The default gatherer is harvested first, so its values lead the result, and the rest
        // follow in HashMap iteration order, which is unspecified. For example, a default that
        // returns one value plus two blame-stack gatherers that return one each gives a
        // three-element array.
        ATimeslicedValue deflt[] = fDefaultGatherer.IGatherer_harvestAndReset(when, BlameStackSnapshot.kEmptyBlameStackSnapshot);
        if ( deflt!=null ) {
            result = combineValues(result, deflt);
        }
        // Harvest BlameStack Gatherers
        Map tempGatherers = null;
        synchronized (fGathererLock) {
            if ( fGatherers==null ) { // no tree metrics found
                return (result);
            }
            // Iterating a copy keeps blame stacks added concurrently from disturbing the loop and
            // keeps the lock free while the underlying gatherers harvest; a gatherer created after
            // the copy is not harvested in this call.
            tempGatherers = new HashMap(fGatherers);
        }

        for (Iterator iterator = tempGatherers.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            BlameStackSnapshot blameStack = (BlameStackSnapshot) entry.getKey();
            IGatherer gatherer = (IGatherer) entry.getValue();
            // Each underlying gatherer is harvested with its own map key, so the values it builds
            // carry that blame stack.
            ATimeslicedValue current[] = gatherer.IGatherer_harvestAndReset(when, blameStack);
            if ( current!=null ) {
                result = combineValues(result, current);
            }
        }
        return result;
    }

    public ATimeslicedValue[] IGatherer_harvest(long when) {
        // Default Gatherer harvest

        ATimeslicedValue result[] = ATimeslicedValue.kZeroLengthTimeslicedValueArray;
        // Same order as the resetting harvest, but the underlying gatherers keep their accumulated
        // state.
        ATimeslicedValue deflt[] = fDefaultGatherer.IGatherer_harvest(when, BlameStackSnapshot.kEmptyBlameStackSnapshot);
        if ( deflt!=null ) {
            result = combineValues(result, deflt);
        }
        // Harvest BlameStack Gatherers
        Map tempGatherers = null;
        synchronized (fGathererLock) {
            if ( fGatherers==null ) { // no tree metrics found
                return (result);
            }
            tempGatherers = new HashMap(fGatherers);
        }

        for (Iterator iterator = tempGatherers.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            BlameStackSnapshot blameStack = (BlameStackSnapshot) entry.getKey();
            IGatherer gatherer = (IGatherer) entry.getValue();
            ATimeslicedValue current[] = gatherer.IGatherer_harvest(when, blameStack);
            if ( current!=null ) {
                result = combineValues(result, current);
            }
        }
        return result;
    }

    /**
     * Cache for the ATimeslicedValue class, filled on the first combineValues call and reused
     * afterwards.
     */
    static Class atimeslicedValueClass;

    private ATimeslicedValue[] combineValues(ATimeslicedValue[] array1, ATimeslicedValue[] array2) {
        Class c = atimeslicedValueClass;
        if ( c==null ) {
            try {
                // Loaded by name; a missing class is rethrown as NoClassDefFoundError with the
                // same message, an Error that callers need not declare.
                c = Class.forName("com.dorratra.introscope.stat.timeslice.ATimeslicedValue");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            atimeslicedValueClass = c;
        }
        // Callers pass the running result as array1 and the new values as array2, so each harvest
        // does one append per gatherer that returned values.
        return (ATimeslicedValue[]) ArrayUtilities.append(array1, array2, c);
    }

    public void IGatherer_reset(long when) {
        fDefaultGatherer.IGatherer_reset(when);
        // reset BlameStack Gatherers
        Map tempGatherers = null;
        synchronized (fGathererLock) {
            if ( fGatherers==null ) { // no tree metrics found
                return;
            }
            // Same copy-then-iterate pattern as the harvests: each gatherer is reset outside
            // fGathererLock.
            tempGatherers = new HashMap(fGatherers);
        }
        for (Iterator iterator = tempGatherers.values().iterator(); iterator.hasNext();) {
            IGatherer gatherer = (IGatherer) iterator.next();
            gatherer.IGatherer_reset(when);
        }
    }

    public void IGatherer_acceptAggregateTimeslicedValue(ATimeslicedValue newAggregate) throws IncompatibleTypesException {
        // Routing uses the blame stack carried by the aggregate itself: an empty one lands in the
        // default gatherer, and an unseen one creates a new gatherer before the value is accepted.
        IGatherer gatherer = getGathererForBlameStackSnapshot(newAggregate.getBlameStackSnapshot());
        gatherer.IGatherer_acceptAggregateTimeslicedValue(newAggregate);
    }

    public void IGatherer_reinitialize() {
        fDefaultGatherer.IGatherer_reinitialize();
        // reinitialize BlameStack Gatherers
        Map tempGatherers = null;
        synchronized (fGathererLock) {
            if ( fGatherers==null ) { // no tree metrics found
                return;
            }
            tempGatherers = new HashMap(fGatherers);
        }
        for (Iterator iterator = tempGatherers.values().iterator(); iterator.hasNext();) {
            IGatherer gatherer = (IGatherer) iterator.next();
            gatherer.IGatherer_reinitialize();
        }
    }

    public int IGatherer_getESETypeCookie() {
        return getTypeCookie();
    }

    public boolean IGatherer_canCombineData() {
        return fCanCombine;
    }

    public void forceToExist(BlameStackSnapshot blameStack) {
        // The lookup creates the gatherer if it is missing, so the blame stack has a gatherer here
        // even before any value arrives; that gatherer then gets its own forceToExist call.
        getGathererForBlameStackSnapshot(blameStack).forceToExist(blameStack);
    }

    // Not supported.
    public void acceptValueNonSync(IMetricDataValue value) throws IncompatibleTypesException {
        Assertion.unimplemented();
    }

    public IMetricDataValue harvestAndReinitializeNonSync(long harvestTimeMS) {
        Assertion.unimplemented();
        return null;
    }

    public IMetricDataValue harvestAndAbandonNonSync(long harvestTimeMS) {
        Assertion.unimplemented();
        return null;
    }

    public void removeGatherer(String metricResourceComponent) {
        //fGathererLock need to be held.
        synchronized (fGathererLock) {
            // Only instances built with a metric record names, so for the metric-less constructor
            // this method does nothing; the GathererFactory cache list is not changed here.
            if ( fBlameStackSnapshot!=null ) {
                // If the name was never recorded this yields null, and removing a null key from
                // fGatherers removes nothing, because lookups reject a null blame stack before any
                // put.
                BlameStackSnapshot blameStackSnapshot = ((BlameStackSnapshot)fBlameStackSnapshot.remove(metricResourceComponent));
                if ( fGatherers==null ) { // no tree metrics found
                    return;
                }
                fGatherers.remove(blameStackSnapshot);
            }
        }
    }

    /**
     * Returns true if any of our gatherers have data for the given timeslice.
     * @param timeslice
     * @return true if any of our gatherers have data for the given timeslice.
     */
    public boolean IGatherer_hasNewData(int timeslice) {
        // has default data?
        boolean hasData = fDefaultGatherer.IGatherer_hasNewData(timeslice);
        
        synchronized (fGathererLock) {
            if ( fGatherers==null ) { // no tree metrics found
                return hasData;
            }
            // Unlike the other walks, this one iterates the live map and calls each underlying
            // gatherer while holding fGathererLock.
            Iterator iterator = fGatherers.values().iterator();

            // Stops at the first gatherer that reports data, and is skipped entirely when the
            // default gatherer already has some.
            while (!hasData && iterator.hasNext()){
                IGatherer gatherer = (IGatherer) iterator.next();
                hasData = hasData || gatherer.IGatherer_hasNewData(timeslice);
            }
        }
        return hasData;
    }

    public long IGatherer_getStartTimestamp() {
        // Always 0 here; each underlying gatherer keeps its own start timestamp.
        return 0;
    }

}

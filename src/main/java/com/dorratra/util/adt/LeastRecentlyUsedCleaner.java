/*
 * Runs periodically on a heartbeat and trims a ConcurrentLRUAgingHashMap. When the map's
 * maximum-used-count flag is set it rebuilds the map instead; otherwise, once size reaches the
 * upper bound, it sorts a snapshot of entries by use count and removes the least used.
 */
package com.dorratra.util.adt;

import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

class LeastRecentlyUsedCleaner<K,V> extends WaitAndExecuteBehavior {
    private final ConcurrentLRUAgingHashMap<K,V> map;
    private int lowerbound;
    private int upperbound;
    
    /**
     * Guards the trim step so two runs of execute cannot sort and remove at the same time.
     */
    private final Object behaviorKillLock = new Object();

    public LeastRecentlyUsedCleaner(ConcurrentLRUAgingHashMap<K,V> map, IntervalHeartbeat register, long wait, int upperbound, int lowerbound, String name) {
		super(register, wait, name);
		this.map = map;
		this.lowerbound = lowerbound;
		this.upperbound = upperbound;
	}

	/**
	 * If the maximum used count has been reached, the map is reinitialized.
	 * Otherwise, once the map reaches the upper bound, the least used entries
	 * are removed until it is back down to the lower bound.
	 */
	@Override
	protected boolean execute() {
		if(map.ismaxUsedCount.get()){
			// reInit's boolean is passed straight back as this run's result.
			return map.reInit();
		}
		if(map.size() >= upperbound){
			synchronized(behaviorKillLock) {
			// Example: upperbound 1000, lowerbound 800 and size 1000 give blockClear 200, so the
			// 200 lowest-count entries are removed.
			int blockClear = map.size() - lowerbound;
			// Sorting a copy leaves the live map untouched; entries added after the copy are never
			// candidates this run.
			ArrayList templist = new ArrayList(map.entrySet());
				Collections.sort(templist, new Comparator() {
					public int compare(Object o1, Object o2) {
						AtomicInteger x = ((UsedCounterValue) ((Map.Entry) o1).getValue()).usedCount;
						AtomicInteger y = ((UsedCounterValue) ((Map.Entry) o2).getValue()).usedCount;
						// Counts are read live, so an entry used during the sort can change its
						// rank; equal counts keep snapshot order.
						if(x.longValue() < y.longValue())
							return -1;
						if(x.longValue() == y.longValue())
							return 0;
						return 1;
					}
				});
				Iterator<Map.Entry<K, UsedCounterValue<V>>> iterator = templist.iterator();
				for (int i =0; iterator.hasNext() && i != blockClear;i++) {
					map.remove(iterator.next().getKey());
				}

				// Returning false here, as on the path below, gives the same result whether or not
				// a trim ran.
				return false;
			}
		}
		return false;
	}

}

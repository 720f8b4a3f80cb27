package com.dorratra.util.adt;

import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Concurrent map that counts the reads of each entry; a LeastRecentlyUsedCleaner on the heartbeat
 * trims it from the upper bound down to the lower bound by dropping the least read entries. When a
 * read count reaches Integer.MAX_VALUE all counts start again from zero.
 */
public class ConcurrentLRUAgingHashMap<K, V> {
	/**
	 * get sets this flag once any read count reaches Integer.MAX_VALUE, and reInit clears it.
	 */
	public final AtomicBoolean ismaxUsedCount = new AtomicBoolean(false);
	private final ConcurrentHashMap<K, UsedCounterValue<V>> fMap = new ConcurrentHashMap<K, UsedCounterValue<V>>();

	public ConcurrentLRUAgingHashMap(IntervalHeartbeat heartbeat, long cleanFrequency, int upperbound, int lowerbound) {
		new LeastRecentlyUsedCleaner<K, V>(this, heartbeat, cleanFrequency, upperbound, lowerbound, "ConcurrentLRUAgingHashMapCleaner");
	}

	public V get(K key) {
		UsedCounterValue<V> value = fMap.get(key);
		if (value == null) return null;
		// Only the read that brings a count to exactly Integer.MAX_VALUE sets the flag.
		if (value.usedCount.incrementAndGet() == Integer.MAX_VALUE) ismaxUsedCount.set(true);
		return value.fValue;
	}

	public V put(K key, V value) {
		// A replaced value gets a new counter, so its old read count does not carry over.
		UsedCounterValue<V> old = fMap.put(key, new UsedCounterValue<V>(value));
		return old == null ? null : old.fValue;
	}

	public void remove(Object key) {
		fMap.remove(key);
	}

	public int size() {
		return fMap.size();
	}

	/** Entries map each key to its UsedCounterValue. */
	public Set<Map.Entry<K, UsedCounterValue<V>>> entrySet() {
		return fMap.entrySet();
	}

	/** Sets every read count back to zero; returns false so the cleaner keeps running. */
	public boolean reInit() {
		// Counts are reset one at a time while reads may go on, so a count read concurrently can
		// end up just above zero.
		for (Iterator<UsedCounterValue<V>> i = fMap.values().iterator(); i.hasNext();) {
			i.next().usedCount.set(0);
		}
		ismaxUsedCount.set(false);
		return false;
	}
}

/*
 * Wraps each key before it reaches the inherited map. Stored keys become WeakIdentityKey objects
 * tied to the inherited fWeakReferenceQueue. Reads, removals and contains checks build a strong
 * SimpleIdentityKey, which equals any IIdentityKey holding the same object.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

/**
 * Concurrent map whose keys are held weakly and compared by identity; entries of collected keys
 * are removed by the stale check.
 */
public class ConcurrentWeakIdentityThreadLocalHashMap<K, V> extends AConcurrentWeakBehaviorThreadLocalHashMap<IIdentityKey<K>, V> {
	private static final long serialVersionUID = 1L;

	public ConcurrentWeakIdentityThreadLocalHashMap(IntervalHeartbeat beat, IModuleFeedbackChannel feedback, boolean useThreadLocal, int initialSize, int threadLocalSize, float loadFactor, long staleCheckFrequency, int numThreads) {
		super(beat, feedback, useThreadLocal, initialSize, threadLocalSize, loadFactor, staleCheckFrequency, numThreads);
	}

	public V putWeak(Object key, V value) {
		return put(new WeakIdentityKey<K>((K) key, fWeakReferenceQueue), value);
	}

	/**
	 * A fresh SimpleIdentityKey per call means a lookup creates no weak reference.
	 */
	public V getWeak(Object key) {
		return get(new SimpleIdentityKey<Object>(key));
	}

	public V removeWeak(Object key) {
		return remove(new SimpleIdentityKey<Object>(key));
	}

	public boolean containsWeakKey(Object key) {
		return containsKey(new SimpleIdentityKey<Object>(key));
	}
}

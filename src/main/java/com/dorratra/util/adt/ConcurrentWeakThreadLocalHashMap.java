package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Concurrent map whose keys are held weakly and compared by equals; entries of collected keys are
 * removed by the stale check.
 */
public class ConcurrentWeakThreadLocalHashMap<K, V> extends AConcurrentWeakBehaviorThreadLocalHashMap<Object, V> {
	private static final long serialVersionUID = 1L;

	/** Weak key with the referent's hash; a cleared key equals only itself. */
	static final class WeakKey extends WeakReference<Object> {
		private final int fHash;

		WeakKey(Object referent, ReferenceQueue<Object> queue) {
			super(referent, queue);
			// The hash is taken while the referent is alive, so the entry keeps its bucket after
			// collection and can still be removed. A null key throws NullPointerException here.
			fHash = referent.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) return true;
			if (!(o instanceof WeakKey)) return false;
			Object ref = get();
			// Equality follows the referents' equals, so a lookup key finds an entry stored under
			// a different but equal key object.
			return ref != null && ref.equals(((WeakKey) o).get());
		}

		@Override
		public int hashCode() {
			return fHash;
		}
	}

	public ConcurrentWeakThreadLocalHashMap(IntervalHeartbeat beat, IModuleFeedbackChannel feedback, boolean useThreadLocal, int initialSize, int threadLocalSize, float loadFactor, long staleCheckFrequency, int numThreads) {
		super(beat, feedback, useThreadLocal, initialSize, threadLocalSize, loadFactor, staleCheckFrequency, numThreads);
	}

	public V putWeak(Object key, V value) {
		// Only stored keys are registered with the queue. Lookup keys below pass null because they
		// are never stored.
		return put(new WeakKey(key, fWeakReferenceQueue), value);
	}

	public V getWeak(Object key) {
		return get(new WeakKey(key, null));
	}

	public V removeWeak(Object key) {
		return remove(new WeakKey(key, null));
	}

	public boolean containsWeakKey(Object key) {
		return containsKey(new WeakKey(key, null));
	}
}

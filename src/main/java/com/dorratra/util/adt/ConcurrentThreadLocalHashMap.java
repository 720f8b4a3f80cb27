package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Concurrent map (no null keys or values). Without thread locals every call goes to one shared
 * ConcurrentHashMap. With thread locals and consolidation, each thread reads through its own cache
 * of the shared map; the cache is flushed when an entry is removed or replaced, or when a subclass
 * asks for it. With thread locals and no consolidation each thread sees only its own map.
 */
public class ConcurrentThreadLocalHashMap<K, V> extends AbstractMap<K, V> implements Map<K, V> {
	protected final boolean fUseThreadLocal;
	private final boolean fConsolidated;
	private final int fThreadLocalSize;
	private final float fLoadFactor;
	private final ConcurrentHashMap<K, V> fMap;
	/** Changes whenever a cached value may have become stale. */
	private final AtomicLong fGeneration = new AtomicLong();
	private final ThreadLocal<LocalMap<K, V>> fLocal = new ThreadLocal<LocalMap<K, V>>() {
		protected LocalMap<K, V> initialValue() {
			return new LocalMap<K, V>(fThreadLocalSize, fLoadFactor, fGeneration.get());
		}
	};
	private volatile IModuleFeedbackChannel fFeedback;

	private static final class LocalMap<K, V> {
		final ConcurrentHashMap<K, V> fMap;
		long fCreationTime = System.currentTimeMillis();
		long fGeneration;
		boolean fShouldFlush;

		LocalMap(int size, float loadFactor, long generation) {
			fMap = new ConcurrentHashMap<K, V>(Math.max(1, size), loadFactor, 1);
			fGeneration = generation;
		}
	}

	public ConcurrentThreadLocalHashMap() {
		this(null, false, false);
	}

	public ConcurrentThreadLocalHashMap(IModuleFeedbackChannel feedback, boolean useThreadLocal, boolean consolidated) {
		this(feedback, useThreadLocal, consolidated, 16, 16);
	}

	public ConcurrentThreadLocalHashMap(IModuleFeedbackChannel feedback, boolean useThreadLocal, boolean consolidated, int numThreads, int initialSize) {
		this(feedback, useThreadLocal, consolidated, initialSize, 16, 0.75f, numThreads);
	}

	public ConcurrentThreadLocalHashMap(IModuleFeedbackChannel feedback, boolean useThreadLocal, boolean consolidated, int initialSize, int threadLocalSize, float loadFactor, int numThreads) {
		fFeedback = feedback;
		fUseThreadLocal = useThreadLocal;
		fConsolidated = consolidated;
		fThreadLocalSize = threadLocalSize;
		fLoadFactor = loadFactor;
		fMap = new ConcurrentHashMap<K, V>(Math.max(1, initialSize), loadFactor, Math.max(1, numThreads));
	}

	/** Called before each read; subclasses may flag the local map for flushing. */
	protected void onGet() {
	}

	/** Called before each write. */
	protected void onPut() {
	}

	public IModuleFeedbackChannel getFeedback() {
		return fFeedback;
	}

	public void setFeedback(IModuleFeedbackChannel feedback) {
		fFeedback = feedback;
	}

	/** Time the calling thread's local map was created or last flushed. */
	public long getLocalMapCreationTime() {
		return fLocal.get().fCreationTime;
	}

	/** Makes the calling thread's local cache start empty on its next read. */
	public void setShouldFlushLocalMap() {
		fLocal.get().fShouldFlush = true;
	}

	private boolean isLocalOnly() {
		return fUseThreadLocal && !fConsolidated;
	}

	private boolean isCaching() {
		return fUseThreadLocal && fConsolidated;
	}

	/** The map that holds the entries seen by the calling thread. */
	private ConcurrentHashMap<K, V> store() {
		return isLocalOnly() ? fLocal.get().fMap : fMap;
	}

	private void invalidateCaches() {
		if (isCaching()) fGeneration.incrementAndGet();
	}

	@Override
	public V get(Object key) {
		onGet();
		if (!isCaching()) return store().get(key);
		LocalMap<K, V> local = fLocal.get();
		long generation = fGeneration.get();
		if (local.fShouldFlush || local.fGeneration != generation) {
			local.fMap.clear();
			local.fGeneration = generation;
			local.fShouldFlush = false;
			local.fCreationTime = System.currentTimeMillis();
		}
		V value = local.fMap.get(key);
		if (value == null) {
			value = fMap.get(key);
			if (value != null && fGeneration.get() == local.fGeneration) local.fMap.put((K) key, value);
		}
		return value;
	}

	@Override
	public V put(K key, V value) {
		onPut();
		V old = store().put(key, value);
		if (old != null) invalidateCaches();
		return old;
	}

	public V putIfAbsent(K key, V value) {
		onPut();
		return store().putIfAbsent(key, value);
	}

	@Override
	public V remove(Object key) {
		V old = store().remove(key);
		if (old != null) invalidateCaches();
		return old;
	}

	@Override
	public void clear() {
		store().clear();
		invalidateCaches();
	}

	@Override
	public boolean containsKey(Object key) {
		return store().containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return store().containsValue(value);
	}

	@Override
	public int size() {
		return store().size();
	}

	@Override
	public boolean isEmpty() {
		return store().isEmpty();
	}

	/** The views of a caching map change it only through entrySet's iterator, which flushes the caches. */
	@Override
	public Set<K> keySet() {
		return isCaching() ? super.keySet() : store().keySet();
	}

	@Override
	public Collection<V> values() {
		return isCaching() ? super.values() : store().values();
	}

	/** Live view; removing through its iterator removes from the map. */
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		if (!isCaching()) return store().entrySet();
		return new AbstractSet<Map.Entry<K, V>>() {
			public Iterator<Map.Entry<K, V>> iterator() {
				final Iterator<Map.Entry<K, V>> entries = fMap.entrySet().iterator();
				return new Iterator<Map.Entry<K, V>>() {
					public boolean hasNext() {
						return entries.hasNext();
					}

					public Map.Entry<K, V> next() {
						return new SimpleEntry<K, V>(entries.next()) {
							public V setValue(V value) {
								super.setValue(value);
								return put(getKey(), value);
							}
						};
					}

					public void remove() {
						entries.remove();
						invalidateCaches();
					}
				};
			}

			public int size() {
				return fMap.size();
			}
		};
	}
}

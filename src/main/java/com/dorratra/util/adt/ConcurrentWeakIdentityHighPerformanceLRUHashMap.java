package com.dorratra.util.adt;

import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;

import java.lang.ref.ReferenceQueue;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/** 
 * A capped weak identity map that reuses its lookup key objects, so gets and removes
 * allocate fewer objects in the critical path.
 */
public class ConcurrentWeakIdentityHighPerformanceLRUHashMap<K,V> extends ConcurrentHighPerformanceLRUHashMap<IIdentityKey<K>, V>{
	/** Used to serialize shutdown of the stale check task and the peform stale check task */
    private final Object fBehaviorKillLock = new Object();

	/** The currently running stale check behavior, if any */
    private volatile WaitAndExecuteBehavior fStaleCheckBehavior;

    /** Reuse previous instances of these objects */
	private final AtomicReference<SimpleIdentityKey<K>>[] identityKeys;

    /** A set of all keys that are stale --- that is, have been reclaimed by the GC.  These
     * keys are removed from the HashMap if a stale check is performed.
     */
    protected transient volatile ReferenceQueue<Object> fWeakReferenceQueue = new ReferenceQueue<Object>();
    
	protected static final Module kModule = new Module("ConcurrentWeakIdentityHighPerformanceLRUHashMap");

	public ConcurrentWeakIdentityHighPerformanceLRUHashMap() {
		this(16, 16);
	}

	public ConcurrentWeakIdentityHighPerformanceLRUHashMap(int maxSize) {
		this(16, maxSize);
	}
	
	/**
	 * Constructor.
	 * @param concurrency indicates concurrent access desired.
	 * @param maxSize is maximum size hash can grow to.
	 */
	public ConcurrentWeakIdentityHighPerformanceLRUHashMap(int concurrency, int maxSize) {
		super(concurrency, maxSize);
		// One reusable lookup key per concurrency slot, indexed the same way as getIndex.
		identityKeys = (AtomicReference<SimpleIdentityKey<K>>[]) new AtomicReference[concurrency];
		for (int i = 0; i < identityKeys.length; i++) {
			identityKeys[i] = new AtomicReference<SimpleIdentityKey<K>>(new SimpleIdentityKey<K>(null));
		}
	}

	@Override
	final protected int getIndex(Object key) {
		// get index based on key hash
		int hashCode = System.identityHashCode(key);
		// Masking the sign bit keeps the index non-negative; for example -7 & 0x7fffffff % 16
		// gives a slot in 0..15.
		return (hashCode & 0x7fffffff) % fConcurrency;
	}
    
    public final V putWeak(K key, V value)
    {
    	int index = getIndex(key);
		// Stored keys are weak and registered with the reference queue, so a collected key later
		// shows up in removeStaleKeys.
		return put(index, new WeakIdentityKey<K>(key, fWeakReferenceQueue), value);
    }
    
    public final V putWeakIfAbsent(K key, V value)
    {
    	int index = getIndex(key);
		return putIfAbsent(index, new WeakIdentityKey<K>(key, fWeakReferenceQueue), value);
    }
    
    public final V removeWeak(K key)
    {
    	int index = getIndex(key);
    	// Lookups use a strong identity key taken from the slot cache instead of allocating a weak
    	// one.
    	SimpleIdentityKey<K> sik = getIdentityKey(key, index);
		V result = remove(index, sik);
		releaseIdentityKey(sik, index);
		return result;
    }

    public final V getWeak(K key)
    {
    	int index = getIndex(key);
    	SimpleIdentityKey<K> sik = getIdentityKey(key, index);
		V result = get(index, sik);
		// The key must be handed back after every lookup, or the slot stays empty and later
		// lookups allocate a fresh key.
		releaseIdentityKey(sik, index);
		return result;
    }
    
    public final boolean containsWeakKey(K key)
    {
    	int index = getIndex(key);
    	SimpleIdentityKey<K> sik = getIdentityKey(key, index);
		boolean result = containsKey(index, sik);
		releaseIdentityKey(sik, index);
		return result;
    }

	private final SimpleIdentityKey<K> getIdentityKey(K key, int index) {
		// getAndSet(null) gives the cached key to this thread alone; a concurrent caller on the
		// same slot sees null.
		SimpleIdentityKey<K> sik = identityKeys[index].getAndSet(null);
		// another thread may be holding the cached key; fall back to a fresh one
		if (sik == null) {
			sik = new SimpleIdentityKey<K>(key);
		} else {
			sik.set(key);
		}
		return sik;
	}

	private void releaseIdentityKey(SimpleIdentityKey<K> sik, int index) {
		// set to null first to guard against retained stale objects
		sik.set(null);
		// If two keys for the same slot are released, the last one wins and the other is dropped
		// for the GC.
		identityKeys[index].set(sik);
	}

	/** 
     * Remove any keys that have been garbage collected.
     * 
     */
    public final void removeStaleKeys()
    {
    	boolean isTraceEnabled = (getFeedback() != null && getFeedback().isTraceEnabled(kModule)); 
    	// Decide if we need to track what's going on and, if so, get the initial map size.
    	int initialSize = 0;
    	if (isTraceEnabled)
    		initialSize = size();   	
    	if (isTraceEnabled)
    	    getFeedback().trace(kModule, "Starting check for stale keys at " + new Date() + 
    	            " on a map size of " + initialSize);

    	// Get buckets from garbage collection and remove any entries that have been declared stale
    	int removeCount = 0;
    	// Polled references are the weak keys themselves; the hash they cached at creation picks
    	// the slot even though the referent is gone.
    	for (Object key; (key = fWeakReferenceQueue.poll()) != null;) {
    		Object removed = remove(getIndexFromHashCode(key.hashCode()), key);
    		if (isTraceEnabled && (removed != null))
    			// only count keys that were actually still present in the map
    			removeCount++;
    	}
    	
    	if (isTraceEnabled)
    	    getFeedback().trace(kModule, "End check for stale keys at " + new Date() + ": map size = " + size());

    	// If tracing, make a note of the size delta.
        if (isTraceEnabled && removeCount > 0)
        	getFeedback().trace(kModule, "Check for stale keys: initial size = " + initialSize + ", removed = " + removeCount +
        	        ", size = " + size());
        	
    } // end of removeStaleKeys
    
	/**
	 * Starts the periodic removal of stale keys, replacing any stale check already running.
	 * 
	 * @param heartbeatManager
	 * @param staleCheckFrequency
	 */
	public void startStaleCheck(IntervalHeartbeat heartbeatManager, long staleCheckFrequency) {
		// Kill the previous stale check, if one is running.
		synchronized (fBehaviorKillLock) {
			if (fStaleCheckBehavior != null) {
				fStaleCheckBehavior.kill();
			}
			// create internal daemon
			fStaleCheckBehavior = new WaitAndExecuteBehavior(heartbeatManager, staleCheckFrequency, System.identityHashCode(this) + "concurrentMapStaleCheck") {
				@Override
				protected boolean execute() {
					// Holding the same lock as startStaleCheck stops a replaced behavior from
					// cleaning while a new one is installed.
					synchronized (fBehaviorKillLock) {
						removeStaleKeys();
					}
					return false; // never die, keep cleaning up
				}
			};
			
		}
	}

	
}

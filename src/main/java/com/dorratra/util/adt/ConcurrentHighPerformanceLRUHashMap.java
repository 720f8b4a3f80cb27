/*
 * Size-capped map with least-recently-used eviction, split into a fixed number of stripes, each an
 * access-ordered LinkedHashMap with its own lock. A key's hash picks its stripe, and each
 * single-key operation locks only that stripe, so threads working on different stripes do not
 * block each other. The cap is applied per stripe, and an optional callback hears about every
 * eviction. Bulk views and putAll throw, so callers use iterateThrougEntries or deepSize to walk
 * the contents.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class ConcurrentHighPerformanceLRUHashMap <T,V> implements Map<T,V>,ICappedMap{
	protected final int fConcurrency;

	private static final long serialVersionUID = 123123L;

	/**
	 * One cache per stripe; the array length equals fConcurrency and never changes after
	 * construction.
	 */
	private final LRUCache [] LRUMaps;

	private IModuleFeedbackChannel fFeedback;

	protected final static int kDefaultMaxSize=16;

	protected final static int kDefaultConcurrency=16;

	private class MutableMapEntry implements Map.Entry<T,V>{
		private T fKey;
		private V fValue;

		public T getKey() {
			return fKey;
		}
		public V getValue() {
			return fValue;
		}
		public V setValue(V value) {
			fValue= value;
			return fValue;
		}

		public void setKey(T key){
			fKey=key;
		}
	}

	/**
	 * Access-ordered (third constructor argument true), so each get or put moves the entry to the
	 * end and the eldest entry is the least recently used.
	 */
	private static class LRUCache extends LinkedHashMap{
		private static final long serialVersionUID = 1L;
		private final ReentrantLock lock;
		private final int fMaxSize;

		private volatile IOnEntryRemovedListener fCallback;

		public LRUCache(int maxSize){
			super(maxSize+1, 1.0f, true);
			fMaxSize=maxSize;
			lock = new ReentrantLock(false);
		}

		/**
		 * LinkedHashMap calls this after each insertion; when the stripe exceeds fMaxSize the
		 * eldest entry is dropped, after the callback sees it under the stripe lock.
		 */
		@Override
		protected boolean removeEldestEntry(Map.Entry eldest) {
			boolean result=super.size() > fMaxSize;
			if(result && fCallback!=null){
				fCallback.onEntryRemoved(eldest);
			}
			return result; 
		}
	}

	public ConcurrentHighPerformanceLRUHashMap(){
		this(kDefaultConcurrency,kDefaultMaxSize);
	}

	public ConcurrentHighPerformanceLRUHashMap(int maxSize){
		this(kDefaultConcurrency,maxSize);
	}

	/**
	 * Capacity is per stripe, so the defaults allow up to 16 stripes times 16 entries, 256 in
	 * total, and only if keys spread evenly.
	 */
	public ConcurrentHighPerformanceLRUHashMap(int concurrency,int maxSize){
		fConcurrency=concurrency;
		LRUMaps=new LRUCache[fConcurrency];

		for(int i=0;i<fConcurrency;i++){
			LRUMaps[i]=new LRUCache(maxSize);
		}
	}

	/**
	 * Clearing the sign bit keeps the index non-negative: a hash of -7 becomes 2147483641, and
	 * modulo 16 gives stripe 9. A null key throws here.
	 */
	protected int getIndex(Object key) {
		int hashCode=key.hashCode();
		return (hashCode & 0x7FFFFFFF) % fConcurrency;
	}

	final protected int getIndexFromHashCode(int explicitHashCode) {
		return (explicitHashCode & 0x7FFFFFFF) % fConcurrency;
	}

	public V get(Object key){
		int index=getIndex(key);
		return get(index,key);
	}
	
	/**
	 * Even a read is done under the lock, because in access order get reorders the linked list.
	 */
	final protected V get(int index,Object key){
		LRUCache cache=LRUMaps[index];
		cache.lock.lock();
		try{
			return (V) cache.get(key);
		}finally{
			cache.lock.unlock();
		}
	}

	public V put(T key,V value){
		int index=getIndex(key);
		return put(index, key, value);
	}
	
	public V putIfAbsent(T key,V value){
		int index=getIndex(key);
		return putIfAbsent(index, key, value);
	}
	
	final protected V put(int index,T key,V value){
		LRUCache cache=LRUMaps[index];		
		cache.lock.lock();
		try{
			return (V) cache.put(key, value);
		}finally{
			cache.lock.unlock();
		}
	}
	
	final protected V putIfAbsent(int index,T key,V value){
		LRUCache cache=LRUMaps[index];		
		cache.lock.lock();
		try{
			// Returns null when it inserts, otherwise the existing value; the get also marks that
			// entry as recently used.
			if(!cache.containsKey(key)){
				return (V) cache.put(key, value);
			}else{
				return (V) cache.get(key);
			}
		}finally{
			cache.lock.unlock();
		}
	}

	/**
	 * Stripe sizes are read without locking, so the sum may already be out of date when it is
	 * returned.
	 */
	public int approximateSize() {
		int approximateSize=0;
		for(int i=0;i<fConcurrency;i++){
			approximateSize+=LRUMaps[i].size();
		}
		return approximateSize;
	}

	public int size() {
		return approximateSize();
	}

	public boolean isEmpty() {
		if(approximateSize()==0) return true;
		else return false;
	}

	public boolean containsKey(Object key) {
		int index=getIndex(key);
		return containsKey(index,key);
	}
	
	final protected boolean containsKey(int index,Object key) {
		LRUCache cache=LRUMaps[index];
		cache.lock.lock();
		try{
			return cache.containsKey(key);
		}finally{
			cache.lock.unlock();
		}
	}

	/**
	 * Locks one stripe at a time, so the answer is not a snapshot of the whole map.
	 */
	public boolean containsValue(Object value) {
		for(int i=0;i<fConcurrency;i++){
			LRUCache cache=LRUMaps[i];
			cache.lock.lock();
			try{
				if(cache.containsValue(value)){
					return true;
				}
			}finally{
				cache.lock.unlock();
			}
		}
		return false;
	}

	public V remove(Object key) {
		int index=getIndex(key);
		return remove(index,key);
	}
	
	final protected V remove(int index,Object key){
		LRUCache cache=LRUMaps[index];
		cache.lock.lock();
		try{
			return (V) cache.remove(key);
		}finally{
			cache.lock.unlock();
		}
	}

	public void putAll(Map t) {
		throw new UnsupportedOperationException();
	}

	public void clear() {
		for(int i=0;i<fConcurrency;i++){
			LRUCache cache=LRUMaps[i];
			cache.lock.lock();
			try{
				cache.clear();
			}finally{
				cache.lock.unlock();
			}
		}
	}

	public Set<T> keySet() {
		throw new UnsupportedOperationException();
	}

	public Collection<V> values() {
		throw new UnsupportedOperationException();
	}

	public Set<Map.Entry<T, V>> entrySet() {
		throw new UnsupportedOperationException();
	}

	public IModuleFeedbackChannel getFeedback() {
		return fFeedback;
	}

	public void setFeedback(IModuleFeedbackChannel fFeedback) {
		this.fFeedback = fFeedback;
	}

	/**
	 * Sets the same listener on every stripe; a null listener turns eviction callbacks off.
	 */
	public void setCallback(IOnEntryRemovedListener callback) {
		for(int i=0;i<fConcurrency;i++){
			LRUMaps[i].fCallback=callback;
		}
	}

	/**
	 * For each stripe, copies its keys under the lock, then fetches each value under a fresh lock
	 * and calls the delegate with no lock held. A key evicted in between yields a null value, each
	 * lookup refreshes that entry's recency, and one entry object is reused for every call, so the
	 * delegate must not keep it.
	 */
	public void iterateThrougEntries(IOperateOnEntry delegate) {
		T key=null;
		V value=null;
		Collection<T> c=new ArrayList();
		MutableMapEntry entry=new MutableMapEntry();
		for(int i=0;i<fConcurrency;i++){
			LRUCache cache=LRUMaps[i];

			cache.lock.lock();
			try {
				c.addAll(cache.keySet());
			} finally{
				cache.lock.unlock();
			}

			Iterator<T> j=c.iterator();
			while(j.hasNext()){
				cache.lock.lock();
				try{
					key=j.next();
					value=(V) cache.get(key);
				}finally{
					cache.lock.unlock();
				}

				entry.setKey(key);
				entry.setValue(value);
				delegate.doOnEntry(entry);
			}

			c.clear();
		}
	}

	/**
	 * Adds to the entry count the element count of each List or QueueWrapper value and the length
	 * of each String value: a stripe holding a three-item list and the string "ab" counts 3+2+2 =
	 * 7.
	 */
	public int deepSize(){
		int approximateSize=0;
		for(int i=0;i<fConcurrency;i++){

			LRUCache cache=LRUMaps[i];

			cache.lock.lock();
			try{
				for(Iterator it=LRUMaps[i].values().iterator();it.hasNext();){
					Object value=it.next();
					if(value!=null && value instanceof List){
						approximateSize+=((List) value).size();
					}else if(value!=null && value instanceof QueueWrapper){
						approximateSize+=((QueueWrapper) value).size();
					}else if(value!=null && value instanceof String){
						approximateSize+=((String) value).length();
					}
				}

				approximateSize+=LRUMaps[i].size();
			}finally{
				cache.lock.unlock();
			}
		}

		return approximateSize;
	}
}

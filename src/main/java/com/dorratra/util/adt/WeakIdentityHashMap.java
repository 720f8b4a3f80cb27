package com.dorratra.util.adt;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An identity map which uses weak keys. It works like an IdentityHashMap except
 * it has weak keys.
 *
 */
public final class WeakIdentityHashMap {

	/**
	 * Used for the default size and as the smallest size the table shrinks to.
	 */
	private static final int kDefaultInitialCapacity = 11;
	private static final float kLoadFactor = 0.75f;
	
	/**
	 * The reference queue being monitored for
	 * garbage collected entries.
	 *
	 */
	private final ReferenceQueue fReferenceQueue;
	
	/**
	 * The table entries, this is does the bookeeping of the map
	 */
	private Entry[] fTable;
	
	/**
	 * Number of elements inserted in the map
	 */
	private int fCount;

	/**
	 * Shrinking is allowed only after the table has grown once, so a table that was never grown
	 * keeps its size.
	 */
	private volatile boolean isRehashToReduceAllowed;
	
	/**
	 * Constructs a WeakIdentityHashMap of the default size
	 *
	 */
	public WeakIdentityHashMap(){
		this(kDefaultInitialCapacity);
	}
	
	/**
	 * Constructor, creates a new empty hashtable optionally
	 * specifying an initial number of entries.
	 * 
	 * @param initialCapacity
	 */
	public WeakIdentityHashMap(int initialCapacity){
		if(initialCapacity < 1)
			throw new IllegalArgumentException("Capacity must be positive: " + initialCapacity);
		fReferenceQueue = new ReferenceQueue();
		fTable = new Entry[initialCapacity];
		fCount = 0;	
	}
	
	/**
	 * @return number of elements in the hashtable that are still guaranteed to be reachable.
	 */
	public int size(){
		// Purging first drops entries whose keys were collected, so the count excludes them.
		purge();
		return fCount;
	}
	
	/**
	 * Get the value correspond to given key.
	 * @param key
	 * @return
	 */
	public Object get(Object key){
		purge();
		
		if(key == null)
			throw new NullPointerException();
		
		int hashCode = System.identityHashCode(key);
		// Masking the sign bit keeps the index in range; identity hashing makes lookups compare by
		// reference, not equals.
		int index = (hashCode & 0x7FFFFFFF) % fTable.length;
		
		for(Entry e = fTable[index];e != null;e = e.fNext){
			if(e.keyEquals(key))
				return e.fValue;
		}
		
		return null;
	}
	
	/**
	 * Put the key, value pair into the hashtable.
	 * @param key
	 * @param value
	 * @return
	 */
	public Object put(Object key, Object value){
		purge();
		
		if(key == null)
			throw new NullPointerException();
		if(value == null)
			throw new NullPointerException();
		
		//find if there is already an entrymatching key
		int hashCode = System.identityHashCode(key);
		int index = (hashCode & 0x7FFFFFFF) % fTable.length;
		
		for(Entry e = fTable[index];e != null;e = e.fNext){
			if(e.keyEquals(key)){
				Object result = e.fValue;
				e.fValue = value;
				return result;
			}
		}
		
		//there is no matching entry so insert a new entry at the
		//head of the list and then rehash the table if necessary
		Entry newEntry = new Entry(hashCode, key, value, fTable[index], fReferenceQueue);
		fTable[index] = newEntry;
		fCount++;

		// Shrink target is a quarter of the table: a 44-slot table shrinks once fewer than 11
		// entries remain, never below 11 slots.
		int fReducedTableLength = fTable.length / 4;
		// Growth happens when the count exceeds 75% of the length: 11 slots grow to 23 on the 9th
		// entry.
		if(fCount > fTable.length * kLoadFactor) {
			isRehashToReduceAllowed = true;
			rehash();
		} else if (isRehashToReduceAllowed &&  (fCount < fReducedTableLength) ) {
			if (fReducedTableLength > kDefaultInitialCapacity)
				rehash(fReducedTableLength);
			else
				rehash(kDefaultInitialCapacity);
			// After a shrink, another growth is needed before the table may shrink again, which
			// avoids resizing back and forth.
			isRehashToReduceAllowed = false;
		}
		return null;
	}
	
	/**
	 * Return a set of strong references to existing keys in the map.
	 * @return
	 */
	public IdentityHashSet keySet(){
		purge();
		IdentityHashSet result = new IdentityHashSet();
		Entry e = null;
		for(int index = 0;index < fTable.length;index++){
			for(e = fTable[index];e != null;e = e.fNext){
				// A key collected since the purge yields null and is left out of the result.
				Object o = e.get();
				if(o != null)
					result.add(o);
			}
		}
		return result;
	}
	
	/**
	 * Return set of strong references to existing key, value pairs in the map.
	 * @return
	 */
	public Set entrySet(){
		purge();
		Set result = new HashSet();
		Entry e = null;
		for(int index = 0;index < fTable.length;index++){
			for(e = fTable[index];e != null;e = e.fNext){
				Object o = e.get();
				if(o != null)
					result.add(e);
			}
		}
		return result;
	}
	
	/**
	 * values in the map.
	 * @return
	 */
	public Collection values(){
		purge();
		// Values of entries whose keys were just collected may still appear, since only the key is
		// checked in keySet and entrySet.
		List result = new ArrayList(fCount);
		Entry e = null;
		for(int index = 0;index < fTable.length;index++){
			for(e = fTable[index];e != null;e = e.fNext){
				result.add(e.fValue);
			}
		}
		return result;
	}
	
	/**
	 * Clear all entries from the table.
	 */
	public void clear(){
		// Entries already queued for collection stay in the reference queue; purge then finds no
		// matching entry and does not change the count.
		for(int index = 0; index < fTable.length;index ++)
			fTable[index] = null;
		fCount = 0;
	}
	
	/**
	 * Return a string representation of the hashtable.
	 */
	public String toString(){
		purge();
		StringBuffer result = new StringBuffer("[WIHM: {");
		Entry e = null;
		for(int index = 0;index < fTable.length;index++){
			for(e = fTable[index];e != null;e = e.fNext){
				result.append(e.get());
				result.append(":");
				result.append(e.fValue);
				result.append(",");
			}
		}
		result.append("}]");
		return result.toString();
	}
	
	
	/**
	 * rehash the table to increase its capacity
	 */
	private void rehash(){
		// Doubling plus one keeps the size odd: 11 becomes 23, then 47.
		rehash(fTable.length * 2 + 1);
	}

	/**
	 * rehash the table to the new required capacity
	 */
	private void rehash(int size) {
		Entry[] newTable = new Entry[size];
		for(int i = 0;i < fTable.length;i++){
			for(Entry e = fTable[i], nextE = null;e != null;e = nextE){
				nextE = e.fNext;
				// Uses the hash cached in the entry, since the key may already be collected.
				int newIndex = (e.hashCode() & 0x7FFFFFFF) % newTable.length;
				Entry newNext = newTable[newIndex];
				e.fNext = newNext;
				newTable[newIndex] = e;
			}	
		}
		fTable = newTable;
	}
	
	public Object remove(Object key){
		purge();
		// A null key hashes to 0 and finds no entry, because live entries always hold a non-null
		// key.
		int hashCode = System.identityHashCode(key);
		int index = (hashCode & 0x7FFFFFFF) % fTable.length;
		
		for(Entry e = fTable[index], previous = null;e != null; previous = e, e = e.fNext ){
			if(e.keyEquals(key)){
				if(previous == null)
					fTable[index] = e.fNext;
				else
					previous.fNext = e.fNext;
				fCount --;
				return e.fValue;
			}
		}
		
		return null;
	}
	
	private void purge(){
		for(Entry entry = (Entry)fReferenceQueue.poll();entry != null; entry = (Entry)fReferenceQueue.poll())
			purge(entry);
	}
	
	private void purge(Entry entry) {
		int hashCode = entry.hashCode();
		// The entry's cached hash finds its chain in the current table, even after a rehash.
		int index = (hashCode & 0x7FFFFFFF) % fTable.length;
		
		for(Entry e = fTable[index], previous = null; e != null;previous = e,e = e.fNext)	{
			if(e == entry){
				if(previous == null)
					fTable[index] = e.fNext;
				else
					previous.fNext = e.fNext;
				fCount--;
				//key can have only one entry in map
				return;
			}
			
		}
	}
	
	
	/**
	 * Weak reference to the key, registered with the map's queue so collected keys can be purged.
	 */
	public static final class Entry extends WeakReference{
		/**
		 * Stored because the referent's identity hash can no longer be computed once it is
		 * collected.
		 */
		private final int fHashCode;
		Object fValue;
		Entry fNext;
		
		Entry(int hashCode, Object key, Object value, Entry next, ReferenceQueue queue){
			super(key, queue);
			fHashCode = hashCode;
			fValue = value;
			fNext = next;
		}
		
		public int hashCode(){
			return fHashCode;
		}
		
		boolean keyEquals(Object key){
			if(get() == key)
				return true;
			else
				return false;
		}
		
		public Object getKey(){
			return super.get();
		}
		
		public Object getValue(){
			return fValue;
		}
	}
	
	
}

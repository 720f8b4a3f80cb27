/*
 * Maps int keys to Object values in an array of singly linked buckets, and indexFor picks the
 * bucket for get, put and remove alike. put adds a new key at the head of its bucket. Once the
 * count passes the load-factor threshold, rehash relinks every entry into a larger table.
 */
package com.dorratra.util.adt;

import java.util.ArrayList;
import java.util.Collection;

/** Hash map keyed by primitive ints (chained buckets). Not synchronized. */
public class IntHashMap {
	private static final class Entry {
		final int fKey;
		Object fValue;
		Entry fNext;

		Entry(int key, Object value, Entry next) {
			fKey = key;
			fValue = value;
			fNext = next;
		}
	}

	private Entry[] fTable;
	private int fSize;
	private int fThreshold;
	private final float fLoadFactor;

	public IntHashMap(int initialCapacity, float loadFactor) {
		fLoadFactor = loadFactor;
		fTable = new Entry[Math.max(1, initialCapacity)];
		fThreshold = (int) (fTable.length * loadFactor);
	}

	private int indexFor(int key, int length) {
		// Masking off the sign bit keeps negative keys at a non-negative index: key -1 becomes
		// 2147483647, and with length 11 that gives 2147483647 % 11 = 1.
		return (key & 0x7FFFFFFF) % length;
	}

	public Object get(int key) {
		for (Entry e = fTable[indexFor(key, fTable.length)]; e != null; e = e.fNext) {
			if (e.fKey == key) return e.fValue;
		}
		return null;
	}

	/** Returns the value previously stored under key, or null. */
	public Object put(int key, Object value) {
		int index = indexFor(key, fTable.length);
		for (Entry e = fTable[index]; e != null; e = e.fNext) {
			if (e.fKey == key) {
				Object old = e.fValue;
				e.fValue = value;
				return old;
			}
		}
		fTable[index] = new Entry(key, value, fTable[index]);
		// Only a new key counts. With capacity 1 and load factor 0.75 the threshold is 0, so the
		// first put rehashes to length 3 with threshold 2.
		if (++fSize > fThreshold) rehash();
		return null;
	}

	public Object remove(int key) {
		int index = indexFor(key, fTable.length);
		Entry prev = null;
		for (Entry e = fTable[index]; e != null; prev = e, e = e.fNext) {
			if (e.fKey == key) {
				if (prev == null) fTable[index] = e.fNext;
				else prev.fNext = e.fNext;
				fSize--;
				return e.fValue;
			}
		}
		return null;
	}

	public int size() {
		return fSize;
	}

	/** A snapshot of the values. */
	public Collection values() {
		ArrayList result = new ArrayList(fSize);
		for (int i = 0; i < fTable.length; i++) {
			for (Entry e = fTable[i]; e != null; e = e.fNext) result.add(e.fValue);
		}
		return result;
	}

	private void rehash() {
		Entry[] old = fTable;
		// Each entry is relinked, not copied, into its new bucket; 11 buckets become 23.
		Entry[] table = new Entry[old.length * 2 + 1];
		for (int i = 0; i < old.length; i++) {
			for (Entry e = old[i]; e != null;) {
				Entry next = e.fNext;
				int index = indexFor(e.fKey, table.length);
				e.fNext = table[index];
				table[index] = e;
				e = next;
			}
		}
		fTable = table;
		fThreshold = (int) (table.length * fLoadFactor);
	}
}

/*
 * Checks that the canonical pools keep the first instance handed in and filter their contents. It
 * also checks that IntHashMap survives colliding keys, removal and many additions, and that
 * LazyMap asks its provider once per key and can move its entries into another map.
 */
package com.dorratra.util.adt;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class PoolsTest {
	@Test
	public void canonicalStringIsTheFirstInstance() {
		// new String makes instances distinct from the literal, so assertSame shows that the pool
		// returns the first instance for equal strings, including through StringPool.
		String first = new String("canonical-test");
		assertSame(first, CanonicalObjectPool.getCanonicalString(first));
		assertSame(first, CanonicalObjectPool.getCanonicalString(new String("canonical-test")));
		assertSame(first, StringPool.getPooled(new String("canonical-test")));
		assertNull(CanonicalObjectPool.getCanonicalString(null));
	}

	@Test
	public void poolWithKeyKeepsFirstObjectAndFilters() {
		CanonicalObjectPoolWithKey pool = new CanonicalObjectPoolWithKey();
		assertNull(pool.getCanonicalObjectWrapper("k"));
		// A null value is not stored, so no wrapper exists for key n afterwards.
		pool.getCanonicalObject("n", null);
		assertNull("null is never pooled", pool.getCanonicalObjectWrapper("n"));
		KeyValueWrapper w = pool.getCanonicalObjectWrapper("k", "first");
		assertEquals("k", w.getKey());
		// A second value for an existing key is ignored; the wrapper still holds the first one.
		assertEquals("first", pool.getCanonicalObjectWrapper("k", "second").getValue());
		pool.getCanonicalObject("k2", "other");
		assertEquals("first", pool.getCanonicalObject("k"));
		// Counts keys k and k2 only; key n was never pooled.
		assertEquals(2, pool.size());
		String[] all = (String[]) pool.toArray(new String[0]);
		Arrays.sort(all);
		assertArrayEquals(new String[] {"first", "other"}, all);
		// Only values that pass the filter are copied: other starts with o, first does not.
		String[] matched = (String[]) pool.toArray(new IObjectFilter() {
			public boolean matches(Object o) {
				return ((String) o).startsWith("o");
			}
		}, new String[0]);
		assertArrayEquals(new String[] {"other"}, matched);
	}

	@Test
	public void intHashMapHandlesCollisionsRemovalAndGrowth() {
		IntHashMap map = new IntHashMap(8, 2.0f);
		// 1, 9, 17 and -7 share a bucket of the 8-slot table
		assertNull(map.put(1, "one"));
		assertNull(map.put(9, "nine"));
		assertNull(map.put(17, "seventeen"));
		assertNull(map.put(-7, "minus seven"));
		// put returns the value it replaced, and null for a new key.
		assertEquals("one", map.put(1, "uno"));
		assertEquals(4, map.size());
		assertEquals("nine", map.remove(9));
		// A second removal of the same key finds nothing and returns null.
		assertNull(map.remove(9));
		assertEquals("uno", map.get(1));
		assertEquals("seventeen", map.get(17));
		assertEquals("minus seven", map.get(-7));
		assertNull(map.get(9));
		// 100 more keys on top of the 3 left gives 103 entries, far more than the 8 initial slots;
		// every key is then read back, including 1 from before.
		for (int i = 100; i < 200; i++) map.put(i, Integer.valueOf(i));
		assertEquals(103, map.size());
		for (int i = 100; i < 200; i++) assertEquals(Integer.valueOf(i), map.get(i));
		assertEquals("uno", map.get(1));
		assertEquals(103, map.values().size());
	}

	@Test
	public void lazyMapFetchesOnceAndMaterializesOnIteration() {
		// A one-element array lets the anonymous provider count its calls.
		final int[] fetches = new int[1];
		LazyMap.ILazyMapProvider provider = new LazyMap.ILazyMapProvider() {
			public java.util.Set getKeySet() {
				return new java.util.HashSet(Arrays.asList("a", "b"));
			}

			public Object get(Object key) {
				fetches[0]++;
				// Key b yields no value, so it must not appear as an entry.
				return "b".equals(key) ? null : "value of " + key;
			}

			public void warn(String message) {
			}
		};
		LazyMap map = new LazyMap(provider, new java.util.HashMap(), null, false) {
		};
		// The second get is answered from the stored value, so the provider runs only once.
		assertEquals("value of a", map.get("a"));
		assertEquals("value of a", map.get("a"));
		assertEquals(1, fetches[0]);
		map.put("extra", "x");
		assertEquals(2, map.size()); // a and extra; b has no value
		java.util.Map target = new java.util.HashMap();
		target.put("a", "kept");
		// After changeMap the target's own entry for a wins over the fetched value, and entries
		// missing from the target, such as extra, are copied in.
		map.changeMap(target);
		assertEquals("kept", map.get("a"));
		assertEquals("x", target.get("extra"));
	}
}

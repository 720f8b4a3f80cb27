/*
 * Tests the concurrent collections in com.dorratra.util.adt: weak-key maps compared by identity or
 * by equals, thread-local cached hash maps, the LRU aging map with its cleaner, WeakHashSet,
 * QueueWrapper and ConcurrentMapFactory. Tests that depend on garbage collection call System.gc
 * with short sleeps for a bounded number of rounds, since the JVM gives no time at which a weak
 * key is cleared, and then assert the size.
 */
package com.dorratra.util.adt;

import static org.junit.Assert.*;

import com.dorratra.util.feedback.SimpleModuleFeedbackChannel;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

public class ConcurrentMapsTest {
	private static final SimpleModuleFeedbackChannel kFeedback = new SimpleModuleFeedbackChannel("test");

	/** Runs GC until the map's stale check has emptied it, at most ~50 rounds. */
	private static void collectUntilEmpty(AConcurrentWeakBehaviorThreadLocalHashMap map) throws InterruptedException {
		// Stops as soon as size is 0, but returns without failing if keys survive; the caller
		// asserts the size.
		for (int i = 0; i < 50 && map.size() > 0; i++) {
			System.gc();
			Thread.sleep(10);
			map.removeStaleKeys();
		}
	}

	@Test
	public void weakIdentityMapComparesByIdentityAndDropsCollectedKey() throws Exception {
		ConcurrentWeakIdentityThreadLocalHashMap<Object, String> map = new ConcurrentWeakIdentityThreadLocalHashMap<Object, String>(null, kFeedback, false, 16, 16, 0.75f, 1000, 4);
		// new String gives an instance distinct from the literal, so the equal but separate key in
		// the lookup below misses in this identity map.
		Object key = new String("key");
		map.putWeak(key, "value");
		assertEquals("value", map.getWeak(key));
		assertTrue(map.containsWeakKey(key));
		assertNull(map.getWeak(new String("key")));

		Object kept = new String("kept");
		map.putWeak(kept, "kept value");
		// Drops the only strong reference to the first key, while kept stays reachable until the
		// test ends.
		key = null;
		// Loops until only the kept entry remains or 50 rounds have passed.
		for (int i = 0; i < 50 && map.size() > 1; i++) {
			System.gc();
			Thread.sleep(10);
			map.removeStaleKeys();
		}
		assertEquals(1, map.size());
		assertEquals("kept value", map.getWeak(kept));
		assertEquals("kept value", map.removeWeak(kept));
		assertEquals(0, map.size());
	}

	@Test
	public void weakMapComparesByEqualsAndDropsCollectedKey() throws Exception {
		ConcurrentWeakThreadLocalHashMap<Object, String> map = new ConcurrentWeakThreadLocalHashMap<Object, String>(null, kFeedback, false, 16, 16, 0.75f, 1000, 4);
		Object key = new String("key");
		map.putWeak(key, "value");
		// An equal but separate String finds the value, unlike in the identity map.
		assertEquals("value", map.getWeak(new String("key")));
		key = null;
		collectUntilEmpty(map);
		assertEquals(0, map.size());
	}

	@Test
	public void threadLocalCacheSeesReplacedAndRemovedValues() throws Exception {
		// Differs from the map in threadLocalOnlyMapIsPrivateToEachThread only in the third
		// argument, true here and false there.
		final ConcurrentThreadLocalHashMap<String, String> map = new ConcurrentThreadLocalHashMap<String, String>(kFeedback, true, true, 16, 16, 0.75f, 4);
		// A single-thread executor runs every read on the same other thread, so later reads check
		// that thread's cached value after put and remove.
		ExecutorService other = Executors.newSingleThreadExecutor();
		Callable<String> read = new Callable<String>() {
			public String call() {
				return map.get("k");
			}
		};
		try {
			map.put("k", "v1");
			assertEquals("v1", other.submit(read).get());
			map.put("k", "v2");
			assertEquals("v2", other.submit(read).get());
			map.remove("k");
			assertNull(other.submit(read).get());
		} finally {
			other.shutdown();
		}
	}

	@Test
	public void threadLocalCacheSeesChangesMadeThroughTheViews() {
		ConcurrentThreadLocalHashMap<String, String> map = new ConcurrentThreadLocalHashMap<String, String>(kFeedback, true, true, 16, 16, 0.75f, 4);
		map.put("k", "v");
		assertEquals("v", map.get("k"));
		// Removal through the keySet, values and entry iterator views must also clear the cached
		// value that get returns.
		map.keySet().remove("k");
		assertNull(map.get("k"));

		map.put("k", "v");
		assertEquals("v", map.get("k"));
		map.values().remove("v");
		assertNull(map.get("k"));

		map.put("k", "v");
		assertEquals("v", map.get("k"));
		Iterator<Map.Entry<String, String>> entries = map.entrySet().iterator();
		entries.next().setValue("w");
		assertEquals("w", map.get("k"));
		entries.remove();
		assertNull(map.get("k"));
	}

	@Test
	public void threadLocalOnlyMapIsPrivateToEachThread() throws Exception {
		final ConcurrentThreadLocalHashMap<String, String> map = new ConcurrentThreadLocalHashMap<String, String>(kFeedback, true, false, 16, 16, 0.75f, 4);
		map.put("k", "mine");
		ExecutorService other = Executors.newSingleThreadExecutor();
		try {
			assertNull(other.submit(new Callable<String>() {
				public String call() {
					return map.get("k");
				}
			}).get());
		} finally {
			other.shutdown();
		}
		// The owning thread still sees its own value, which the other thread could not see.
		assertEquals("mine", map.get("k"));
	}

	@Test
	public void lruCleanerDropsLeastReadEntriesDownToLowerBound() {
		com.dorratra.util.heartbeat.IntervalHeartbeat beat = new com.dorratra.util.heartbeat.IntervalHeartbeat("test", null, kFeedback, null);
		ConcurrentLRUAgingHashMap<String, String> map = new ConcurrentLRUAgingHashMap<String, String>(beat, 1000, 4, 2);
		// Four entries, then reads: a twice, c once, b and d never.
		for (String k : new String[] {"a", "b", "c", "d"}) map.put(k, k);
		map.get("a");
		map.get("a");
		map.get("c");
		LeastRecentlyUsedCleaner<String, String> cleaner = new LeastRecentlyUsedCleaner<String, String>(map, beat, 1000, 4, 2, "test");
		// With four entries the cleaner keeps the two most read, a and c, so size drops to 2.
		cleaner.execute();
		assertEquals(2, map.size());
		assertEquals("a", map.get("a"));
		assertEquals("c", map.get("c"));
		assertNull(map.get("b"));
		// below the upper bound nothing is dropped
		cleaner.execute();
		assertEquals(2, map.size());
	}

	@Test
	public void weakHashSetDropsCollectedElement() throws Exception {
		WeakHashSet set = new WeakHashSet();
		Object kept = new Object();
		set.add(kept);
		// The second element has no other reference, so it can be collected; no stale-key call is
		// needed before size.
		set.add(new Object());
		for (int i = 0; i < 50 && set.size() > 1; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertEquals(1, set.size());
		assertSame(kept, set.iterator().next());
		assertTrue(set.remove(kept));
	}

	@Test
	public void queueWrapperDropsOldestWhenFull() {
		// Capacity 2: offering "c" drops the oldest element, "a".
		QueueWrapper queue = new QueueWrapper(2);
		queue.offer("a");
		queue.offer("b");
		queue.offer("c");
		assertEquals(2, queue.size());
		java.util.Iterator i = queue.iterator();
		assertEquals("b", i.next());
		// Removes "b", the element the iterator returned last, leaving "c".
		queue.removeCurrentInIterator(i);
		assertEquals(1, queue.size());
		assertEquals("c", queue.iterator().next());
	}

	@Test
	public void nonSingletonCappedPolicyGivesAFreshMapByName() {
		ConcurrentMapFactory factory = new ConcurrentMapFactory();
		java.util.Map first = factory.getConcurrentMap(IConcurrentMapFactory15.kAddressMetricCacheL2PolicyName);
		first.put("port", "metrics");
		assertEquals("metrics", first.get("port"));
		// A second request with the same policy name gives a new, empty map, not the first one
		// holding "port".
		assertTrue(factory.getConcurrentMap(IConcurrentMapFactory15.kAddressMetricCacheL2PolicyName).isEmpty());
	}
}

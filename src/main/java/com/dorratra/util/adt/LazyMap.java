package com.dorratra.util.adt;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Map whose values are fetched from a provider the first time a key is read and then kept in a
 * backing map. Views, size and iteration first fetch every provider and additional key. Values put
 * directly are kept as given.
 */
public abstract class LazyMap extends HashMap implements Map {
	private static final long serialVersionUID = 1L;

	/** Source of the lazily fetched values. */
	public interface ILazyMapProvider {
		public Set getKeySet();
		public Object get(Object key);
		public void warn(String message);
	}

	private final ILazyMapProvider fProvider;
	private final Set fAdditionalKeys;
	private final boolean fCacheNullValues;
	/**
	 * Keys whose provider value was null and is remembered as such. Provider nulls are never put
	 * into fMap.
	 */
	private final Set fFetchedKeys = new HashSet();
	private Map fMap;

	/**
	 * @param map the backing map the fetched values are kept in
	 * @param additionalKeys keys the provider can give beyond its own key set; may be null
	 * @param cacheNullValues whether a null from the provider is kept, so it is not asked again
	 */
	public LazyMap(ILazyMapProvider provider, HashMap map, Set additionalKeys, boolean cacheNullValues) {
		fProvider = provider;
		fMap = map;
		fAdditionalKeys = additionalKeys;
		fCacheNullValues = cacheNullValues;
	}

	/** Makes map the backing map; entries held so far are copied into it unless it has the key. */
	public void changeMap(Map map) {
		// For the same map there is nothing to copy.
		if (map == fMap) return;
		for (Iterator i = fMap.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			// Values already in the new map win over the ones held so far.
			if (!map.containsKey(e.getKey())) map.put(e.getKey(), e.getValue());
		}
		fMap = map;
	}

	public Collection getProviderKeys() {
		Set keys = fProvider.getKeySet();
		return keys == null ? Collections.EMPTY_SET : keys;
	}

	public Collection getAdditionalKeys() {
		return fAdditionalKeys == null ? Collections.EMPTY_SET : fAdditionalKeys;
	}

	@Override
	public Object get(Object key) {
		// A key known to hold null, whether fetched or put directly, is answered from the backing
		// map without asking the provider.
		if (fMap.containsKey(key) || fFetchedKeys.contains(key)) return fMap.get(key);
		Object value = null;
		try {
			value = fProvider.get(key);
		} catch (RuntimeException e) {
			// A failing provider is reported and treated like a null value, which is cached only
			// when null values are cached.
			fProvider.warn("Unable to get the value of " + key + ": " + e);
		}
		if (value != null) {
			fMap.put(key, value);
		} else if (fCacheNullValues) {
			fFetchedKeys.add(key);
		}
		return value;
	}

	private void fetchAll() {
		// This goes through get, so keys whose value is null never appear in the views.
		for (Iterator i = getProviderKeys().iterator(); i.hasNext();) get(i.next());
		for (Iterator i = getAdditionalKeys().iterator(); i.hasNext();) get(i.next());
	}

	@Override
	public Object put(Object key, Object value) {
		return fMap.put(key, value);
	}

	@Override
	public void putAll(Map m) {
		fMap.putAll(m);
	}

	@Override
	public Object remove(Object key) {
		// Forgetting the key makes the next get ask the provider again.
		fFetchedKeys.remove(key);
		return fMap.remove(key);
	}

	@Override
	public void clear() {
		fFetchedKeys.clear();
		fMap.clear();
	}

	@Override
	public boolean containsKey(Object key) {
		// The second test covers keys put directly with a null value.
		return get(key) != null || fMap.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		fetchAll();
		return fMap.containsValue(value);
	}

	@Override
	public int size() {
		// Each size, isEmpty or view call first asks the provider for every key not yet held.
		fetchAll();
		return fMap.size();
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public Set keySet() {
		fetchAll();
		return fMap.keySet();
	}

	@Override
	public Collection values() {
		fetchAll();
		return fMap.values();
	}

	@Override
	public Set entrySet() {
		fetchAll();
		return fMap.entrySet();
	}
}

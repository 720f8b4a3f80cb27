package com.dorratra.util.adt;

/**
 * Declares generic getters that return concrete map classes looked up by a name, plus string
 * constants that serve as such names.
 */
public interface IConcurrentMapFactory15 {
	/**
	 * K and V are inferred from the caller's assignment target, so the type arguments are not
	 * checked against whatever the named map already holds.
	 */
	public <K, V> ConcurrentThreadLocalHashMap<K, V> getConcurrentHashMap(String name);    
	/**
	 * Returns an aging map; the other getters return thread-local, weak-key, weak-identity and
	 * capped LRU maps.
	 */
	public <K, V> ConcurrentAgingThreadLocalHashMap<K, V> getConcurrentAgingHashMap(String name);    
	public <K, V> ConcurrentWeakThreadLocalHashMap<K, V> getConcurrentWeakHashMap(String name);
	public <K, V> ConcurrentWeakIdentityThreadLocalHashMap<K, V> getConcurrentWeakIdentityHashMap(String name);
	public <K, V> ConcurrentHighPerformanceLRUHashMap<K, V> getConcurrentCappedHashMap(String name);

    /**
     * Each constant below is a plain name string; only equal strings select the same entry.
     */
    public static final String kEjbBeanClassToInterfaceMapName ="EjbBeanClassToInterfaceMap";
    public static final String kEjbBeanClassToContextMapName ="EjbBeanClassToContextMap";
    public static final String kSocketMapCachePolicyName = "SocketMapCache";
    public static final String kStreamMapCachePolicyName = "StreamMapCache";
    public static final String kSocketMetricCachePolicyName = "SocketMetricCache";
    public static final String kAddressMetricCachePolicyName = "AddressMetricCache";
    public static final String kAddressMetricCacheL2PolicyName = "AddressMetricCacheL2";
    public static final String kServerAddressMetricCachePolicyName = "ServerAddressMetricCache";
    public static final String kDatagramChannelMapCacheName = "DatagramChannelMapCache";
    public static final String kChannelMapCacheName = "ChannelMapCache";
    public static final String kTracedSockets = "TracedSockets";

}

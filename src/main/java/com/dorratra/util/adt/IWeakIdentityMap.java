package com.dorratra.util.adt;

/** Map with weak keys compared by identity. */
public interface IWeakIdentityMap {
	public boolean containsWeakKey(Object key);
	public Object getWeak(Object key);
	public Object putWeak(Object key, Object value);
	public Object removeWeak(Object key);
	public void iterateThrougEntries(ICappedMap.IOperateOnEntry delegate);
	public int getSize();
}

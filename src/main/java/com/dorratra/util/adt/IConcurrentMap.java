/*
 * A raw-typed Map that also offers putIfAbsent.
 */
package com.dorratra.util.adt;

import java.util.Map;

public interface IConcurrentMap extends Map{
	public Object putIfAbsent(Object key, Object value);
}

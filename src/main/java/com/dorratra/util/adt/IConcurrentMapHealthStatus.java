package com.dorratra.util.adt;

import java.util.Iterator;

/** Snapshot of the state of the named concurrent maps. */
public interface IConcurrentMapHealthStatus {
	public Iterator getCurrentHealthStatusItems();

	public interface IConcurrentMapHealthStatusItem {
		public String getName();
		public int getStartCapacity();
		public int getMaxCapacity();
		public int getCurrentSize();
		public boolean isWeakKey();
		public boolean isAging();
		public boolean isCapped();
	}
}

package com.dorratra.util.adt;

/** Source of nanosecond time. */
public interface INanoTimeProvider {
	public long getNanoTime();
}

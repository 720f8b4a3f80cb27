package com.dorratra.util.adt;

/** Gives the health status of its concurrent maps. */
public interface IConcurrentMapHealthStatusProvider {
	public IConcurrentMapHealthStatus getConcurrentMapHealthStatus();
}

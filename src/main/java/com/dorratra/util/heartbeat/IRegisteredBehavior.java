package com.dorratra.util.heartbeat;

/** Handle of a behavior registered with a heartbeat. */
public interface IRegisteredBehavior {
	/**
	 * The change takes effect at once if the new period ends before the pending run. Otherwise the
	 * pending run keeps its time.
	 */
	public void IRegisteredBehavior_setPeriod(long periodInMillis);

	/** Removes the behavior from its heartbeat. */
	public void close();
}

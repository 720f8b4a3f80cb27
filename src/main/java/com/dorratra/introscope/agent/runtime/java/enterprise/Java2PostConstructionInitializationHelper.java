package com.dorratra.introscope.agent.runtime.java.enterprise;

/**
 * Holds the callback the entry point (premain, or a host's probe hook) hands over before the
 * agent exists, and runs it once the agent is constructed.
 */
public class Java2PostConstructionInitializationHelper {
	/**
	 * volatile, so a callback set on one thread is seen by the thread constructing the agent.
	 */
	private static volatile Java2PostConstructionInitializationCallBack sCallBack;

	public static void initialize(Java2PostConstructionInitializationCallBack callBack) {
		// A later call replaces the earlier callback; null clears it.
		sCallBack = callBack;
	}

	public static void onPostConstructionInitialize(Java2EnterpriseAgent agent) {
		// Read once, so a concurrent initialize cannot swap it between the check and the call; it
		// is not cleared after running.
		Java2PostConstructionInitializationCallBack callBack = sCallBack;
		if (callBack != null) {
			callBack.onPostConstructionInitialize(agent);
		}
	}
}

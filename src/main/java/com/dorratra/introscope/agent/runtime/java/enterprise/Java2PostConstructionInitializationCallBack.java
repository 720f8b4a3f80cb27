/*
 * Work the entry point hands over, run once the agent exists.
 */
package com.dorratra.introscope.agent.runtime.java.enterprise;

public interface Java2PostConstructionInitializationCallBack {
	void onPostConstructionInitialize(com.dorratra.introscope.agent.IAgent agent);
}

package com.dorratra.introscope.agent.runtime.java.enterprise;

import com.dorratra.introscope.agent.internal.Java15AgentInitializationCallBack;

/** Creates the post-construction callback for agents not started from premain. */
public class Java15AgentInitializationCallBackFactory {

	public static Java2PostConstructionInitializationCallBack createObject() {
		// false: the agent was not started from premain.
		return new Java15AgentInitializationCallBack(false);
	}
}

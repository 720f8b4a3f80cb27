package com.dorratra.introscope.agent.transformer.dynamic;

/**
 * State shared by dynamic instrumentation: the inheritance helper and the forced status broadcast.
 */
public interface IDynamicInstrumentationService {

	/** An IDeepInheritanceHelper, or null when there is none. */
	Object getDeepInheritanceHelper();

	/** True once after forceBroadcast was called; reading it clears the request. */
	boolean isForcedBroadcast();

	/**
	 * Raises the request that the next isForcedBroadcast call reports and clears.
	 */
	void forceBroadcast();
}

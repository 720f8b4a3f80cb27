/*
 * Chains two parameter callbacks into one: both write into the same map, and the second always
 * runs after the first.
 */
package com.dorratra.introscope.agent.blame;

import java.util.Map;

/** Gathers the parameters of two callbacks, the first one's first; either may be null. */
public class CompoundComponentParameterCallback implements IComponentParameterCallback {
	private final IComponentParameterCallback fFirst;
	private final IComponentParameterCallback fSecond;

	public CompoundComponentParameterCallback(IComponentParameterCallback first, IComponentParameterCallback second) {
		fFirst = first;
		fSecond = second;
	}

	/**
	 * Null callbacks are skipped, so one callback with null beside it behaves like that callback
	 * alone.
	 */
	public void IComponentParameterCallback_addParameters(Map insertParamsHere) {
		if (fFirst != null) {
			fFirst.IComponentParameterCallback_addParameters(insertParamsHere);
		}
		if (fSecond != null) {
			fSecond.IComponentParameterCallback_addParameters(insertParamsHere);
		}
	}
}

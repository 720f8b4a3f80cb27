package com.dorratra.introscope.agent.blame;

import java.util.LinkedHashMap;
import java.util.Map;

/** Parameters added one by one, handed over when the component's parameters are gathered. */
public class ParameterGatheringCallback implements IComponentParameterCallback {
	/**
	 * Insertion order is kept. Adding a name again replaces its value but keeps its first
	 * position.
	 */
	private final Map fParameters = new LinkedHashMap();

	/**
	 * Both methods hold the instance lock, so adding and gathering never interleave.
	 */
	public synchronized void addParameter(String name, String value) {
		fParameters.put(name, value);
	}

	public synchronized void IComponentParameterCallback_addParameters(Map insertParamsHere) {
		insertParamsHere.putAll(fParameters);
	}
}

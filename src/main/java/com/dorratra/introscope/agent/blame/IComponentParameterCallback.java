/*
 * Fills the given map with a component's parameters when they are gathered.
 */
package com.dorratra.introscope.agent.blame;

import java.util.Map;

public interface IComponentParameterCallback {
	void IComponentParameterCallback_addParameters(Map insertParamsHere);
}

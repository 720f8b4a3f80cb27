/*
 * Callback that is handed a map to add its parameters into.
 */
package com.dorratra.introscope.agent.blame;

import java.util.Map;

public interface IFactoryLevelParameterCallback {
	void IFactoryLevelParameterCallback_addParameters(Map data);
}

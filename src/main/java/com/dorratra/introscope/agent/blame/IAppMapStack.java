/*
 * Map-component operations for stacks that support them; ComponentTracer checks for this type
 * before calling peekLastMapComponentWasMe.
 */
package com.dorratra.introscope.agent.blame;

import java.util.HashMap;

public interface IAppMapStack {
	void removeMapComponent(IStackType aStackType, String component, IComponentParameterCallback endCallback);
	boolean peekLastMapComponentWasMe(IStackType aStackType, String component);
	void directAddMapComponent(String aStackComponent, HashMap params);
	void directRemoveMapComponent(String component, IComponentParameterCallback endCallback);
}

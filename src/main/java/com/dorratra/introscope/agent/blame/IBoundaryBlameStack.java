/*
 * Stacks that accept a per-component metric propagate flag from ComponentTracer.
 */
package com.dorratra.introscope.agent.blame;

public interface IBoundaryBlameStack {
	void setComponentMetricPropagateFlag(String component, int flag);
}

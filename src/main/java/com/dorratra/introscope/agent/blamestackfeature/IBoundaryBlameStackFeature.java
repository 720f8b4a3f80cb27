package com.dorratra.introscope.agent.blamestackfeature;

/** A blame stack feature that also follows the metric propagation flags of components. */
public interface IBoundaryBlameStackFeature {

	/**
	 * Told of each component whose propagation flag is set.
	 */
	void setComponentMetricPropagateFlag(String component, int flag);
}

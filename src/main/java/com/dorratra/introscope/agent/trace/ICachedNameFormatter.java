package com.dorratra.introscope.agent.trace;

/**
 * Name formatter whose result depends only on the probe and the traced object's class, so the
 * factory formats the name once and caches it.
 */
public interface ICachedNameFormatter extends INameFormatter {

	/**
	 * Must not depend on per-call data, because the result is reused.
	 */
	public String ICachedNameFormatter_format(String name, ProbeIdentification probe, Object sampleTracedObject);
}

package com.dorratra.introscope.agent.trace;

/**
 * Builds the probe information (factories and flags) for a probe site and runtime class.
 */
public interface IProbeInformationCreator {

	/**
	 * Receives both the site where the probe was placed and the runtime class of the traced
	 * object.
	 */
	public ProbeInformation IProbeInformationCreator_createProbeInformation(String probeClassName, String probeMethodName,
			String probeMethodDescriptor, String runtimeFullClassName, Object tracedObject, String tracerEncoding);
}

package com.dorratra.introscope.api.autoprobe;

/** Creates the class-file probing entry point for hosts that hand class bytes over themselves. */
public final class IntroscopeAutoProbeFactory {

	/**
	 * Not instantiable; use createIntroscopeAutoProbe.
	 */
	private IntroscopeAutoProbeFactory() {
	}

	/**
	 * Each call returns a new instance, with the flags passed unchanged to its constructor.
	 */
	public static IntroscopeAutoProbe createIntroscopeAutoProbe(boolean disabled, boolean returnNullOnNoChange, boolean useSystemErrorOnly, boolean reportAPIErrors) {
		return new IntroscopeAutoProbeImpl(disabled, returnNullOnNoChange, useSystemErrorOnly, reportAPIErrors);
	}
}

package com.ca.apm.introscope.launch;

import java.lang.instrument.Instrumentation;

/**
 * Stand-in for the launcher of the host program (com.ca.apm.introscope.launch), for compiling and
 * trying the OSGi activator here: the launcher keeps the Instrumentation its own java agent was
 * given, which the activator reads. This stand-in holds none.
 */
public class Launcher {

	public static Instrumentation kInstrumentation;
}

/*
 * Marker type with no members; ThreadMonitor accepts and stores threads through it.
 */
package com.dorratra.introscope.agent.probe.lang;

public interface IManagedThread {

}

/*
 * Empty type that serves only as the type argument of map-component operations.
 */
package com.dorratra.introscope.agent.blame;

public interface IStackType {
}

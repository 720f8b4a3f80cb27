/*
 * Marker interface that declares no methods, so implementing it requires nothing.
 */
package com.dorratra.introscope.agent;

public interface ICEMFilterListener {
}

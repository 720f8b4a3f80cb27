/*
 * Per-thread default-backend state of a blame stack; a thread without one gets a no-op.
 */
package com.dorratra.introscope.agent.probe.net;

public interface IDefaultBackendFeature {
	void setDefaultBackend(String defaultBackendMetricName, String hostName, int port);
	boolean backendWasTouchedInMostRecentBlameFrame();
}

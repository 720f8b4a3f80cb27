/*
 * Holds one node's name and its key/value readings, filled by HostInfo while it walks the rows
 * after Nodes.
 */
package com.ca.apm.fieldpacks.docker.json.host;

import java.util.concurrent.ConcurrentHashMap;

public class NodeInfo {
	/** The additional path. */
	String additionalPath;

	/** The metrics. */
	ConcurrentHashMap<String, String> metrics;

	public NodeInfo(String nodeName) {
		this.setAdditionalPath(nodeName);
		metrics = new ConcurrentHashMap<String, String>();
	}

	/**
	 * putIfAbsent keeps the first value for a repeated key; a null key or value throws
	 * NullPointerException.
	 */
	public void addDatatoMap(String key, String val) {
		metrics.putIfAbsent(key, val);
	}

	public String getAdditionalPath() {
		return additionalPath;
	}

	public void setAdditionalPath(String additionalPath) {
		this.additionalPath = additionalPath;
	}

	public ConcurrentHashMap<String, String> getMetrics() {
		return metrics;
	}

	public void setMetrics(ConcurrentHashMap<String, String> metrics) {
		this.metrics = metrics;
	}
}

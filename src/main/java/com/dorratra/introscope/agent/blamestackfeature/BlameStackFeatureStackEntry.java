package com.dorratra.introscope.agent.blamestackfeature;

import com.dorratra.introscope.agent.blame.IComponentParameterCallback;

import java.util.HashMap;

/** One pushed component of a feature blame stack: its name, start time and trace parameters. */
public class BlameStackFeatureStackEntry {
	private final String fComponent;
	private final long fStartTime;
	/**
	 * Created on first use by getParameters, so an entry that is never decorated has no map.
	 */
	private HashMap fParameters;

	public BlameStackFeatureStackEntry(String component, long startTime) {
		fComponent = component;
		fStartTime = startTime;
	}

	public String getComponent() {
		return fComponent;
	}

	public long getStartTime() {
		return fStartTime;
	}

	/**
	 * A later value for the same name replaces the earlier one.
	 */
	public void decorate(String name, String value) {
		getParameters().put(name, value);
	}

	public void decorate(IComponentParameterCallback callback) {
		// A null callback adds nothing and does not create the map.
		if (callback != null) {
			callback.IComponentParameterCallback_addParameters(getParameters());
		}
	}

	/** The parameters given so far (a live map). */
	public HashMap getParameters() {
		if (fParameters == null) {
			fParameters = new HashMap();
		}
		return fParameters;
	}

	public String toString() {
		return fComponent;
	}
}

/*
 * Immutable event value built only through the nested Builder. The Builder constructor takes the
 * four required values, context() may add text and returns the builder for chaining, and build()
 * copies every field into a new event.
 */
package com.dorratra.apm.spec.server.beans.clamp;

import java.io.Serializable;

/**
 * Event sent to the server when the agent's metric clamp is reached or released.
 */
public class AgentMonitorEventContext implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String fSource;
	private final String fType;
	private final int fThreshold;
	private final int fValue;
	private final String fContext;

	/**
	 * Package-private, so code outside this package creates instances only through
	 * Builder.build().
	 */
	AgentMonitorEventContext(Builder builder)
	{
		fSource = builder.fSource;
		fType = builder.fType;
		fThreshold = builder.fThreshold;
		fValue = builder.fValue;
		fContext = builder.fContext;
	}

	public String getSource() { return fSource; }
	public String getType() { return fType; }
	public int getThreshold() { return fThreshold; }
	public int getValue() { return fValue; }
	public String getContext() { return fContext; }

	public String toString()
	{
		// For type "T", source "S", threshold 100, value 120 and context "c", this gives "T from S
		// (threshold 100, value 120): c". Without context() it ends in ": null".
		return fType + " from " + fSource + " (threshold " + fThreshold + ", value " + fValue + "): " + fContext;
	}

	public static class Builder
	{
		private final String fSource;
		private final String fType;
		private final int fThreshold;
		private final int fValue;
		/**
		 * The only builder field that is not final; it stays null unless context() is called
		 * before build().
		 */
		private String fContext;

		public Builder(String source, String type, int threshold, int value)
		{
			fSource = source;
			fType = type;
			fThreshold = threshold;
			fValue = value;
		}

		public Builder context(String context)
		{
			fContext = context;
			return this;
		}

		public AgentMonitorEventContext build()
		{
			return new AgentMonitorEventContext(this);
		}
	}
}

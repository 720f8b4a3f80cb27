package com.dorratra.introscope.agent.trace.cas;

/**
 * Gives a readable description for dumps and logs.
 */
public interface IStringRepresentable
{
	public String getStringRepresentation();
}

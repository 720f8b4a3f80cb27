package com.dorratra.introscope.agent.remote;

/**
 * Marker interface for remotely traced objects.
 */
public interface IRemoteTracedObject
{
}

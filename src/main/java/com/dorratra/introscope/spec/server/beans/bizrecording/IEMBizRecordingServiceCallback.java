package com.dorratra.introscope.spec.server.beans.bizrecording;

/**
 * Callback through which the server drives a business recording session on the agent.
 */
public interface IEMBizRecordingServiceCallback
{
}

package com.dorratra.introscope.agent.trace.cas;

/**
 * Marks a stack element that takes no part in stall counting.
 */
public interface INotAnOldModeStallSubscriber
{
}

package com.dorratra.introscope.agent.trace.cas;

/**
 * Marks a component that names a blame point in the transaction structure.
 */
public interface IBlameComponent
{
}

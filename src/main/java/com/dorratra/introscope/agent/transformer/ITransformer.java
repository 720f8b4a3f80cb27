package com.dorratra.introscope.agent.transformer;

/**
 * Marker for the agent's class transformers.
 */
public interface ITransformer {
}

package com.dorratra.introscope.agent.transformer.dynamic;

/**
 * Marker for checks registered on the transformer about class loaders.
 */
public interface IClassLoaderVerifier {
}

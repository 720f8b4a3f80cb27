package com.dorratra.introscope.agent.trace;

/**
 * TracerFactories which implement this interface must be non-reentrant
 * with respect to their stack as well as non-reentrant with respect to invocations 
 * of the traced method executing on any thread. This means that they canNOT be 
 * cached in any way.
 */
public interface INonReentrant
{

}

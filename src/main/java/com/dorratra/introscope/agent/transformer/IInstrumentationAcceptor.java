package com.dorratra.introscope.agent.transformer;

import com.dorratra.introscope.agent.IAgent;

/**
 * Takes the JVM instrumentation object and reports back through the callback once it holds it.
 */
public interface IInstrumentationAcceptor {

	IAgent getAgent();

	/**
	 * The instrumentation is typed Object, so this interface needs no instrumentation type.
	 */
	void setInstrumentation(Object instrumentation, OnInstrumentationAcceptedCallback callback);
}

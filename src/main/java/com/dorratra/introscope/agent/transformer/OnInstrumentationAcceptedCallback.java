package com.dorratra.introscope.agent.transformer;

/**
 * Called by an IInstrumentationAcceptor once it has stored the instrumentation object.
 */
public abstract class OnInstrumentationAcceptedCallback {

	/**
	 * Receives the acceptor that now holds the instrumentation; it is called only after storing.
	 */
	public abstract void onInstrumentationAccepted(IInstrumentationAcceptor accepter);
}

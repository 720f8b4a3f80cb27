package com.dorratra.introscope.agent.trace;

/**
 * One tracer of a probe: told when the traced method starts and when it finishes; the index is the
 * position of its factory in the probe.
 */
public interface ITracer {

	/**
	 * The index tells a tracer which factory of the probe it came from.
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data);

	/**
	 * Receives the same index as the matching startTrace call for this tracer.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data);
}

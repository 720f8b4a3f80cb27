package com.dorratra.introscope.agent.stat;

/**
 * Thrown when a constant accumulator is created for a metric that already has one.
 */
public class AccumulatorAlreadyExistsException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * This is unchecked, so createIntegerConstantDataAccumulator throws it without declaring it,
	 * with the metric name as the message.
	 */
	public AccumulatorAlreadyExistsException(String message) {
		super(message);
	}
}

package com.dorratra.introscope.agent.trace.cas;

/**
 * Thrown when a trace cannot move through the transaction structure as expected.
 */
public class TransactionTransitionException extends RuntimeException
{
	/**
	 * Unchecked, so it can pass through the tracer interfaces without being declared.
	 */
	public TransactionTransitionException(String message)
	{
		super(message);
	}
}

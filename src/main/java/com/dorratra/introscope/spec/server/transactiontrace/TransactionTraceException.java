package com.dorratra.introscope.spec.server.transactiontrace;

/**
 * Thrown when transaction trace data or a filter cannot be handled.
 */
public class TransactionTraceException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it passes through methods that declare only IOException.
	 */
	public TransactionTraceException(String message)
	{
		super(message);
	}
}

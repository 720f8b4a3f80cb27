package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

/**
 * Result of a request for method calls.
 */
public class MethodCallsResult extends DynamicInstrumentationResult
{
	/**
	 * Kept fixed: changing it makes results serialized by the other side unreadable.
	 */
	private static final long serialVersionUID = 1L;

	public MethodCallsResult()
	{
		super();
	}

	/**
	 * The status is passed unchanged to DynamicInstrumentationResult.
	 */
	public MethodCallsResult(int status)
	{
		super(status);
	}
}

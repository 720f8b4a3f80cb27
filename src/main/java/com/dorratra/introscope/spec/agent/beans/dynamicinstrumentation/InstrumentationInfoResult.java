package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

/**
 * Result of a request for the instrumentation of a class.
 */
public class InstrumentationInfoResult extends DynamicInstrumentationResult
{
	/**
	 * Kept fixed: changing it makes results serialized by the other side unreadable.
	 */
	private static final long serialVersionUID = 1L;

	public InstrumentationInfoResult()
	{
		super();
	}

	/**
	 * The status is passed unchanged to DynamicInstrumentationResult.
	 */
	public InstrumentationInfoResult(int status)
	{
		super(status);
	}
}

package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

/**
 * Result of a request for the instrumentation of a group of classes.
 */
public class GroupInstrumentationInfoResult extends DynamicInstrumentationResult
{
	private static final long serialVersionUID = 1L;

	public GroupInstrumentationInfoResult()
	{
		super();
	}

	/**
	 * status goes unchanged to DynamicInstrumentationResult.
	 */
	public GroupInstrumentationInfoResult(int status)
	{
		super(status);
	}
}

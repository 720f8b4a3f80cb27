/*
 * Subtype of DynamicInstrumentationResult that adds no state; both constructors pass straight to
 * the superclass.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

/**
 * Result of a dynamic directives request.
 */
public class DynamicDirectivesResult extends DynamicInstrumentationResult
{
	private static final long serialVersionUID = 1L;

	public DynamicDirectivesResult()
	{
		super();
	}

	public DynamicDirectivesResult(int status)
	{
		super(status);
	}
}

package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

/**
 * Receives the results of a dynamic instrumentation request.
 */
public interface IDynamicInstrumentationListener
{
	/**
	 * Called with a finished result; it may be a subclass such as InstrumentationInfoResult or
	 * MethodCallsResult.
	 */
	public void deliverResult(DynamicInstrumentationResult result);
}

package com.dorratra.introscope.agent.trace;

/**
 * Callback contract for a tracer bound to one traced method; start comes before the invocation
 * object, and finish comes last.
 */
public interface IMethodTracer {
	  /**
	   * Notify IMethodTracer that the execution of the method it traces
	   * started.
	   */
	  public void IMethodTracer_startTrace();

	  /**
	   * Provide the object that this method tracer is operating upon and 
	   * the trace has not stubbed yet.
	   * 
	   * @param invocationObject The object just prior to invocation of the method.
	   */
	  public void IMethodTracer_setInvocationObject(Object invocationObject);
	  
	  /**
	   * Notify IMethodTracer that the execution of the method it traced
	   * finished.
	   */
	  public void IMethodTracer_finishTrace();
	  
	  /**
	   * Returns a flag indicating that tracer is aborting further propagation of trace point 
	   * and suppressing metrics. This flag is set during trace.
	   * 
	   * @return true if the collection method should be stubbed.
	   */
	  public boolean IMethodTracer_shouldStub();

	  /**
	   * Sets a flag indicating that tracer is aborting further propagation of trace point 
	   * and suppressing metrics. This flag is set during trace.
	   */
	  public void IMethodTracer_setShouldStub(boolean flag);

	  /**
	   * Sets a flag to indicate if force reentrancy is to be honored over reentrancy
	   * setting. 
	   * 
	   */
	  public void IMethodTracer_setReentrancyOverwrite(boolean override);


}

package com.dorratra.introscope.agent.intelligent.entrypoint.apis;

/**
 * Lets a rule pass control to the next rule without knowing which rules follow.
 */
public interface RuleChain {

	/**
	 * Executes the next rule in the rule chain. 
	 * 
	 * @param currentElementIndex index of the current trace element
	 * @param trace array of trace elements
	 * @param status rule's execution status (for this trace)
	 */
	public void doExecuteNextRule(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status);
}

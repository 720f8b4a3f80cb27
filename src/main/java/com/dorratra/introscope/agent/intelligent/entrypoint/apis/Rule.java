package com.dorratra.introscope.agent.intelligent.entrypoint.apis;

/**
 * A rule judges one element and either records a result in the status or hands on to the next rule
 * through the chain.
 */
public interface Rule {

	/**
	 * Executes the rule logic to see if the trace element
	 * is an entry point 
	 * 
	 * @param currentElementIndex index of the current trace element
	 * @param trace array of trace elements
	 * @param status rule's execution status (for this trace)
	 * @param ruleChain chain of rules in this set. Used for continuing execution if
	 * this rule does not find anything
	 */
	public void execute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status, RuleChain ruleChain);
}

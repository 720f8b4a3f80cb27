package com.dorratra.introscope.agent.intelligent.entrypoint.apis;

import java.util.List;
import java.util.Set;

/**
 * Filters run once over the whole trace through preExecute before execute; rules then run for each
 * element through the rule chain. Both chains keep their order of registration in the shown base
 * class.
 */
public interface RuleEngine extends RuleChain, TraceFilterChain {

	/**
	 * Rule instance will be used by the engine to detect entry points
	 * of a stack trace. <br>NOTE:Rules may be executed in the same order as they are added.
	 * However, don't take this as guaranteed. Let rule developers worry about ordering. 
	 * 
	 * @param rule rule implementation
	 * @return true if it the rule was added
	 */
	public boolean registerRule(Rule rule);
	
	/**
	 * Registers rules (implementations of the Rule interface) to this 
	 * rule engine for executing. 
	 * 
	 * @param rules rule implementations
	 * @return true if at least one rule was added
	 * @see Rule
	 */
	public boolean registerRules(Set<Rule> rules);
	
	/**
	 * Removes the rule which was added before. Else does
	 * nothing.
	 * 
	 * @param rule Rule implementation
	 * @return true if rule was removed
	 * @see Rule
	 */
	public boolean removeRule(Rule rule);
	
	/**
	 * This method will be called before "execute" method.
	 * Can be used to do some work.
	 * 
	 * @param trace trace elements to be processed by the execution engine
	 * @return filtered trace elements
	 */
	public IndexAwareTraceElement[] preExecute(IndexAwareTraceElement[] trace);
	
	/**
	 * Executes this rule engine against the provided
	 * stack trace. It is safe to provide an empty array.
	 * But greater care must taken to ensure this method does not
	 * throw exceptions or errors.
	 * 
	 * @param trace trace elements to be processed by the execution engine
	 * @return list of trace elements discovered as entry points
	 */
	public List<IndexAwareTraceElement> execute(IndexAwareTraceElement[] trace);
	
	/**
	 * Registers a trace filter to be applied before ever processing
	 * the trace elements. Filters are applied in the order they are added
	 * to the engine. Filters are externalized because they can fundamentally
	 * modify how things work.
	 * 
	 * @param filter filter implementation
	 * @return true if filter registered
	 * @see StackTraceFilter
	 */
	public boolean registerFilter(StackTraceFilter filter);
	
	/**
	 * Registers a set of filters. A sorted set is preferred to get the 
	 * application of filters to be in the desired order.
	 * 
	 * @param filters filter implementations
	 * @return true if filters added
	 * @see StackTraceFilter
	 */
	public boolean registerFilters(Set<StackTraceFilter> filters);
	
	/**
	 * Removes a given registered filter. Does nothing
	 * if the given filter was not registered to begin with.
	 * 
	 * @param filter filter implementation
	 * @return true of filter removed
	 * @see StackTraceFilter
	 */
	public boolean removeFilter(StackTraceFilter filter);
}

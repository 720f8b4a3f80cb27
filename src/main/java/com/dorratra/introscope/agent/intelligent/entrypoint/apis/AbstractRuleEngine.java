package com.dorratra.introscope.agent.intelligent.entrypoint.apis;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements basic rule engine functionality.<br> 
 * "Extending Class" should provide concrete implementation for execute method.
 * Few utility methods are provided to assist with chaining rules together.
 */
public abstract class AbstractRuleEngine extends AStackTraceFilterChain implements RuleEngine{

	/**
	 * Like the filter cursor, the rule cursor is per instance, so executeRules must not run
	 * concurrently or reentrantly on one engine.
	 */
	private List<Rule> ruleset = new CopyOnWriteArrayList<Rule>();
	private Iterator<Rule> rulesIter = ruleset.iterator();
	
	@Override
	public IndexAwareTraceElement[] preExecute(IndexAwareTraceElement[] trace) {
		return this.executeFilters(trace);
	}

	@Override
	public abstract List<IndexAwareTraceElement> execute(
			IndexAwareTraceElement[] trace);

	/**
	 * Executes the rule chain for the given trace element.<br>
	 * The chain is reset and started from the first registered rule; each rule
	 * decides whether to continue with the next one.
	 * 
	 * @param currentElementIndex index of the current trace element
	 * @param trace array of trace elements
	 * @param status (keeps status of rule execution process)
	 */
	protected void executeRules(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) {
		// Without the reset, a second element would resume where the previous element's chain
		// stopped and could skip rules.
		this.resetRuleChain();
		this.doExecuteNextRule(currentElementIndex, trace, status);
	}

	@Override
	public boolean registerRule(Rule rule) {
		return this.ruleset.add(rule);
	}

	@Override
	public boolean registerRules(Set<Rule> rules) {
		// A null set adds nothing and reports false instead of throwing.
		if (null != rules) {
			return this.ruleset.addAll(rules);
		}
		return false;
	}

	@Override
	public boolean removeRule(Rule rule) {
		return this.ruleset.remove(rule);
	}
	
	/**
	 * Returns the rule set.
	 * 
	 * @return all the rules registered for the engine
	 */
	protected List<Rule> getRuleSet(){
		return this.ruleset;
	}

	@Override
	public void doExecuteNextRule(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) {
		Rule nextRule = this.getNextRuleInChain();
		// Past the last rule the call does nothing, which ends the chain for this element.
		if (null != nextRule) {
			nextRule.execute(currentElementIndex, trace, status, this);
		}
	}
	
	private Rule getNextRuleInChain(){
		Rule nextRule = null;
		if (this.rulesIter.hasNext()) {
			nextRule = this.rulesIter.next();
		}
		return nextRule;
	}
	
	private void resetRuleChain(){
		this.rulesIter = this.ruleset.iterator();
	}
}

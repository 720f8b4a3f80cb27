/*
 * Collects entry point candidates from a stack trace by running the inherited rules on each
 * element, starting at the last array element and moving toward index zero. Two limits set in the
 * constructor bound the walk: how many candidates are collected and how many elements are visited.
 * Both limits can be changed later through the setters.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.AbstractRuleEngine;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.RulesExecutionStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Walks the received stack trace from the bottom up and collects the trace
 * elements that the rules mark as entry point candidates.
 *
 */
class BasicRuleEngine extends AbstractRuleEngine {

	private int maxInitialCandidates;

	private int maxDepthToTraverse;

	public BasicRuleEngine(int maxInitialCandidates, int maxDepthToTraverse) {
		this.maxInitialCandidates = maxInitialCandidates;
		this.maxDepthToTraverse = maxDepthToTraverse;
	}

	@Override
	public List<IndexAwareTraceElement> execute(IndexAwareTraceElement[] trace) {
		Logger.logDebugMessage("Basic Rule Engine started executing rules for stack trace received.");
		List<IndexAwareTraceElement> traceElements = identifyCandidates(trace);
		return traceElements;
	}

	private List<IndexAwareTraceElement> identifyCandidates(IndexAwareTraceElement[] traceElements) {

		List<IndexAwareTraceElement> identifiedCandidates = new ArrayList<>();

		int length = traceElements.length;

		IndexAwareTraceElement element = null;

		ExecutionStatus status = null;

		int numCandidatesDetected = 0;

		boolean maxDepthReached = false;

		if (length > 0) {

			// Stops when the array is exhausted, when maxInitialCandidates candidates are found,
			// or when the depth flag is set. The flag uses the index just processed, before the
			// decrement, so maxDepthToTraverse + 1 elements are visited. Example: with length 10
			// and depth 3, indexes 9, 8, 7 and 6 are visited, then 10 - 6 = 4 > 3 ends the loop. A
			// candidate limit of zero visits nothing.
			for (int index = length - 1; 
					index >= 0 && numCandidatesDetected < maxInitialCandidates 
							&& !maxDepthReached; 
					maxDepthReached = length - index > maxDepthToTraverse, index--) {

				element = traceElements[index];

				// A fresh status for each element passes the limit and the count found so far into
				// the rules.
				status = new RulesExecutionStatus(maxInitialCandidates, numCandidatesDetected);

				// A failing rule run is logged at debug level and the loop goes on; the status is
				// still checked, so a mark made before the exception still counts.
				try {
					executeRules(index, traceElements, status);
				} catch (Exception e) {
					Logger.logDebugMessage(new StringBuilder("Exception while executing rules on element:")
							.append(element).toString(), e);
				}

				if (status.isMarkedAsCandidate()) {
					element = traceElements[index];
					identifiedCandidates.add(element);
					numCandidatesDetected++;
				}

			}

		}

		return identifiedCandidates;
	}

	public void setMaxInitialCandidates(int maxInitialCandidates) {
		this.maxInitialCandidates = maxInitialCandidates;
	}

	public void setMaxDepthToTraverse(int maxDepthToTraverse) {
		this.maxDepthToTraverse = maxDepthToTraverse;
	}
}

package com.dorratra.introscope.agent.intelligent.entrypoint.apis;

/**
 * Holds the status of a rule while it is in the processing loop. 
 */
public interface ExecutionStatus {

	/**
	 * Mark the rule executing the stack trace as a probable entry point
	 */
	public void markAsCandidate();
	
	/**
	 * Un mark as a candidate which was saved before.
	 */
	public void unMarkAsCandidate();
	
	/**
	 * Check if it was marked as a candidate.<br>
	 * Candidate means the element is a potential entry point for the given rule.
	 * 
	 * @return true if it was marked as Entry Point
	 */
	public boolean isMarkedAsCandidate();
	
	/**
	 * Returns the number of candidates already marked for this rule
	 * 
	 * @return number of candidates
	 */
	public int getInitialCandidatesCount();
	
	/**
	 * Gets the max number of allowed candidates.<br>
	 * Can be used by rule developers to fine tune their rule.
	 * 
	 * @return maximum number of allowed candidates
	 */
	public int getMaxInitialCandidates();
}

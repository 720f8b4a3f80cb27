/*
 * Holds the status of one rule run. The maximum and already-detected candidate counts are fixed at
 * construction and only read back, while the candidate flag starts false and follows whichever of
 * markAsCandidate or unMarkAsCandidate was called last.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint.apis;

public class RulesExecutionStatus implements ExecutionStatus {

	private int maxInitialCandidates;
	private int numOfCandidatesDetected;
	private boolean isMarkedAsCandidate = false;
	
	public RulesExecutionStatus(int maxInitialCandidates, int numOfCandidatesDetected) {
		this.maxInitialCandidates = maxInitialCandidates;
		this.numOfCandidatesDetected = numOfCandidatesDetected;
	}
	
	@Override
	public void markAsCandidate() {
		this.isMarkedAsCandidate = true;
	}

	@Override
	public void unMarkAsCandidate() {
		this.isMarkedAsCandidate = false;
	}

	@Override
	public boolean isMarkedAsCandidate() {
		return this.isMarkedAsCandidate;
	}

	@Override
	public int getInitialCandidatesCount() {
		return this.numOfCandidatesDetected;
	}

	@Override
	public int getMaxInitialCandidates() {
		return this.maxInitialCandidates;
	}

}

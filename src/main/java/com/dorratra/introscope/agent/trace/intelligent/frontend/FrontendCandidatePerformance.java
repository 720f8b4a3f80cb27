/*
 * Keeps per-probe figures for a front-end candidate: the probe's array index, which is fixed at
 * construction, a thread-safe count of completed transactions, and a time read from MasterClock at
 * construction and again on each resetTime call.
 */
package com.dorratra.introscope.agent.trace.intelligent.frontend;

import com.dorratra.util.clock.MasterClock;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class FrontendCandidatePerformance {
	private final int fProbeArrayIndex;
	
	private final AtomicLong fTimeStamp;
	private final AtomicInteger fCompletedTransactionCount;
	
	public FrontendCandidatePerformance(int probeIndex)
	{
		fProbeArrayIndex = probeIndex;
		fCompletedTransactionCount = new AtomicInteger(0);
		fTimeStamp = new AtomicLong(MasterClock.currentTimeMillis());
	}
	
	public int getProbeArrayIndex()
	{
		return fProbeArrayIndex;
	}
	
	public int getCompletedTransactionCount() {
		return fCompletedTransactionCount.get();
	}
	
	/**
	 * The increment is atomic, so concurrent callers never lose a count.
	 */
	public void incrementCompletedTransactionCount()
	{
		fCompletedTransactionCount.incrementAndGet();
	}
	
	public long getTimeStamp() {
		return fTimeStamp.get();
	}
	
	public void resetTime()
	{
		fTimeStamp.set(MasterClock.currentTimeMillis());
	}
}

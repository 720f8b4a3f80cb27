package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.IOException;

/**
 * Correlation data passed between JVMs: the correlation id, a call sequence and the reporting
 * mark.
 */
public interface ICrossProcessData
{
	public String getCorrelationID();

	public int getSequence();

	/**
	 * Reading the mark can fail with IOException, unlike the other getters.
	 */
	public int getReportingMark() throws IOException;

	public boolean isMarkedForSympatheticCrossJVMTracing();

	/**
	 * Each change is given the current data and a channel for reporting problems.
	 */
	public void incrementCrossProcessData(ICrossProcessData currentData, IModuleFeedbackChannel feedback);

	public void decrementCrossProcessData(ICrossProcessData currentData, IModuleFeedbackChannel feedback);

	public void markForSympatheticCrossJVMTracing(ICrossProcessData currentData, IModuleFeedbackChannel feedback);
}

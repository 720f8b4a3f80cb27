/*
 * Declares the per-platform helper that CrossProcessDataHelper holds; every method except
 * getPlatformType takes a feedback channel.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

public interface IPlatformCrossProcessDataHelper {
	SharedCrossProcessData getCurrentCrossProcessData(boolean create, IModuleFeedbackChannel feedback);
	void incrementAndPropagateSequenceId(IModuleFeedbackChannel feedback);
	boolean initialize(IModuleFeedbackChannel feedback);
	void teardown(IModuleFeedbackChannel feedback);
	/**
	 * CrossProcessDataHelper.register replaces an earlier helper that returns an equal value here.
	 */
	int getPlatformType();
}

package com.dorratra.util.feedback;

/**
 * Feedback channel that logs to the log4j logger of one named module.
 */
public class SimpleModuleFeedbackChannel extends AModuleFeedbackChannel {

	public SimpleModuleFeedbackChannel(String moduleName) {
		// The name is taken as is, and getLogger adds the "IntroscopeAgent." prefix.
		super(new Module(moduleName));
	}
}

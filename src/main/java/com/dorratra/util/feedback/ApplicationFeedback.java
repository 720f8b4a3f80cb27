package com.dorratra.util.feedback;

/**
 * The root feedback channel of a stand-alone application.
 */
public class ApplicationFeedback extends AApplicationFeedbackChannel {

	/**
	 * The default module is the root logger name "IntroscopeAgent".
	 */
	public ApplicationFeedback() {
		super();
	}
}

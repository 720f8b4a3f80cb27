package com.dorratra.util.feedback;

/**
 * Collects the messages of a validation run (no agent is started), to be reported afterwards.
 */
public interface IValidationFeedbackChannel {

	void error(String message, Throwable throwable);

	/**
	 * True once any error has been reported.
	 */
	boolean hasError();

	Iterable<String> getErrors();

	Iterable<String> getInfos();
}

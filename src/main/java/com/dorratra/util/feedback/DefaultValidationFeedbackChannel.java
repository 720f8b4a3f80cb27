/*
 * Gathers validation errors as strings in a synchronized list; readers get a snapshot copy, and
 * the infos list is always empty.
 */
package com.dorratra.util.feedback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects the errors reported during a validation run.
 */
public class DefaultValidationFeedbackChannel implements IValidationFeedbackChannel {

	private final List<String> fErrors = Collections.synchronizedList(new ArrayList<String>());

	public void error(String message, Throwable throwable) {
		// With a throwable the entry reads the message, then ": ", then the throwable's toString.
		fErrors.add(throwable == null ? message : message + ": " + throwable);
	}

	public boolean hasError() {
		return !fErrors.isEmpty();
	}

	public Iterable<String> getErrors() {
		return new ArrayList<String>(fErrors);
	}

	public Iterable<String> getInfos() {
		return Collections.<String>emptyList();
	}
}

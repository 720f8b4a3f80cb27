package com.dorratra.introscope.agent.trace;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Blame key formatter whose keys can be cached under an object key; a null object key means the
 * invocation is not cacheable.
 */
public interface ICacheableBlameKeyNameFormatter extends IBlameKeyNameFormatter {

	/**
	 * Invocations with equal object keys must yield the same blame component.
	 */
	public Object getObjectKey(IModuleFeedbackChannel feedback, int tracerIndex, InvocationData data);
}

package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.Set;

/**
 * Base of the agent-side sampling filters. A transaction that passes only sampling filters is
 * traced as a sample. Sampling filters live on the agent only, so they carry no state over the
 * wire.
 */
public abstract class ASamplingFilter implements ITransactionTraceFilter, ISamplingTransactionTraceFilter {
	private static final long serialVersionUID = 1L;

	public Set getFilterTypes() {
		// The set always holds exactly one element, the type this filter reports.
		return Collections.singleton(new Integer(ITransactionTraceFilter_getFilterType()));
	}

	/**
	 * Writes nothing, to match readExternal; a subclass that adds state must write and read it in
	 * the same order.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	}
}

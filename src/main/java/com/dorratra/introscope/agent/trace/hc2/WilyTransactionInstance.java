package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

/**
 * A passage of a trace through one transaction element; holds that element.
 */
public abstract class WilyTransactionInstance {

	private final ITransactionElement fElement;

	public WilyTransactionInstance(ITransactionElement element) {
		// The element is fixed at construction and stored as given, null included.
		fElement = element;
	}

	public ITransactionElement getTransactionElement() {
		return fElement;
	}
}

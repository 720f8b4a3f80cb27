package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.APureMapTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

/**
 * Plain element of the transaction structure: children kept in a map, no metrics of its own, so
 * publishing registers nothing and removal only invalidates it.
 */
public abstract class AWilyTransactionElement extends APureMapTransactionElement implements ITransactionElement {

	public AWilyTransactionElement(ITransactionElement parent, boolean isStartTrace) {
		super(parent, isStartTrace);
	}

	public void notifyPublished() {
	}

	public void notifyRemoved() {
		// With no metrics of its own, there is nothing to deregister; removal only marks the
		// element invalid.
		invalidate();
	}
}

package com.dorratra.isengard.data;

import java.io.ObjectStreamException;

/** Data that swaps a deserialized copy for its canonical instance. */
public interface IIsengardReadResolve {
	/**
	 * Called by Java serialization; returns the shared instance in place of this.
	 */
	Object readResolve() throws ObjectStreamException;
}

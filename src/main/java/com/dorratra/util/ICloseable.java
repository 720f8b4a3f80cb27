package com.dorratra.util;

/**
 * A resource that can be closed; closing does not throw.
 */
public interface ICloseable {

	/**
	 * Implementations handle their own failures; callers need no handler.
	 */
	void close();
}

package com.dorratra.util;

/**
 * Told when the agent's name changes.
 */
public interface INameChangeListener {

	/**
	 * Receives only the new name; the previous one is not passed.
	 */
	void INameChangeListener_nameChanged(String newName);
}

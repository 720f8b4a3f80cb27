package com.dorratra.isengard.container;

/** Handle of a message service registration. */
public interface IMessageServiceReference {
	/**
	 * Withdraws the service; later connects will not publish it again.
	 */
	void unregister();
}

package com.dorratra.isengard.messageprimitives.callback;

/** Told when a CallbackConnector closes because its callback can no longer be reached. */
public interface ICallbackConnectorCloseNotification {
	/**
	 * Gets the connector that is closing, so one listener can tell several apart.
	 */
	void closing(CallbackConnector connector);
}

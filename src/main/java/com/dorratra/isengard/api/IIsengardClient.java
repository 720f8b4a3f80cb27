package com.dorratra.isengard.api;

/** Told by an IsengardClient when its connection to the server comes up and goes down. */
public interface IIsengardClient {
	void connectedToIsengardServer();

	/**
	 * Not called when the client is closed by its owner.
	 */
	void lostConnectionToIsengardServer();
}

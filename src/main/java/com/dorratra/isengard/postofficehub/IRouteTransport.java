package com.dorratra.isengard.postofficehub;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.message.MessageUndeliverableException;
import com.dorratra.isengard.postoffice.Address;

/** A route from this hub to one remote hub. */
public interface IRouteTransport {
	/** Name of the hub at the other end; known once the link is initialized. */
	String getRemoteHubName();

	/**
	 * Whether messages can still be sent over this route.
	 */
	boolean isOpen();

	/**
	 * Throws MessageUndeliverableException when the message cannot go out over this route.
	 */
	void sendMessage(AMessage message, Address destination) throws MessageUndeliverableException;
}

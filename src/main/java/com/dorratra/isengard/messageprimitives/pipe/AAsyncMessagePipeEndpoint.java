package com.dorratra.isengard.messageprimitives.pipe;

import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.Mailbox;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * Receiving end of a pipe: the subclass implements the interface and gets a mailbox of its own,
 * whose address (getPipeAddress) is handed to the sending side. The sender typically uses
 * MessageServiceFactory.getOneWayService, so its void calls do not wait.
 */
public abstract class AAsyncMessagePipeEndpoint {
	private final PostOffice fPostOffice;
	private final Mailbox fMailbox;

	public AAsyncMessagePipeEndpoint(PostOffice po, Class iface) throws InvalidIsengardInterface {
		// Only an interface can describe the calls a mailbox accepts, and null is rejected here
		// too.
		if (iface == null || !iface.isInterface()) throw new InvalidIsengardInterface("Not an interface: " + iface);
		// The mailbox dispatches calls to this object, so it must implement the interface before
		// registration.
		if (!iface.isInstance(this)) throw new InvalidIsengardInterface(getClass().getName() + " does not implement " + iface.getName());
		fPostOffice = po;
		// The mailbox is registered under the next free number, which fixes the pipe address.
		fMailbox = new Mailbox(po, this, iface);
	}

	public Address getPipeAddress() {
		return fMailbox.getAddress();
	}

	public PostOffice getPostOffice() {
		return fPostOffice;
	}

	public boolean isClosed() {
		return fMailbox.isClosed();
	}

	public void close() {
		fMailbox.close();
	}
}

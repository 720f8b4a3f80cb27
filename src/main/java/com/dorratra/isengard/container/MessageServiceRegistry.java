/*
 * Stores the registrations added to it as Reference objects and binds each one to the current
 * PostOffice. Publishing opens a Mailbox for the handler and registers that mailbox's address
 * under the service name. Withdrawing closes the mailbox and, only on an explicit unregister, also
 * deletes the registry entry. The list and the PostOffice field are guarded by the registry's
 * monitor, while each Reference locks itself for its own mailbox state.
 */
package com.dorratra.isengard.container;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.MessageServiceInfo;
import com.dorratra.isengard.postoffice.Mailbox;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps message service registrations and publishes them (a mailbox for the handler plus an entry
 * in the hub's registry) while connected to a PostOffice. Registrations outlive connections: they
 * are published again on every noticeConnected.
 */
public abstract class MessageServiceRegistry {
	private static final Module sModule = new Module("MessageServiceRegistry");

	private final IModuleFeedbackChannel fFeedback;
	private final List fReferences = new ArrayList();
	private PostOffice fPostOffice;

	public MessageServiceRegistry(IModuleFeedbackChannel feedback, PostOffice postOffice) {
		fFeedback = feedback;
		fPostOffice = postOffice;
	}

	public IModuleFeedbackChannel getModuleFeedback() {
		return fFeedback;
	}

	public synchronized PostOffice getPostOffice() {
		return fPostOffice;
	}

	public synchronized IMessageServiceReference addMessageServiceRegistration(MessageServiceRegistration registration)
		throws ConnectionException, InvalidIsengardInterface, EntryAlreadyExistsException, InvalidPathException {
		Class iface = registration.getInterfaceClass();
		// These checks run before anything is published, so a rejected registration never gets a
		// mailbox or an entry; a null interface also fails here.
		if (iface == null || !iface.isInterface()) throw new InvalidIsengardInterface("Not an interface: " + iface);
		if (!iface.isInstance(registration.getHandler())) {
			throw new InvalidIsengardInterface("Handler " + registration.getHandler() + " does not implement " + iface.getName());
		}
		if (registration.getRelativeServiceName() == null) throw new InvalidPathException("No service name for " + iface.getName());
		Reference reference = new Reference(registration);
		// With no open PostOffice, the registration is only stored and the next noticeConnected
		// publishes it. If publish throws, the reference is never added to the list.
		if (fPostOffice != null && !fPostOffice.isClosed()) reference.publish(fPostOffice);
		fReferences.add(reference);
		return reference;
	}

	public synchronized void noticeConnected(PostOffice postOffice) {
		fPostOffice = postOffice;
		for (int i = 0; i < fReferences.size(); i++) {
			Reference reference = (Reference) fReferences.get(i);
			try {
				// A failure for one registration is only logged at debug level and the loop
				// continues. That registration stays in the list and is tried again at the next
				// connect.
				reference.publish(postOffice);
			} catch (Exception e) {
				fFeedback.debug(sModule, "Cannot publish " + reference, e);
			}
		}
	}

	/** The connection is gone: mailboxes are closed; the registry entries went with the link. */
	public synchronized void noticeDisconnected() {
		for (int i = 0; i < fReferences.size(); i++) {
			((Reference) fReferences.get(i)).withdraw(false);
		}
		// From here until the next noticeConnected, addMessageServiceRegistration only stores new
		// registrations.
		fPostOffice = null;
	}

	private synchronized void remove(Reference reference) {
		fReferences.remove(reference);
	}

	private class Reference implements IMessageServiceReference {
		private final MessageServiceRegistration fRegistration;
		private Mailbox fMailbox;
		private MessageServiceInfo fInfo;
		private String fName;

		Reference(MessageServiceRegistration registration) {
			fRegistration = registration;
		}

		synchronized void publish(PostOffice po) throws ConnectionException, EntryAlreadyExistsException {
			// Any mailbox left from an earlier connection is closed first, so each Reference holds
			// at most one mailbox.
			withdraw(false);
			String name = fRegistration.getRelativeServiceName();
			if (fRegistration.isPrependHubNameToRelativeServiceName()) name = po.getPostOfficeHub().getHubName() + "/" + name;
			Mailbox mailbox = new Mailbox(po, fRegistration.getHandler(), fRegistration.getInterfaceClass());
			MessageServiceInfo info = new MessageServiceInfo(mailbox.getAddress(), fRegistration.getInterfaceClass().getName());
			try {
				// On either failure the new mailbox is closed before rethrowing. The fields stay
				// cleared from the withdraw above, so the reference holds no mailbox until a later
				// publish succeeds.
				MessageServiceFactory.getRegistry(po).register(name, info);
			} catch (ConnectionException e) {
				mailbox.close();
				throw e;
			} catch (EntryAlreadyExistsException e) {
				mailbox.close();
				throw e;
			}
			fMailbox = mailbox;
			fInfo = info;
			fName = name;
		}

		synchronized void withdraw(boolean fromRegistry) {
			if (fMailbox == null) return;
			// The registry entry is left alone when the mailbox's post office is already closed.
			// An unregister failure is only logged, and the mailbox is closed either way.
			if (fromRegistry && !fMailbox.getPostOffice().isClosed()) {
				try {
					MessageServiceFactory.getRegistry(fMailbox.getPostOffice()).unregister(fName, fInfo);
				} catch (ConnectionException e) {
					fFeedback.debug(sModule, "Cannot unregister " + this, e);
				}
			}
			fMailbox.close();
			fMailbox = null;
			fInfo = null;
		}

		public void unregister() {
			// The reference leaves the list first, so a later noticeConnected no longer
			// republishes it; withdraw(true) then also deletes its registry entry.
			remove(this);
			withdraw(true);
		}

		public String toString() {
			return "Service[" + fRegistration.getRelativeServiceName() + ", " + fRegistration.getInterfaceClass().getName() + "]";
		}
	}
}

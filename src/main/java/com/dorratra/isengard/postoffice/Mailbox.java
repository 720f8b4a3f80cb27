package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.message.MessageUndeliverableException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.MethodCallMessage;
import com.dorratra.isengard.messageprimitives.MethodReturnMessage;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * A numbered endpoint in a PostOffice. Method calls addressed to it run on its handler; when the
 * call has a source address the result or exception is sent back there.
 */
public class Mailbox {
	private static final Module sModule = new Module("Mailbox");

	/** Reserved number that is never registered: the source of one-way calls, whose bounces are dropped. */
	public static final int kNoReplyMailboxNumber = 0;

	private final PostOffice fPostOffice;
	private final Object fHandler;
	private final Class fInterface;
	private final boolean fSystemService;
	private final Throwable fCreationStack;
	private volatile int fMailboxNumber;
	private volatile boolean fClosed;

	/** Registers a mailbox under the next free number. */
	public Mailbox(PostOffice postOffice, Object handler, Class iface) {
		this(postOffice, handler, iface, false);
		// The PostOffice picks the number; all other fields are already set when it sees this
		// mailbox.
		fMailboxNumber = postOffice.createNewMailbox(this);
	}

	/** Registers a system mailbox under a reserved number (below 256; 1 is the registry). */
	public Mailbox(PostOffice postOffice, Object handler, Class iface, int mailboxNumber) throws MailboxInUseException {
		this(postOffice, handler, iface, true);
		fMailboxNumber = mailboxNumber;
		// The PostOffice may refuse a number already in use with MailboxInUseException.
		postOffice.registerNewMailbox(this, mailboxNumber);
	}

	private Mailbox(PostOffice postOffice, Object handler, Class iface, boolean systemService) {
		fPostOffice = postOffice;
		fHandler = handler;
		fInterface = iface;
		fSystemService = systemService;
		// A Throwable is captured only with debug on, since one per mailbox is costly.
		fCreationStack = postOffice.getFeedbackChannel().isDebugEnabled(sModule) ? new Throwable("Mailbox created") : null;
	}

	public Address getAddress() {
		// Built anew on each call from the current number.
		return new Address(fPostOffice.getSpecifier(), fMailboxNumber);
	}

	public int getMailboxNumber() {
		return fMailboxNumber;
	}

	public PostOffice getPostOffice() {
		return fPostOffice;
	}

	public Object getInvocationHandler() {
		return fHandler;
	}

	public Class getInterface() {
		return fInterface;
	}

	public boolean getIsSystemService() {
		return fSystemService;
	}

	public boolean isClosed() {
		return fClosed;
	}

	public void close() {
		synchronized (this) {
			// Only the first close goes on; the rest runs outside the lock.
			if (fClosed) return;
			fClosed = true;
		}
		fPostOffice.closeMailbox(this);
		// Runs only after the mailbox has left its PostOffice.
		onClose();
	}

	/** Called once, after the mailbox has left its PostOffice. */
	protected void onClose() {
	}

	public void dumpCreationStack() {
		if (fCreationStack != null) {
			fPostOffice.getFeedbackChannel().debug(sModule, toString(), fCreationStack);
		}
	}

	public void handleMessage(AMessage message) {
		// Method calls to a mailbox without a handler go to handleOtherMessage.
		if (message instanceof MethodCallMessage && fHandler != null) {
			handleMethodCall((MethodCallMessage) message);
		} else {
			handleOtherMessage(message);
		}
	}

	/** Messages other than method calls; ignored unless a subclass wants them. */
	protected void handleOtherMessage(AMessage message) {
		fPostOffice.getFeedbackChannel().debug(sModule, "Ignoring " + message + " at " + this);
	}

	private void handleMethodCall(MethodCallMessage call) {
		Method method = call.getMethod();
		Object result = null;
		Throwable exception = null;
		// Rejects methods the handler does not implement, non-public ones, and any outside the
		// mailbox interface when one is set.
		if (method == null || !method.getDeclaringClass().isInstance(fHandler)
				|| !Modifier.isPublic(method.getModifiers())
				|| (fInterface != null && !method.getDeclaringClass().isAssignableFrom(fInterface))) {
			exception = new ConnectionException("Not offered by " + this + ": " + call);
		} else {
			try {
				// Lets public methods declared in non-public handler classes be invoked.
				if (!method.isAccessible()) method.setAccessible(true);
				result = method.invoke(fHandler, call.getArguments());
			} catch (InvocationTargetException e) {
				// Unwrapped so the caller sees the method's own exception.
				exception = e.getCause();
			} catch (Exception e) {
				exception = e;
			}
		}
		Address source = call.getSourceAddress();
		// No answer for one-way calls, calls without a source or the no-reply number; a failure is
		// then only logged.
		if (call.isOneWay() || source == null || source.getMailboxNumber() == kNoReplyMailboxNumber) {
			if (exception != null) {
				fPostOffice.getFeedbackChannel().debug(sModule, "One-way " + call + " failed", exception);
			}
			return;
		}
		try {
			// Result and exception travel together; the caller rethrows the exception.
			fPostOffice.handleMessage(new MethodReturnMessage(result, exception), source);
		} catch (MessageUndeliverableException e) {
			// The answer itself could not be sent (for example it is not serializable): tell the caller why.
			try {
				// If this fails too, the failure is only logged and nothing more is tried.
				fPostOffice.handleMessage(new MethodReturnMessage(null, new ConnectionException("Answer to " + call + " not sent: " + e.getMessage())), source);
			} catch (MessageUndeliverableException e2) {
				fPostOffice.getFeedbackChannel().debug(sModule, "Answer to " + call + " not delivered", e2);
			}
		}
	}

	public String toString() {
		return "Mailbox[" + getAddress() + (fInterface == null ? "" : ", " + fInterface.getName()) + "]";
	}
}

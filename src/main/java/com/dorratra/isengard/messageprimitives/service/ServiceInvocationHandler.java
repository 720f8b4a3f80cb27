/*
 * Turns each call on a dynamic proxy into a MethodCallMessage sent through one PostOffice to one
 * fixed address. Calls declared by Object are answered locally without any message. For a two-way
 * call, a temporary ReplyMailbox becomes the message's source and the calling thread blocks in
 * await. It ends on the first of an answer, a bounce, loss of the destination hub, closing of the
 * mailbox, or the transport timeout. The mailbox is closed in every case, while one-way void calls
 * return at once.
 */
package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.message.MessageUndeliverableException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.MethodCallMessage;
import com.dorratra.isengard.messageprimitives.MethodReturnMessage;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.IPostOfficeNotification;
import com.dorratra.isengard.postoffice.Mailbox;
import com.dorratra.isengard.postoffice.MessageUndeliverableMessage;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Behind every service proxy: turns each interface call into a MethodCallMessage to one address.
 * A call waits for its answer in a mailbox of its own, which also learns of a closed mailbox, a
 * lost connection or a closed PostOffice. One-way proxies send void calls without waiting.
 */
public class ServiceInvocationHandler implements InvocationHandler {
	private final PostOffice fPostOffice;
	private final Address fAddress;
	private final boolean fOneWayVoids;

	public ServiceInvocationHandler(PostOffice postOffice, Address address, boolean oneWayVoids) {
		fPostOffice = postOffice;
		fAddress = address;
		fOneWayVoids = oneWayVoids;
	}

	public static Object newProxy(PostOffice postOffice, Class[] interfaces, Address address, boolean oneWayVoids) {
		ClassLoader loader = interfaces[0].getClassLoader();
		return Proxy.newProxyInstance(loader, interfaces, new ServiceInvocationHandler(postOffice, address, oneWayVoids));
	}

	public Address getAddress() {
		return fAddress;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// The proxy forwards only equals, hashCode and toString from Object; answering them
		// locally lets proxies sit in collections, with equals meaning the same proxy instance.
		if (method.getDeclaringClass() == Object.class) {
			String name = method.getName();
			if (name.equals("equals")) return Boolean.valueOf(proxy == args[0]);
			if (name.equals("hashCode")) return Integer.valueOf(System.identityHashCode(proxy));
			return "Service[" + fAddress + "]";
		}
		// Fails at once instead of waiting out the full timeout on a PostOffice that can no longer
		// send.
		if (fPostOffice.isClosed()) {
			throw new MessageUndeliverableException("PostOffice " + fPostOffice + " is closed");
		}
		// Only void methods go one-way, because there is no result to wait for; a method returning
		// a value blocks even on a one-way proxy.
		boolean oneWay = fOneWayVoids && method.getReturnType() == Void.TYPE;
		MethodCallMessage call = new MethodCallMessage(method, args, oneWay);
		if (oneWay) {
			// Queued delivery needs a source; bounces to this never-registered mailbox are dropped.
			call.setSourceAddress(new Address(fPostOffice.getSpecifier(), Mailbox.kNoReplyMailboxNumber));
			fPostOffice.handleMessage(call, fAddress);
			return null;
		}
		// The destination's hub name lets the wait end early when that hub's connection is
		// reported lost.
		ReplyMailbox reply = new ReplyMailbox(fPostOffice, fAddress.getPostOffice().getHubName());
		try {
			call.setSourceAddress(reply.getAddress());
			fPostOffice.handleMessage(call, fAddress);
			return reply.await(getTimeout(), call);
		} finally {
			// Unregisters the mailbox and its notification; the onClose outcome is then ignored
			// because the call has already completed or timed out.
			reply.close();
		}
	}

	private long getTimeout() {
		TransportConfiguration config = fPostOffice.getPostOfficeHub().getTransportConfiguration();
		// Without a transport configuration, each call is bounded by the default socket timeout.
		return config == null ? TransportConfiguration.kDefaultSocketTimeout : config.getSocketTimeout();
	}

	/** Receives the answer of one call. */
	private static final class ReplyMailbox extends Mailbox implements IPostOfficeNotification {
		private final String fDestinationHub;
		private boolean fDone;
		private Object fResult;
		private Throwable fException;

		ReplyMailbox(PostOffice postOffice, String destinationHub) {
			// With no handler, Mailbox.handleMessage passes every message, including method calls,
			// to handleOtherMessage.
			super(postOffice, null, null);
			fDestinationHub = destinationHub;
			// Registered before the call is sent, so a link lost during the wait is noticed;
			// onClose removes the registration again.
			postOffice.addPostOfficeNotification(this);
		}

		protected void handleOtherMessage(AMessage message) {
			if (message instanceof MethodReturnMessage) {
				MethodReturnMessage answer = (MethodReturnMessage) message;
				// An exception thrown by the remote method is stored unchanged and rethrown by
				// await.
				complete(answer.getResult(), answer.getException());
			} else if (message instanceof MessageUndeliverableMessage) {
				complete(null, new MessageUndeliverableException(((MessageUndeliverableMessage) message).getReason()));
			} else {
				super.handleOtherMessage(message);
			}
		}

		public void postOfficeAdded(PostOfficeSpecifier postOffice) {
		}

		public void postOfficeRemoved(PostOfficeSpecifier postOffice) {
			// Any PostOffice of the destination hub being removed ends the wait, not only the
			// addressed one.
			if (postOffice.getHubName().equals(fDestinationHub)) {
				complete(null, new MessageUndeliverableException("Connection to " + fDestinationHub + " lost"));
			}
		}

		protected void onClose() {
			// If the call is still pending, this wakes the waiter with an error instead of leaving
			// it blocked until the timeout.
			getPostOffice().removePostOfficeNotification(this);
			complete(null, new MessageUndeliverableException("PostOffice " + getPostOffice() + " closed"));
		}

		private synchronized void complete(Object result, Throwable exception) {
			// Only the first outcome is kept; later answers, bounces or closes change nothing.
			if (fDone) return;
			fDone = true;
			fResult = result;
			fException = exception;
			notifyAll();
		}

		synchronized Object await(long timeout, MethodCallMessage call) throws Throwable {
			// The deadline is fixed once, so early wake-ups only shorten the remaining wait: with
			// a 30000 ms timeout and a wake-up after 12000 ms, it waits 18000 ms more.
			long end = System.currentTimeMillis() + timeout;
			while (!fDone) {
				long left = end - System.currentTimeMillis();
				// Checking left <= 0 also keeps wait(0) from blocking without limit; a timeout of
				// 0 fails immediately.
				if (left <= 0) throw new ConnectionException("No answer to " + call + " within " + timeout + " ms");
				wait(left);
			}
			if (fException != null) {
				// A local stack is added so the caller's position shows in the trace.
				if (fException instanceof MessageUndeliverableException) {
					// Adds the call's text to the message and keeps the original as cause; other
					// exceptions are rethrown unchanged.
					throw new MessageUndeliverableException(fException.getMessage() + " (" + call + ")", fException);
				}
				throw fException;
			}
			return fResult;
		}
	}
}

/*
 * Builds, from a Callback, a proxy that implements the requested interface together with the
 * callback's own interface. Calls go either straight to a local target or to a service proxy aimed
 * at the callback's mailbox address. In the remote case the connector subscribes to PostOffice
 * notifications. Losing the callback's post office, or getting MessageUndeliverableException from
 * a call, closes it once and tells the close notification.
 */
package com.dorratra.isengard.messageprimitives.callback;

import com.dorratra.isengard.message.MessageUndeliverableException;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.service.ServiceInvocationHandler;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.IPostOfficeNotification;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * The calling side of a Callback: getInterface() returns an object implementing the given
 * interface and the callback's own one, whose calls reach the callback's target. When the target
 * becomes unreachable (its PostOffice is gone, or a call finds it undeliverable) the connector
 * closes and tells its close notification. An explicit close() does not notify.
 */
public class CallbackConnector implements IPostOfficeNotification {
	private final PostOffice fPostOffice;
	private final Callback fCallback;
	private final ICallbackConnectorCloseNotification fCloseNotification;
	private final Object fInterface;
	private volatile boolean fClosed;

	public CallbackConnector(PostOffice po, Callback callback, Class iface) throws EndpointNotFoundException {
		this(po, callback, iface, null);
	}

	public CallbackConnector(PostOffice po, Callback callback, Class iface, ICallbackConnectorCloseNotification closeNotification)
		throws EndpointNotFoundException {
		if (callback == null) throw new EndpointNotFoundException("No callback");
		fPostOffice = po;
		fCallback = callback;
		fCloseNotification = closeNotification;
		Class[] interfaces = interfacesOf(iface, callback.getInterface());
		final Object target;
		// A callback that still holds its target was created in this process and is called
		// directly, with no mailbox and no subscription. A deserialized one has a null transient
		// target and is reached through its address.
		if (callback.getTarget() != null) {
			target = callback.getTarget();
		} else {
			Address address = callback.getAddress();
			if (address == null) throw new EndpointNotFoundException("Callback " + callback + " has no address");
			// Construction fails at once when the callback's post office is not among the
			// connected ones.
			if (!po.isConnectedPO(address.getPostOffice())) throw new EndpointNotFoundException("Callback " + callback + " is not reachable");
			target = ServiceInvocationHandler.newProxy(po, interfaces, address, false);
			po.addPostOfficeNotification(this);
		}
		fInterface = Proxy.newProxyInstance(interfaces[0].getClassLoader(), interfaces, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				// equals and hashCode use the proxy's own identity instead of being forwarded,
				// while toString is forwarded to the target.
				if (method.getDeclaringClass() == Object.class && !method.getName().equals("toString")) {
					return method.getName().equals("equals") ? Boolean.valueOf(proxy == args[0]) : Integer.valueOf(System.identityHashCode(proxy));
				}
				try {
					return method.invoke(target, args);
				} catch (InvocationTargetException e) {
					// Only an undeliverable message closes the connector; any other exception from
					// the target is rethrown unwrapped and leaves the connector open.
					if (e.getCause() instanceof MessageUndeliverableException) lost();
					throw e.getCause();
				}
			}
		});
	}

	private static Class[] interfacesOf(Class iface, Class callbackInterface) {
		// Example: if the callback interface is a superinterface of iface, only iface is used; if
		// it extends iface, only it is used; unrelated interfaces give both. A null callback
		// interface gives just iface, and interfaces[0] supplies the class loader.
		if (callbackInterface == null || callbackInterface == iface || callbackInterface.isAssignableFrom(iface)) return new Class[] { iface };
		if (iface.isAssignableFrom(callbackInterface)) return new Class[] { callbackInterface };
		return new Class[] { iface, callbackInterface };
	}

	public Callback getCallback() {
		return fCallback;
	}

	public Object getInterface() {
		return fInterface;
	}

	public boolean isClosed() {
		return fClosed;
	}

	public void close() {
		// Sets the flag without notifying; lost() checks it under the lock, so the notification
		// fires at most once and never after an explicit close.
		fClosed = true;
		fPostOffice.removePostOfficeNotification(this);
	}

	private void lost() {
		synchronized (this) {
			if (fClosed) return;
			close();
		}
		// The listener is called after this connector's monitor is released.
		if (fCloseNotification != null) fCloseNotification.closing(this);
	}

	public void postOfficeAdded(PostOfficeSpecifier postOffice) {
	}

	public void postOfficeRemoved(PostOfficeSpecifier postOffice) {
		Address address = fCallback.getAddress();
		// Only the removal of the post office that holds the callback's mailbox closes this
		// connector; other post offices coming and going are ignored.
		if (address != null && address.getPostOffice().equals(postOffice)) lost();
	}
}

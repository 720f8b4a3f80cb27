/*
 * Gives container-run beans their context, with container and descriptor set before activate, and
 * a map of the message services each bean has published with itself as handler.
 * createMessageService registers the bean with the container's MessageServiceRegistry and records
 * the returned handle by interface and name. The destroy methods take handles out of the map and
 * unregister them. The default passivate withdraws all of them, so an override that calls neither
 * it nor destroyAllMessageServices leaves the services published.
 */
package com.dorratra.isengard.container.beans;

import com.dorratra.isengard.container.BeanContainerCore;
import com.dorratra.isengard.container.IMessageServiceReference;
import com.dorratra.isengard.container.MessageServiceRegistration;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.InvalidPathException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base of the beans a BeanContainerCore runs. A bean offers itself as message services under
 * names; passivate withdraws them.
 */
public abstract class AIsengardBean {
	private IsengardBeanDescriptor fDescriptor;
	private BeanContainerCore fContainer;
	/** "interface|name" -> IMessageServiceReference */
	private final Map fServices = new HashMap();

	/** Called by the container before activate. */
	public void setBeanContext(BeanContainerCore container, IsengardBeanDescriptor descriptor) {
		fContainer = container;
		fDescriptor = descriptor;
	}

	public IsengardBeanDescriptor getBeanDescriptor() {
		return fDescriptor;
	}

	public BeanContainerCore getBeanContainer() {
		return fContainer;
	}

	public void activate() throws Exception {
	}

	public void passivate() {
		destroyAllMessageServices();
	}

	/** Offers this bean as the interface under the name in the registry of the container's hub. */
	public void createMessageService(Class iface, String name, String[] groups)
		throws EntryAlreadyExistsException, InvalidPathException, InvalidIsengardInterface, ConnectionException {
		// Example: interface a.b.IQuotes with name "quotes" gives key "a.b.IQuotes|quotes"; the
		// same name under another interface is a separate service.
		String key = iface.getName() + "|" + name;
		synchronized (fServices) {
			// This duplicate check covers only this bean's own map; a clash with an existing
			// registry entry is left to the registry, whose register call declares
			// EntryAlreadyExistsException.
			if (fServices.containsKey(key)) throw new EntryAlreadyExistsException("Service exists: " + key);
		}
		IMessageServiceReference reference =
			fContainer.getMessageServiceRegistry().addMessageServiceRegistration(new MessageServiceRegistration(this, iface, name, groups, groups != null));
		synchronized (fServices) {
			fServices.put(key, reference);
		}
	}

	public void destroyMessageService(Class iface, String name) throws InvalidPathException, InvalidIsengardInterface, ConnectionException {
		IMessageServiceReference reference;
		synchronized (fServices) {
			reference = (IMessageServiceReference) fServices.remove(iface.getName() + "|" + name);
		}
		if (reference == null) throw new InvalidPathException("No service " + iface.getName() + " named " + name);
		reference.unregister();
	}

	/** Withdraws every service this bean created. */
	public final void destroyAllMessageServices() {
		List references;
		synchronized (fServices) {
			// Handles are copied and the map cleared under the lock, then unregistered outside it,
			// so the registry's locking never runs while fServices is held.
			references = new ArrayList(fServices.values());
			fServices.clear();
		}
		for (Iterator it = references.iterator(); it.hasNext(); ) {
			((IMessageServiceReference) it.next()).unregister();
		}
	}
}

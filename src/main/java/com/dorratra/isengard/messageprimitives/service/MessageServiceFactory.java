package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.IRegistryService;

/**
 * Hands out proxies of message services: looked up in the hub's registry by interface (and name),
 * or bound to a known address.
 */
public class MessageServiceFactory {
	/** Name of the default service of an interface in the registry. */
	public static final String kDefaultServiceName = "";

	/** The default service of the interface. */
	public static Object getService(PostOffice po, Class iface) throws ConnectionException, ServiceException {
		return getNamedService(po, iface, kDefaultServiceName);
	}

	public static Object getNamedService(PostOffice po, Class iface, String name) throws ConnectionException, ServiceException {
		MessageServiceInfo info = lookupService(po, iface, name);
		if (info == null) {
			// An empty name is the default service, so no name appears in the message.
			throw new ServiceException("No service " + iface.getName() + (name.length() == 0 ? "" : " named '" + name + "'"));
		}
		return getService(po, iface, info.getAddress());
	}

	/** The default service of the interface, or null when none is registered. */
	public static Object getServiceSafe(PostOffice po, Class iface) throws ConnectionException {
		try {
			return getService(po, iface);
		} catch (ServiceException e) {
			// Only a missing service gives null; connection failures still propagate.
			return null;
		}
	}

	public static Object getService(PostOffice po, Class iface, MessageServiceInfo info) throws ConnectionException, ServiceException {
		if (info == null) throw new ServiceException("No service info for " + iface.getName());
		return getService(po, iface, info.getAddress());
	}

	public static Object getService(PostOffice po, Class iface, Address address) throws ConnectionException {
		if (address == null) throw new ConnectionException("No address for " + iface.getName());
		// false means every call, void ones too, waits for its answer.
		return ServiceInvocationHandler.newProxy(po, new Class[] { iface }, address, false);
	}

	/** Like getService, but void methods are sent one-way: the caller does not wait for them. */
	public static Object getOneWayService(PostOffice po, Class iface, Address address) throws ConnectionException {
		if (address == null) throw new ConnectionException("No address for " + iface.getName());
		return ServiceInvocationHandler.newProxy(po, new Class[] { iface }, address, true);
	}

	/** @return the registry entry or null. Uses the hub's own registry when it has one. */
	public static MessageServiceInfo lookupService(PostOffice po, Class iface, String name) throws ConnectionException {
		IRegistryService registry = getRegistry(po);
		// The key joins the name and the interface, e.g. "log" and com.a.ILog give
		// "log|com.a.ILog".
		String key = name + "|" + iface.getName();
		MessageServiceInfo info = po.getPostOfficeHub().getCachedService(key);
		if (info == null) {
			info = registry.lookup(name, iface.getName());
			// Only hits are cached, so a service registered later is still found by the next
			// lookup.
			if (info != null) po.getPostOfficeHub().cacheService(key, info);
		}
		return info;
	}

	public static IRegistryService getRegistry(PostOffice po) throws ConnectionException {
		IRegistryService local = po.getLocalRegistry();
		// A registry living in this hub is preferred over the remote one.
		return local != null ? local : po.getRegistry();
	}
}

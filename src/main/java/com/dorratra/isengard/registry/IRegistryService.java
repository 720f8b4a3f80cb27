package com.dorratra.isengard.registry;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.messageprimitives.service.MessageServiceInfo;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;

/**
 * Name service of a hub: maps (service name, interface name) to the service's address. The
 * default service of an interface has the empty name.
 */
public interface IRegistryService extends IMessageService {
	/**
	 * Stores info under the name and the interface name taken from info. Throws
	 * EntryAlreadyExistsException when that pair is already held; when an old entry may be
	 * replaced is left to the implementation.
	 */
	void register(String name, MessageServiceInfo info) throws ConnectionException, EntryAlreadyExistsException;

	/** Removes the entry if it still points at the given info. */
	void unregister(String name, MessageServiceInfo info) throws ConnectionException;

	/** @return the entry or null. */
	MessageServiceInfo lookup(String name, String interfaceName) throws ConnectionException;

	/** @return the names registered for the interface. */
	String[] list(String interfaceName) throws ConnectionException;
}

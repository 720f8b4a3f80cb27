/*
 * Keeps a map from "name|interface" keys to MessageServiceInfo and serves it directly and through
 * mailbox 1 of its PostOffice. Every public method uses the one map under the object's lock.
 * postOfficeRemoved drops entries whose address lies in the removed PostOffice.
 */
package com.dorratra.isengard.registry;

import com.dorratra.isengard.messageprimitives.service.MessageServiceInfo;
import com.dorratra.isengard.postoffice.IPostOfficeNotification;
import com.dorratra.isengard.postoffice.Mailbox;
import com.dorratra.isengard.postoffice.MailboxInUseException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The registry of a server hub, in mailbox 1 of its PostOffice. Entries of a PostOffice that goes
 * away (its link closed) are dropped; an entry whose PostOffice is no longer reachable may be
 * replaced by a new registration under the same name.
 */
public class Registry implements IRegistryServiceLocal, IPostOfficeNotification {
	public static final int kRegistryMailboxNumber = 1;

	/**
	 * Used only to ask whether the PostOffice of an existing entry is still connected.
	 */
	private final PostOffice fPostOffice;
	/** "name|interface" -> MessageServiceInfo */
	private final Map fEntries = new HashMap();

	/**
	 * The Mailbox is created first, so a MailboxInUseException leaves the notification list and
	 * the hub's local registry unchanged.
	 */
	public Registry(PostOffice postOffice) throws MailboxInUseException {
		fPostOffice = postOffice;
		new Mailbox(postOffice, this, IRegistryService.class, kRegistryMailboxNumber);
		postOffice.addPostOfficeNotification(this);
		postOffice.getPostOfficeHub().setLocalRegistry(this);
	}

	/**
	 * The empty default name gives "|IPrint" for interface IPrint, which list turns back into the
	 * name "".
	 */
	private static String key(String name, String interfaceName) {
		return name + "|" + interfaceName;
	}

	public synchronized void register(String name, MessageServiceInfo info) throws EntryAlreadyExistsException {
		String key = key(name, info.getInterfaceName());
		MessageServiceInfo old = (MessageServiceInfo) fEntries.get(key);
		// Overwriting is allowed when there is no entry, when an equal info registers again, or
		// when the old entry's PostOffice is no longer connected.
		if (old != null && !old.equals(info) && fPostOffice.isConnectedPO(old.getAddress().getPostOffice())) {
			throw new EntryAlreadyExistsException("Already registered: " + key + " at " + old.getAddress());
		}
		fEntries.put(key, info);
	}

	public synchronized void unregister(String name, MessageServiceInfo info) {
		String key = key(name, info.getInterfaceName());
		// Compared with the stored info so that an entry already replaced by a newer registration
		// is kept.
		if (info.equals(fEntries.get(key))) fEntries.remove(key);
	}

	public synchronized MessageServiceInfo lookup(String name, String interfaceName) {
		return (MessageServiceInfo) fEntries.get(key(name, interfaceName));
	}

	public synchronized String[] list(String interfaceName) {
		List names = new ArrayList();
		String suffix = "|" + interfaceName;
		for (Iterator it = fEntries.keySet().iterator(); it.hasNext(); ) {
			String key = (String) it.next();
			// For interface "IX", the key "a|IX" ends with "|IX" and yields "a".
			if (key.endsWith(suffix)) names.add(key.substring(0, key.length() - suffix.length()));
		}
		return (String[]) names.toArray(new String[names.size()]);
	}

	public void postOfficeAdded(PostOfficeSpecifier postOffice) {
	}

	public synchronized void postOfficeRemoved(PostOfficeSpecifier postOffice) {
		for (Iterator it = fEntries.values().iterator(); it.hasNext(); ) {
			MessageServiceInfo info = (MessageServiceInfo) it.next();
			// Removing through the values iterator deletes the map entry without a
			// ConcurrentModificationException.
			if (info.getAddress().getPostOffice().equals(postOffice)) it.remove();
		}
	}
}

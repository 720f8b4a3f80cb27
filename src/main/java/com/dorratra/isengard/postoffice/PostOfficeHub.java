/*
 * Routes messages by the destination's hub name: its own name goes to the named local PostOffice,
 * any other name goes out over that hub's link. Each PostOffice seen over a link is recorded per
 * link, so local PostOffices get postOfficeAdded once per specifier and postOfficeRemoved for each
 * one when the link closes. The hub also holds shared state: the registry address or local
 * registry, an optional look-up cache emptied when a known link closes, class loaders for incoming
 * messages, a lazily made single-thread executor and a daemon thread factory.
 */
package com.dorratra.isengard.postoffice;

import EDU.oswego.cs.dl.util.concurrent.Executor;
import EDU.oswego.cs.dl.util.concurrent.QueuedExecutor;
import EDU.oswego.cs.dl.util.concurrent.ThreadFactory;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.message.MessageUndeliverableException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceInfo;
import com.dorratra.isengard.postofficehub.IRouteTransport;
import com.dorratra.isengard.registry.IRegistryServiceLocal;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.thread.IThreadFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Owns the PostOffices of one process side and its links to other hubs. Messages for a local
 * PostOffice are handed to it; messages for another hub go out over the link to that hub. The
 * local PostOffices are told when a remote PostOffice first shows up on a link and when the link
 * goes down.
 */
public class PostOfficeHub {
	private static final Module sModule = new Module("PostOfficeHub");

	private final String fHubName;
	private final IModuleFeedbackChannel fFeedback;
	private final IThreadFactory fThreadFactory;
	private final TransportConfiguration fConfiguration;
	/**
	 * Maps PostOffice name to PostOffice; the map is also the lock for adding, removing and
	 * snapshots.
	 */
	private final Map fPostOffices = new HashMap();
	/** remote hub name -> IRouteTransport */
	private final Map fLinks = new HashMap();
	/** IRouteTransport -> Set of PostOfficeSpecifier seen over it */
	private final Map fRemotePostOffices = new HashMap();
	/**
	 * Maps name to ClassLoader; insertion order gives the try order, and re-registering a name
	 * keeps its first position.
	 */
	private final Map fClassLoaders = new LinkedHashMap();
	/**
	 * Keyed "name|interface" by MessageServiceFactory; used only while fCacheRegistry is on.
	 */
	private final Map fServiceCache = new HashMap();
	/**
	 * Read without a lock by getCachedService and cacheService, hence volatile.
	 */
	private volatile boolean fCacheRegistry;
	private volatile Address fRegistryAddress;
	private volatile IRegistryServiceLocal fLocalRegistry;
	/**
	 * Made on first use and guarded by this hub's monitor, which close also takes.
	 */
	private QueuedExecutor fAsyncExecutor;
	private volatile boolean fClosed;

	public PostOfficeHub(String hubName, IModuleFeedbackChannel feedback, IThreadFactory threadFactory, TransportConfiguration configuration) {
		fHubName = hubName;
		fFeedback = feedback;
		fThreadFactory = threadFactory;
		fConfiguration = configuration;
	}

	public String getHubName() {
		return fHubName;
	}

	public IModuleFeedbackChannel getFeedbackChannel() {
		return fFeedback;
	}

	public TransportConfiguration getTransportConfiguration() {
		return fConfiguration;
	}

	/** Makes daemon threads, through the agent's thread factory when there is one. */
	public ThreadFactory getThreadFactory() {
		return new ThreadFactory() {
			public Thread newThread(Runnable runnable) {
				// Every executor thread gets the same name, for example "Isengard hubA" for a hub
				// named hubA.
				return PostOfficeHub.this.newThread("Isengard " + fHubName, runnable);
			}
		};
	}

	public Thread newThread(String name, Runnable runnable) {
		// setDaemon is applied after creation, so the agent factory must return an unstarted
		// thread or IllegalThreadStateException is thrown.
		Thread thread = fThreadFactory != null ? fThreadFactory.IThreadFactory_createNewThread(name, runnable) : new Thread(runnable, name);
		thread.setDaemon(true);
		return thread;
	}

	/** Single thread executor: runs its tasks one after another in submission order. */
	public synchronized Executor getAsyncExecutor() {
		if (fAsyncExecutor == null) {
			fAsyncExecutor = new QueuedExecutor();
			fAsyncExecutor.setThreadFactory(getThreadFactory());
		}
		return fAsyncExecutor;
	}

	/*************************** PostOffices ***************************/

	public void addLocalPostOffice(PostOffice po) {
		PostOffice[] others;
		synchronized (fPostOffices) {
			// A second PostOffice with the same name replaces the first in the map.
			fPostOffices.put(po.getSpecifier().getPostOfficeName(), po);
			// Snapshot taken under the lock; notifications run after the lock is released.
			others = getLocalPostOffices();
		}
		for (int i = 0; i < others.length; i++) {
			// Existing PostOffices learn of the new one; the new one is not told about them here.
			if (others[i] != po) others[i].postOfficeAdded(po.getSpecifier());
		}
	}

	public void removePostOffice(PostOffice po) {
		PostOffice[] others;
		synchronized (fPostOffices) {
			// Only the registered instance is removed, so removing an already replaced PostOffice
			// of the same name does nothing.
			if (fPostOffices.get(po.getSpecifier().getPostOfficeName()) != po) return;
			fPostOffices.remove(po.getSpecifier().getPostOfficeName());
			others = getLocalPostOffices();
		}
		for (int i = 0; i < others.length; i++) {
			others[i].postOfficeRemoved(po.getSpecifier());
		}
	}

	public PostOffice getPostOffice(String name) {
		synchronized (fPostOffices) {
			return (PostOffice) fPostOffices.get(name);
		}
	}

	public PostOffice[] getLocalPostOffices() {
		synchronized (fPostOffices) {
			// Returns a copy, so callers can iterate while PostOffices come and go.
			return (PostOffice[]) fPostOffices.values().toArray(new PostOffice[fPostOffices.size()]);
		}
	}

	public boolean isConnectedPO(PostOfficeSpecifier spec) {
		// A local PostOffice counts while registered; a remote one counts whenever its hub's link
		// is open, whatever its PostOffice name.
		if (spec.getHubName().equals(fHubName)) return getPostOffice(spec.getPostOfficeName()) != null;
		IRouteTransport link = getLink(spec.getHubName());
		return link != null && link.isOpen();
	}

	/*************************** Registry ***************************/

	public void setRegistryAddress(Address address) {
		fRegistryAddress = address;
	}

	public Address getRegistryAddress() throws ConnectionException {
		Address address = fRegistryAddress;
		// Fails until setRegistryAddress has been given a non-null address.
		if (address == null) throw new ConnectionException("Hub " + fHubName + " knows no registry");
		return address;
	}

	public void setLocalRegistry(IRegistryServiceLocal registry) {
		fLocalRegistry = registry;
	}

	/** The registry living in this hub, or null when the registry is remote. */
	public IRegistryServiceLocal getLocalRegistry() {
		return fLocalRegistry;
	}

	/** When on, registry look-ups are remembered until a link goes down. */
	public void setCacheRegistry(boolean cache) {
		fCacheRegistry = cache;
		// Switching caching on or off always starts from an empty cache.
		synchronized (fServiceCache) {
			fServiceCache.clear();
		}
	}

	public MessageServiceInfo getCachedService(String key) {
		// When caching is off, every look-up goes to the registry and nothing is stored.
		if (!fCacheRegistry) return null;
		synchronized (fServiceCache) {
			return (MessageServiceInfo) fServiceCache.get(key);
		}
	}

	public void cacheService(String key, MessageServiceInfo info) {
		if (!fCacheRegistry) return;
		synchronized (fServiceCache) {
			fServiceCache.put(key, info);
		}
	}

	/*************************** Class loaders ***************************/

	public void registerClassLoader(ClassLoader loader, String name) {
		synchronized (fClassLoaders) {
			fClassLoaders.put(name, loader);
		}
	}

	public void unregisterClassLoader(ClassLoader loader, String name) {
		synchronized (fClassLoaders) {
			// Removes only if the same loader is still under that name, so an older owner cannot
			// drop a newer loader.
			if (fClassLoaders.get(name) == loader) fClassLoaders.remove(name);
		}
	}

	/** Loaders tried, in registration order, for classes of incoming messages. */
	public ClassLoader[] getClassLoaders() {
		synchronized (fClassLoaders) {
			return (ClassLoader[]) fClassLoaders.values().toArray(new ClassLoader[fClassLoaders.size()]);
		}
	}

	/*************************** Routing ***************************/

	public void routeMessage(AMessage message, Address destination) throws MessageUndeliverableException {
		PostOfficeSpecifier spec = destination.getPostOffice();
		if (spec.getHubName().equals(fHubName)) {
			PostOffice po = getPostOffice(spec.getPostOfficeName());
			// Local failures throw to the sender, while messages arriving from a link are bounced
			// instead.
			if (po == null) throw new MessageUndeliverableException("No PostOffice " + spec);
			po.deliverFromHub(message, destination);
			return;
		}
		IRouteTransport link = getLink(spec.getHubName());
		if (link == null || !link.isOpen()) {
			throw new MessageUndeliverableException("Not connected to hub " + spec.getHubName());
		}
		link.sendMessage(message, destination);
		// Recorded only after the send returns, so a failed send records nothing.
		noticeRemotePostOffice(link, spec);
	}

	/** A link hands over a message it received. */
	public void deliverFromLink(AMessage message, Address destination, IRouteTransport link) {
		Address source = message.getSourceAddress();
		// The sender's PostOffice is recorded as reachable over this link, even if the message is
		// then bounced.
		if (source != null) noticeRemotePostOffice(link, source.getPostOffice());
		PostOffice po = null;
		if (destination.getPostOffice().getHubName().equals(fHubName)) {
			po = getPostOffice(destination.getPostOffice().getPostOfficeName());
		}
		// Messages for another hub are not forwarded; they are bounced like those for an unknown
		// local PostOffice.
		if (po != null) {
			po.deliverFromHub(message, destination);
		} else if (source != null) {
			try {
				routeMessage(new MessageUndeliverableMessage(message, destination, "No PostOffice " + destination.getPostOffice(), null), source);
			} catch (MessageUndeliverableException e) {
				// A failed bounce is only logged, so the link's caller never receives an exception
				// from here.
				fFeedback.debug(sModule, "Cannot bounce " + message.toString(destination), e);
			}
		}
	}

	public void reportUnrecoverableException(Throwable t) {
		fFeedback.error(sModule, "Unrecoverable exception in hub " + fHubName, t);
	}

	/*************************** Links ***************************/

	public IRouteTransport getLink(String remoteHubName) {
		synchronized (fLinks) {
			return (IRouteTransport) fLinks.get(remoteHubName);
		}
	}

	public void addLink(IRouteTransport link) {
		IRouteTransport old;
		synchronized (fLinks) {
			// A new link for the same hub replaces the old one, which then goes through linkClosed
			// so that its PostOffices are reported removed.
			old = (IRouteTransport) fLinks.put(link.getRemoteHubName(), link);
			// The set starts empty and fills as traffic reveals remote PostOffices.
			fRemotePostOffices.put(link, new HashSet());
		}
		if (old != null && old != link) linkClosed(old);
		fFeedback.debug(sModule, "Hub " + fHubName + " linked to " + link.getRemoteHubName());
	}

	/** Records a PostOffice reached over the link; the first time, the local PostOffices are told. */
	public void noticeRemotePostOffice(IRouteTransport link, PostOfficeSpecifier spec) {
		synchronized (fLinks) {
			Set known = (Set) fRemotePostOffices.get(link);
			// Returns for links that are unknown or already closed, and for specs seen before,
			// because Set.add returns false on a duplicate.
			if (known == null || !known.add(spec)) return;
		}
		// Notifies outside the lock, as addLocalPostOffice does.
		PostOffice[] local = getLocalPostOffices();
		for (int i = 0; i < local.length; i++) {
			local[i].postOfficeAdded(spec);
		}
	}

	/** A link went down: its PostOffices are reported removed to every local PostOffice. */
	public void linkClosed(IRouteTransport link) {
		Set known;
		synchronized (fLinks) {
			known = (Set) fRemotePostOffices.remove(link);
			// The hub entry is removed only while it still maps to this link, so closing a
			// replaced link keeps its successor.
			if (fLinks.get(link.getRemoteHubName()) == link) fLinks.remove(link.getRemoteHubName());
		}
		// A repeated close, or one for a link never added, finds no set and does nothing further.
		if (known == null) return;
		// Any cached service might live behind the lost link, so the whole cache is dropped.
		synchronized (fServiceCache) {
			fServiceCache.clear();
		}
		fFeedback.debug(sModule, "Hub " + fHubName + " lost link to " + link.getRemoteHubName());
		List specs = new ArrayList(known);
		// With nothing seen yet, the remote hub's main PostOffice is reported removed so that
		// hub-name listeners such as ReplyMailbox still wake.
		if (specs.isEmpty()) specs.add(new PostOfficeSpecifier(link.getRemoteHubName(), PostOffice.kMainPostOfficeName));
		PostOffice[] local = getLocalPostOffices();
		for (Iterator it = specs.iterator(); it.hasNext(); ) {
			PostOfficeSpecifier spec = (PostOfficeSpecifier) it.next();
			// Each spec goes to each local PostOffice: 3 remote specs and 2 local PostOffices make
			// 6 calls.
			for (int i = 0; i < local.length; i++) {
				local[i].postOfficeRemoved(spec);
			}
		}
	}

	public IRouteTransport[] getLinks() {
		synchronized (fLinks) {
			return (IRouteTransport[]) fLinks.values().toArray(new IRouteTransport[fLinks.size()]);
		}
	}

	public boolean isClosed() {
		return fClosed;
	}

	/** Closes the links, then the PostOffices. */
	public void close() {
		synchronized (this) {
			// Only the first close proceeds; because fClosed is volatile, isClosed sees it without
			// the lock.
			if (fClosed) return;
			fClosed = true;
		}
		IRouteTransport[] links = getLinks();
		for (int i = 0; i < links.length; i++) {
			// Only links that are remote transports are actively shut here.
			if (links[i] instanceof com.dorratra.isengard.postofficehub.link.IRemoteTransport) {
				((com.dorratra.isengard.postofficehub.link.IRemoteTransport) links[i]).closeRemoteConnection();
			}
		}
		PostOffice[] local = getLocalPostOffices();
		for (int i = 0; i < local.length; i++) {
			local[i].close();
		}
		synchronized (this) {
			// Takes the same lock as getAsyncExecutor; if no executor was made yet, nothing is
			// stopped.
			if (fAsyncExecutor != null) fAsyncExecutor.shutdownNow();
		}
	}

	public String toString() {
		return "PostOfficeHub[" + fHubName + "]";
	}
}

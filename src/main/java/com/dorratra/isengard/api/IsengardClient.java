/*
 * Builds a client-side hub under a unique name: the client name plus a random UUID. connect opens
 * a socket through the locator and runs the socket transport handshake against the hub. Once that
 * succeeds, it creates the bean container on the main PostOffice. A PostOffice notification
 * watches for removal of the server's hub and turns it into a single loss report. A close by the
 * caller marks the client as closed, so no loss is reported after it.
 */
package com.dorratra.isengard.api;

import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.container.BeanContainerCore;
import com.dorratra.isengard.postoffice.IPostOfficeNotification;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.isengard.postofficehub.link.net.SocketTransport;
import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.thread.IThreadFactory;

import java.io.IOException;
import java.net.Socket;
import java.util.UUID;

/**
 * One connection of a client hub to a server: a hub of its own (named after the client, made
 * unique), its main PostOffice, a bean container and the link to the server. The listener hears
 * of the connection coming up and of its loss; closing the client is not reported as a loss.
 */
public class IsengardClient {
	private static final Module sModule = new Module("IsengardClient");

	private final IModuleFeedbackChannel fFeedback;
	private final String fCredential;
	private final TransportConfiguration fConfiguration;
	private final ServerInstanceLocator fLocator;
	private final IIsengardClient fListener;
	private final IThreadFactory fThreadFactory;
	private final PostOfficeHub fHub;
	private PostOffice fMainPO;
	private BeanContainerCore fBeanContainer;
	private SocketTransport fTransport;
	/**
	 * Set only by the caller's close; isConnected reads it without the lock.
	 */
	private volatile boolean fClosing;
	/**
	 * Keeps the loss report to one, even though a loss-triggered close leaves fClosing false.
	 */
	private boolean fLossReported;

	public IsengardClient(IModuleFeedbackChannel feedback, String clientName, String credential, TransportConfiguration configuration,
			ServerInstanceLocator locator, IIsengardClient listener, ClassLoader classLoader, IThreadFactory threadFactory) throws IsengardException {
		CheckParameter.notNull("Feedback Channel", feedback);
		CheckParameter.notEmptyString("Client Name", clientName);
		CheckParameter.notNull("Transport Configuration", configuration);
		CheckParameter.notNull("Server Instance Locator", locator);
		fFeedback = feedback;
		fCredential = credential;
		fConfiguration = configuration;
		fLocator = locator;
		fListener = listener;
		fThreadFactory = threadFactory;
		// The random suffix keeps hub names apart when several clients share one client name.
		fHub = new PostOfficeHub(clientName + "-" + UUID.randomUUID(), feedback, threadFactory, configuration);
		if (classLoader != null) fHub.registerClassLoader(classLoader, clientName);
	}

	public void setCacheRegistry(boolean cache) {
		fHub.setCacheRegistry(cache);
	}

	/** Connects to the server named by the locator; the listener is told once the link is up. */
	public void connect() throws IOException {
		synchronized (this) {
			// A second connect, or a connect after the caller's close, is refused.
			if (fTransport != null || fClosing) throw new IOException("Client already used");
			fMainPO = new PostOffice(fHub, PostOffice.kMainPostOfficeName, fConfiguration.getIsengardClientPOThreadPoolSize());
			fMainPO.addPostOfficeNotification(new IPostOfficeNotification() {
				public void postOfficeAdded(PostOfficeSpecifier postOffice) {
				}

				public void postOfficeRemoved(PostOfficeSpecifier postOffice) {
					SocketTransport transport = fTransport;
					// Only removal of the hub at the far end of this link counts as a loss; other
					// PostOffices coming and going are ignored.
					if (transport != null && postOffice.getHubName().equals(transport.getRemoteHubName())) {
						connectionLost();
					}
				}
			});
			Socket socket = null;
			try {
				socket = fLocator.createSocket();
				SocketTransport transport = new SocketTransport(socket, fFeedback, fCredential);
				transport.setThreadFactory(fThreadFactory);
				transport.setTransportConfiguration(fConfiguration);
				// Stored before the handshake so the removal listener above can already match the
				// remote hub name.
				fTransport = transport;
				transport.initialize(fHub);
			} catch (IOException e) {
				// Reset before the hub is closed, so the removal listener ignores removals caused
				// by this cleanup.
				fTransport = null;
				if (socket != null) socket.close();
				fHub.close();
				throw e;
			} catch (RuntimeException e) {
				fTransport = null;
				if (socket != null) socket.close();
				fHub.close();
				// Runtime failures of the locator or the handshake reach the caller as an
				// IOException that names the server.
				throw new IOException("Cannot connect to " + fLocator + ": " + e, e);
			}
			fBeanContainer = new BeanContainerCore(fMainPO, fFeedback);
		}
		fFeedback.debug(sModule, "Connected to " + fLocator + " as " + fHub.getHubName());
		// Called outside the lock, so the listener runs without the client's monitor held.
		if (fListener != null) fListener.connectedToIsengardServer();
	}

	/** The link went down: the PostOffice is closed (failing waiting calls), then the listener told. */
	private void connectionLost() {
		synchronized (this) {
			// No report after the caller's own close, and never a second one.
			if (fLossReported || fClosing) return;
			fLossReported = true;
		}
		fFeedback.debug(sModule, "Lost connection to " + fLocator);
		// Passes false, so fClosing stays false and a later close() by the caller still runs and
		// marks the client closed.
		close(false);
		if (fListener != null) fListener.lostConnectionToIsengardServer();
	}

	public PostOffice getMainPO() {
		return fMainPO;
	}

	public PostOfficeHub getPostOfficeHub() {
		return fHub;
	}

	public BeanContainerCore getBeanContainer() {
		return fBeanContainer;
	}

	public boolean isConnected() {
		SocketTransport transport = fTransport;
		// False after the caller's close, even while the transport still reports itself open.
		return transport != null && transport.isOpen() && !fClosing;
	}

	public void close() {
		close(true);
	}

	private void close(boolean byCaller) {
		BeanContainerCore container;
		synchronized (this) {
			if (fClosing) return;
			fClosing = byCaller || fClosing;
			container = fBeanContainer;
		}
		// The container is closed before the hub it works through.
		if (container != null) container.close();
		fHub.close();
	}
}

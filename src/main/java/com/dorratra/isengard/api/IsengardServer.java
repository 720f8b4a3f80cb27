/*
 * Sets up a server hub whose main PostOffice hosts the registry and a message service registry,
 * then accepts links from plain server sockets or HTTP tunnels. Each listening socket gets an
 * accept thread, and each accepted socket gets its own handshake thread, so a slow handshake does
 * not hold up further accepts. close sets fClosed, which stops the accept loops and silences their
 * errors, then shuts every listener and finally the hub.
 */
package com.dorratra.isengard.api;

import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.container.IMessageServiceReference;
import com.dorratra.isengard.container.MessageServiceRegistration;
import com.dorratra.isengard.container.MessageServiceRegistry;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.postoffice.MailboxInUseException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.isengard.postofficehub.link.http.HttpTunnelServer;
import com.dorratra.isengard.postofficehub.link.net.SocketTransport;
import com.dorratra.isengard.registry.Registry;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.thread.IThreadFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The server end: a hub holding the registry (mailbox 1 of its main PostOffice) and the services
 * registered with it, accepting client links on server sockets.
 */
public class IsengardServer {
	private static final Module sModule = new Module("IsengardServer");

	private final IModuleFeedbackChannel fFeedback;
	private final TransportConfiguration fConfiguration;
	private final IThreadFactory fThreadFactory;
	private final PostOfficeHub fHub;
	private final PostOffice fMainPO;
	private final MessageServiceRegistry fServices;
	private final List fServerSockets = new ArrayList();
	private final List fHttpTunnels = new ArrayList();
	private volatile boolean fClosed;

	public IsengardServer(IModuleFeedbackChannel feedback, String hubName, TransportConfiguration configuration, IThreadFactory threadFactory)
		throws IsengardException {
		fFeedback = feedback;
		fConfiguration = configuration;
		fThreadFactory = threadFactory;
		fHub = new PostOfficeHub(hubName, feedback, threadFactory, configuration);
		// At least one thread, even when the configured minimum pool size is 0 or negative.
		fMainPO = new PostOffice(fHub, PostOffice.kMainPostOfficeName, Math.max(1, configuration.getHighConcurrencyTransportPoolMinSize()));
		try {
			// The registry claims its mailbox in the main PostOffice; if the mailbox is already
			// taken, server creation fails.
			new Registry(fMainPO);
		} catch (MailboxInUseException e) {
			throw new IsengardException("Registry mailbox taken", e);
		}
		fServices = new MessageServiceRegistry(feedback, fMainPO) {
		};
	}

	public PostOfficeHub getPostOfficeHub() {
		return fHub;
	}

	public PostOffice getMainPO() {
		return fMainPO;
	}

	/** Offers the handler as the interface under the name ("" is the interface's default service). */
	public IMessageServiceReference registerService(Class iface, String name, Object handler) throws IsengardException {
		// Any registration failure, checked or not, reaches the caller as an IsengardException
		// naming the interface and the service name.
		try {
			return fServices.addMessageServiceRegistration(new MessageServiceRegistration(handler, iface, name, null, false));
		} catch (Exception e) {
			throw new IsengardException("Cannot register " + iface.getName() + " '" + name + "'", e);
		}
	}

	public IMessageServiceReference registerService(Class iface, Object handler) throws IsengardException {
		return registerService(iface, MessageServiceFactory.kDefaultServiceName, handler);
	}

	/** Listens on the port of the given local address (null: all); port 0 picks a free one. */
	public ServerSocket listen(InetAddress address, int port) throws IOException {
		// Backlog of 50 pending connections. Binding errors such as a port in use come straight
		// out as IOException.
		ServerSocket serverSocket = new ServerSocket(port, 50, address);
		listen(serverSocket);
		return serverSocket;
	}

	/** Accepts links on a server socket made by the caller (for example an SSL one). */
	public void listen(final ServerSocket serverSocket) {
		// The same lock guards both listener lists, because close walks them together.
		synchronized (fServerSockets) {
			fServerSockets.add(serverSocket);
		}
		fHub.newThread("Isengard Accept " + serverSocket.getLocalPort(), new Runnable() {
			public void run() {
				// The loop stops once close has run or the socket itself was closed. accept throws
				// when its socket is closed, and the condition in the catch keeps that expected
				// failure out of the log.
				while (!fClosed && !serverSocket.isClosed()) {
					try {
						accept(serverSocket.accept());
					} catch (IOException e) {
						if (!fClosed && !serverSocket.isClosed()) fFeedback.debug(sModule, "Accept failed", e);
					}
				}
			}
		}).start();
	}

	/** Accepts links tunnelled through HTTP on the port (0 picks a free one); returns the port. */
	public int listenHttpTunnel(InetAddress address, int port) throws IOException {
		HttpTunnelServer tunnel = new HttpTunnelServer(new InetSocketAddress(address, port), new HttpTunnelServer.IAcceptor() {
			public void accept(Socket socket) {
				IsengardServer.this.accept(socket);
			}
		}, fConfiguration.getSocketTimeout());
		// Guarded by the fServerSockets lock like the socket list, so close sees every tunnel
		// added before it.
		synchronized (fServerSockets) {
			fHttpTunnels.add(tunnel);
		}
		tunnel.start();
		return tunnel.getPort();
	}

	/** Runs the link handshake of an accepted socket in a thread of its own. */
	public void accept(final Socket socket) {
		fHub.newThread("Isengard Handshake", new Runnable() {
			public void run() {
				SocketTransport transport = new SocketTransport(socket, fFeedback, null);
				transport.setThreadFactory(fThreadFactory);
				transport.setTransportConfiguration(fConfiguration);
				try {
					// Nagle's algorithm is turned off so small link messages go out without delay.
					socket.setTcpNoDelay(true);
					transport.initialize(fHub);
					fFeedback.debug(sModule, "Accepted " + transport);
				} catch (IOException e) {
					fFeedback.debug(sModule, "Handshake with " + socket.getRemoteSocketAddress() + " failed", e);
					// A failed handshake closes the connection rather than leaving the socket
					// open.
					transport.closeRemoteConnection();
				}
			}
		}).start();
	}

	public void close() {
		// Set first so that accept loops woken by the closing sockets exit without logging.
		fClosed = true;
		synchronized (fServerSockets) {
			for (int i = 0; i < fServerSockets.size(); i++) {
				try {
					((ServerSocket) fServerSockets.get(i)).close();
				} catch (IOException ignored) {
				}
			}
			for (int i = 0; i < fHttpTunnels.size(); i++) {
				((HttpTunnelServer) fHttpTunnels.get(i)).stop();
			}
		}
		// The hub goes last, after no new links can be accepted.
		fHub.close();
	}
}

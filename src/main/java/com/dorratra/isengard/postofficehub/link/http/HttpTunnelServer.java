/*
 * Runs an HTTP server that carries socket sessions over POST requests. Each request body is read
 * whole. Then, under the session map's lock, stale sessions are expired and the session is looked
 * up or created. A new session's AdapterSocket goes to the acceptor after the first body has been
 * fed into its adapter. The response carries whatever the adapter has queued for the client, and
 * request threads share sessions only through the map.
 */
package com.dorratra.isengard.postofficehub.link.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Server end of HTTP tunnelling. Each client session (query "session=&lt;id&gt;" on POST
 * {@link #kPath}) is one tunnelled socket handed to the acceptor: the request body carries the
 * client's bytes, the response body the server's bytes (waiting briefly for some). A request with
 * header {@link #kCloseHeader} ends the session; so does a session not polled within the timeout.
 */
public class HttpTunnelServer {
	public static final String kPath = "/isengard";
	public static final String kCloseHeader = "X-Isengard-Close";

	/** Takes each new tunnelled socket. */
	public interface IAcceptor {
		void accept(Socket socket);
	}

	private final HttpServer fServer;
	private final IAcceptor fAcceptor;
	private final long fSessionTimeout;
	/** session id -> Session */
	private final Map fSessions = new HashMap();

	private static final class Session {
		final AdapterSocket fSocket;
		long fLastSeen = System.currentTimeMillis();

		Session(AdapterSocket socket) {
			fSocket = socket;
		}
	}

	public HttpTunnelServer(InetSocketAddress address, IAcceptor acceptor, long sessionTimeout) throws IOException {
		fAcceptor = acceptor;
		fSessionTimeout = sessionTimeout;
		// Backlog of 50 pending connections. Requests run on a cached pool of daemon threads, so
		// those threads do not keep the JVM alive.
		fServer = HttpServer.create(address, 50);
		fServer.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "Isengard HTTP Tunnel");
				thread.setDaemon(true);
				return thread;
			}
		}));
		fServer.createContext(kPath, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} finally {
					// The exchange is closed on every path out of serve, including early returns
					// and exceptions.
					exchange.close();
				}
			}
		});
	}

	public void start() {
		fServer.start();
	}

	public int getPort() {
		return fServer.getAddress().getPort();
	}

	private void serve(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		// The whole query must begin with session=, and everything after it becomes the id. For
		// example, session=abc gives the id abc, while a=1&session=abc gives null and a 400.
		String id = query != null && query.startsWith("session=") ? query.substring("session=".length()) : null;
		if (!"POST".equals(exchange.getRequestMethod()) || id == null || id.length() == 0) {
			exchange.sendResponseHeaders(400, -1);
			return;
		}
		// The body is read before the lock is taken, so a slow upload does not block other
		// sessions.
		byte[] body = readAll(exchange.getRequestBody());
		Session session;
		boolean isNew = false;
		synchronized (fSessions) {
			expireSessions();
			session = (Session) fSessions.get(id);
			// A close request for an unknown id creates no session and falls through to a 404.
			if (session == null && exchange.getRequestHeaders().getFirst(kCloseHeader) == null) {
				InetSocketAddress remote = exchange.getRemoteAddress();
				session = new Session(new AdapterSocket(new HttpTransportAdapter(remote.getAddress().getHostAddress(), remote.getPort())));
				fSessions.put(id, session);
				isNew = true;
			}
			if (session != null) session.fLastSeen = System.currentTimeMillis();
		}
		if (session == null) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		if (exchange.getRequestHeaders().getFirst(kCloseHeader) != null) {
			closeSession(id);
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		HttpTransportAdapter adapter = session.fSocket.getAdapter();
		if (body.length > 0) adapter.postHttpPayloadToTransport(body);
		// accept runs on the request thread, so the response to the first request waits until the
		// acceptor returns. The client's first bytes are already in the adapter by then.
		if (isNew) fAcceptor.accept(session.fSocket);
		// Once the socket is closed, nothing more is fetched. Otherwise the adapter supplies the
		// server's pending bytes, which may be none.
		byte[] reply = session.fSocket.isClosed() ? new byte[0] : adapter.retrieveOutgoingHttpPayloadFromTransport();
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		// A closed session with nothing left to send answers 410, which the client treats as a
		// failed exchange. A length of -1 tells HttpServer there is no body.
		exchange.sendResponseHeaders(session.fSocket.isClosed() && reply.length == 0 ? 410 : 200, reply.length == 0 ? -1 : reply.length);
		if (reply.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		}
	}

	private void expireSessions() {
		long now = System.currentTimeMillis();
		for (Iterator it = fSessions.values().iterator(); it.hasNext(); ) {
			Session session = (Session) it.next();
			// Drops sessions that are already closed or idle beyond the timeout. For example, with
			// a 30000 ms timeout, a session last seen 30001 ms ago is closed on the next request
			// to any session.
			if (session.fSocket.isClosed() || now - session.fLastSeen > fSessionTimeout) {
				it.remove();
				closeQuietly(session.fSocket);
			}
		}
	}

	private void closeSession(String id) {
		Session session;
		synchronized (fSessions) {
			// The socket is closed outside the lock, so a slow close does not hold up other
			// requests.
			session = (Session) fSessions.remove(id);
		}
		if (session != null) closeQuietly(session.fSocket);
	}

	private static void closeQuietly(Socket socket) {
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// Collects bytes until read returns -1, then closes the stream. The client side uses this
		// as well, for response bodies.
		while ((n = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}

	public void stop() {
		// Stops at once without waiting for running exchanges, then closes every remaining session
		// socket.
		fServer.stop(0);
		synchronized (fSessions) {
			for (Iterator it = fSessions.values().iterator(); it.hasNext(); ) {
				closeQuietly(((Session) it.next()).fSocket);
			}
			fSessions.clear();
		}
	}
}

package com.dorratra.isengard.postofficehub.link.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Base64;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Client end of HTTP tunnelling: a socket whose bytes travel in the bodies of POST requests to
 * {@link HttpTunnelServer}. A poller thread sends what the link wrote (or nothing, to poll) and
 * feeds each response body back to the link.
 */
public class HttpTunnelSocket extends AdapterSocket {
	private final URL fURL;
	private final Proxy fProxy;
	private final String fProxyAuthorization;
	private final SSLContext fSSLContext;
	private final int fTimeout;

	public HttpTunnelSocket(String scheme, String host, int port, Proxy proxy, String proxyUser, String proxyPassword, SSLContext sslContext, int timeout)
		throws IOException {
		super(new HttpTransportAdapter(host, port));
		// A random UUID per socket gives each socket its own server session.
		fURL = new URL(scheme, host, port, HttpTunnelServer.kPath + "?session=" + UUID.randomUUID());
		fProxy = proxy == null ? Proxy.NO_PROXY : proxy;
		// Basic proxy credentials are "user:password" in UTF-8, then Base64; a missing password
		// counts as empty.
		fProxyAuthorization = proxyUser == null ? null
			: "Basic " + Base64.getEncoder().encodeToString((proxyUser + ":" + (proxyPassword == null ? "" : proxyPassword)).getBytes("UTF-8"));
		fSSLContext = sslContext;
		fTimeout = timeout;
		// This empty POST creates the server session before the poller starts. A non-200 answer
		// makes the constructor throw.
		byte[] first = exchange(new byte[0], false);
		if (first.length > 0) getAdapter().postHttpPayloadToTransport(first);
		Thread poller = new Thread(new Runnable() {
			public void run() {
				poll();
			}
		}, "Isengard HTTP Tunnel " + host + ":" + port);
		poller.setDaemon(true);
		poller.start();
	}

	/** Proxy of the transport.http.proxy.* settings, or null without a host. */
	public static Proxy proxyOf(String host, String port) {
		if (host == null || host.length() == 0) return null;
		// The port defaults to 80; a port that is not a number throws NumberFormatException.
		return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port == null || port.length() == 0 ? 80 : Integer.parseInt(port.trim())));
	}

	private void poll() {
		try {
			while (!isClosed()) {
				// Takes what the link wrote; an empty array still goes out as a poll.
				byte[] out = getAdapter().retrieveOutgoingHttpPayloadFromTransport();
				// Checked again after the wait, so no request is sent once closed.
				if (isClosed()) break;
				byte[] in = exchange(out, false);
				if (in.length > 0) getAdapter().postHttpPayloadToTransport(in);
			}
		} catch (IOException e) {
			// the tunnel is gone; closing ends the link reading from it
		}
		try {
			// Calls super.close rather than close, so no close request is sent to a tunnel that
			// has already failed.
			super.close();
		} catch (IOException ignored) {
		}
	}

	private byte[] exchange(byte[] body, boolean close) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) fURL.openConnection(fProxy);
		if (fSSLContext != null && connection instanceof HttpsURLConnection) {
			((HttpsURLConnection) connection).setSSLSocketFactory(fSSLContext.getSocketFactory());
		}
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setConnectTimeout(fTimeout);
		connection.setReadTimeout(fTimeout);
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		if (fProxyAuthorization != null) connection.setRequestProperty("Proxy-Authorization", fProxyAuthorization);
		if (close) connection.setRequestProperty(HttpTunnelServer.kCloseHeader, "true");
		// Sends a Content-Length instead of chunking; a zero-length body is a poll.
		connection.setFixedLengthStreamingMode(body.length);
		OutputStream out = connection.getOutputStream();
		out.write(body);
		out.close();
		int status = connection.getResponseCode();
		// Any status other than 200 ends the tunnel, including 404 and the 410 for an ended
		// session.
		if (status != 200) {
			connection.disconnect();
			throw new IOException("Tunnel answered HTTP " + status);
		}
		return HttpTunnelServer.readAll(connection.getInputStream());
	}

	/** Ends the session on the server as well. */
	public synchronized void close() throws IOException {
		if (isClosed()) return;
		// The local close comes first so the poller stops; the server is told afterwards, and
		// failures are ignored.
		super.close();
		try {
			exchange(new byte[0], true);
		} catch (IOException ignored) {
		}
	}
}

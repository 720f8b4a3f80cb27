/*
 * Exposes an HttpTransportAdapter through the Socket interface, so code written for sockets can
 * read and write the adapter's traffic streams. close acts once and also closes the adapter.
 */
package com.dorratra.isengard.postofficehub.link.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A Socket whose streams are those of an HttpTransportAdapter, so a link can run over HTTP
 * requests. Socket options are accepted and ignored.
 */
public class AdapterSocket extends Socket {
	private final HttpTransportAdapter fAdapter;
	private volatile boolean fClosed;

	public AdapterSocket(HttpTransportAdapter adapter) {
		fAdapter = adapter;
	}

	public HttpTransportAdapter getAdapter() {
		return fAdapter;
	}

	public InputStream getInputStream() {
		return fAdapter.getIncomingHttpTrafficStream();
	}

	public OutputStream getOutputStream() {
		return fAdapter.getOutgoingHttpTrafficStream();
	}

	public InetAddress getInetAddress() {
		try {
			// Resolves the adapter's host name on every call. An unknown host yields null instead
			// of an exception.
			return InetAddress.getByName(fAdapter.getRemoteHostName());
		} catch (UnknownHostException e) {
			return null;
		}
	}

	public int getPort() {
		return fAdapter.getRemotePort();
	}

	public boolean isConnected() {
		// Connected means not yet closed. The socket counts as connected from construction, with
		// no connect call.
		return !fClosed;
	}

	public boolean isClosed() {
		return fClosed;
	}

	/**
	 * Synchronized together with the flag check, so concurrent closes close the adapter only once.
	 */
	public synchronized void close() throws IOException {
		if (fClosed) return;
		fClosed = true;
		fAdapter.close();
	}

	public void setSoTimeout(int timeout) {
	}

	public void setTcpNoDelay(boolean on) {
	}

	public void setKeepAlive(boolean on) {
	}

	public void setSendBufferSize(int size) {
	}

	public void setReceiveBufferSize(int size) {
	}

	public String toString() {
		return "AdapterSocket[" + fAdapter + "]";
	}
}

/*
 * Moves bytes both ways under one lock. writeToInputStream feeds bytes that getInputStream()
 * reads, blocking until some arrive. Bytes written to getOutputStream() are drained by
 * readFromOutputStream. Every wait and notify uses fLock, and close wakes all waiters.
 */
package com.dorratra.isengard.util.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Two byte queues in one object. Bytes handed to writeToInputStream are read from getInputStream();
 * bytes written to getOutputStream() are collected by readFromOutputStream(). Reads of the input
 * block until data arrives or the pipe is closed.
 */
public class FullDuplexPipe {
	/** How long readFromOutputStream waits for outgoing data before returning nothing. */
	public static final long kOutgoingWaitMillis = 500;

	private final Object fLock = new Object();
	/**
	 * Unread incoming bytes run from fIncomingPosition to the end of this array; the array is
	 * replaced, never grown in place.
	 */
	private byte[] fIncoming = new byte[0];
	private int fIncomingPosition;
	private final ByteArrayOutputStream fOutgoing = new ByteArrayOutputStream();
	private boolean fClosed;

	private final InputStream fInputStream = new InputStream() {
		public int read() throws IOException {
			byte[] one = new byte[1];
			// Masking with 0xFF keeps a byte of -1 from reading as end of stream; it comes back as
			// 255.
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
		}

		public int read(byte[] buffer, int offset, int length) throws IOException {
			if (length == 0) return 0;
			synchronized (fLock) {
				// End of stream (-1) is reported only after close and once every buffered byte has
				// been read.
				while (fIncomingPosition >= fIncoming.length) {
					if (fClosed) return -1;
					try {
						fLock.wait();
					} catch (InterruptedException e) {
						throw new IOException("Interrupted");
					}
				}
				int count = Math.min(length, fIncoming.length - fIncomingPosition);
				System.arraycopy(fIncoming, fIncomingPosition, buffer, offset, count);
				fIncomingPosition += count;
				return count;
			}
		}

		public int available() {
			synchronized (fLock) {
				return fIncoming.length - fIncomingPosition;
			}
		}
	};

	private final OutputStream fOutputStream = new OutputStream() {
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		public void write(byte[] buffer, int offset, int length) throws IOException {
			synchronized (fLock) {
				if (fClosed) throw new IOException("Pipe closed");
				fOutgoing.write(buffer, offset, length);
				fLock.notifyAll();
			}
		}
	};

	public void writeToInputStream(byte[] data) throws IOException {
		synchronized (fLock) {
			if (fClosed) throw new IOException("Pipe closed");
			// Unread bytes go to the front of a new array, then the new data: 3 unread of 10 plus
			// 5 new gives 8 bytes at position 0.
			int left = fIncoming.length - fIncomingPosition;
			byte[] joined = new byte[left + data.length];
			System.arraycopy(fIncoming, fIncomingPosition, joined, 0, left);
			System.arraycopy(data, 0, joined, left, data.length);
			fIncoming = joined;
			fIncomingPosition = 0;
			fLock.notifyAll();
		}
	}

	/** Takes the bytes written so far; waits a little for some when there are none. */
	public byte[] readFromOutputStream() throws IOException {
		synchronized (fLock) {
			long end = System.currentTimeMillis() + kOutgoingWaitMillis;
			while (fOutgoing.size() == 0 && !fClosed) {
				// The remaining time is recomputed after each wake-up, so unrelated notifyAll
				// calls do not stretch the wait beyond kOutgoingWaitMillis.
				long left = end - System.currentTimeMillis();
				if (left <= 0) break;
				try {
					fLock.wait(left);
				} catch (InterruptedException e) {
					throw new IOException("Interrupted");
				}
			}
			// After a timeout or close this is an empty array; reset hands out each byte only
			// once.
			byte[] data = fOutgoing.toByteArray();
			fOutgoing.reset();
			return data;
		}
	}

	public InputStream getInputStream() {
		return fInputStream;
	}

	public OutputStream getOutputStream() {
		return fOutputStream;
	}

	public boolean isClosed() {
		synchronized (fLock) {
			return fClosed;
		}
	}

	public void close() throws IOException {
		synchronized (fLock) {
			fClosed = true;
			fLock.notifyAll();
		}
	}
}

/*
 * Wraps a socket output stream built on AbstractPlainSocketImpl so writes are reported to a
 * monitoring agent through an AgentSocketOutputStream tracker. Each write checks the tracker's
 * cache. When the cache is present, the write registers a concurrent writer and, for client
 * connections, annotates the blame stack and adds a labelled app-map entry. It then writes and
 * records output bandwidth, undoing both registrations in a finally block. No per-thread
 * agent-code flag is consulted, and the preparation calls sit outside any try block.
 */
package java.net;

import java.io.IOException;

public final class ManagedSocketOutputStreamAPSIHighPerformance extends SocketOutputStream {

	private final AgentSocketOutputStream agentSocketOutputStream = new AgentSocketOutputStream();


	ManagedSocketOutputStreamAPSIHighPerformance(AbstractPlainSocketImpl impl) throws IOException {
		super(impl);
		agentSocketOutputStream.setCache(impl.socket);
	}


	@Override
	public final void write(int b) throws IOException {

		if (agentSocketOutputStream.getCache() == null) {
			super.write(b);
		} else {

			// Stays 0 for non-client connections, and that 0 is what removeFromAppMap receives.
			int addedToAppMap = 0;

			boolean addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters("write(int )");

			if (agentSocketOutputStream.getCache().isClientConnection()) {
				agentSocketOutputStream.annotateBlameStack();
				addedToAppMap = agentSocketOutputStream.addToAppMap("write(int )");
				agentSocketOutputStream.suggestStackTraceRecording();
			}

			try {
				super.write(b);
				// Bandwidth is recorded only after super.write returns normally; a write that
				// throws adds nothing.
				agentSocketOutputStream.addToOutputBandwidth(1);
			}

			catch (ThreadDeath td) {
				throw td;
			} finally {
				agentSocketOutputStream.removeFromAppMap(addedToAppMap, "write(int )");
				agentSocketOutputStream.removeFromConcurrentWriters(addedConcurrentWriter, "write(int )");
			}
		}
	}


	@Override
	public final void write(byte[] b) throws IOException {

		if (agentSocketOutputStream.getCache() == null) {
			super.write(b);
		} else {

			int addedToAppMap = 0;

			boolean addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters("write(byte )");
			if (agentSocketOutputStream.getCache().isClientConnection()) {

				agentSocketOutputStream.annotateBlameStack();
				addedToAppMap = agentSocketOutputStream.addToAppMap("write(byte )");
				agentSocketOutputStream.suggestStackTraceRecording();

			}

			try {
				super.write(b);
				// b.length is read only for a non-null array, so the counting step itself cannot
				// throw NullPointerException.
				if (b != null) {
					agentSocketOutputStream.addToOutputBandwidth(b.length);
				}

			} catch (ThreadDeath td) {
				throw td;
			} finally {
				agentSocketOutputStream.removeFromAppMap(addedToAppMap, "write(byte )");
				agentSocketOutputStream.removeFromConcurrentWriters(addedConcurrentWriter, "write(byte )");
			}
		}
	}


	@Override
	public final void write(byte[] b, int off, int len) throws IOException {

		if (agentSocketOutputStream.getCache() == null) {
			super.write(b, off, len);
		} else {
			int addedToAppMap = 0;

			boolean addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters("write(byte, int, int)");
			if (agentSocketOutputStream.getCache().isClientConnection()) {

				agentSocketOutputStream.annotateBlameStack();
				addedToAppMap = agentSocketOutputStream.addToAppMap("write(byte, int, int)");

				agentSocketOutputStream.suggestStackTraceRecording();

			}

			try {
				super.write(b, off, len);
				// Counts len, the requested length, once the write has completed without throwing.
				agentSocketOutputStream.addToOutputBandwidth(len);
			} catch (ThreadDeath td) {
				throw td;
			} finally {
				agentSocketOutputStream.removeFromAppMap(addedToAppMap, "write(byte, int, int)");
				agentSocketOutputStream.removeFromConcurrentWriters(addedConcurrentWriter, "write(byte, int, int)");
			}
		}
	}

}

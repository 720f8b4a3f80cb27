/*
 * Wraps a socket output stream on AbstractPlainSocketImpl so writes are reported to a monitoring
 * agent through an AgentSocketOutputStream tracker, handing this stream to the blame-stack
 * annotation. When the tracker has a cache, each write registers a concurrent writer, annotates
 * client connections, writes through the superclass, records bytes written and unregisters in a
 * finally block. With no cache, it is a plain write. Only the concurrent-writer registration is
 * undone afterwards.
 */
package java.net;

import java.io.IOException;

public final class ManagedSocketOutputStreamAPSIHighPerformanceNew extends SocketOutputStream {

	private final AgentSocketOutputStream agentSocketOutputStream = new AgentSocketOutputStream();


	ManagedSocketOutputStreamAPSIHighPerformanceNew(AbstractPlainSocketImpl impl) throws IOException {
		super(impl);
		agentSocketOutputStream.setCache(impl.socket);
	}


	@Override
	public final void write(int b) throws IOException {

		if (agentSocketOutputStream.getCache() == null) {
			super.write(b);
		} else {

			// The returned flag is kept and passed back unchanged to removeFromConcurrentWriters,
			// so the removal mirrors this add.
			boolean addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters("write(int )");

			if (agentSocketOutputStream.getCache().isClientConnection()) {
				agentSocketOutputStream.annotateBlameStack(this);
				agentSocketOutputStream.suggestStackTraceRecording();
			}

			try {
				super.write(b);
				agentSocketOutputStream.addToOutputBandwidth(1);
			}

			catch (ThreadDeath td) {
				throw td;
			} finally {
				// Runs on both a normal return and an exception from super.write.
				agentSocketOutputStream.removeFromConcurrentWriters(addedConcurrentWriter, "write(int )");
			}
		}
	}


	@Override
	public final void write(byte[] b) throws IOException {

		if (agentSocketOutputStream.getCache() == null) {
			super.write(b);
		} else {
			boolean addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters("write(byte )");
			if (agentSocketOutputStream.getCache().isClientConnection()) {

				agentSocketOutputStream.annotateBlameStack(this);
				agentSocketOutputStream.suggestStackTraceRecording();

			}

			try {
				super.write(b);
				if (b != null) {
					agentSocketOutputStream.addToOutputBandwidth(b.length);
				}

			} catch (ThreadDeath td) {
				throw td;
			} finally {
				agentSocketOutputStream.removeFromConcurrentWriters(addedConcurrentWriter, "write(byte )");
			}
		}
	}


	@Override
	public final void write(byte[] b, int off, int len) throws IOException {

		if (agentSocketOutputStream.getCache() == null) {
			super.write(b, off, len);
		} else {

			boolean addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters("write(byte , int , int )");
			if (agentSocketOutputStream.getCache().isClientConnection()) {

				agentSocketOutputStream.annotateBlameStack(this);
				agentSocketOutputStream.suggestStackTraceRecording();

			}

			try {
				super.write(b, off, len);
				// Both array writes record bandwidth only for a non-null array; here the count is
				// len rather than the array length.
				if (b != null) {
					agentSocketOutputStream.addToOutputBandwidth(len);
				}
			} catch (ThreadDeath td) {
				throw td;
			} finally {
				agentSocketOutputStream.removeFromConcurrentWriters(addedConcurrentWriter, "write(byte , int , int )");
			}
		}
	}

}

/*
 * Wraps a socket output stream on PlainSocketImpl so writes are reported to a monitoring agent
 * through an AgentSocketOutputStream tracker, passing this stream to the blame-stack annotation.
 * Writes bypass the agent when the tracker's cache is null or the thread already carries the
 * AgentShim agent-code flag. Otherwise the flag is set while a concurrent writer is registered and
 * client connections are annotated. It is cleared for the superclass write, then set again while
 * bandwidth is recorded and the writer is unregistered. Only the concurrent-writer registration is
 * tracked per call.
 */
package java.net;

import com.dorratra.introscope.agent.AgentShim;

import java.io.IOException;

public final class ManagedSocketOutputStreamHighPerformanceNew extends SocketOutputStream {

	private final AgentSocketOutputStream agentSocketOutputStream = new AgentSocketOutputStream();


	ManagedSocketOutputStreamHighPerformanceNew(PlainSocketImpl impl) throws IOException {
		super(impl);
		// The cache set from the socket here is what each write tests to choose the plain or the
		// instrumented path.
		agentSocketOutputStream.setCache(impl.socket);
	}


	@Override
	public final void write(int b) throws IOException {

		if (agentSocketOutputStream.getCache() == null) {
			super.write(b);
		} else {

			final Object tl = AgentShim.getAgentShimThreadLocal();
			if (AgentShim.isThreadInAgentCode(tl)) {
				// have already called the agent, avoid recursion
				super.write(b);
				return;
			}

			// Stays false if preparation throws before addToConcurrentWriters returns, and that
			// false is what the removal receives.
			boolean addedConcurrentWriter = false;

			try {
				AgentShim.setThreadInAgentCode(tl);
				addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters("write(int )");
				if (agentSocketOutputStream.getCache().isClientConnection()) {
					agentSocketOutputStream.annotateBlameStack(this);
					agentSocketOutputStream.suggestStackTraceRecording();
				}
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t) {
				try {
					// Reporting failures are swallowed, so an agent error never blocks the write
					// itself; only ThreadDeath escapes.
					AgentShim.handleError("Exception preparing write(int) in High Performance Output Stream ", t);
				} catch (ThreadDeath td) {
					throw td;
				} catch (Throwable ex) {
				}
			} finally {
				AgentShim.clearThreadInAgentCode(tl);
			}

			try {
				super.write(b);
				// Re-marked as agent code before the bandwidth update, so any socket output it
				// triggers on this thread through these wrappers takes the plain path.
				AgentShim.setThreadInAgentCode(tl);
				agentSocketOutputStream.addToOutputBandwidth(1);
			}

			catch (ThreadDeath td) {
				throw td;
			} finally {
				// Runs whether super.write returns or throws, so the writer registration is
				// released on every exit from the write.
				agentSocketOutputStream.removeFromConcurrentWriters(addedConcurrentWriter, "write(int )");
				AgentShim.clearThreadInAgentCode(tl);
			}
		}
	}


	@Override
	public final void write(byte[] b) throws IOException {

		if (agentSocketOutputStream.getCache() == null) {
			super.write(b);
		} else {

			final Object tl = AgentShim.getAgentShimThreadLocal();
			if (AgentShim.isThreadInAgentCode(tl)) {
				// have already called the agent, avoid recursion
				super.write(b);
				return;
			}

			boolean addedConcurrentWriter = false;

			try {
				AgentShim.setThreadInAgentCode(tl);
				addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters("write(byte )");
				if (agentSocketOutputStream.getCache().isClientConnection()) {
					agentSocketOutputStream.annotateBlameStack(this);
					agentSocketOutputStream.suggestStackTraceRecording();

				}
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t) {
				try {
					AgentShim.handleError("Exception preparing write(byte[]) in High Performance Output Stream ", t);
				} catch (ThreadDeath td) {
					throw td;
				} catch (Throwable ex) {
				}
			} finally {
				AgentShim.clearThreadInAgentCode(tl);
			}

			try {
				super.write(b);
				AgentShim.setThreadInAgentCode(tl);
				if (b != null) {
					agentSocketOutputStream.addToOutputBandwidth(b.length);
				}

			} catch (ThreadDeath td) {
				throw td;
			} finally {
				agentSocketOutputStream.removeFromConcurrentWriters(addedConcurrentWriter, "write(byte )");
				AgentShim.clearThreadInAgentCode(tl);
			}
		}
	}


	@Override
	public final void write(byte[] b, int off, int len) throws IOException {

		if (agentSocketOutputStream.getCache() == null) {
			super.write(b, off, len);
		} else {

			final Object tl = AgentShim.getAgentShimThreadLocal();
			if (AgentShim.isThreadInAgentCode(tl)) {
				// have already called the agent, avoid recursion
				super.write(b, off, len);
				return;
			}

			boolean addedConcurrentWriter = false;

			try {
				AgentShim.setThreadInAgentCode(tl);
				addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters("write(byte , int , int )");
				if (agentSocketOutputStream.getCache().isClientConnection()) {
					agentSocketOutputStream.annotateBlameStack(this);
					agentSocketOutputStream.suggestStackTraceRecording();
				}
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t) {
				try {
					AgentShim.handleError("Exception preparing write(byte[],int,int) in High Performance Output Stream ", t);
				} catch (ThreadDeath td) {
					throw td;
				} catch (Throwable ex) {
				}
			} finally {
				AgentShim.clearThreadInAgentCode(tl);
			}

			try {
				super.write(b, off, len);
				AgentShim.setThreadInAgentCode(tl);
				// Bandwidth counts len only when b is non-null.
				if (b != null) {
					agentSocketOutputStream.addToOutputBandwidth(len);
				}
			} catch (ThreadDeath td) {
				throw td;
			} finally {
				agentSocketOutputStream.removeFromConcurrentWriters(addedConcurrentWriter, "write(byte , int , int )");
				// The final clear leaves the thread unmarked for the caller's next operation.
				AgentShim.clearThreadInAgentCode(tl);
			}

		}
	}

}

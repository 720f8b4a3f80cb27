/*
 * Wraps a socket output stream on PlainSocketImpl so writes are reported to a monitoring agent
 * through an AgentSocketOutputStream tracker, guarded by the AgentShim per-thread agent-code flag.
 * A write goes straight to the superclass when the tracker has no cache or the thread is already
 * in agent code. Otherwise it sets the flag, registers a concurrent writer and, for client
 * connections, annotates the blame stack and adds a labelled app-map entry; failures there are
 * reported and do not stop the write. The flag is cleared for the real write, set again to record
 * bandwidth, and cleared after both registrations are undone.
 */
package java.net;

import com.dorratra.introscope.agent.AgentShim;

import java.io.IOException;

public final class ManagedSocketOutputStreamHighPerformance extends SocketOutputStream {

	/**
	 * There is a single tracker per stream, so concurrent writers on one stream all register with
	 * the same object.
	 */
	private final AgentSocketOutputStream agentSocketOutputStream = new AgentSocketOutputStream();


	ManagedSocketOutputStreamHighPerformance(PlainSocketImpl impl) throws IOException {
		super(impl);
		agentSocketOutputStream.setCache(impl.socket);
	}


	@Override
	public final void write(int b) throws IOException {

		if (agentSocketOutputStream.getCache() == null) {
			super.write(b);
		} else {

			final Object tl = AgentShim.getAgentShimThreadLocal();
			// Returning here also skips the flag changes, so the outer agent call's flag is left
			// set.
			if (AgentShim.isThreadInAgentCode(tl)) {
				// have already called the agent, avoid recursion
				super.write(b);
				return;
			}

			// These defaults are what the finally block passes to the removal calls if the client
			// branch is skipped or preparation throws first.
			int addedToAppMap = 0;

			boolean addedConcurrentWriter = false;

			try {
				AgentShim.setThreadInAgentCode(tl);
				addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters("write(int )");
				if (agentSocketOutputStream.getCache().isClientConnection()) {
					agentSocketOutputStream.annotateBlameStack();
					addedToAppMap = agentSocketOutputStream.addToAppMap("write(int )");
					agentSocketOutputStream.suggestStackTraceRecording();
				}
			} catch (ThreadDeath td) {
				// ThreadDeath must pass the Throwable catch untouched so thread stops are not
				// absorbed.
				throw td;
			} catch (Throwable t) {
				try {
					AgentShim.handleError("Exception preparing write(int) in High Performance Output Stream ", t);
				} catch (ThreadDeath td) {
					throw td;
				} catch (Throwable ex) {
				}
			} finally {
				// Clearing the flag here means the socket write below runs with the flag off.
				AgentShim.clearThreadInAgentCode(tl);
			}

			try {
				super.write(b);
				// The flag is set only after super.write returns, so if the write throws, the
				// bandwidth step is skipped and the exception propagates after cleanup.
				AgentShim.setThreadInAgentCode(tl);
				agentSocketOutputStream.addToOutputBandwidth(1);
			}

			catch (ThreadDeath td) {
				throw td;
			} finally {
				agentSocketOutputStream.removeFromAppMap(addedToAppMap, "write(int )");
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

			int addedToAppMap = 0;

			boolean addedConcurrentWriter = false;

			try {
				AgentShim.setThreadInAgentCode(tl);
				addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters("write(byte )");
				if (agentSocketOutputStream.getCache().isClientConnection()) {
					agentSocketOutputStream.annotateBlameStack();
					addedToAppMap = agentSocketOutputStream.addToAppMap("write(byte )");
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
				// Null arrays leave bandwidth unchanged instead of failing on b.length.
				if (b != null) {
					agentSocketOutputStream.addToOutputBandwidth(b.length);
				}

			} catch (ThreadDeath td) {
				throw td;
			} finally {
				agentSocketOutputStream.removeFromAppMap(addedToAppMap, "write(byte )");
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

			int addedToAppMap = 0;

			boolean addedConcurrentWriter = false;

			try {
				AgentShim.setThreadInAgentCode(tl);
				addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters("write(byte, int, int)");
				if (agentSocketOutputStream.getCache().isClientConnection()) {
					agentSocketOutputStream.annotateBlameStack();
					addedToAppMap = agentSocketOutputStream.addToAppMap("write(byte, int, int)");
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
				agentSocketOutputStream.addToOutputBandwidth(len);
			} catch (ThreadDeath td) {
				throw td;
			} finally {
				agentSocketOutputStream.removeFromAppMap(addedToAppMap, "write(byte, int, int)");
				agentSocketOutputStream.removeFromConcurrentWriters(addedConcurrentWriter, "write(byte, int, int)");
				// The flag is cleared last, after the removal calls, so those calls run while
				// marked as agent code.
				AgentShim.clearThreadInAgentCode(tl);
			}

		}
	}

}

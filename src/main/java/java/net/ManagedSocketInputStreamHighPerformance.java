/*
 * Wraps a socket input stream so each read is reported to a monitoring agent through an
 * AgentSocketInputStream tracker, while the bytes still come from SocketInputStream. Both reads
 * follow the same sequence. They go straight to the superclass when the tracker has no cache or
 * this thread is already inside agent code. Otherwise they register as a concurrent reader and,
 * for client connections, annotate the blame stack and add an app-map entry. Then they read,
 * record bandwidth, and undo both registrations in a finally block. The AgentShim per-thread flag
 * is set only around the agent calls, not around the socket read itself.
 */
package java.net;

import com.dorratra.introscope.agent.AgentShim;

import java.io.IOException;

public final class ManagedSocketInputStreamHighPerformance extends SocketInputStream {

	private final AgentSocketInputStream managedSocketInputStream = new AgentSocketInputStream();

	ManagedSocketInputStreamHighPerformance(PlainSocketImpl impl) throws IOException {
		super(impl);
		// If the tracker's cache stays null after this, both reads skip the agent on every call.
		managedSocketInputStream.setCache(impl.socket);
	}


	@Override
	public int read() throws IOException {
		if (managedSocketInputStream.getCache() == null) {
			// reads the socket w/o calling the agent
			return super.read();
		} else {

			final Object tl = AgentShim.getAgentShimThreadLocal();
			if (AgentShim.isThreadInAgentCode(tl)) {
				// have already called the agent, avoid recursion
				return super.read();
			}

			// These defaults are what the finally-block removals receive when the client branch is
			// skipped or fails before assignment.
			int addedToAppMap = 0;
			boolean addedToConcurrentReaders = false;
			try {
				AgentShim.setThreadInAgentCode(tl);
				addedToConcurrentReaders = managedSocketInputStream.addToConcurrentReaders("read()");
				if (managedSocketInputStream.getCache().isClientConnection()) {
					managedSocketInputStream.annotateBlameStack();
					addedToAppMap = managedSocketInputStream.addToAppMap();
					managedSocketInputStream.suggestStackTraceRecording();
				}
			} catch (ThreadDeath td) {
				// ThreadDeath is rethrown ahead of the Throwable catch so a thread stop is never
				// swallowed by the error handler.
				throw td;
			} catch (Throwable t) {
				try {
					AgentShim.handleError("Exception in preparing read() from High Performance socket input stream", t);
				} catch (ThreadDeath td) {
					throw td;
				} catch (Throwable tt) {

				}
			} finally {
				// The flag is cleared before the real read, so the socket read runs with the flag
				// off.
				AgentShim.clearThreadInAgentCode(tl);
			}

			// As in the array read, a failure in the preparation step above is reported to the
			// agent and the read still proceeds.
			int byteRead;

			try {
				byteRead = super.read();
				// The flag is raised again only after the read returns, so the bandwidth update
				// counts as agent code. If the read throws, this step is skipped, but the finally
				// block still removes both registrations.
				AgentShim.setThreadInAgentCode(tl);
				managedSocketInputStream.addToInputBandwidth(1);
			} catch (ThreadDeath td) {
				throw td;
			} finally {
				managedSocketInputStream.removeFromAppMap(addedToAppMap, "read()");
				managedSocketInputStream.removeFromConcurrentReaders(addedToConcurrentReaders, "read()");
				AgentShim.clearThreadInAgentCode(tl);
			}

			return byteRead;
		}
	}


	@Override
	public int read(byte[] b, int off, int length) throws IOException {
		if (managedSocketInputStream.getCache() == null) {
			// reads the socket w/o calling the agent
			return super.read(b, off, length);
		} else {
			final Object tl = AgentShim.getAgentShimThreadLocal();
			if (AgentShim.isThreadInAgentCode(tl)) {
				// have already called the agent, avoid recursion
				return super.read(b, off, length);
			}

			int addedToAppMap = 0;
			boolean addedToConcurrentReaders = false;
			try {
				AgentShim.setThreadInAgentCode(tl);
				addedToConcurrentReaders = managedSocketInputStream.addToConcurrentReaders("read(byte[],int,int)");
				if (managedSocketInputStream.getCache().isClientConnection()) {
					managedSocketInputStream.annotateBlameStack();
					addedToAppMap = managedSocketInputStream.addToAppMap();

					managedSocketInputStream.suggestStackTraceRecording();
				}
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t) {
				try {
					AgentShim.handleError("Exception in preparing read(byte[],int,int) from High Performance socket input stream", t);
				} catch (ThreadDeath td) {
					throw td;
				} catch (Throwable tt) {

				}
			} finally {
				AgentShim.clearThreadInAgentCode(tl);
			}

			int numberOfBytesRead;

			try {
				numberOfBytesRead = super.read(b, off, length);
				AgentShim.setThreadInAgentCode(tl);
				managedSocketInputStream.addToInputBandwidth(numberOfBytesRead);
			} catch (ThreadDeath td) {
				throw td;
			} finally {
				managedSocketInputStream.removeFromAppMap(addedToAppMap, "read(byte[],int,int)");
				managedSocketInputStream.removeFromConcurrentReaders(addedToConcurrentReaders, "read(byte[],int,int)");
				AgentShim.clearThreadInAgentCode(tl);
			}

			return numberOfBytesRead;
		}
	}

}

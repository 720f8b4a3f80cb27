/*
 * Wraps a socket input stream so reads are reported to a monitoring agent through an
 * AgentSocketInputStream tracker, passing this stream itself to the blame-stack annotation. Each
 * read bypasses the agent when the tracker has no cache or the thread already holds the AgentShim
 * agent-code flag. Otherwise it registers as a concurrent reader, annotates client connections,
 * performs the superclass read, records the returned count as input bandwidth and unregisters in a
 * finally block. Only one registration is tracked per call: the concurrent-reader flag.
 */
package java.net;

import com.dorratra.introscope.agent.AgentShim;

import java.io.IOException;

public class ManagedSocketInputStreamHighPerformanceNew extends SocketInputStream {

	private final AgentSocketInputStream managedSocketInputStream = new AgentSocketInputStream();

	ManagedSocketInputStreamHighPerformanceNew(PlainSocketImpl impl) throws IOException {
		super(impl);
		// A null cache from this setup makes every read a plain superclass read.
		managedSocketInputStream.setCache(impl.socket);
	}


	@Override
	public int read() throws IOException {
		if (managedSocketInputStream.getCache() == null) {
			// reads the socket w/o calling the agent
			return super.read();
		} else {

			final Object tl = AgentShim.getAgentShimThreadLocal();
			// Because of this flag test, socket reads that agent code performs on this thread take
			// the plain path instead of re-entering instrumentation.
			if (AgentShim.isThreadInAgentCode(tl)) {
				// have already called the agent, avoid recursion
				return super.read();
			}

			boolean addedToConcurrentReaders = false;
			try {
				AgentShim.setThreadInAgentCode(tl);
				addedToConcurrentReaders = managedSocketInputStream.addToConcurrentReaders("read()");
				if (managedSocketInputStream.getCache().isClientConnection()) {
					managedSocketInputStream.annotateBlameStack(this);
					managedSocketInputStream.suggestStackTraceRecording();
				}
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t) {
				// Preparation errors go to the agent, and an error while reporting is dropped, so
				// the read below always runs unless ThreadDeath escapes.
				try {
					AgentShim.handleError("Exception in preparing read() from High Performance socket input stream", t);
				} catch (ThreadDeath td) {
					throw td;
				} catch (Throwable tt) {

				}
			} finally {
				AgentShim.clearThreadInAgentCode(tl);
			}

			int byteRead;

			try {
				byteRead = super.read();
				AgentShim.setThreadInAgentCode(tl);
				managedSocketInputStream.addToInputBandwidth(1);
			} catch (ThreadDeath td) {
				throw td;
			} finally {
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

			boolean addedToConcurrentReaders = false;
			try {
				AgentShim.setThreadInAgentCode(tl);
				addedToConcurrentReaders = managedSocketInputStream.addToConcurrentReaders("read(byte[],int,int)");
				if (managedSocketInputStream.getCache().isClientConnection()) {
					managedSocketInputStream.annotateBlameStack(this);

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
				// Runs whether the read returns or throws, handing back the flag from
				// addToConcurrentReaders so the removal matches the earlier add.
				managedSocketInputStream.removeFromConcurrentReaders(addedToConcurrentReaders, "read(byte[],int,int)");
				AgentShim.clearThreadInAgentCode(tl);
			}

			return numberOfBytesRead;
		}
	}

}

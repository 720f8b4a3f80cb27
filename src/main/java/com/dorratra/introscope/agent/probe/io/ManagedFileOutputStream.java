/*
 * Wraps FileOutputStream so that bytes written to a file feed a shared "File System:File Output
 * Rate (Bytes Per Second)" rate accumulator, tagged with a blame stack snapshot unless an agent
 * configuration property turns snapshots off. Each constructor opens the stream and runs
 * com_dorratra_initialize, which builds a per-stream thread-local reentry flag and, once for all
 * instances, caches the agent, creates the accumulator and reads that property. Each write
 * override decides under the agent-code thread flag whether to meter, performs the real write with
 * the flag cleared, then sets it again to record the byte count and release the reentry flag.
 * Three static methods separately set, clear and query a per-thread flag.
 */
package com.dorratra.introscope.agent.probe.io;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.wilyassert.Assertion;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

public class ManagedFileOutputStream extends FileOutputStream
{
	/**
	 * Guards the one-time setup of sAgent, sFileOutputRate and sHasNewConfiguration across
	 * threads.
	 */
	private static final Object sLock = new Object();
	/**
	 * Null until an agent is found; while it is null no write is metered, and each newly
	 * constructed stream tries the setup again.
	 */
	private static volatile IIntegerRateDataAccumulator sFileOutputRate = null;

	/**
	 * Agent cached by the first successful setup and used for the shut-off check without going
	 * back through AgentShim.
	 */
	private static volatile IAgent sAgent;
	/**
	 * When true, com_dorratra_getBlameStackSnapshot skips the component tracer and records each
	 * write against the empty snapshot; it is only set when the agent is an ACommonAgent.
	 */
	private static volatile boolean sHasNewConfiguration;


	/**
	 * Per-stream, per-thread reentry flag, holding Boolean.TRUE while a metered write is in
	 * progress, so that nested writes on the same stream and thread are counted once.
	 */
	private ThreadLocal fIsWriting;
	
	/**
	 * Static, so there is one value per thread shared by all streams, unlike the per-stream
	 * fIsWriting; it holds Boolean.TRUE, Boolean.FALSE or null.
	 */
	private static final ThreadLocal fIsInWilyCall = new ThreadLocal();

	public ManagedFileOutputStream(FileDescriptor fd)
 	{
		super(fd);
		// Setup errors are swallowed so that the constructor does not fail after the file is open;
		// ThreadDeath is still rethrown.
		try
		{
			com_dorratra_initialize();
		}
		catch ( ThreadDeath td )
		{
			throw td;
		}
		catch ( Throwable e )
		{
		}
	}

	public ManagedFileOutputStream(String file) throws IOException
	{
		super(file);

		try
		{
			com_dorratra_initialize();
		}
		catch ( ThreadDeath td )
		{
			throw td;
		}
		catch ( Throwable e )
		{
		}
	}

	public ManagedFileOutputStream(File file) throws IOException
	{
		super(file);

		try
		{
			com_dorratra_initialize();
		}
		catch ( ThreadDeath td )
		{
			throw td;
		}
		catch ( Throwable e )
		{
		}
	}

	public ManagedFileOutputStream(String file, boolean append) throws IOException
	{
		super(file, append);

		try
		{
			com_dorratra_initialize();
		}
		catch ( ThreadDeath td )
		{
			throw td;
		}
		catch ( Throwable e )
		{
		}
	}


	public ManagedFileOutputStream(File file, boolean append) throws IOException
	{
		super(file, append);

		try
		{
			com_dorratra_initialize();
		}
		catch ( ThreadDeath td )
		{
			throw td;
		}
		catch ( Throwable e )
		{
		}
	}


	private void com_dorratra_initialize()
	{
		Object tl = AgentShim.getAgentShimThreadLocal();
		// Streams constructed from agent code skip setup, which leaves fIsWriting unset.
		if ( AgentShim.isThreadInAgentCode(tl) )
		{
			return;
		}

		try
		{
			// Marks the thread as agent code so that the agent's own I/O during setup is not
			// metered; the finally block clears the mark on every path.
			AgentShim.setThreadInAgentCode(tl);

			fIsWriting = new ThreadLocal();

			if ( sFileOutputRate == null )
			{
				synchronized ( sLock )
				{
					// Second check under the lock; if getAgent returns null, sFileOutputRate stays
					// null and the next construction tries again.
					if ( sFileOutputRate == null )
					{
						sAgent = AgentShim.getAgent();
						if ( sAgent != null )
						{
							sFileOutputRate = createAccumulator(sAgent);
							if ( sAgent instanceof ACommonAgent )
							{
								// The cast expects a Boolean property value; any Throwable here is
								// reported by the catch below, and sFileOutputRate has already
								// been assigned, so metering still works.
								sHasNewConfiguration = ((Boolean)(((ACommonAgent)sAgent).fAgentBlameConfigurationOldProperty.getValue())).booleanValue();
							}
						}
					}
				}
			}
		}
		catch ( ThreadDeath td )
		{
			throw td;
		}
		catch ( Throwable t )
		{
			try
			{
				AgentShim.handleError("Exception initializing ManagedFileOutputStream",t);
			}
			catch ( ThreadDeath td )
			{
				throw td;
			}
			catch ( Throwable t2 )
			{
			}
		}
		finally
		{
			AgentShim.clearThreadInAgentCode(tl);
		}
	}

	/**
	 * Reads the factory from sAgent, which the caller has just set to the same agent that is
	 * passed in.
	 */
	private static IIntegerRateDataAccumulator createAccumulator(IAgent agent)
	{
		DataAccumulatorFactory factory = sAgent.IAgent_getDataAccumulatorFactory();
		return factory.safeGetIntegerRateDataAccumulator(
			"File System:File Output Rate (Bytes Per Second)");
	}

	public void write(int b) throws IOException
	{
		// don't attempt any metering if already in agent code
		Object tl = AgentShim.getAgentShimThreadLocal();
		// Writes from agent code bypass metering so that the agent's own file output never feeds
		// its own metric.
		if ( AgentShim.isThreadInAgentCode(tl) )
		{
			super.write(b);
			return;
		}

		boolean shouldMeter = false;
		try
		{
			AgentShim.setThreadInAgentCode(tl);
			// Decided as agent code; if the check throws, shouldMeter stays false and the write
			// proceeds unmetered.
			shouldMeter = com_dorratra_shouldMeterThisCall();
		}
		catch ( ThreadDeath td )
		{
			throw td;
		}
		catch ( Throwable t )
		{
			try
			{
				AgentShim.handleError("Exception recording write(int) to file output stream",t);
			}
			catch ( ThreadDeath td )
			{
				throw td;
			}
			catch ( Throwable t2 )
			{
			}
		}
		finally
		{
			AgentShim.clearThreadInAgentCode(tl);
		}

		// The write runs with the agent-code flag cleared; if it throws, nothing is recorded, and
		// the finally block still releases fIsWriting and clears the flag.
		try
		{
			super.write(b);

			AgentShim.setThreadInAgentCode(tl);

			try
			{
				// A single-byte write counts as one incident.
				if ( shouldMeter )
				{
					sFileOutputRate.IIntegerRateDataAccumulator_addSingleIncident(com_dorratra_getBlameStackSnapshot());
				}
			}
			catch ( ThreadDeath td )
			{
				throw td;
			}
			catch ( Throwable t )
			{
				try
				{
					AgentShim.handleError("Exception recording write(int) to file output stream",t);
				}
				catch ( ThreadDeath td )
				{
					throw td;
				}
				catch ( Throwable t2 )
				{
				}
			}
		}
		finally
		{
			// Releasing in finally keeps an IOException from leaving fIsWriting TRUE, which would
			// stop metering of later writes on this stream and thread.
			try
			{
				if ( shouldMeter )
				{
					com_dorratra_doneMeteringThisCall();
				}
			}
			catch ( ThreadDeath td )
			{
				throw td;
			}
			catch ( Throwable t )
			{
				try
				{
					AgentShim.handleError("Exception recording write(int) to file output stream",t);
				}
				catch ( ThreadDeath td )
				{
					throw td;
				}
				catch ( Throwable t2 )
				{
				}
			}

			// Cleared last so that the release and any error reporting above also run as agent
			// code.
			AgentShim.clearThreadInAgentCode(tl);
		}
	}

	public void write(byte[] b) throws IOException
	{
		// don't attempt any metering if already in agent code
		Object tl = AgentShim.getAgentShimThreadLocal();
		if ( AgentShim.isThreadInAgentCode(tl) )
		{
			super.write(b);
			return;
		}

		boolean shouldMeter = false;
		try
		{
			AgentShim.setThreadInAgentCode(tl);
			shouldMeter = com_dorratra_shouldMeterThisCall();
		}
		catch ( ThreadDeath td )
		{
			throw td;
		}
		catch ( Throwable t )
		{
			try
			{
				AgentShim.handleError("Exception recording write(byte[]) to file output stream",t);
			}
			catch ( ThreadDeath td )
			{
				throw td;
			}
			catch ( Throwable t2 )
			{
			}
		}
		finally
		{
			AgentShim.clearThreadInAgentCode(tl);
		}

		try
		{
			super.write(b);

			AgentShim.setThreadInAgentCode(tl);

			try
			{
				// write(byte[]) returns no count, so the full array length is recorded: writing a
				// 100-byte array adds 100.
				if ( shouldMeter )
				{
					sFileOutputRate.IIntegerRateDataAccumulator_addBatchIncidents(b.length,com_dorratra_getBlameStackSnapshot());
				}
			}
			catch ( ThreadDeath td )
			{
				throw td;
			}
			catch ( Throwable t )
			{
				try
				{
					AgentShim.handleError("Exception recording write(byte[]) to file output stream",t);
				}
				catch ( ThreadDeath td )
				{
					throw td;
				}
				catch ( Throwable t2 )
				{
				}
			}
		}
		finally
		{
			try
			{
				if ( shouldMeter )
				{
					com_dorratra_doneMeteringThisCall();
				}
			}
			catch ( ThreadDeath td )
			{
				throw td;
			}
			catch ( Throwable t )
			{
				try
				{
					AgentShim.handleError("Exception recording write(byte[]) to file output stream",t);
				}
				catch ( ThreadDeath td )
				{
					throw td;
				}
				catch ( Throwable t2 )
				{
				}
			}

			AgentShim.clearThreadInAgentCode(tl);
		}
	}


	public void write(byte[] b, int offset, int len) throws IOException
	{
		// don't attempt any metering if already in agent code
		Object tl = AgentShim.getAgentShimThreadLocal();
		if ( AgentShim.isThreadInAgentCode(tl) )
		{
			super.write(b,offset,len);
			return;
		}

		boolean shouldMeter = false;
		try
		{
			AgentShim.setThreadInAgentCode(tl);
			shouldMeter = com_dorratra_shouldMeterThisCall();
		}
		catch ( ThreadDeath td )
		{
			throw td;
		}
		catch ( Throwable t )
		{
			try
			{
				AgentShim.handleError("Exception recording write(byte[],int,int) to file output stream",t);
			}
			catch ( ThreadDeath td )
			{
				throw td;
			}
			catch ( Throwable t2 )
			{
			}
		}
		finally
		{
			AgentShim.clearThreadInAgentCode(tl);
		}

		try
		{
			super.write(b,offset,len);

			AgentShim.setThreadInAgentCode(tl);

			try
			{
				// len is recorded rather than b.length: write(b, 10, 20) on a 100-byte array adds
				// 20.
				if ( shouldMeter )
				{
					sFileOutputRate.IIntegerRateDataAccumulator_addBatchIncidents(len,com_dorratra_getBlameStackSnapshot());
				}
			}
			catch ( ThreadDeath td )
			{
				throw td;
			}
			catch ( Throwable t )
			{
				try
				{
					AgentShim.handleError("Exception recording write(byte[],int,int) to file output stream",t);
				}
				catch ( ThreadDeath td )
				{
					throw td;
				}
				catch ( Throwable t2 )
				{
				}
			}
		}
		finally
		{
			try
			{
				if ( shouldMeter )
				{
					com_dorratra_doneMeteringThisCall();
				}
			}
			catch ( ThreadDeath td )
			{
				throw td;
			}
			catch ( Throwable t )
			{
				try
				{
					AgentShim.handleError("Exception recording write(byte[],int,int) to file output stream",t);
				}
				catch ( ThreadDeath td )
				{
					throw td;
				}
				catch ( Throwable t2 )
				{
				}
			}

			AgentShim.clearThreadInAgentCode(tl);
		}
	}

	private final BlameStackSnapshot com_dorratra_getBlameStackSnapshot()
	{
		// Checked before any agent lookup, so with the property on no tracer call is made for each
		// write.
		if(sHasNewConfiguration)
		{
			return BlameStackSnapshot.kEmptyBlameStackSnapshot;
		}
		try
		{
			ComponentTracer componentTracer = AgentShim.getAgent().IAgent_getComponentTracer();
			if ( componentTracer != null )
			{
				return componentTracer.getSnapshot(ComponentTracer.kNoComponent);
			}
		}
		catch ( AgentNotAvailableException anae )
		{
			AgentShim.handleError("Unable to access component tracer",anae);
		}
		return BlameStackSnapshot.kEmptyBlameStackSnapshot;
	}

	/**
	 * Same rules as the input stream, except that the shut-off check goes through the cached
	 * sAgent; the TRUE flag set here must be reset by com_dorratra_doneMeteringThisCall.
	 */
	private final boolean com_dorratra_shouldMeterThisCall()
	{
		// While the accumulator is missing, this returns false without touching fIsWriting.
		boolean shouldMeter = (sFileOutputRate != null);

		if ( shouldMeter )
		{
			shouldMeter = (fIsWriting.get() != Boolean.TRUE);

			if ( shouldMeter )
			{
				AgentMetric metric = sFileOutputRate.IDataAccumulator_getMetric();

				// sAgent is non-null here because sFileOutputRate is only assigned after sAgent
				// was checked non-null, and the setup block is not entered again once the
				// accumulator exists.
				shouldMeter = (!(sAgent.IAgent_isMetricShutOff(metric)));

				// only set writing if get past agent check
				if ( shouldMeter )
				{
					fIsWriting.set(Boolean.TRUE);
				}
			}
		}

		return shouldMeter;
	}

	private final void com_dorratra_doneMeteringThisCall()
	{
		// Reached only when com_dorratra_shouldMeterThisCall returned true on this thread, so the
		// flag must still be TRUE; setting FALSE re-enables metering for the next write.
		Assertion.wilyAssert(fIsWriting.get() == Boolean.TRUE);
		fIsWriting.set(Boolean.FALSE);
	}

	/**
	 * Enable tracking that a file output stream is being called from within a wily call.
	 */
	public static void setInWilyCallInThread()
	{
		fIsInWilyCall.set(Boolean.TRUE);
	}

	/**
	 * Disable tracking that a file output stream is being called from within a wily call.
	 */
	public static void unsetInWilyCallInThread()
	{
		fIsInWilyCall.set(Boolean.FALSE);
	}

	/**
	 * Checks if file output stream is being called within a wily call in current thread.
	 * 
	 * @return true if in wily call, false otherwise
	 */
	public static boolean isInWilyCallInThread()
	{
		Object o = fIsInWilyCall.get();
		// Identity comparison is enough because the setters store only the Boolean constants; on a
		// thread where neither setter ran, get returns null and the result is false.
		if ( Boolean.TRUE == o )
		{
			return true;
		}
		return false;
	}
}

/*
 * Wraps FileInputStream so that bytes read from a file feed a shared "File System:File Input Rate
 * (Bytes Per Second)" rate accumulator, tagged with a blame stack snapshot. Each constructor opens
 * the stream and then runs com_dorratra_initialize, which builds a per-stream thread-local reentry
 * flag and lazily creates the one accumulator shared by all instances. Each read override has
 * three phases: it decides under the agent-code thread flag whether to meter, performs the real
 * read with that flag cleared, then sets the flag again to record the count and release the
 * reentry flag. Any Throwable from agent work other than ThreadDeath goes to AgentShim.handleError
 * or is dropped, so metering problems do not change what the caller reads.
 */
package com.dorratra.introscope.agent.probe.io;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.wilyassert.Assertion;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ManagedFileInputStream extends FileInputStream
{
	/**
	 * Guards one-time creation of sFileInputRate across threads; because the field is volatile,
	 * the unlocked null check in com_dorratra_initialize sees either null or an assigned
	 * accumulator.
	 */
	private static final Object sLock = new Object();
	/**
	 * Shared by every instance and null until initialization assigns it; while it is null
	 * com_dorratra_shouldMeterThisCall returns false, so reads pass through unmetered.
	 */
	private static volatile IIntegerRateDataAccumulator sFileInputRate = null;

	/**
	 * Per-stream, per-thread flag that holds Boolean.TRUE while a metered read is in progress; if
	 * one read override reaches another on the same stream and thread, the inner call sees TRUE
	 * and skips metering, so the bytes are counted once.
	 */
	private ThreadLocal fIsReading;

	public ManagedFileInputStream(FileDescriptor fd)
 	{
		super(fd);

		// Initialization errors are swallowed so that the constructor does not fail after the file
		// is already open; ThreadDeath is rethrown so that stopping the thread still works.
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

	public ManagedFileInputStream(String file) throws FileNotFoundException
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

	public ManagedFileInputStream(File file) throws FileNotFoundException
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

	private final void com_dorratra_initialize()
	{
		// set thread in agent code before we begin
		Object tl = AgentShim.getAgentShimThreadLocal();
		// Returning here leaves fIsReading unset when the stream is constructed from agent code
		// itself.
		if ( AgentShim.isThreadInAgentCode(tl) )
		{
			return;
		}

		try
		{
			// The flag is set so that I/O the agent does while creating the accumulator is not
			// metered; the finally block clears it on every path out.
			AgentShim.setThreadInAgentCode(tl);

			fIsReading = new ThreadLocal();

			// Double-checked creation: the unlocked test keeps later constructions from taking the
			// lock, and the second test inside the lock stops two threads that both saw null from
			// creating two accumulators.
			if ( sFileInputRate == null )
			{
				synchronized ( sLock )
				{
					if ( sFileInputRate == null )
					{
						sFileInputRate = createAccumulator();

						// make sure this actually works once before using
						sFileInputRate.IDataAccumulator_getMetric();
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
				AgentShim.handleError("Exception initializing ManagedFileInputStream",t);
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
	 * Looks the accumulator up by metric name through the agent's factory; an
	 * AgentNotAvailableException raised here reaches the initializer's catch and is reported
	 * there.
	 */
	private static IIntegerRateDataAccumulator createAccumulator() throws AgentNotAvailableException
	{
		DataAccumulatorFactory factory = AgentShim.getAgent().IAgent_getDataAccumulatorFactory();
		IIntegerRateDataAccumulator result = factory.safeGetIntegerRateDataAccumulator(
			"File System:File Input Rate (Bytes Per Second)" );
		return result;
	}

	public int read() throws IOException
	{
		// don't attempt any metering if already in agent code
		Object tl = AgentShim.getAgentShimThreadLocal();
		// Reads made from agent code skip all metering, so the agent's own file access never feeds
		// its own metric.
		if ( AgentShim.isThreadInAgentCode(tl) )
		{
			return super.read();
		}

		boolean shouldMeter = false;
		try
		{
			// The decision runs as agent code so that any work done by the shut-off check is not
			// metered; if it throws, shouldMeter stays false and the read still happens,
			// unmetered.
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
				AgentShim.handleError("Exception recording read() from file input stream",t);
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

		// The real read runs with the agent-code flag cleared; an IOException from it reaches the
		// caller unchanged, recording is skipped, and the finally block below still releases
		// fIsReading.
		try
		{
			/* Call java.io stream. */
			int byteRead = super.read();

			/* Done with reading.  Mark thread as in agent code while recording. */
			AgentShim.setThreadInAgentCode(tl);

			try
			{
				// A call to read() is counted as one incident in the rate.
				if ( shouldMeter )
				{
					/* Add result of read to rate metric. */
					sFileInputRate.IIntegerRateDataAccumulator_addSingleIncident(com_dorratra_getBlameStackSnapshot());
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
					AgentShim.handleError("Exception recording read() from file input stream",t);
				}
				catch ( ThreadDeath td )
				{
					throw td;
				}
				catch ( Throwable t2 )
				{
				}
			}

			/* Return result of read. */
			return byteRead;
		}
		finally
		{
			// Releasing fIsReading in finally ensures that a failed read cannot leave the flag
			// TRUE and silence metering of later reads by this thread on this stream.
			try
			{
				if ( shouldMeter )
					com_dorratra_doneMeteringThisCall();
			}
			catch ( ThreadDeath td )
			{
				throw td;
			}
			catch ( Throwable t )
			{
				try
				{
					AgentShim.handleError("Exception recording read() from file input stream",t);
				}
				catch ( ThreadDeath td )
				{
					throw td;
				}
				catch ( Throwable t2 )
				{
				}
			}

			// Cleared last so that releasing fIsReading, and any error it reports, also runs as
			// agent code.
			AgentShim.clearThreadInAgentCode(tl);
		}
	}

	public int read ( byte[] b ) throws IOException
	{
		// don't attempt any metering if already in agent code
		Object tl = AgentShim.getAgentShimThreadLocal();
		if ( AgentShim.isThreadInAgentCode(tl) )
		{
			return super.read(b);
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
				AgentShim.handleError("Exception recording read(byte[]) from file input stream",t);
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
			/* Call java.io stream. */
			int bytesRead = super.read(b);

			/* Done with reading.  Mark thread as in agent code while recording. */
			AgentShim.setThreadInAgentCode(tl);

			// The value returned by super.read(b) is added as a batch: a read that fills 512 bytes
			// of a 4096-byte array adds 512, not the array length.
			try
			{
				/* Add result of read to rate metric. */
				if ( shouldMeter )
					sFileInputRate.IIntegerRateDataAccumulator_addBatchIncidents(bytesRead,
						com_dorratra_getBlameStackSnapshot());
			}
			catch ( ThreadDeath td )
			{
				throw td;
			}
			catch ( Throwable t )
			{
				try
				{
					AgentShim.handleError("Exception recording read(byte[]) from file input stream",t);
				}
				catch ( ThreadDeath td )
				{
					throw td;
				}
				catch ( Throwable t2 )
				{
				}
			}

			/* Return result of read. */
			return bytesRead;
		}
		finally
		{
			try
			{
				if ( shouldMeter )
					com_dorratra_doneMeteringThisCall();
			}
			catch ( ThreadDeath td )
			{
				throw td;
			}
			catch ( Throwable t )
			{
				try
				{
					AgentShim.handleError("Exception recording read(byte[]) from file input stream",t);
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

	/**
	 * Same three phases as read(byte[]); the count added is what the read returns, not len.
	 */
	public int read ( byte[] b, int offset, int len ) throws IOException
	{
		// don't attempt any metering if already in agent code
		Object tl = AgentShim.getAgentShimThreadLocal();
		if ( AgentShim.isThreadInAgentCode(tl) )
		{
			return super.read(b,offset,len);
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
				AgentShim.handleError("Exception recording read(byte[],int,int) from file input stream",t);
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
			/* Call java.io stream. */
			int bytesRead = super.read(b,offset,len);

			/* Done with reading.  Mark thread as in agent code while recording. */
			AgentShim.setThreadInAgentCode(tl);

			try
			{
				/* Add result of read to rate metric. */
				if ( shouldMeter )
					sFileInputRate.IIntegerRateDataAccumulator_addBatchIncidents(bytesRead,
						com_dorratra_getBlameStackSnapshot());
			}
			catch ( ThreadDeath td )
			{
				throw td;
			}
			catch ( Throwable t )
			{
				try
				{
					AgentShim.handleError("Exception recording read(byte[],int,int) from file input stream",t);
				}
				catch ( ThreadDeath td )
				{
					throw td;
				}
				catch ( Throwable t2 )
				{
				}
			}

			/* Return result of read. */
			return bytesRead;
		}
		finally
		{
			try
			{
				if ( shouldMeter )
					com_dorratra_doneMeteringThisCall();
			}
			catch ( ThreadDeath td )
			{
				throw td;
			}
			catch ( Throwable t )
			{
				try
				{
					AgentShim.handleError("Exception recording read(byte[],int,int) from file input stream",t);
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

	/**
	 * Attributes the bytes to the current blame stack with no extra component; when there is no
	 * component tracer or the agent is unavailable, the empty snapshot is returned, so recording
	 * still goes ahead.
	 */
	private final BlameStackSnapshot com_dorratra_getBlameStackSnapshot()
	{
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
	 * Meters only when the accumulator exists, this stream is not already metering on this thread,
	 * and the metric is not shut off; the TRUE flag set here must be cleared by
	 * com_dorratra_doneMeteringThisCall.
	 */
	private final boolean com_dorratra_shouldMeterThisCall()
	{
		boolean shouldMeter = (sFileInputRate != null);

		if ( shouldMeter )
		{
			// Identity comparison with Boolean.TRUE works because only the Boolean constants are
			// stored; a ThreadLocal never set on this thread returns null, which counts as not
			// reading.
			shouldMeter = (fIsReading.get() != Boolean.TRUE);

			if ( shouldMeter )
			{
				AgentMetric metric = sFileInputRate.IDataAccumulator_getMetric();

				shouldMeter = (!AgentShim.getAgentShim().IAgentShim_isMetricShutOff(metric));

				// only set reading if get past agent check
				if ( shouldMeter )
				{
					fIsReading.set(Boolean.TRUE);
				}
			}
		}

		return shouldMeter;
	}

	private final void com_dorratra_doneMeteringThisCall()
	{
		// Reached only after com_dorratra_shouldMeterThisCall returned true on this thread, so the
		// flag must still be TRUE; setting FALSE lets the next read on this thread be metered
		// again.
		Assertion.wilyAssert(fIsReading.get() == Boolean.TRUE);
		fIsReading.set(Boolean.FALSE);
	}
}

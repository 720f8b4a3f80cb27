package com.dorratra.introscope.agent.exception;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.ReentrancyHandler;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IStringEveryEventDataAccumulator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.wilyassert.Assertion;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The ExceptionProcessor collects the stack traces of thrown and caught
 * exceptions into string accumulators with fixed metric names.
 */
public final class ExceptionProcessor
{
	/**
	 * Passed as throwOrCatch; true picks the thrown-exception accumulator and false the caught
	 * one.
	 */
	public static final boolean kExceptionThrow = true;
	public static final boolean kExceptionCatch = false;

	private static final ExceptionProcessor sExceptionProcessor = new ExceptionProcessor();

	/**
	 * One buffer shared by every thread; getStackTrace locks it so that traces from different
	 * threads are never interleaved.
	 */
	private static final StackTracePrintStream sStackTracePrintStream = new StackTracePrintStream(new ByteArrayOutputStream(), 1024);

	/**
	 * Collect the information about a thrown exception.
	 *
	 * @param  exception  the thrown exception to be collected.
	 */
	public static void traceThrownException(Throwable exception, String className, String methodName)
	{
		try
		{
			// Tracing runs inside instrumented application code, so every failure except
			// ThreadDeath is swallowed here and never reaches the traced method.
			sExceptionProcessor.reentrancyManagingTraceException(exception, className, methodName, kExceptionThrow);
		}
		catch (ThreadDeath td)
		{
			// ThreadDeath is rethrown so that Thread.stop still ends the thread.
			throw td;
		}
		catch (Throwable t)
		{
			try
			{
				// Even the error report is guarded, since a failure while reporting must not
				// escape into application code either.
				AgentShim.handleError("A problem occurred while tracing a thrown exception", t);
			}
			catch (ThreadDeath td)
			{
				throw td;
			}
			catch (Throwable expectedThrown)
			{
				// Forget it.  This is safe to ignore.
			}
		}
	}

	/**
	 * Collect the information about a caught exception.
	 *
	 * @param  exception  the caught exception to be collected.
	 */
	public static void traceCaughtException(Throwable exception, String className, String methodName)
	{
		try
		{
			sExceptionProcessor.reentrancyManagingTraceException(exception, className, methodName, kExceptionCatch);
		}
		catch (ThreadDeath td)
		{
			throw td;
		}
		catch (Throwable t)
		{
			try
			{
				// Same handling as traceThrownException, applied to caught exceptions.
				AgentShim.handleError("A problem occurred while tracing a thrown exception", t);
			}
			catch (ThreadDeath td)
			{
				throw td;
			}
			catch (Throwable expectedThrown)
			{
				// Forget it.  This is safe to ignore.
			}
		}
	}

	/**
	 * Get the metric used for recording thrown exception information.
	 *
	 * @return the metric representing thrown exceptions.
	 */
	static AgentMetric debug_getThrowMetric()
	{
		Assertion.wilyAssert(false);
		final IStringEveryEventDataAccumulator accumulator = sExceptionProcessor.getAccumulator(kExceptionThrow);
		Assertion.wilyAssert(false);
		return accumulator.IDataAccumulator_getMetric();
	}

	/**
	 * Get the metric used for recording caught exception information.
	 *
	 * @return the metric representing caught exceptions.
	 */
	static AgentMetric debug_getCatchMetric()
	{
		Assertion.wilyAssert(false);
		final IStringEveryEventDataAccumulator accumulator = sExceptionProcessor.getAccumulator(kExceptionCatch);
		Assertion.wilyAssert(false);
		return accumulator.IDataAccumulator_getMetric();
	}


	/**
	 * A table of thrown objects that have been handled.
	 */
	private final Map fExceptionLoggedTable;

	/**
	 * This guards against reentrancy while tracing exceptions.
	 */
	private final ReentrancyHandler fExceptionReentrancyHandler = new ReentrancyHandler();

	/**
	 * The associated string everyevent accumulator used to collect string-specific events.
	 */
	private IStringEveryEventDataAccumulator fCatchCollector;

	/**
	 * The associated string everyevent accumulator used to collect string-specific events.
	 */
	private IStringEveryEventDataAccumulator fThrowCollector;

	/**
	 * Construct a new exception processor.
	 */
	private ExceptionProcessor()
	{
		// Weak keys let exceptions that are already marked as logged still be garbage collected;
		// the map is synchronized because many threads trace at once.
		fExceptionLoggedTable = Collections.synchronizedMap(new WeakHashMap());
	}

	/**
	 * Create the throw data collector.
	 */
	private synchronized void createThrowCollector()
	{
		// The check is repeated under the lock, so concurrent callers create at most one
		// accumulator; a removed accumulator is replaced as well.
		if ((fThrowCollector == null) || fThrowCollector.isRemoved())
		{
			try {
				DataAccumulatorFactory factory = AgentShim.getAgent().IAgent_getDataAccumulatorFactory();
				// If creation fails, the field keeps its old value, which may be null or removed;
				// callers must cope with either.
				fThrowCollector = factory.safeGetThrownExceptionDataAccumulator("Exceptions:Thrown Exceptions Log");
			}
			catch (ThreadDeath td) {
				throw td;
			}
			catch (Throwable t)
			{
				try
				{
					AgentShim.handleError("A problem occurred while creating the accumulator for thrown exceptions", t);
				}
				catch (ThreadDeath td)
				{
					throw td;
				}
				catch (Throwable expectedThrown)
				{
					// Forget it.  This is safe to ignore.
				}
			}
		}
	}

	/**
	 * Create the catch data collector.
	 */
	private synchronized void createCatchCollector()
	{
		if ((fCatchCollector == null) || fCatchCollector.isRemoved())
		{
			try {
				DataAccumulatorFactory factory = AgentShim.getAgent().IAgent_getDataAccumulatorFactory();
				fCatchCollector = factory.safeGetCaughtExceptionDataAccumulator("Exceptions:Caught Exceptions Log");
			}
			catch (ThreadDeath td) {
				throw td;
			}
			catch (Throwable t)
			{
				try
				{
					AgentShim.handleError("A problem occurred while creating the accumulator for caught exceptions", t);
				}
				catch (ThreadDeath td)
				{
					throw td;
				}
				catch (Throwable expectedThrown)
				{
					// Forget it.  This is safe to ignore.
				}
			}
		}
	}

	/**
	 * Obtain the throw collector for the exception.
	 *
	 * @return the throw collector.
	 */
	private IStringEveryEventDataAccumulator getThrowCollector()
	{
		// Unsynchronized fast path; only a missing or removed collector takes the lock.
		if ((fThrowCollector == null) || fThrowCollector.isRemoved())
			createThrowCollector();
		return fThrowCollector;
	}

	/**
	 * Obtain the catch collector for the exception.
	 *
	 * @return the catch collector.
	 */
	private IStringEveryEventDataAccumulator getCatchCollector()
	{
		if ((fCatchCollector == null) || fCatchCollector.isRemoved())
			createCatchCollector();
		return fCatchCollector;
	}

	/**
	 * Get the accumulator (throw or catch) from this exception processor.
	 *
	 * @param throwOrCatch true to indicate that a throw accumulator should be returned,
	 * false if a catch accumulator is needed.
	 *
	 * @return a throw accumulator if the given parameter is true, else a catch
	 * accumulator.
	 */
	private IStringEveryEventDataAccumulator getAccumulator(boolean throwOrCatch)
	{
		return (throwOrCatch == kExceptionThrow) ? getThrowCollector() : getCatchCollector();
	}

	/**
	 * Get the reentrancy handler.
	 *
	 * @return the reentrancy handler.
	 */
	private ReentrancyHandler getExceptionReentrancyHandler()
	{
		return fExceptionReentrancyHandler;
	}

	public final void reentrancyManagingTraceException(Throwable theException, String className, String methodName, boolean throwOrCatch)
	{
		// The shutoff check comes before the reentrancy guard, so a shut-off metric costs no
		// tracing work.
		if (isShutoff(throwOrCatch))
			return;

		final Thread currentThread = Thread.currentThread();
		// Exceptions raised while tracing are themselves instrumented; the guard stops this thread
		// from tracing them recursively.
		final boolean doingWork = getExceptionReentrancyHandler().allowsEntry(currentThread);
		try
		{
			if (doingWork)
				traceException(theException, className, methodName, throwOrCatch);
		}
		catch (ThreadDeath td)
		{
			throw td;
		}
		catch (Throwable ex)
		{
			// Forget it.  This is safe to ignore.
		}
		finally
		{
			// Leaves only when entry was granted, so the handler stays balanced for this thread.
			if (doingWork)
				getExceptionReentrancyHandler().leave(currentThread);
		}
	}

	/**
	 * Determine whether this metric has been shutoff.
	 *
	 * @param throwOrCatch true to indicate that a throw accumulator should be returned,
	 * false if a catch accumulator is needed.
	 *
	 * @return true if the metric is shutoff, false otherwise.
	 */
	private boolean isShutoff(boolean throwOrCatch)
	{
		// getAccumulator can return null if creation failed, which throws here; the callers' catch
		// blocks absorb that.
		return AgentShim.getAgentShim().IAgentShim_isMetricShutOff(getAccumulator(throwOrCatch).IDataAccumulator_getMetric());
	}

	/**
	 * Save the given exception.
	 *
	 * @param theException the exception to save.
	 */
	private void traceException(Throwable theException, String traceAreaName, String staticProfilePointName, boolean throwOrCatch)
	{
		// make sure we haven't already handled this exception
		if (fExceptionLoggedTable.get(theException) != null)
			return;

		// clear the table if the collision size is sufficiently large
		if (fExceptionLoggedTable.size() > 100)
			fExceptionLoggedTable.clear();

		// save it as being handled to avoid multiple collections
		fExceptionLoggedTable.put(theException, "");

		// obtain and accumulate the exception's stack trace
		final String stackTrace = getStackTrace(theException);
		// Can be null when accumulator creation failed; the trace is then dropped while the
		// exception stays marked as logged.
		final IStringEveryEventDataAccumulator accumulator = getAccumulator(throwOrCatch);
		if (accumulator != null)
			accumulator.IStringEveryEventDataAccumulator_addString(stackTrace);
	}

	/**
	 * Return a string containing the stack trace for the given exception.
	 *
	 * @param e the exception for which to retrieve a stack trace.
	 *
	 * @return the string containing the stack trace.
	 */
	private final String getStackTrace(Throwable e)
	{
		// Reset, print and read must happen as one unit on the shared stream.
		synchronized (sStackTracePrintStream)
		{
			sStackTracePrintStream.reset();
			e.printStackTrace(sStackTracePrintStream);
			return sStackTracePrintStream.getString();
		}
	}
}

/*
 * Keeps the metric names, accumulators and live counters for one socket endpoint, given by host
 * name, host address and port. Two parallel eleven-slot arrays hold one formatted metric name and
 * one accumulator per metric, indexed by the k constants, and callers fill them through the
 * setters. Socket activity updates atomic counters and raises a touched flag for each counter it
 * changes. pollConcurrentMetrics, run periodically, copies each touched counter into its
 * accumulator and then clears every flag, so only counters that changed since the previous poll
 * reach an accumulator.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class SocketFormatMetricsCache
{

    /**
     * Slot indexes into fFormattedMetrics and fAccumulators run from 0 to 10 with no gaps;
     * checkAccumulator switches on seven of them to pick the kind of accumulator to rebuild.
     */
    public static final int kInputStream = 8;

    public static final int kOutputStream = 7;

    public static final int kConcurrentWriters = 6;

    public static final int kConcurrentReaders = 5;

    public static final int kCloseCounter = 4;

    public static final int kAcceptCounter = 3;

    public static final int kConnectCounter = 2;

    public static final int kBackendTracer = 9;

    public static final int kCacheOnAllocate = 0;

    public static final int kCacheOnFinish = 1;

    public static final int kAppMapComponent = 10;

    /**
     * Array length is one more than the largest slot index, kAppMapComponent (10), so every
     * constant above is a valid position.
     */
    private static final int kNumberOfMetricsCached = 11;

    private final String[] fFormattedMetrics;

    private final IDataAccumulator[] fAccumulators;

    private final int fPort;

    private final String fHostName;

    private final String fHostAddress;

    /**
     * Assigned after construction, since SocketFormatterCache sets it when it first registers the
     * cache; it is null until then.
     */
    private String fResourceName;

    private boolean fIsClientConnection;

    //Counters
    private AtomicInteger fInputStream = new AtomicInteger();

    /**
     * Input and output amounts build up between polls, and each poll zeroes them, so they hold
     * only the amount added since the last poll.
     */
    private AtomicInteger fOutputStream = new AtomicInteger();

    /**
     * Reader and writer counts are running gauges: add and remove calls move them up and down, and
     * polls read them without resetting.
     */
    private AtomicInteger fConcurrentWriters = new AtomicInteger();

    private AtomicInteger fConcurrentReaders = new AtomicInteger();

    /**
     * Each poll zeroes the close, accept and connect totals, so a poll reports only the events
     * since the previous one.
     */
    private AtomicLong fCloseCounter = new AtomicLong();

    private AtomicLong fAcceptCounter = new AtomicLong();

    private AtomicLong fConnectCounter = new AtomicLong();

    /**
     * A touched flag records that its counter changed since the last poll; pollConcurrentMetrics
     * skips accumulators whose flag is false. The flags are volatile so the poller thread sees
     * writes made by socket threads.
     */
    private volatile boolean fInputStreamTouched = false;

    private volatile boolean fOutputStreamTouched = false;

    private volatile boolean fConcurrentWritersTouched = false;

    private volatile boolean fConcurrentReadersTouched = false;

    private volatile boolean fCloseCounterTouched = false;

    private volatile boolean fAcceptCounterTouched = false;

    private volatile boolean fConnectCounterTouched = false;

    /**
     * Both arrays start with every slot null, so getFormattedMetrics and getAccumulators return
     * null until the matching setter has run.
     */
    protected SocketFormatMetricsCache(String hostName, String hostAddress, int port)
    {
        super();
        fHostName = hostName;
        fHostAddress = hostAddress;
        fPort = port;
        fFormattedMetrics = new String[kNumberOfMetricsCached];
        fAccumulators = new IDataAccumulator[kNumberOfMetricsCached];
        fInputStreamTouched = false;
        fOutputStreamTouched = false;
        fConcurrentWritersTouched = false;
        fConcurrentReadersTouched = false;
        fCloseCounterTouched = false;
        fAcceptCounterTouched = false;
        fConnectCounterTouched = false;
    }

    /**
     * Position must be one of the slot constants; a value outside 0 to 10 throws
     * ArrayIndexOutOfBoundsException.
     */
    public final String getFormattedMetrics(int position)
    {
        return fFormattedMetrics[position];
    }

    public final void setFormattedMetrics(String value, int position)
    {
        fFormattedMetrics[position] = value;
    }

    public final IDataAccumulator getAccumulators(int position)
    {
        return fAccumulators[position];
    }

    public final void setAccumulators(IDataAccumulator value, int position)
    {
        fAccumulators[position] = value;
    }

    public final int getPort()
    {
        return fPort;
    }

    public final String getHostName()
    {
        return fHostName;
    }

    public final String getHostAddress()
    {
        return fHostAddress;
    }

    public final void setResourceName(String value)
    {
        fResourceName = value;
    }

    public final String getResourceName()
    {
        return fResourceName;
    }

    public final void setClientConnection(boolean isClientConnection)
    {
        fIsClientConnection = isClientConnection;
    }

    public final boolean isClientConnection()
    {
        return fIsClientConnection;
    }

    /**
     * The flag is set after the add, so a poll that sees the flag also sees this amount.
     */
    public final void addToInputBandwidth(int value)
    {
        fInputStream.addAndGet(value);
        fInputStreamTouched = true;
    }

    public final void addToOutputBandwidth(int value)
    {
        fOutputStream.addAndGet(value);
        fOutputStreamTouched = true;
    }

    public final void addToCloseCounter()
    {
        fCloseCounter.incrementAndGet();
        fCloseCounterTouched = true;
    }

    public final void addToAcceptCounter()
    {
        fAcceptCounter.incrementAndGet();
        fAcceptCounterTouched = true;
    }

    public final void addToConnectCounter()
    {
        fConnectCounter.incrementAndGet();
        fConnectCounterTouched = true;
    }

    public final void addToConcurrentWriters()
    {
        fConcurrentWriters.incrementAndGet();
        fConcurrentWritersTouched = true;
    }

    /**
     * Meant to pair with addToConcurrentWriters; an unmatched call leaves the gauge below the real
     * number of writers and can make it negative.
     */
    public final void removeFromConcurrentWriters()
    {
        fConcurrentWriters.decrementAndGet();
        fConcurrentWritersTouched = true;
    }

    public final void addToConcurrentReaders()
    {
        fConcurrentReaders.incrementAndGet();
        fConcurrentReadersTouched = true;
    }

    public final void removeFromConcurrentReaders()
    {
        fConcurrentReaders.decrementAndGet();
        fConcurrentReadersTouched = true;
    }

    /**
     * Looked up through the agent on every call rather than stored; when no agent is reachable it
     * throws AgentNotAvailableException, which checkAccumulator turns into a null result.
     */
    protected final DataAccumulatorFactory getDataAccumulatorFactory() throws AgentNotAvailableException
    {
        return AgentShim.getAgent().IAgent_getDataAccumulatorFactory();
    }

    /**
     * Returns the accumulator to feed for a slot, or null, which means skip the slot this poll. An
     * untouched slot or an empty slot gives null, and a live accumulator is returned as it is.
     * When the stored accumulator reports isRemoved, a new one of the same kind is fetched from
     * the factory under the slot's formatted name.
     */
    public final IDataAccumulator checkAccumulator(int position, boolean touched)
    {
        IDataAccumulator acc = null;
        if (touched)
        {
            //we need to check if for some reason the accumulator metric was deregistered
            //then we will have to recreate it under the same name.
            acc = fAccumulators[position];
            if ((acc != null) && (acc.isRemoved()))
            {
                try
                {
                    // Event counters map to interval counters, readers and writers to fluctuating
                    // counters, and stream amounts to rate accumulators, which matches the casts
                    // in pollConcurrentMetrics.
                    switch (position)
                    {
                        case kConnectCounter:
                        case kAcceptCounter:
                        case kCloseCounter:
                            acc = getDataAccumulatorFactory()
                                    .safeGetLongIntervalCounterDataAccumulator(getFormattedMetrics(position));
                            break;

                        case kConcurrentReaders:
                        case kConcurrentWriters:
                            acc = getDataAccumulatorFactory()
                                    .safeGetIntegerFluctuatingCounterDataAccumulator(getFormattedMetrics(position));
                            break;

                        case kInputStream:
                        case kOutputStream:
                            acc = getDataAccumulatorFactory()
                                    .safeGetIntegerRateDataAccumulator(getFormattedMetrics(position));
                            break;
                    }
                }
                catch (AgentNotAvailableException ex)
                {
                    // With no agent, no accumulator can be rebuilt, so the slot is skipped for
                    // this poll.
                    acc = null;
                }
            }
        }
        return acc;
    }

    /**
     * Method called by a scheduled poller to check the number of streams, readers and writers across
     * every socket connection cached
     */
    public final void pollConcurrentMetrics()
    {
        // Gauges are set to the current count, not added to, and the counter is left as it is.
        IDataAccumulator acc = checkAccumulator(kConcurrentWriters, fConcurrentWritersTouched);
        if (acc != null)
        {
            ((IIntegerFluctuatingCounterDataAccumulator) acc).IIntegerCounterDataAccumulator_setValue(fConcurrentWriters
                    .get());
        }
        acc = checkAccumulator(kConcurrentReaders, fConcurrentReadersTouched);
        if (acc != null)
        {
            ((IIntegerFluctuatingCounterDataAccumulator) acc).IIntegerCounterDataAccumulator_setValue(fConcurrentReaders
                    .get());
        }
        // For example, addToInputBandwidth(100) and then addToInputBandwidth(50) before a poll
        // give one batch of 150 and leave the counter at 0. Because getAndSet reads and resets in
        // one atomic step, an add made at the same moment lands in this poll or the next one and
        // is never lost.
        acc = checkAccumulator(kInputStream, fInputStreamTouched);
        if (acc != null)
        {
            ((IIntegerRateDataAccumulator) acc).IIntegerRateDataAccumulator_addBatchIncidents(fInputStream
                    .getAndSet(0));
        }
        acc = checkAccumulator(kOutputStream, fOutputStreamTouched);
        if (acc != null)
        {
            ((IIntegerRateDataAccumulator) acc).IIntegerRateDataAccumulator_addBatchIncidents(fOutputStream
                    .getAndSet(0));
        }
        // Close, accept and connect use the same read-and-zero step, so three closes since the
        // last poll add a batch of 3.
        acc = checkAccumulator(kCloseCounter, fCloseCounterTouched);
        if (acc != null)
        {
            ((ILongIntervalCounterDataAccumulator) acc)
                    .ILongIntervalCounterDataAccumulator_addBatchIncidents(fCloseCounter.getAndSet(0));
        }
        acc = checkAccumulator(kAcceptCounter, fAcceptCounterTouched);
        if (acc != null)
        {
            ((ILongIntervalCounterDataAccumulator) acc)
                    .ILongIntervalCounterDataAccumulator_addBatchIncidents(fAcceptCounter.getAndSet(0));
        }
        acc = checkAccumulator(kConnectCounter, fConnectCounterTouched);
        if (acc != null)
        {
            ((ILongIntervalCounterDataAccumulator) acc)
                    .ILongIntervalCounterDataAccumulator_addBatchIncidents(fConnectCounter.getAndSet(0));
        }
        // Flags are cleared even for slots whose accumulator was null. The rate and interval
        // counters of such a slot were not zeroed, so their counts carry into a later poll once
        // the counter is touched again.
        fInputStreamTouched = false;
        fOutputStreamTouched = false;
        fConcurrentWritersTouched = false;
        fConcurrentReadersTouched = false;
        fCloseCounterTouched = false;
        fAcceptCounterTouched = false;
        fConnectCounterTouched = false;
    }
}

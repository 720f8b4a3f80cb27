/*
 * Binds traced sockets to shared SocketFormatMetricsCache entries and polls those entries
 * periodically. Three static maps hold the caches: one keyed by socket; one for client
 * connections, keyed by remote host name and then by remote port; and one for server-side sockets,
 * keyed by local port. allocateTracerAndCache looks for a cache by socket first and then by
 * endpoint, and only when both lookups miss does it ask quickFormat for the metric name and
 * register the resulting cache. A poller that is put on the agent heartbeat when the class loads
 * walks the endpoint maps and calls pollConcurrentMetrics on each cache. Subclasses decide when
 * allocateTracerAndCache runs and, through getMetricPosition, which name slot is formatted.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.adt.ConcurrentHighPerformanceLRUHashMap;
import com.dorratra.util.adt.ConcurrentThreadLocalHashMap;
import com.dorratra.util.adt.ConcurrentWeakThreadLocalHashMap;
import com.dorratra.util.adt.ICappedMap;
import com.dorratra.util.adt.IConcurrentMapFactory15;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.AttributeListing;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public abstract class SocketFormatterCache extends ASocketCounter implements ITracer
{

    /**
     * Set once at class initialization; it stays null when no agent is available, and then this
     * class starts no poller.
     */
    private static final IRegisteredBehavior kBehavior = initPoller();

    /**
     * Per-socket shortcut in which several sockets to one endpoint share one cache object; the
     * poller does not walk this map, so it polls each cache once through the endpoint maps.
     */
    public static final ConcurrentWeakThreadLocalHashMap<Socket, SocketFormatMetricsCache> kSocketMetricCache = getWeakCache("SocketMetricCache");

    /**
     * Holds only client connections, keyed first by the host name from AddressHostNameHelper and
     * then by remote port.
     */
    private static final ConcurrentHighPerformanceLRUHashMap<String, ConcurrentHighPerformanceLRUHashMap<Integer, SocketFormatMetricsCache>> kAddressMetricCache = getCappedCache("AddressMetricCache");

    /**
     * Keyed by local port alone, so every server-side socket on one local port shares a single
     * cache.
     */
    private static final ConcurrentThreadLocalHashMap<Integer, SocketFormatMetricsCache> kServerAddressMetricCache = getCache("ServerAddressMetricCache");

    /**
     * The three map getters each ask the agent's concurrent map factory for a map set up by the
     * named policy; they return null when the agent is unavailable, which leaves the static field
     * null.
     */
    private static final <K, V> ConcurrentThreadLocalHashMap<K, V> getCache(String policyName)
    {
        try
        {
            IAgent agent = AgentShim.getAgent();
            IConcurrentMapFactory15 mapFactory = (IConcurrentMapFactory15) agent.IAgent_getConcurrentMapFactory();
            return mapFactory.getConcurrentHashMap(policyName);
        }
        catch (AgentNotAvailableException ex)
        {
            return null;
        }
    }

    private static final <K, V> ConcurrentWeakThreadLocalHashMap<K, V> getWeakCache(String policyName)
    {
        try
        {
            IAgent agent = AgentShim.getAgent();
            IConcurrentMapFactory15 mapFactory = (IConcurrentMapFactory15) agent.IAgent_getConcurrentMapFactory();
            return mapFactory.getConcurrentWeakHashMap(policyName);
        }
        catch (AgentNotAvailableException ex)
        {
            return null;
        }
    }

    private static final <K, V> ConcurrentHighPerformanceLRUHashMap<K, V> getCappedCache(String policyName)
    {
        try
        {
            IAgent agent = AgentShim.getAgent();
            IConcurrentMapFactory15 mapFactory = (IConcurrentMapFactory15) agent.IAgent_getConcurrentMapFactory();
            return mapFactory.getConcurrentCappedHashMap(policyName);
        }
        catch (AgentNotAvailableException ex)
        {
            return null;
        }
    }

    private static final IRegisteredBehavior initPoller()
    {
        try
        {
            IAgent agent = AgentShim.getAgent();
            if (agent == null)
            {
                return null;
            }
            // The poller receives the agent so it can report its own failures; the returned
            // behavior handle is kept in kBehavior.
            return agent.IAgent_getCommonHeartbeat().addBehavior(new ConcurrentMetricPoller(agent),
                    ConcurrentMetricPoller.kName, true, 7500, false);
        }
        catch (AgentNotAvailableException ex)
        {
            return null;
        }
    }

    private static final class ConcurrentMetricPoller implements ITimestampedRunnable
    {

        public static final String kName = "TracedSocketMetricPoller";

        private final IAgent fAgent;

        public ConcurrentMetricPoller(IAgent agent)
        {
            super();
            fAgent = agent;
        }

        public void ITimestampedRunnable_execute(long nowInMillis)
        {
            try
            {
                // Client caches come first: the outer walk visits each host's port map and the
                // inner walk polls each cache in it, skipping null entries.
                kAddressMetricCache.iterateThrougEntries(new ICappedMap.IOperateOnEntry()
                {

                    public void doOnEntry(Map.Entry entry1)
                    {
                        ConcurrentHighPerformanceLRUHashMap<Integer, SocketFormatMetricsCache> map2 = (ConcurrentHighPerformanceLRUHashMap<Integer, SocketFormatMetricsCache>) entry1
                                .getValue();
                        if (map2 != null)
                        {
                            map2.iterateThrougEntries(new ICappedMap.IOperateOnEntry()
                            {

                                public void doOnEntry(Map.Entry entry2)
                                {
                                    SocketFormatMetricsCache cache = (SocketFormatMetricsCache) entry2.getValue();
                                    if (cache != null)
                                    {
                                        cache.pollConcurrentMetrics();
                                    }
                                }
                            });
                        }
                    }
                });

                //go through servers
                Collection<SocketFormatMetricsCache> serverValues = kServerAddressMetricCache.values();
                // Server caches come second; a null collection ends the run after the client
                // caches have already been polled.
                if (serverValues == null)
                {
                    return;
                }

                Iterator<SocketFormatMetricsCache> i = serverValues.iterator();
                SocketFormatMetricsCache cache;

                for (; i.hasNext();)
                {
                    cache = (SocketFormatMetricsCache) i.next();
                    cache.pollConcurrentMetrics();
                }
            }
            catch (ThreadDeath td)
            {
                // ThreadDeath is rethrown so a stopped thread still ends. Any other failure stops
                // the rest of this run, leaving the remaining caches for the next run, and is
                // reported to the agent.
                throw td;
            }
            catch (Throwable t)
            {
                try
                {
                    // Reporting is guarded as well, so a failure while reporting never escapes
                    // into the heartbeat.
                    if (fAgent != null)
                    {
                        fAgent.IAgent_safeReportError(
                                "A problem occurred while reporting concurrent socket metrics", t);
                    }
                }
                catch (ThreadDeath td)
                {
                    throw td;
                }
                catch (Throwable ignore)
                {
                }
            }
        }
    }

    public SocketFormatterCache(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    protected final IIntegerFluctuatingCounterDataAccumulator createDataAccumulator(InvocationData data)
    {
        return null;
    }

    public final ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return ReentrancyLevel.kNone;
    }

    public final boolean ITracerFactory_isShutoff()
    {
        return false;
    }

    /**
     * Start and release do nothing because the work happens in the subclasses' allocate or finish
     * hooks.
     */
    public final void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        //do nothing
    }

    public final void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracer)
    {
        //do nothing
    }

    /**
     * Records on data whether the socket is handled (setSocketRequired), which cache it uses
     * (setPartialSocketFormattedName) and whether that cache has a resource name. invocationObject
     * is not read here.
     */
    protected final void allocateTracerAndCache(InvocationData data, Object invocationObject, Socket socket)
    {
        if (SocketMap.isRequired(socket, getAgent()))
        {
            data.setSocketRequired(true);

            // Fastest path: a socket that was seen before reuses its bound cache without any
            // address lookup.
            SocketFormatMetricsCache metricsCache = (SocketFormatMetricsCache) kSocketMetricCache.getWeak(socket);
            if (metricsCache != null)
            {
                //the cache already exists for this socket
                data.setPartialSocketFormattedName(metricsCache);
                data.setHasSocketResource(metricsCache.getResourceName() != null);
                postFlight(socket, metricsCache);
                return;
            }

            boolean isClientConnection = SocketMap.isClientConnection(socket);
            String hostName = null;
            int port = 0;
            ConcurrentHighPerformanceLRUHashMap<Integer, SocketFormatMetricsCache> map = null;
            if (isClientConnection)
            {
                // An unconnected client socket has no remote address, so it cannot be keyed and is
                // dropped for this call.
                InetSocketAddress address = (InetSocketAddress) socket.getRemoteSocketAddress();
                if (address == null)
                {
                    data.setSocketRequired(false);
                    data.setHasSocketResource(false);
                    return;
                }

                hostName = AddressHostNameHelper.getHostName(address);
                port = address.getPort();
                map = kAddressMetricCache.get(hostName);
                if (map != null)
                {
                    metricsCache = (SocketFormatMetricsCache) map.get(port);
                }
            }
            else
            {
                // For example, two sockets accepted on local port 8080 from different clients end
                // up with one cache.
                port = socket.getLocalPort();
                metricsCache = (SocketFormatMetricsCache) kServerAddressMetricCache.get(port);
            }

            // Binding the endpoint's cache to this socket lets the next call for the same socket
            // take the first shortcut.
            if (metricsCache != null)
            {
                //a cache exists for that address/port, bind it to this socket
                data.setPartialSocketFormattedName(metricsCache);
                data.setHasSocketResource(metricsCache.getResourceName() != null);
                kSocketMetricCache.putWeak(socket, metricsCache);
                postFlight(socket, metricsCache);
                return;
            }

            //here we are still with an empty cache for that address/port we now need to fully resolve the metric 
            String formattedName = quickFormat(data, getMetricPosition());
            // A null name means no metric can be formed for this socket, so it is dropped in the
            // same way as an unconnected one.
            if (formattedName == null)
            {
                data.setSocketRequired(false);
                data.setHasSocketResource(false);
                return;
            }

            String resourceName = SocketMap.getResourceName(socket);
            data.setHasSocketResource(resourceName != null);
            // After formatting, the new cache is read back from data; when data holds none,
            // nothing is registered and the socket stays marked as required.
            metricsCache = (SocketFormatMetricsCache) data.getPartialSocketFormattedName();
            if (metricsCache != null)
            {
                // The resource name and connection side are set before the cache is put into any
                // map.
                metricsCache.setResourceName(resourceName);
                metricsCache.setClientConnection(isClientConnection);
                kSocketMetricCache.putWeak(socket, metricsCache);

                if (isClientConnection)
                {
                    if (map == null)
                    {
                        // First cache for this host: a fresh port map is filled and offered with
                        // putIfAbsent. For example, if two threads race for host h on ports 80 and
                        // 443, the losing thread's map is dropped, so its entry is copied into the
                        // winning map and both ports end up cached.
                        map = getCappedCache("AddressMetricCacheL2");
                        map.put(port, metricsCache);
                        ConcurrentHighPerformanceLRUHashMap<Integer, SocketFormatMetricsCache> mapInMap = kAddressMetricCache
                                .putIfAbsent(hostName, map);

                        //another thread may have registered a map for that host first.
                        if (mapInMap != null)
                        {
                            mapInMap.put(port, metricsCache);
                        }
                    }
                    else
                    {
                        map.put(port, metricsCache);
                    }
                }
                else
                {
                    kServerAddressMetricCache.put(port, metricsCache);
                }

                // completeMetricsAndAccumulators runs only for caches created here, not on the
                // lookup hits above.
                postFlight(socket, metricsCache);
                completeMetricsAndAccumulators(metricsCache);
            }
        }
        else
        {
            data.setSocketRequired(false);
        }
    }

    /**
     * Hook that runs after a new cache is registered; the base does nothing, which leaves the
     * accumulator slots null, so pollConcurrentMetrics skips them.
     */
    protected void completeMetricsAndAccumulators(SocketFormatMetricsCache metricsCache)
    {
        //do nothing.
    }

    /**
     * Would hand the cache to the java.net high-performance socket streams waiting for it
     * (java.net.AgentSocket*Stream). Those streams extend SocketInputStream/SocketOutputStream,
     * which JDK 17 lacks, and package java.net cannot be loaded from Agent.jar: none can wait.
     */
    private static void postFlight(Socket socket, SocketFormatMetricsCache metricsCache)
    {
    }
}

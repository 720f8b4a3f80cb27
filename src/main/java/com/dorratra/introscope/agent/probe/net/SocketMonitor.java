/*
 * Meters client and server socket activity for each host and port. A lock-guarded static cache
 * hands out one monitor per endpoint, and each monitor builds its named data accumulators through
 * the agent's factory when it is constructed. Instrumented code calls eventOpen and eventClose,
 * and pairs each eventStartRead or eventStartWrite with a matching stop call. A start call bumps
 * an in-memory concurrency counter, annotates the blame stack and may add an app-map entry; it
 * returns a flag that the stop call passes back so the entry can be removed. A heartbeat behavior
 * registered during class initialization snapshots the cache and copies the counters into the
 * concurrent readers and writers accumulators. When no agent is found, the factory is null, every
 * accumulator stays null and metering is skipped.
 */
package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.BlameStackAnnotationHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IBlameStackAnnotator;
import com.dorratra.introscope.agent.LazyMetricNameProvider;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.IndexedProperties;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Main monitoring logic for metering both server socket and client socket activity.
 */
public class SocketMonitor implements LazyMetricNameProvider
{
    // default app map flag passed when no component info was added
    private static final int kDefaultFlagForAppMap = 0;
    /**
     * Name under which the concurrency poller is registered with the agent's common heartbeat.
     */
    private static final String kPollerBehaviorName = "SocketMonitor";
    /**
     * Shared by getClientSocketMonitor, getServerSocketMonitor and the poller, so sMonitorCache is
     * only touched while holding this one object.
     */
    private static final SocketMonitorLock sLock = new SocketMonitorLock();
    /**
     * Handed to toArray so that the cache snapshot comes back typed as SocketMonitor[].
     */
    private static final SocketMonitor[] kEmptySocketMonitorArray = new SocketMonitor[0];
    /**
     * Null when the agent is unavailable; the static fields below depend on it, so it must stay
     * declared before them because static initializers run in textual order.
     */
    private static final IAgent sAgent = findAgent();
    private static final ComponentTracer sComponentTracer = sAgent == null ? null : sAgent.IAgent_getComponentTracer();
    /**
     * Chooses the blame-annotation path in annotateBlameStack, and is false whenever there is no
     * component tracer, so the old-mode branch can use sComponentTracer directly.
     */
    private static boolean runsOnOldConfig = sComponentTracer==null?false: sComponentTracer.isAgentOldMode();
    
    /**
     * Maps SocketMonitorKey to SocketMonitor or ServerSocketMonitor; it is read and written only
     * while synchronized on sLock.
     */
    private static final Map sMonitorCache = new HashMap();
    /**
     * Read once at class load; it gates both the creation and the feeding of the two bandwidth
     * accumulators.
     */
    private static final boolean sReportRateMetrics = calculateReportRateMetrics(sAgent);
    /**
     * Defaults to true when the property is absent; when false, no blame-stack annotation happens
     * in either mode.
     */
    private static boolean shouldAnnotateTT =
    		sAgent==null?
    				false:
    				sAgent.IAgent_getIndexedProperties()
    					.getBooleanProperty("introscope.agent.sockets.reportInTT", true);
    
    private final static IBlameStackAnnotator sDefaultBackendBlameStackAnnotator;
    static {
        // Resolved once; in new-config mode a null annotator turns annotation off.
        sDefaultBackendBlameStackAnnotator = BlameStackAnnotationHelper.getBlameStackAnnotator(
    				BlameStackAnnotationHelper.kDefaultBackendBlameStackAnnotator
    			);
        // The static block runs after the fields above, so sAgent is already resolved when the
        // poller is registered.
        initializePoller(sAgent);
        ManagedSocketMapHelper.initializeIfNeccessary();
    }

    //can't report errors if we don't have an agent around
    private static final IAgent findAgent()
    {
        try
        {
            // Throws AgentNotAvailableException when no agent exists; that case is turned into a
            // null return below.
            return AgentShim.getAgent();
        }
        catch (AgentNotAvailableException anae)
        {
            // Reporting can fail in turn; ThreadDeath is rethrown and anything else is swallowed,
            // so class initialization still finishes with a null agent.
            try { AgentShim.handleError("Unable to gather socket data because the Agent is not available", anae); }
            catch(ThreadDeath td) { throw td; }
            catch(Throwable t) { /* Ignore, we're sunk */ }
            return null;
        }
    }

    /**
     * Yields false when there is no agent or no indexed properties, so no rate accumulators are
     * created in those cases.
     */
    private static final boolean calculateReportRateMetrics(IAgent agent)
    {
        boolean result = false;
        if(agent != null)
        {
            IndexedProperties properties = agent.IAgent_getIndexedProperties();
            if(properties != null)
            {
                result = properties.safeGetBooleanProperty("introscope.agent.sockets.reportRateMetrics", agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
            }
            // Logged even when the properties were missing, in which case it reports false.
            agent.IAgent_getModuleFeedback().debug("Report rate metrics configured to " + result);
        }
        return result;
    }

    private static final void initializePoller(IAgent agent)
    {
        if(agent != null)
        {
            // The first run is delayed by 7500 ms and overlapping runs are allowed, since
            // preventOverlaps is false.
            ITimestampedRunnable runnable = new ConcurrentMetricPoller();
            boolean delayed = true;
            long delayInMillis = 7500;
            boolean preventOverlaps = false;
            agent.IAgent_getCommonHeartbeat().addBehavior(runnable, kPollerBehaviorName, delayed, delayInMillis, preventOverlaps);
        }
    }
    
    private static final SocketMonitorLock getSocketMonitorLock()
    {
        return sLock;
    }

    private final String fResourceName;
    private final String fBackendResource;
    /**
     * Left null when shouldAddToMap returns false; the start events check for null before touching
     * the app map.
     */
    private String fResourceMapFormat;
    private final IIntegerFluctuatingCounterDataAccumulator fConcurrentWriters;
    private final IIntegerFluctuatingCounterDataAccumulator fConcurrentReaders;
    private final ILongIntervalCounterDataAccumulator fOpensPerInterval;
    private final ILongIntervalCounterDataAccumulator fClosesPerInterval;
    private final IIntegerRateDataAccumulator fInputRate;
    private final IIntegerRateDataAccumulator fOutputRate;
    /**
     * Incremented in the start events and decremented in the stop events, both synchronized on
     * this monitor; the poller publishes the value.
     */
    private int fConcurrentReadersCounter = 0;
    private int fConcurrentWritersCounter = 0;
    private final String fHost;
    private final int fPort;
    
    /**
     * With port 5432, host "db1" becomes "System db1 on port 5432"; the same prefixes build the
     * backend resource name.
     */
    private static final String kResourceHostPrefixForMap = "System ";
    private static final String kResourcePortPrefixForMap = " on port ";
    
    /**
     * Synchronized on this, the same monitor as the increments in eventStartRead, so a concurrent
     * start and stop cannot lose an update.
     */
    private final synchronized void decrementConcurrentReadersCounter()
    {
        fConcurrentReadersCounter--;
    }

    private final synchronized void decrementConcurrentWritersCounter()
    {
        fConcurrentWritersCounter--;
    }
    
    /**
     * Null or empty hosts are rewritten to "Unknown Host", so all such connections to one port
     * share a single monitor. Lookup and creation happen under the shared lock, so concurrent
     * callers for the same endpoint get the same instance.
     */
    final static SocketMonitor getClientSocketMonitor(String host, int port)
    {
        if (host==null || host.equals("")){
        	host="Unknown Host";
        }
    	SocketMonitorKey key = new SocketMonitorKey(host, port);
        SocketMonitor monitor = null;
        synchronized(getSocketMonitorLock())
        {
            monitor = (SocketMonitor)sMonitorCache.get(key);
            if(monitor == null)
            {
                monitor = new SocketMonitor(host, port);
                sMonitorCache.put(key, monitor);
            }
        }
        return monitor;
    }

    /**
     * Port-only keys carry a null host, and client keys never do because of the rewrite above. A
     * port-only key therefore only ever maps to a monitor stored here, which the cast relies on.
     */
    final static ServerSocketMonitor getServerSocketMonitor(int port)
    {
        SocketMonitorKey key = new SocketMonitorKey(port);
        ServerSocketMonitor monitor = null;
        synchronized(getSocketMonitorLock())
        {
            monitor = (ServerSocketMonitor)sMonitorCache.get(key);
            if(monitor == null)
            {
                monitor = new ServerSocketMonitor(port);
                sMonitorCache.put(key, monitor);
            }
        }
        return monitor;
    }

    /**
     * fResourceName must be set before the accumulators are created, since every create method
     * builds its metric name from getResourceName. The calculate methods are overridable and run
     * inside this constructor, so a subclass override sees its own fields still uninitialized.
     */
    public SocketMonitor(String host, int port)
    {
        fHost = host;
        fPort = port;
        fResourceName = calculateResourceName(host, port);
        fBackendResource = calculateBackendResource(host, port);
        
        DataAccumulatorFactory factory = getDataAccumulatorFactory();
        fConcurrentReaders = createConcurrentReadersAccumulator(factory);
        fConcurrentWriters = createConcurrentWritersAccumulator(factory);
        fOpensPerInterval = createOpensPerIntervalAccumulator(factory);
        fClosesPerInterval = createClosesPerIntervalAccumulator(factory);
        fInputRate = createInputRateAccumulator(factory);
        fOutputRate = createOutputRateAccumulator(factory);
        
        // Always true here; a subclass that returns false keeps fResourceMapFormat null and stays
        // out of the app map.
        if(shouldAddToMap())
        {
            fResourceMapFormat = calculateResourceMapFormat(host, port);
            ManagedSocketMapHelper.reEvaluateLogLevel();
        }
    }

    protected final DataAccumulatorFactory getDataAccumulatorFactory()
    {
        return sAgent == null ? null : sAgent.IAgent_getDataAccumulatorFactory();
    }

    protected final String getResourceName()
    {
        return fResourceName;
    }

    protected String getBackendResource()
    {
        return fBackendResource;
    }

    protected String getResourceMapFormat()
    {
        return fResourceMapFormat;
    }
    
    /**
     * Empty or null hosts map to "localhost", so ("", 80) gives "System localhost on port 80".
     */
    protected String calculateResourceMapFormat(String host, int port)
    {
    	String hostName = host; 
    	if (host==null || host.equals("")) {
    		 hostName = "localhost";
    	}
    	return kResourceHostPrefixForMap + hostName + kResourcePortPrefixForMap + port;
    }

    /**
     * host must be non-null, because indexOf would throw; the client path ensures this. Colons are
     * replaced because ':' separates the resource from the metric name, so ("fe80::1", 8080) gives
     * "Sockets|Client|fe80--1|Port 8080".
     */
    protected String calculateResourceName(String host, int port)
    {
        // IPv6 hosts contain ':', replace it with '-'
        int index = host.indexOf(':');
        if(index != -1)
        {
            host = host.replace(':', '-');
        }
        return "Sockets|Client|"
               + host
               + "|"
               + "Port"
               + " "
               + port;
    }

    /**
     * Same host handling as the resource name, plus "localhost" for empty hosts; ("db1", 5432)
     * gives "Backends|System db1 on port 5432".
     */
    protected String calculateBackendResource(String host, int port)
    {
    	String hostName = host;
    	if(host==null || host.equals("")){
    		hostName = "localhost";
    	} else {
    		// IPv6 hosts contain ':', replace it with '-'
    		int index = hostName.indexOf(':');
    		if(index != -1)
    		{
    			hostName = hostName.replace(':', '-');
    		}
    	}
        return "Backends|"
               + kResourceHostPrefixForMap
               + hostName
               + kResourcePortPrefixForMap
               + port;
    }

    /**
     * Returns null when there is no factory; for ("db1", 5432) the metric is
     * "Sockets|Client|db1|Port 5432:Concurrent Readers". The other create methods follow this same
     * pattern.
     */
    private final IIntegerFluctuatingCounterDataAccumulator createConcurrentReadersAccumulator(DataAccumulatorFactory factory)
    {
        IIntegerFluctuatingCounterDataAccumulator result = null;
        if(factory != null)
        {
            String name = getResourceName() + ":" + "Concurrent Readers";
            result = factory.safeGetIntegerFluctuatingCounterDataAccumulator(name);
        }
        return result;
    }

    private final IIntegerFluctuatingCounterDataAccumulator createConcurrentWritersAccumulator(DataAccumulatorFactory factory)
    {
        IIntegerFluctuatingCounterDataAccumulator result = null;
        if(factory != null)
        {
            String name = getResourceName() + ":" + "Concurrent Writers";
            result = factory.safeGetIntegerFluctuatingCounterDataAccumulator(name);
        }
        return result;
    }

    private final ILongIntervalCounterDataAccumulator createOpensPerIntervalAccumulator(DataAccumulatorFactory factory)
    {
        ILongIntervalCounterDataAccumulator result = null;
        if(factory != null)
        {
            String name = getResourceName() + ":" + "Opens Per Interval";
            result = factory.safeGetLongIntervalCounterDataAccumulator(name);
        }
        return result;
    }

    private final ILongIntervalCounterDataAccumulator createClosesPerIntervalAccumulator(DataAccumulatorFactory factory)
    {
        ILongIntervalCounterDataAccumulator result = null;
        if(factory != null)
        {
            String name = getResourceName() + ":" + "Closes Per Interval";
            result = factory.safeGetLongIntervalCounterDataAccumulator(name);
        }
        return result;
    }

    /**
     * Also returns null unless rate reporting is configured, which lets the stop events skip
     * bandwidth entirely.
     */
    private final IIntegerRateDataAccumulator createInputRateAccumulator(DataAccumulatorFactory factory)
    {
        IIntegerRateDataAccumulator result = null;
        if(factory != null && sReportRateMetrics)
        {
            String name = getResourceName() + ":" + "Input Bandwidth (Bytes Per Second)";
            result = factory.safeGetIntegerRateDataAccumulator(name);
        }
        return result;
    }

    private final IIntegerRateDataAccumulator createOutputRateAccumulator(DataAccumulatorFactory factory)
    {
        IIntegerRateDataAccumulator result = null;
        if(factory != null && sReportRateMetrics)
        {
            String name = getResourceName() + ":" + "Output Bandwidth (Bytes Per Second)";
            result = factory.safeGetIntegerRateDataAccumulator(name);
        }
        return result;
    }

    public final void eventOpen()
    {
        // shouldMeter covers both a missing accumulator and one that has been shut off.
        if(shouldMeter(fOpensPerInterval))
        {
            fOpensPerInterval.ILongIntervalCounterDataAccumulator_addSingleIncident();
        }
    }

    public final void eventClose()
    {
        if(shouldMeter(fClosesPerInterval))
        {
            fClosesPerInterval.ILongIntervalCounterDataAccumulator_addSingleIncident();
        }
    }

    /**
     * The returned flag is 0 unless an app-map entry was added; the caller must hand it to the
     * matching eventStopRead or eventStopReadWithException. The counter is bumped even when no
     * accumulators exist.
     */
    public final int eventStartRead(InvocationData data, boolean alsoDoAppMap)
    {
        int result = kDefaultFlagForAppMap;
        
        annotateBlameStack("Socket read", data, alsoDoAppMap);
        
        // Base monitors always have a backend resource, so this is true unless a subclass returns
        // null from getBackendResource.
        if ( isMonitoringClientSocket() ){
            suggestStackTraceRecording();
        }
        
        String resourceName = getResourceMapFormat();

        if (resourceName != null && shouldAddToMap() && alsoDoAppMap) {
            result = ManagedSocketMapHelper.addToAppMapIfEnabled(resourceName);
        }
        synchronized(this)
        {
            fConcurrentReadersCounter++;
        }
        return result;
    }
    
    /**
     * No invocation data, and app-map handling is on.
     */
    public final int eventStartRead()
    {
    	return eventStartRead(null, true);
    }
    
    /**
     * In old mode, the extra parameter and the default backend are set only when the most recent
     * blame frame has not already touched a backend, so an outer backend is not overwritten.
     * Otherwise annotation is delegated to the shared annotator.
     */
    private void annotateBlameStack(String title, InvocationData data, boolean alsoDoAppMap)
    {
    	if(runsOnOldConfig)
        {
            if((shouldAnnotateTT)
            		&& !DefaultBackendFeatureFactory.getFeatureForCurrentThread().backendWasTouchedInMostRecentBlameFrame())
            {
                sComponentTracer.addExtraParameter(title, getResourceName());
                if(getBackendResource()!=null){
                	DefaultBackendFeatureFactory.getFeatureForCurrentThread().setDefaultBackend(getBackendResource(), fHost, fPort);
                }
            }
        
        } else {
            if((shouldAnnotateTT)
            		&& sDefaultBackendBlameStackAnnotator!=null)
            {
            	delegateAnnotateBlameStack(this, this, data, alsoDoAppMap);
            }
        }
    }
    
    /**
     * Passes this monitor to the annotator both as key and as LazyMetricNameProvider, so
     * getMetricName resolves to the backend resource.
     */
    protected void delegateAnnotateBlameStack(Object key, LazyMetricNameProvider lazyMetricNameProvider, InvocationData data, boolean alsoDoAppMap){
    	sDefaultBackendBlameStackAnnotator.annotateBlameStack(this, this, data, alsoDoAppMap);
    }

    /**
     * Mirrors eventStartRead for writes; the returned flag belongs to the matching eventStopWrite.
     */
    public final int eventStartWrite(InvocationData data, boolean alsoDoAppMap)
    {
        int result = kDefaultFlagForAppMap;

    	annotateBlameStack("Socket write", data, alsoDoAppMap);
    	
        if ( isMonitoringClientSocket() ){
            suggestStackTraceRecording();
        }
        
        String resourceName = getResourceMapFormat();
        if (resourceName != null && shouldAddToMap() && alsoDoAppMap) {
            result = ManagedSocketMapHelper.addToAppMapIfEnabled(resourceName);
        }
        synchronized(this)
        {
            fConcurrentWritersCounter++;
        }
        return result;
    }
    
    public final int eventStartWrite()
    {
    	return eventStartWrite(null, true);
    }
    
    public final void eventStopReadWithException(boolean alsoDoAppMap)
    {
        eventStopReadWithException(kDefaultFlagForAppMap, alsoDoAppMap);
    }

    public final void eventStopReadWithException(int addedComponentInfo)
    {
        eventStopReadWithException(addedComponentInfo, true);
    }
    
    /**
     * Removes the app-map entry when asked and decrements the readers counter, but records no
     * bandwidth.
     */
    public final void eventStopReadWithException(int addedComponentInfo, boolean alsoDoAppMap)
    {
        if(alsoDoAppMap)
        {
            String resourceName = getResourceMapFormat();
            ManagedSocketMapHelper.removeFromAppMapIfEnabled(addedComponentInfo, resourceName);
        }
        decrementConcurrentReadersCounter();
    }

    public final void eventStopWriteWithException(boolean alsoDoAppMap)
    {
        eventStopWriteWithException(kDefaultFlagForAppMap, alsoDoAppMap);
    }

    public final void eventStopWriteWithException(int addedComponentInfo)
    {
        eventStopWriteWithException(addedComponentInfo, true);
    }
    
    /**
     * Write counterpart of the exception stop: it undoes the app-map entry and the writers count
     * only.
     */
    public final void eventStopWriteWithException(int addedComponentInfo, boolean alsoDoAppMap)
    {
        if(alsoDoAppMap)
        {
            String resourceName = getResourceMapFormat();
            ManagedSocketMapHelper.removeFromAppMapIfEnabled(addedComponentInfo, resourceName);
        }
        decrementConcurrentWritersCounter();
    }

    /**
     * Uses the default flag 0 as addedComponentInfo, for callers whose start added no app-map
     * entry.
     */
    public final void eventStopRead(int i, boolean alsoDoAppMap)
    {
        eventStopRead(kDefaultFlagForAppMap, i, alsoDoAppMap);
    }

    public final void eventStopRead(int addedComponentInfo, int i)
    {
        eventStopRead(addedComponentInfo, i, true);
    }
    
	/**
	 * The counter is always decremented, so every start needs exactly one stop. Only a positive i
	 * is recorded, and only into a live input-rate accumulator; 0 or a negative i skips it.
	 */
	public final void eventStopRead(int addedComponentInfo, int i,
			boolean alsoDoAppMap) {
		if (alsoDoAppMap) {
			String resourceName = getResourceMapFormat();
			ManagedSocketMapHelper.removeFromAppMapIfEnabled(
					addedComponentInfo, resourceName);
		}
		decrementConcurrentReadersCounter();
		if (i > 0 && sReportRateMetrics && shouldMeter(fInputRate)) {
			// Without a component tracer, the bandwidth is recorded against an empty blame
			// snapshot.
			BlameStackSnapshot blameStackSnapShot = BlameStackSnapshot.kEmptyBlameStackSnapshot;
			if (sComponentTracer != null) {
				blameStackSnapShot = sComponentTracer
						.getSnapshot(ComponentTracer.kNoComponent);
			}
			fInputRate.IIntegerRateDataAccumulator_addBatchIncidents(i,
					blameStackSnapShot);
		}
	}

    public final void eventStopWrite(int i, boolean alsoDoAppMap)
    {
        eventStopWrite(kDefaultFlagForAppMap, i, alsoDoAppMap);
    }

    public final void eventStopWrite(int addedComponentInfo, int i)
    {
        eventStopWrite(addedComponentInfo, i, true);
    }
    
    /**
     * Same as eventStopRead, but decrements writers and feeds the output-rate accumulator.
     */
    public final void eventStopWrite(int addedComponentInfo, int i, boolean alsoDoAppMap)
    {
        if(alsoDoAppMap)
        {
            String resourceName = getResourceMapFormat();
            ManagedSocketMapHelper.removeFromAppMapIfEnabled(addedComponentInfo, resourceName);
        }
        decrementConcurrentWritersCounter();
        if(i > 0 && sReportRateMetrics && shouldMeter(fOutputRate))
        {
            BlameStackSnapshot blameStackSnapShot = BlameStackSnapshot.kEmptyBlameStackSnapshot;
            if(sComponentTracer != null)
            {
                blameStackSnapShot = sComponentTracer.getSnapshot(ComponentTracer.kNoComponent);
            }
            fOutputRate.IIntegerRateDataAccumulator_addBatchIncidents(i, blameStackSnapShot);
        }
    }
    
    /**
     * Sets absolute values, so each poll reports how many reads and writes were started but not
     * yet stopped; three open reads and one close gives 2.
     */
    private final void pollConcurrentMetrics()
    {
        if(shouldMeter(fConcurrentReaders))
        {
            int value = fConcurrentReadersCounter;
            fConcurrentReaders.IIntegerCounterDataAccumulator_setValue(value);
        }
        if(shouldMeter(fConcurrentWriters))
        {
            int value = fConcurrentWritersCounter;
            fConcurrentWriters.IIntegerCounterDataAccumulator_setValue(value);
        }
    }

    /**
     * False for a null accumulator as well as for one reporting itself shut off.
     */
    protected final boolean shouldMeter(IDataAccumulator accumulator)
    {
        boolean result = false;
        if(accumulator != null)
        {
            result = !accumulator.IDataAccumulator_isShutOff();
        }
        return result;
    }
    
    /**
     * Hook for subclasses; it decides whether a resource map format is computed and app-map
     * entries are made.
     */
    protected boolean shouldAddToMap()
    {
        return true;
    }

    /**
     * Ignores the stack element and always names the backend resource.
     */
    public String getMetricName(IStackElement data)
    {
    	return getBackendResource();
    }

	protected boolean isMonitoringClientSocket()
	{
		if ( getBackendResource()!=null ){
			return true;
		}
		return false;
	}

	/**
	 * Returns the recorder's result, or false when there is no agent or recorder.
	 */
	public final boolean suggestStackTraceRecording()
	{
		if (sAgent != null && sAgent.getBoundaryDetectionTraceRecorder() != null){
			return sAgent.getBoundaryDetectionTraceRecorder().record();
		}
		return false;
	}
	
    /**
     * Copies the cache into an array under the lock, then polls each monitor outside it, so
     * lookups are not blocked while accumulators update.
     */
    private static final class ConcurrentMetricPoller implements ITimestampedRunnable
    {
        public void ITimestampedRunnable_execute(long nowInMillis)
        {
            SocketMonitor[] monitorSnapshot = null;
            try
            {
                synchronized(getSocketMonitorLock())
                {
                    Collection values = sMonitorCache.values();
                    // Defensive check: it logs a debug line and skips this run.
                    if(values == null)
                    {
                        if(sAgent != null)
                        {
                            sAgent.IAgent_getModuleFeedback().debug("Unable to snapshot SocketMonitor list (values == null)");
                        }
                        return;
                    }

                    monitorSnapshot = (SocketMonitor[])values.toArray(kEmptySocketMonitorArray);
                }
                // A null entry is logged and skipped, so the remaining monitors are still polled.
                for(int i = 0; i < monitorSnapshot.length; i++)
                {
                    SocketMonitor monitor  = monitorSnapshot[i];
                    if(monitor == null)
                    {
                        if(sAgent != null)
                        {
                            sAgent.IAgent_getModuleFeedback().debug("Unexpected null value in SocketMonitor list");
                        }
                        continue;
                    }

                    monitor.pollConcurrentMetrics();
                }
            }
            catch(ThreadDeath td)
            {
                throw td;
            }
            catch(Throwable t)
            {
                try
                {
                    if(sAgent != null)
                    {
                        sAgent.IAgent_safeReportError("A problem occurred while reporting concurrent socket metrics", t);
                    }
                }
                catch(ThreadDeath td)
                {
                    throw td;
                }
                catch(Throwable t2)
                {
                    ;
                }
            }
            return;
        }
    }
    
    /**
     * Endpoint identity in the cache: hashCode sums the host hash and the port (null host, port 80
     * gives 80), and equals requires equal ports and hosts that are either both null or equal
     * strings.
     */
    private static final class SocketMonitorKey
    {
        private final String fHost;
        private final int fPort;

        private SocketMonitorKey(int port)
        {
            fHost = null;
            fPort = port;
        }

        private SocketMonitorKey(String host, int port)
        {
            fHost = host;
            fPort = port;
        }

        public int hashCode()
        {
            return (fHost == null ? 0 : fHost.hashCode()) + fPort;
        }

        public boolean equals(Object o)
        {
            try
            {
                SocketMonitorKey key = (SocketMonitorKey)o;
                if(fHost == null)
                {
                    if(fPort == key.fPort && key.fHost == null)
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
                else
                {
                    if(fPort == key.fPort && fHost.equals(key.fHost))
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
            }
            catch(ClassCastException cce)
            {
                return false;
            }
        }
    }
    
    /**
     * Empty class whose single instance serves only as the monitor lock.
     */
    private static final class SocketMonitorLock
    {
    }
}

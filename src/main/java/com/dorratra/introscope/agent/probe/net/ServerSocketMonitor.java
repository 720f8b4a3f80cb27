package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.LazyMetricNameProvider;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.InvocationData;

/**
 * Monitor a server socket.  It only tracks accepts, which can be trended.
 */
public final class ServerSocketMonitor extends SocketMonitor
{
    // The accepts per time interval accumulator.
    private final ILongIntervalCounterDataAccumulator fAcceptsPerInterval;

    /**
     * Create a new resource monitor.
     * @param port the server port
     */
    public ServerSocketMonitor (int port)
    {
        // A server socket has no remote host, so the host is null; the resource name is built from
        // the port alone.
        super(null, port);
        
        // Grab a data accumulator factory.
        DataAccumulatorFactory factory  = getDataAccumulatorFactory();
        
        // Create the accepts per interval accumulator.
        fAcceptsPerInterval = createAcceptsPerIntervalAccumulator(factory);
    }
    
    @Override
    protected String calculateResourceName(String hostName, int port)
    {
        // For example, port 8080 gives "Sockets|Server|Port 8080", and the accumulator below is
        // then named "Sockets|Server|Port 8080:Accepts Per Interval".
        return "Sockets|Server|Port " + port;
    }
    
    /**
     * Create the accepts per interval accumulator for the server socket.
     * @param factory the data accumulator factory, may be null
     * @return Accumulator, or null if there is no factory.
     */
    private final ILongIntervalCounterDataAccumulator createAcceptsPerIntervalAccumulator 
        (DataAccumulatorFactory factory)
    {
        if (factory != null)
        {
            // The resource name must already be set by the superclass constructor, since this runs
            // from this class's constructor after super returns.
            String name = getResourceName();
            return factory.safeGetLongIntervalCounterDataAccumulator(name + ":" + "Accepts Per Interval" );
        }
    
        return null;
    }
    
    /**
     * Process an accept on the server socket.
     */
    public void eventAccept()
    {
        // Add the socket accept.
        if (shouldMeter(fAcceptsPerInterval))
        {
            fAcceptsPerInterval.ILongIntervalCounterDataAccumulator_addSingleIncident();
        }
    }

    /**
     * Server sockets are kept out of the map and report no backend resource.
     */
    @Override
    protected boolean shouldAddToMap() {
        return false;
    }
    
    @Override
    protected String getBackendResource(){
        return null;
    }

    /**
     * Intentionally empty: accepts take no part in blame stack annotation.
     */
    @Override   
    protected void delegateAnnotateBlameStack(Object fStackType, LazyMetricNameProvider contextMetricNameProvider, InvocationData endMarker, boolean shouldConsiderForPropagation) {

    }


}

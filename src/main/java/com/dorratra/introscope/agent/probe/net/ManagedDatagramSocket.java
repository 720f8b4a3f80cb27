/*
 * Extends the JDK datagram socket so that each completed send or receive adds the packet length to
 * an agent-wide UDP output or input bandwidth rate accumulator, tagged with a blame stack snapshot
 * from the component tracer. Both accumulators are static and are created lazily by the first
 * constructed socket, using double-checked locking on one private lock object. Metering happens
 * after the real I/O call returns and is skipped while the agent has the metric shut off.
 * Monitoring failures other than ThreadDeath are reported through AgentShim and then swallowed, so
 * only the JDK's own exceptions reach callers.
 */
package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;

public class ManagedDatagramSocket extends DatagramSocket {
    
    /**
     * Private marker type whose single instance guards the lazy creation of both accumulators.
     */
    static class ManagedDatagramSocketLock {}
    private static final ManagedDatagramSocketLock sLock = new ManagedDatagramSocketLock ();
    
    /**
     * Shared by all sockets; each stays null until initialization succeeds, and send and receive
     * skip metering while it is null.
     */
    private static IIntegerRateDataAccumulator sUDPInputBandwidth = null;
    private static IIntegerRateDataAccumulator sUDPOutputBandwidth = null;
    
    /**
     * Resolved once at class load; it is null if the agent was unavailable then, and in that case
     * no stack trace recording is ever suggested.
     */
    private static final IAgent sAgent = findAgent();
    
    public ManagedDatagramSocket() throws SocketException {
        super();
        // The JDK constructor's SocketException propagates; after it, initialization errors are
        // swallowed so that an unavailable agent cannot stop a socket from being created.
        try
        {
            this.com_dorratra_initialize();
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable e)
        { }
    }
    
    public ManagedDatagramSocket(int port) throws SocketException {
        super(port);
        try
        {
            this.com_dorratra_initialize();
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable e)
        { }
    }
    
    public ManagedDatagramSocket(int port, InetAddress laddr)
            throws SocketException {
        super(port, laddr);
        try
        {
            this.com_dorratra_initialize();
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable e)
        { }
    }
    
    protected ManagedDatagramSocket(DatagramSocketImpl impl)
            throws SocketException {
        super(impl);
        try
        {
            this.com_dorratra_initialize();
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable e)
        { }
    }
    
    public ManagedDatagramSocket(SocketAddress addr) throws SocketException {
        super(addr);
        try
        {
            this.com_dorratra_initialize();
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable e)
        { }
    }
    
    private final void com_dorratra_initialize() {
        try
        {
            // The unlocked test avoids taking the lock once the accumulator exists, and the second
            // test inside the lock stops two threads from both creating it.
            if (ManagedDatagramSocket.sUDPInputBandwidth == null)
            {
                synchronized (com_dorratra_getManagedDatagramSocketLock())
                {
                    if (ManagedDatagramSocket.sUDPInputBandwidth == null)
                    {        
                        // AgentShim.getAgent can throw when no agent exists; that ends up in the
                        // catch below and leaves the accumulators null for a later socket to
                        // retry.
                        DataAccumulatorFactory factory = AgentShim.getAgent().IAgent_getDataAccumulatorFactory();
                        sUDPInputBandwidth = factory.safeGetIntegerRateDataAccumulator("UDP:Input Bandwidth (Bytes Per Second)");
                    }
                }
            }
            
            if (ManagedDatagramSocket.sUDPOutputBandwidth == null)
            {
                synchronized (com_dorratra_getManagedDatagramSocketLock())
                {
                    if (ManagedDatagramSocket.sUDPOutputBandwidth == null)
                    {
                        DataAccumulatorFactory factory = AgentShim.getAgent().IAgent_getDataAccumulatorFactory();
                        sUDPOutputBandwidth = factory.safeGetIntegerRateDataAccumulator("UDP:Output Bandwidth (Bytes Per Second)");
                    }
                }
            }
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        {
            try
            {
                AgentShim.handleError("Exception initializing datagram socket", t);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable e)
            { }
        }
    }

    private static final ManagedDatagramSocketLock com_dorratra_getManagedDatagramSocketLock()
    {
        return sLock;
    }
    
    
    /*
     * (non-Javadoc)
     *
     * @see java.net.DatagramSocket#send(java.net.DatagramPacket)
     */
    @Override
    public void send(DatagramPacket p) throws IOException {
        // The real send runs first, so a send that fails throws before metering and is not
        // counted.
        super.send(p);
        try
        {
            if ((p != null) && ManagedDatagramSocket.sUDPOutputBandwidth != null)
            {
                // The packet length is added as one batch; for example, a 512-byte packet adds 512
                // to the output rate.
                if (this.com_dorratra_shouldMeter(ManagedDatagramSocket.sUDPOutputBandwidth))
                {
                    ManagedDatagramSocket.sUDPOutputBandwidth.IIntegerRateDataAccumulator_addBatchIncidents(p.getLength(), this.com_dorratra_getBlameStackSnapshot());
                }
                
                // The suggestion is made even when the metric is shut off, provided the
                // accumulator exists.
                this.suggestStackTraceRecording();
            }
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        {
            try
            {
                AgentShim.handleError("Exception recording datagram send", t);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable e)
            { }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.net.DatagramSocket#receive(java.net.DatagramPacket)
     */
    @Override
    public void receive(DatagramPacket p) throws IOException {
        // After receive, the packet length is the number of bytes actually received, so that is
        // the figure metered.
        super.receive(p);
        try
        {
            if ((p != null) && ManagedDatagramSocket.sUDPInputBandwidth != null)
            {
                if (this.com_dorratra_shouldMeter(ManagedDatagramSocket.sUDPInputBandwidth))
                {
                    ManagedDatagramSocket.sUDPInputBandwidth.IIntegerRateDataAccumulator_addBatchIncidents(p.getLength(), this.com_dorratra_getBlameStackSnapshot());
                }
                
                this.suggestStackTraceRecording();
            }
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        {
            try
            {
                AgentShim.handleError("Exception recording datagram receive", t);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable e)
            { }
        }
    }
    
    private final BlameStackSnapshot com_dorratra_getBlameStackSnapshot()
    {
        try
        {
            // Falls back to the empty snapshot when there is no component tracer or the agent is
            // unavailable.
            ComponentTracer componentTracer = AgentShim.getAgent().IAgent_getComponentTracer();
            
            if (componentTracer != null)
            {
                return componentTracer.getSnapshot(ComponentTracer.kNoComponent);
            } 
        }
        catch (AgentNotAvailableException anae)
        {
            AgentShim.handleError("Unable to access component tracer", anae);
        }
        
        return BlameStackSnapshot.kEmptyBlameStackSnapshot;
    }
    
    private final boolean com_dorratra_shouldMeter(IDataAccumulator accumulator)
    {
        boolean shouldMeter = false;
        
        AgentMetric metric = accumulator.IDataAccumulator_getMetric();
        // Metering is off whenever the agent shim reports this accumulator's metric as shut off.
        shouldMeter = !AgentShim.getAgentShim().IAgentShim_isMetricShutOff(metric);
        
        return shouldMeter;
    }
    
    public final boolean suggestStackTraceRecording()
    {
        // Returns the recorder's answer, or false when there is no agent or no recorder.
        if (sAgent != null && sAgent.getBoundaryDetectionTraceRecorder() != null)
            return sAgent.getBoundaryDetectionTraceRecorder().record();
        
        return false;
    }
    
    /**
     * Used only to set sAgent: it reports a missing agent and returns null instead of letting
     * class initialization fail.
     */
    private final static IAgent findAgent()
    {
        try
        {
            return AgentShim.getAgent();
        }
        catch (AgentNotAvailableException anae)
        {
            try
            {
                AgentShim.handleError("Unable to gather datagram socket data because the Agent is not available", anae);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable t)
            {
                // Throw out the inner exception.
            }
        }
        
        return null;
    }
    
}

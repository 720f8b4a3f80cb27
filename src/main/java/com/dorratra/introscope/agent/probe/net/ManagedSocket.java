package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.dns.IDnsService;
import com.dorratra.introscope.agent.trace.io.clamp.TracedSockets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.UnknownHostException;

public class ManagedSocket extends Socket
{
    private SocketMonitor fMonitor;

    /**
     * Package-private; used by the server socket to make sockets that inherit its monitor.
     */
    ManagedSocket(SocketMonitor monitor)
    {
        super();
        fMonitor = monitor;
    }

    ManagedSocket(SocketMonitor monitor, SocketImpl impl) throws SocketException
    {
        super(impl);
        fMonitor = monitor;
    }

    public ManagedSocket()
    {
        super();
    }

    public ManagedSocket(SocketImpl impl) throws SocketException
    {
        super(impl);
    }

    public ManagedSocket(String host, int port) throws UnknownHostException, IOException
    {
        super(host, port);
        try
        {
            // Tracing is set up only after the connection succeeds, so a failed connect never
            // opens a monitor.
            com_dorratra_initialize(host, port);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        { // $JL-EXC$ recovery code - don't care if it doesn't work
        }
    }

    public ManagedSocket(InetAddress address, int port) throws IOException
    {
        super(address, port);
        try
        {
            com_dorratra_initialize(address, port);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        { // $JL-EXC$ recovery code - don't care if it doesn't work
        }
    }

    public ManagedSocket(String host, int port, InetAddress localAddr, int localPort) throws IOException
    {
        super(host, port, localAddr, localPort);
        try
        {
            com_dorratra_initialize(host, port);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        { // $JL-EXC$ recovery code - don't care if it doesn't work
        }
    }

    public ManagedSocket(InetAddress address, int port, InetAddress localAddr, int localPort) throws IOException
    {
        super(address, port, localAddr, localPort);
        try
        {
            com_dorratra_initialize(address, port);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        { // $JL-EXC$ recovery code - don't care if it doesn't work
        }
    }

    public ManagedSocket(String host, int port, boolean stream) throws IOException
    {
        super(host, port, stream);
        try
        {
            com_dorratra_initialize(host, port);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        { // $JL-EXC$ recovery code - don't care if it doesn't work
        }
    }

    public ManagedSocket(InetAddress host, int port, boolean stream) throws IOException
    {
        super(host, port, stream);
        try
        {
            com_dorratra_initialize(host, port);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        { // $JL-EXC$ recovery code - don't care if it doesn't work
        }
    }

    /**
     * Proxy sockets get no monitor here; one is added only if connect() is later called.
     */
    public ManagedSocket(Proxy proxy) throws IOException
    {
        super(proxy);
    }

    public void connect(SocketAddress endpoint) throws IOException
    {
        super.connect(endpoint);
        try
        {
            // Once connected, the remote address and port identify the traced endpoint.
            com_dorratra_initialize(getInetAddress(), getPort());
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        { // $JL-EXC$ recovery code - don't care if it doesn't work
        }
    }

    public void connect(SocketAddress endpoint, int timeout) throws IOException
    {
        super.connect(endpoint, timeout);
        try
        {
            com_dorratra_initialize(getInetAddress(), getPort());
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        { // $JL-EXC$ recovery code - don't care if it doesn't work
        }
    }

    private final void com_dorratra_initialize(InetAddress addr, int port)
    {
        try
        {
            // The address is turned into a host name first, so tracing lookups always receive a
            // non-empty string.
            com_dorratra_initialize(com_dorratra_safeGetNameFromInetAddress(addr), port);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        { // $JL-EXC$ - don't care, don't monitor, but there shouldn't be any problem
            try
            {
                AgentShim.handleError("Exception initializing ManagedSocket " + "InetAddress = " + addr + "; Port = "
                        + port, t);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable t1)
            { // $JL-EXC$ recovery code - don't care if it doesn't work
            }
        }
    }

    /**
     * Check if a socket is traced
     */
    private boolean isSocketTraced(String host, int port)
    {
        boolean traced = TracedSockets.isTraced(host, port);
        if (!traced)
        {
            traced = TracedSockets.add(host, port);
        }

        return traced;
    }

    /**
     * Never returns null or an empty string; "Unknown Host" stands in when no name can be found.
     */
    static final String com_dorratra_safeGetNameFromInetAddress(InetAddress addr)
    {
        String s = null;

        try
        {
            if (addr == null)
            {
                // A null address happens when the socket is not connected.
                return "Unknown Host";
            }
            IDnsService dnsService = null;
            // Any failure of the DNS service is ignored, and the literal address is used instead.
            try
            {
                final IAgent agent = AgentShim.getAgent();
                dnsService = agent.IAgent_getDnsService();
                if (dnsService != null)
                {
                    s = dnsService.getDnsHostNameByIPAddr(addr);
                }
            }
            catch (Exception e)
            { // $JL-EXC$ don't care, just move on to the next step
            }

            // A wildcard result is replaced by the local host's name, but only when the DNS
            // service is available.
            if ((s != null) && (s.length() > 0) && (s.equals("0.0.0.0") || s.equals("0.0.0.0.0.0")))
            {
                final InetAddress localHost = InetAddress.getLocalHost();
                if ((localHost != null) && (dnsService != null))
                {
                    s = dnsService.getDnsHostNameByIPAddr(localHost);
                }
            }

            if ((s == null) || (s.length() == 0))
            {
                // If DNS gave nothing, the numeric address text is used.
                final String address = addr.getHostAddress();
                if (address != null)
                {
                    s = address;
                }
            }
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        { // $JL-EXC$ - don't care, recover gracefully
            try
            {
                AgentShim.handleDebug("ManagedSocket com_dorratra_safeGetNameFromInetAddress", t);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable t1)
            { // $JL-EXC$ recovery code - don't care if it doesn't work
            }
        }

        // Also covers exceptions caught above, which leave s null.
        if ((s == null) || (s.length() == 0))
        {
            s = "Unknown Host";
        }

        return s;
    }

    private final void com_dorratra_initialize(String host, int port)
    {
        try
        {
            // If the socket already has a monitor, such as one accepted from a monitored server
            // socket, a second one is not added.
            if (fMonitor == null && isSocketTraced(host, port))
            {
                // get the socket monitor
                SocketMonitor monitor = SocketMonitor.getClientSocketMonitor(host, port);

                if (monitor != null)
                {
                    // eventOpen runs before the field is set, so a failure here leaves the socket
                    // without a monitor and without a close event.
                    monitor.eventOpen();
                    fMonitor = monitor;
                }
            }
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        { // $JL-EXC$ - don't care, don't monitor, but there shouldn't be any problem
            try
            {
                AgentShim.handleError("Exception initializing ManagedSocket " + "host = " + host + "; Port = " + port,
                        t);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable t1)
            { // $JL-EXC$ recovery code - don't care if it doesn't work
            }
        }
    }

    public void close() throws IOException
    {
        // The socket is closed before the monitor is told, so a monitor failure cannot stop the
        // close.
        super.close();

        try
        {
            SocketMonitor monitor = fMonitor;
            if (monitor != null)
            {
                monitor.eventClose();
                fMonitor = null;
            }
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        { // $JL-EXC$ - we'll log it, but we can't do anything about it here
            try
            {
                AgentShim.handleError("Exception tracking a socket close", t);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable t1)
            {
            }
        }
    }

    public InputStream getInputStream() throws IOException
    {
        InputStream in = super.getInputStream();

        try
        {
            SocketMonitor monitor = fMonitor;
            // Streams are wrapped only when a monitor exists; unmonitored sockets get the plain
            // JDK streams.
            if (in != null && monitor != null)
            {
                in = new ManagedSocketInputStream(in, monitor);
            }
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        { // $JL-EXC$ - don't care, won't monitor the stream, but there shouldn't be any problem
            try
            {
                AgentShim.handleError("Exception creating socket input stream", t);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable t1)
            { // $JL-EXC$ recovery code - don't care if it doesn't work
            }
        }
        return in;
    }

    public OutputStream getOutputStream() throws IOException
    {
        OutputStream out = super.getOutputStream();

        try
        {
            SocketMonitor monitor = fMonitor;
            if (out != null && monitor != null)
            {
                // Only the wrapper reports writes; code holding a stream it got before monitoring
                // began is not counted.
                out = new ManagedSocketOutputStream(out, monitor);
            }
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        { // $JL-EXC$ - don't care, won't monitor the stream, but there shouldn't be any problem
            try
            {
                AgentShim.handleError("Exception creating socket output stream", t);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable t1)
            { // $JL-EXC$ recovery code - don't care if it doesn't work
            }
        }
        return out;
    }

}

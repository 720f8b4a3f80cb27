package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.trace.io.clamp.TracedSockets;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

public class ManagedServerSocket extends ServerSocket
{
    /*
     * ServerSocket.isClosed() only exists from 1.4 on, so its presence tells
     * which accept variant to use.
     */
    private static final String kIsClosedMethod = "isClosed";
    /**
     * Computed once when the class loads, so the reflective probe runs only a single time and
     * every later accept() just reads the flag.
     */
    private static final boolean sIsJavaOneFourOrHigher = isJavaOneFourOrHigher();

    private static synchronized boolean isJavaOneFourOrHigher()
    {
        // The method is assumed present; only a failed lookup or any other failure while probing
        // turns the flag off.
        boolean result = true;

        try
        {
            Class cls = Class.forName("java.net.ServerSocket");
            // getDeclaredMethod looks only at ServerSocket itself, so an isClosed inherited from
            // elsewhere would not count.
            cls.getDeclaredMethod(kIsClosedMethod);
        }
        catch (NoSuchMethodException e)
        {
            result = false;
        }
        catch (ThreadDeath td)
        {
            // ThreadDeath is rethrown here and throughout so that stopping a thread still works;
            // every other Throwable is swallowed.
            throw td;
        }
        catch (Throwable t)
        {
            /*
             * Unknown version.
             */
            result = false;
        }

        return result;
    }

    /**
     * Stays null while the port is untraced or binding has not happened; accept() and close() skip
     * all monitor calls in that case. No initializer: the binding constructors set it in bind(),
     * before this class's initializers would run, and an initializer would null it again.
     */
    private ServerSocketMonitor fMonitor;

    public ManagedServerSocket(final int port) throws IOException
    {
        // The socket is already bound when super returns, so getLocalPort() is valid by the time
        // monitoring is set up.
        super(port);

        try
        {
            // A failure in monitoring must never make a working server socket fail to construct,
            // so everything but ThreadDeath is ignored.
            com_dorratra_initialize();
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        { // $JL-EXC$ recovery code - don't care if it doesn't work
        }
    }

    public ManagedServerSocket(final int port, final int backlog) throws IOException
    {
        super(port, backlog);

        try
        {
            com_dorratra_initialize();
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        { // $JL-EXC$ recovery code - don't care if it doesn't work
        }
    }

    public ManagedServerSocket(final int port, final int backlog, final InetAddress bindAddr) throws IOException
    {
        super(port, backlog, bindAddr);

        try
        {
            com_dorratra_initialize();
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
     * An unbound socket has no port yet; monitoring starts later, in bind().
     */
    public ManagedServerSocket() throws IOException
    {
        super();
    }

    public void bind(final SocketAddress endpoint) throws IOException
    {
        // Monitoring is set up only after a successful bind; if bind throws, no monitor is opened.
        super.bind(endpoint);

        try
        {
            com_dorratra_initialize();
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        { // $JL-EXC$ recovery code - don't care if it doesn't work
        }
    }

    public void bind(final SocketAddress endpoint, final int backlog) throws IOException
    {
        super.bind(endpoint, backlog);

        try
        {
            com_dorratra_initialize();
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        { // $JL-EXC$ recovery code - don't care if it doesn't work
        }
    }

    private boolean isServerSocketTraced()
    {
        final int port = getLocalPort();
        // getLocalPort() returns -1 while unbound; such a socket is never traced.
        if (port == -1)
            return false;

        boolean traced = TracedSockets.isTraced(port);
        if (!traced)
        {
            // The first time a port is seen it is registered, and the result of add() decides
            // whether it is traced.
            traced = TracedSockets.add(port);
        }

        return traced;
    }

    private final void com_dorratra_initialize()
    {
        try
        {
            // The null check means a second bind or constructor call never opens a second monitor
            // or sends eventOpen twice.
            if (fMonitor == null && isServerSocketTraced())
            {
                // get the socket monitor
                ServerSocketMonitor monitor = SocketMonitor.getServerSocketMonitor(getLocalPort());

                if (monitor != null)
                {
                    // eventOpen is sent before the field is set, so if it throws, fMonitor stays
                    // null and no close event is sent later.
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
        { // $JL-EXC$ - don't care, don't monitor, but there shouldn't be any
            // problem
            try
            {
                AgentShim.handleError("Exception initializing server socket", t);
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
        // The real close runs first, so the socket is closed even if reporting the close fails.
        super.close();

        try
        {
            ServerSocketMonitor monitor = fMonitor;
            if (monitor != null)
            {
                fMonitor.eventClose();
                // Clearing the field makes a second close() send no second eventClose.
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
                AgentShim.handleError("Exception tracking a server socket close", t);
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

    public Socket accept() throws IOException
    {
        // Chooses the accept variant using the flag computed at class load.
        if (ManagedServerSocket.sIsJavaOneFourOrHigher)
        {
            return com_dorratra_accept14(); // accept for 1.4 and higher
        }
        else
        {
            return com_dorratra_accept12(); // accept for 1.2
        }
    }

    /**
     * accept for 1.2
     */
    private final Socket com_dorratra_accept12() throws IOException
    {
        Socket socket = null;
        try
        {
            ServerSocketMonitor monitor = fMonitor;
            if (monitor != null)
            {
                // A ManagedSocket carrying this monitor is handed to implAccept so the accepted
                // connection reports to the same monitor.
                socket = new ManagedSocket(monitor);
            }
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        { // $JL-EXC$ - don't care, won't monitor the server socket
          // handle it as if we didn't exist
        }

        if (socket != null)
        {
            implAccept(socket);
        }
        else
        {
            // If monitoring is off or the socket could not be created, the plain JDK accept is
            // used.
            socket = super.accept();
        }

        try
        {
            ServerSocketMonitor monitor = fMonitor;
            if (monitor != null)
            {
                // Counted only after a successful accept; if accept throws, the exception
                // propagates before this point.
                monitor.eventAccept();
            }
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        { // $JL-EXC$ - don't care
        }

        return socket;
    }

    /**
     * accept for 1.4 and higher
     */
    private final Socket com_dorratra_accept14() throws IOException
    {
        // These checks repeat ServerSocket.accept()'s own, because implAccept is called directly
        // and skips them.
        if (isClosed())
            throw new SocketException("Socket is closed");

        if (!isBound())
            throw new SocketException("Socket is not bound yet");

        Socket socket = null;

        try
        {
            ServerSocketMonitor monitor = fMonitor;
            if (monitor != null)
            {
                // The null SocketImpl is passed to the Socket(SocketImpl) constructor.
                socket = new ManagedSocket(monitor, null);
            }
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        { // $JL-EXC$ - don't care, won't monitor the server
          // socket handle it as if we didn't exist
        }

        if (socket != null)
        {
            implAccept(socket);
        }
        else
        {
            socket = super.accept();
        }

        try
        {
            ServerSocketMonitor monitor = fMonitor;
            if (monitor != null)
            {
                monitor.eventAccept();
            }
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        { // $JL-EXC$ - don't care
        }

        return socket;
    }
}

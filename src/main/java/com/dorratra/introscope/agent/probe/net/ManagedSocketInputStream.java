/*
 * Wraps a socket input stream so that each read is bracketed by monitor calls. Before delegating,
 * eventStartRead runs. After a successful read, eventStopRead gets the byte count. After a failed
 * read, eventStopReadWithException runs and the same IOException, RuntimeException or Error is
 * rethrown. The int returned by eventStartRead is handed to whichever stop call follows. Monitor
 * failures go to AgentShim.handleError and are swallowed, while ThreadDeath is rethrown, so
 * tracking never alters the data or the exception the caller sees.
 */
package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.AgentShim;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Only the single-byte and the ranged read are tracked. FilterInputStream.read(byte[]) delegates
 * to read(b, 0, b.length), so it is tracked too, while skip and available pass through untracked.
 */
public class ManagedSocketInputStream extends FilterInputStream
{
    /**
     * Non-null after construction, which lets both read methods call it without a null check.
     */
    private final SocketMonitor fMonitor;

    public ManagedSocketInputStream(InputStream in, SocketMonitor monitor) throws IOException,
            ManagedStreamCreationException
    {
        super(in);
        // A null monitor fails construction with ManagedStreamCreationException instead of
        // yielding a wrapper that would throw on every read. ManagedSocket only wraps its streams
        // when its monitor is non-null.
        if (monitor == null)
        {
            throw new ManagedStreamCreationException();
        }
        fMonitor = monitor;
    }

    public int read() throws IOException
    {
        // Stays 0 if eventStartRead throws, so the matching stop call still runs, with 0.
        int addedComponentInfo = 0;

        try
        {
            addedComponentInfo = fMonitor.eventStartRead();
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        {
            // The handleError call sits in its own try, so a failure while logging cannot escape
            // into the caller's read.
            try
            {
                AgentShim.handleError("Exception eventStartRead in read() from socket input stream", t);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable t1)
            {
            }
        }

        // do the read
        int byteRead;

        try
        {
            // Yields one byte as 0 to 255, or -1 at end of stream.
            byteRead = super.read();
        }
        catch (IOException ioe)
        {
            // Each failure branch wraps the monitor call in its own try, so a monitor failure is
            // logged and the original exception is still thrown unchanged.
            try
            {
                fMonitor.eventStopReadWithException(addedComponentInfo);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable t)
            {
                try
                {
                    AgentShim.handleError("Exception eventStopReadWithException in read() from socket input stream", t);
                }
                catch (ThreadDeath td)
                {
                    throw td;
                }
                catch (Throwable t1)
                {
                }
            }

            // Rethrowing the same object keeps the caller's exception type and stack trace as if
            // no wrapper existed.
            throw ioe;
        }
        catch (RuntimeException rte)
        {
            try
            {
                fMonitor.eventStopReadWithException(addedComponentInfo);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable t)
            {
                try
                {
                    AgentShim.handleError("Exception eventStopReadWithException in read() from socket input stream", t);
                }
                catch (ThreadDeath td)
                {
                    throw td;
                }
                catch (Throwable t1)
                {
                }
            }

            throw rte;
        }
        catch (Error e)
        {
            // ThreadDeath thrown by the underlying read is an Error, so it lands here: the stop
            // call runs first, and then it is rethrown.
            try
            {
                fMonitor.eventStopReadWithException(addedComponentInfo);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable t)
            {
                try
                {
                    AgentShim.handleError("Exception eventStopReadWithException in read() from socket input stream", t);
                }
                catch (ThreadDeath td)
                {
                    throw td;
                }
                catch (Throwable t1)
                {
                }
            }

            throw e;
        }

        try
        {
            // Passes a count of 1 whatever byteRead holds, including -1 at end of stream.
            fMonitor.eventStopRead(addedComponentInfo, 1);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        {
            try
            {
                AgentShim.handleError("Exception eventStopRead in read() from socket input stream", t);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable t1)
            {
            }
        }

        return byteRead;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        // Same role as in read(): carries the start token to the stop call, and stays 0 if the
        // start call fails.
        int addedComponentInfo = 0;

        try
        {
            addedComponentInfo = fMonitor.eventStartRead();
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        {
            try
            {
                AgentShim.handleError("Exception eventStartRead in read(byte[],int,int) from socket input stream", t);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable t1)
            {
            }
        }

        // do the read
        int numberOfBytesRead;

        try
        {
            // May return -1 at end of stream, or 0 when len is 0. That value goes unchanged to
            // eventStopRead.
            numberOfBytesRead = super.read(b, off, len);
        }
        catch (IOException ioe)
        {
            try
            {
                fMonitor.eventStopReadWithException(addedComponentInfo);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable t)
            {
                try
                {
                    AgentShim.handleError(
                            "Exception eventStopReadWithException in read(byte[],int,int) from socket input stream", t);
                }
                catch (ThreadDeath td)
                {
                    throw td;
                }
                catch (Throwable t1)
                {
                }
            }

            throw ioe;
        }
        catch (RuntimeException rte)
        {
            try
            {
                fMonitor.eventStopReadWithException(addedComponentInfo);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable t)
            {
                try
                {
                    AgentShim.handleError(
                            "Exception eventStopReadWithException in read(byte[],int,int) from socket input stream", t);
                }
                catch (ThreadDeath td)
                {
                    throw td;
                }
                catch (Throwable t1)
                {
                }
            }

            throw rte;
        }
        catch (Error e1)
        {
            try
            {
                fMonitor.eventStopReadWithException(addedComponentInfo);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable t)
            {
                try
                {
                    AgentShim.handleError(
                            "Exception eventStopReadWithException in read(byte[],int,int) from socket input stream", t);
                }
                catch (ThreadDeath td)
                {
                    throw td;
                }
                catch (Throwable t1)
                {
                }
            }

            throw e1;
        }

        try
        {
            // Reports the actual count. For example, a call with len 1024 that receives 300 bytes
            // reports 300, and end of stream reports -1.
            fMonitor.eventStopRead(addedComponentInfo, numberOfBytesRead);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        {
            try
            {
                AgentShim.handleError("Exception eventStopRead in read(byte[],int,int) from socket input stream", t);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable t1)
            {
            }
        }

        // The count from the underlying stream is returned unchanged, so wrapping never shifts the
        // caller's offsets.
        return numberOfBytesRead;
    }
}

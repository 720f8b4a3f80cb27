/*
 * Wraps an output stream and reports every write to a SocketMonitor. The monitor gets a start
 * event before the write is passed on, then a stop event with the byte count on success, or a
 * stop-with-exception event before the original failure is rethrown. The int that eventStartWrite
 * returns is passed back to whichever stop event follows; it stays 0 if the start event failed.
 * Errors from the monitor go to AgentShim.handleError and are ignored, except ThreadDeath, so
 * monitoring never changes what a write returns or throws.
 */
package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.AgentShim;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ManagedSocketOutputStream extends FilterOutputStream {

    /**
     * Never null, since the constructor rejects a null monitor.
     */
    private final SocketMonitor fMonitor;

    public ManagedSocketOutputStream(OutputStream out, SocketMonitor monitor)
        throws IOException, ManagedStreamCreationException {
        super(out);
        // Fails construction rather than build a stream whose every write would fail on the first
        // monitor call.
        if (monitor == null)
            throw new ManagedStreamCreationException();
        this.fMonitor = monitor;
    }

    /**
     * Writes to out directly because FilterOutputStream's array write sends each byte through
     * write(int), which here would fire a start and stop pair for every byte.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        int addedComponentInfo = 0;
        try {
            addedComponentInfo = fMonitor.eventStartWrite();
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            try {
                AgentShim.handleError("Exception eventStartWrite in write(byte[],int,int) ", t);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t2) {
                // NOP
            }
        }
        // The three catch clauses cover everything out.write can throw, since IOException is its
        // only checked exception; each one sends the stop-with-exception event and rethrows the
        // original, unchanged.
        try {
            out.write(b, off, len);
        } catch (IOException ioe) {
            try {
                fMonitor.eventStopWriteWithException(addedComponentInfo);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                try {
                    AgentShim.handleError(
                        "Exception eventStopWriteWithException in write(byte[],int,int) ", t);
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable t2) {
                    // NOP
                }
            }
            throw ioe;
        } catch (RuntimeException rte) {
            try {
                fMonitor.eventStopWriteWithException(addedComponentInfo);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                try {
                    AgentShim.handleError(
                        "Exception eventStopWriteWithException in write(byte[],int,int) ", t);
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable t2) {
                    // NOP
                }
            }
            throw rte;
        } catch (Error e) {
            try {
                fMonitor.eventStopWriteWithException(addedComponentInfo);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                try {
                    AgentShim.handleError(
                        "Exception eventStopWriteWithException in write(byte[],int,int) ", t);
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable t2) {
                    // NOP
                }
            }
            throw e;
        }
        try {
            // Reports len, the requested count, so write(buf, 10, 100) records 100 bytes whatever
            // offset is used.
            fMonitor.eventStopWrite(addedComponentInfo, len);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            try {
                AgentShim.handleError("Exception eventStopWrite in write(byte[],int,int) ", t);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t2) {
                // NOP
            }
        }
    }

    /**
     * Same event sequence as the array write, for a single byte; super.write passes the byte on to
     * the wrapped stream.
     */
    public void write(int b) throws IOException {
        int addedComponentInfo = 0;
        try {
            addedComponentInfo = fMonitor.eventStartWrite();
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            try {
                AgentShim.handleError("Exception eventStartWrite in write(int) ", t);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t2) {
                // NOP
            }
        }
        try {
            super.write(b);
        } catch (IOException ioe) {
            try {
                fMonitor.eventStopWriteWithException(addedComponentInfo);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                try {
                    AgentShim.handleError("Exception eventStopWriteWithException in write(int) ", t);
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable t2) {
                    // NOP
                }
            }
            throw ioe;
        } catch (RuntimeException rte) {
            try {
                fMonitor.eventStopWriteWithException(addedComponentInfo);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                try {
                    AgentShim.handleError("Exception eventStopWriteWithException in write(int) ", t);
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable t2) {
                    // NOP
                }
            }
            throw rte;
        } catch (Error e) {
            try {
                fMonitor.eventStopWriteWithException(addedComponentInfo);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                try {
                    AgentShim.handleError("Exception eventStopWriteWithException in write(int) ", t);
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable t2) {
                    // NOP
                }
            }
            throw e;
        }
        try {
            // One byte was written, so the count is always 1.
            fMonitor.eventStopWrite(addedComponentInfo, 1);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            try {
                AgentShim.handleError("Exception eventStopWrite in write(int) ", t);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t2) {
                // NOP
            }
        }
    }
}

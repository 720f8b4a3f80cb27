/*
 * Socket input stream whose two read methods report to the agent through an AgentSocketInputStream
 * bound to the same socket at construction. While that helper has no metrics cache, each read goes
 * straight to SocketInputStream. Once a cache is present, a read is counted as a concurrent
 * reader. For client connections, the read is also blame-annotated, entered in the app map and
 * offered to stack-trace recording. The bytes read are then added to input bandwidth, and the
 * counter and app-map entry are released in a finally block.
 */
package java.net;

import java.io.IOException;

public final class ManagedSocketInputStreamAPSIHighPerformance extends SocketInputStream {
    /**
     * One helper per stream; it holds the socket weakly and receives its cache either at once or
     * later through postFlight.
     */
    private final AgentSocketInputStream managedSocketInputStream = new AgentSocketInputStream();

    ManagedSocketInputStreamAPSIHighPerformance(AbstractPlainSocketImpl impl) throws IOException {
        super(impl);
        // Binds the helper to the socket here, so getCache is meaningful from the first read.
        managedSocketInputStream.setCache(impl.socket);

    }
    @Override
    public int read() throws IOException {
        // A null cache means the socket has no metrics yet, so the read passes through unmeasured.
        if (managedSocketInputStream.getCache() == null) {
            return super.read();
        } else {
            int byteRead;
            // Stays 0 for non-client connections; removeFromAppMap tests the connection type
            // itself, so the 0 is not used there.
            int addedToAppMap = 0;

            // --------------------------------------------------------
            // prepare for read
            // --------------------------------------------------------
            boolean addedToConcurrentReaders = managedSocketInputStream.addToConcurrentReaders("read()");

            // App-map entries and blame annotation are made only for client connections.
            if (managedSocketInputStream.getCache().isClientConnection()) {
                // annotate blame stack
                managedSocketInputStream.annotateBlameStack();

                // add this socket input stream to the app map so that we can remove it
                // later
                addedToAppMap = managedSocketInputStream.addToAppMap();

                //Log socket read start trace
                managedSocketInputStream.suggestStackTraceRecording();
            }

            // --------------------------------------------------------
            // read
            // --------------------------------------------------------
            try {
                // An IOException from the read propagates, but the finally block still releases
                // the counter and the app-map entry.
                byteRead = super.read();

                // ---------------------------------------------------
                // assign to socket for data flow monitoring
                // ---------------------------------------------------
                managedSocketInputStream.addToInputBandwidth(1);
            } catch (ThreadDeath td) {
                // ThreadDeath is rethrown explicitly; the finally block runs on every path out of
                // the try.
                throw td;
            } finally {
                // --------------------------------------------------------
                // end for back-end call monitoring
                // --------------------------------------------------------
                managedSocketInputStream.removeFromAppMap(addedToAppMap, "read()");
                
                // Uses the flag from before the read, so a reader that was never counted is not
                // uncounted.
                managedSocketInputStream.removeFromConcurrentReaders(addedToConcurrentReaders, "read()");
            }

            return byteRead;
        }
    }

    @Override
    public int read(byte[] b, int off, int length) throws IOException {
        // Same pass-through rule as the single-byte read.
        if (managedSocketInputStream.getCache() == null) {
            return super.read(b, off, length);
        } else {
            int numberOfBytesRead;
            int addedToAppMap = 0;

            // --------------------------------------------------------
            // prepare for read
            // --------------------------------------------------------
            boolean addedToConcurrentReaders = managedSocketInputStream.addToConcurrentReaders("read(byte[],int,int)");
           

            // Client-only annotation and app-map entry, as in read().
            if (managedSocketInputStream.getCache().isClientConnection()) {
                // annotate blame stack
                managedSocketInputStream.annotateBlameStack();

                // add this socket input stream to the app map so that we can remove it
                // later
                addedToAppMap = managedSocketInputStream.addToAppMap();

                //Log socket read start trace
                managedSocketInputStream.suggestStackTraceRecording();
            }

            // --------------------------------------------------------
            // read
            // --------------------------------------------------------
            try {
                // Up to length bytes at offset off; the returned count, including -1 at end of
                // stream, is passed as is to addToInputBandwidth.
                numberOfBytesRead = super.read(b, off, length);

                // ---------------------------------------------------
                // assign to socket for data flow monitoring
                // ---------------------------------------------------
                managedSocketInputStream.addToInputBandwidth(numberOfBytesRead);
            } catch (ThreadDeath td) {
                throw td;
            } finally {
                // --------------------------------------------------------
                // end for back-end call monitoring
                // --------------------------------------------------------
                managedSocketInputStream.removeFromAppMap(addedToAppMap, "read(byte[],int,int)");
                
                // Released last, after the app-map entry, on both the normal path and the
                // exceptional path.
                managedSocketInputStream.removeFromConcurrentReaders(addedToConcurrentReaders, "read(byte[],int,int)");
            }

            return numberOfBytesRead;
        }
    }
}

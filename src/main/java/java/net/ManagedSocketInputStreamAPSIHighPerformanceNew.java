/*
 * Socket input stream that wraps both read methods with agent monitoring through an
 * AgentSocketInputStream bound to its socket at construction. Reads pass straight through while
 * the helper has no metrics cache. Otherwise each read is counted as a concurrent reader. Client
 * connections are annotated through the virtual-stack path keyed by this stream and offered to
 * stack-trace recording, with no app-map entry. Bytes read go to input bandwidth, and the reader
 * count is released in a finally block.
 */
package java.net;

import java.io.IOException;

public class ManagedSocketInputStreamAPSIHighPerformanceNew extends SocketInputStream{
	
	/**
	 * The helper's cache may arrive after construction through postFlight, so each read checks it
	 * again.
	 */
	private final AgentSocketInputStream managedSocketInputStream = new AgentSocketInputStream();
	
	ManagedSocketInputStreamAPSIHighPerformanceNew(AbstractPlainSocketImpl impl) throws IOException 
	{
    super(impl);
    // Registers the socket with the helper; if no cache exists yet, the helper is queued to
    // receive one later.
    managedSocketInputStream.setCache(impl.socket);

 }
	
	  @Override
	  public int read() throws IOException {
	        if (managedSocketInputStream.getCache() == null) {
	            return super.read();
	        } else {
	            int byteRead;
	                  
	            // --------------------------------------------------------
	            // prepare for read
	            // --------------------------------------------------------
	            boolean addedToConcurrentReaders = managedSocketInputStream.addToConcurrentReaders("read()");
	        

	            // Only client connections are annotated, here through annotateBlameStack(this),
	            // which acts only if the virtual stack has a new element for this stream.
	            if (managedSocketInputStream.getCache().isClientConnection()) {
	                // annotate blame stack
	                managedSocketInputStream.annotateBlameStack(this);

	                //Log socket read start trace
	                managedSocketInputStream.suggestStackTraceRecording();
	            }

	            // --------------------------------------------------------
	            // read
	            // --------------------------------------------------------
	            try {
	                // An IOException from the read propagates after the finally block releases the
	                // reader count.
	                byteRead = super.read();

	                // ---------------------------------------------------
	                // assign to socket for data flow monitoring
	                // ---------------------------------------------------
	                managedSocketInputStream.addToInputBandwidth(1); 
	            } catch (ThreadDeath td) {
	                // ThreadDeath is rethrown unchanged; the finally block still runs.
	                throw td;
	            } finally {
	                // --------------------------------------------------------
	                // end for back-end call monitoring
	                // --------------------------------------------------------	                
	                managedSocketInputStream.removeFromConcurrentReaders(addedToConcurrentReaders, "read()");
	            }

	            // Returned only after the finally block has released the concurrent-reader count.
	            return byteRead;
	        }
	    }

	    @Override
	    public int read(byte[] b, int off, int length) throws IOException {
	        if (managedSocketInputStream.getCache() == null) {
	            return super.read(b, off, length);
	        } else {
	            int numberOfBytesRead;
	          

	            // --------------------------------------------------------
	            // prepare for read
	            // --------------------------------------------------------
	            boolean addedToConcurrentReaders = managedSocketInputStream.addToConcurrentReaders("read(byte[],int,int)");

	            // Same client-only blame-stack path as read(), keyed by this stream.
	            if (managedSocketInputStream.getCache().isClientConnection()) {
	                // annotate blame stack	                
	                managedSocketInputStream.annotateBlameStack(this);
	                //Log socket read start trace
	                managedSocketInputStream.suggestStackTraceRecording();
	            }

	            // --------------------------------------------------------
	            // read
	            // --------------------------------------------------------
	            try {
	                // Reads up to length bytes into b at offset off; the returned count goes
	                // unchanged to addToInputBandwidth.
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
	                managedSocketInputStream.removeFromConcurrentReaders(addedToConcurrentReaders, "read(byte[],int,int)");
	            }

	            // The count or -1 from the underlying read, returned after the reader count is
	            // released.
	            return numberOfBytesRead;
	        }
	    }
	

}

package com.dorratra.introscope.agent.remote.arf;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.adt.IConcurrentBlockingQueue;
import com.dorratra.util.adt.IConcurrentLinkedQueueFactory;
import com.dorratra.util.adt.IConcurrentQueue;

/**
 * Abstract class containing the generic functionality for both Arf Command and Arf Data Connections.
 *
 * This class sets up the read thread and write thread, and handles queueing outgoing messages.
 *
 * Usage:
 *
 *	Users of the Arf classes always receive instances of either an ArfCommandConnection or an ArfDataConnection.
 *	The implementation, however, is generically the same, and this is where that is centralized.
 *
 * @see ArfCommandConnection
 * @see ArfDataConnection
 *
 */
public abstract class AArfConnection {

	/** The listener to notify when we receive a message or encounter an error */
	protected IArfMessageListener fListener = null;

	/** flag if this connection is a client connection (it initiated the tcp connection), or not */
	protected final boolean bIsClient;

	/**
	 * Volatile because it is set by close() on whichever thread calls it and polled by the reader
	 * and writer loops on their own threads.
	 */
	protected volatile boolean bIsClosed = false;

	protected Thread fReadThread = null;
	protected Thread fWriteThread = null;

	/**
	 * Normal outbound queue; only the writer thread takes from it, which the single-consumer
	 * factory call relies on.
	 */
	protected final IConcurrentBlockingQueue fQueue;
	/**
	 * High-priority messages; drained by the writer each time it takes anything from fQueue, so a
	 * sendNow() must also wake fQueue.
	 */
	protected final IConcurrentQueue fHiPriQueue;

	// these values are defined at connection time on the client side, and parsed from the connect messages on the
	// server (accept) side
	protected String fHost = null;
	protected String fIpAddr = null;
	protected String fProgram = null;
	protected String fProbe = null;
	protected String fInstanceId = null;
	protected String fPid = null;
	protected String fTid = null;


	/**
	 * Constructor for server/accept side connections. Subclasses parse the connect message to fill in the
	 * instance members.
	 *
	 * @param connectMsg the connect message, used by subclasses to fill in instance members.
	 *
	 * @throws ArfException if the connect message is invalid.
	 */
	public AArfConnection( IAgent agent, String connectMsg )
		throws ArfException
	{
		// The server side learns its identity from the connect message, so the subclass
		// constructor fills the identity fields after this returns.
		bIsClient = false;
		IConcurrentLinkedQueueFactory factory = agent.IAgent_getConcurrentLinkedQueueFactory();
		fQueue = factory.getConcurrentBlockingQueueSingleConsumer();
		fHiPriQueue = factory.getConcurrentQueue();
	}


	/**
	 * Default constructor. The instance members are empty unless the subclass sets them.
	 */
	public AArfConnection( IAgent agent )
	{
		IConcurrentLinkedQueueFactory factory = agent.IAgent_getConcurrentLinkedQueueFactory();
		fQueue = factory.getConcurrentBlockingQueueSingleConsumer();
		fHiPriQueue = factory.getConcurrentQueue();
		bIsClient = true;
	}

	/**
	 * Retrieves the flag indicating whether this is a client (initiates a connection) or sever
	 * (accepts connections) connection.
	 *
	 * @return true is this connection is a client connection, false if it is a server (accept) connection.
	 */
	public boolean isClient()
	{
		return bIsClient;
	}

	/**
	 * Retrieves the program associated with this connection.
	 *
	 * @return the program name associated with this connection.
	 */
	public String getProgram()
	{
		return fProgram;
	}

	/**
	 * Retrieves the probe associated with this connection.
	 *
	 * the probe may be null (undefined).
	 *
	 * @return the probe associated with this connection.
	 */
	public String getProbe()
	{
		return fProbe;
	}

	/**
	 * Retrieves the instance id of the probe associated with this connection.
	 *
	 * The instance id may be null (undefined).
	 *
	 * @return the probe's instance id associated with this connection.
	 */
	public String getInstanceId()
	{
		return fInstanceId;
	}

	/**
	 * Retrieves the pid of the process associated with this connection.
	 *
	 * The pid may be null (undefined).
	 *
	 * @return The pid of the process associated with this connection.
	 */
	public String getPid()
	{
		return fPid;
	}

	/**
	 * Retrieves the tid of the thread associated with this connection.
	 * @return the tid of the thread associated with this connection.
	 */
	public String getTid()
	{
		return fTid;
	}

	/**
	 * Retrieves the name of the host on which the process associated with this connection is running.
	 * The hostname may be null (undefined).
	 *
	 * @return the host name of the host where the process associated with this connection is running.
	 */
	public String getHost()
	{
		return fHost;
	}

	/**
	 * Retrieves the ip address of the process associated with this connection.
	 * The ip address may be null (undefined).
	 *
	 * @return The ip address of the process associated with this connection.
	 */
	public String getIpAddr()
	{
		return fIpAddr;
	}


	/**
	 * The reader is started before the writer, so a reply to the first queued send cannot arrive
	 * with no reader running.
	 */
	public void start() {
		createReader();
		createWriter();

	}

	protected abstract void closeConnection();


	/**
	 * Closes the read and write threads, notifies the listener, and then lets the subclass close the
	 * underlying connection via closeConnection().
	 */
	public void close()
	{
		// Set first so both loops see the flag and exit after the interrupts below wake any
		// blocked wait.
		bIsClosed = true;

		if( fReadThread != null ) {
			fReadThread.interrupt();
		}

		if( fWriteThread != null ) {
			fWriteThread.interrupt();
		}

		// reset listener
		if( fListener != null ) {
			// The listener is told before the transport is closed, so it still sees the connection
			// as it was.
			fListener.resetConnection( this );
		}

		closeConnection();
	}


	/**
	 * Begins the Reader thread.
	 */
	private void createReader()
	{
		// The thread name is built from toString(), so subclass overrides give each thread a name
		// that shows its kind and side.
		fReadThread =
			new Thread(
				new Runnable() { public void run() { runReader(); } },
				this.toString() + " Reader" );

		// Daemon, like the agent's other threads: a connection must not keep the monitored JVM alive.
		fReadThread.setDaemon(true);
		fReadThread.start();
	}


	/**
	 * Begins the Writer thread.
	 */
	private void createWriter()
	{
		fWriteThread =
			new Thread(
				new Runnable() { public void run() { runWriter(); } },
				this.toString() + "Writer" );

		fWriteThread.setDaemon(true);
		fWriteThread.start();
	}


	/**
	 * Registers a listener for all incoming messages.
	 *
	 * The listener is notified when the reader receives a message.
	 */
	public void setListener( IArfMessageListener listener )
	{
		fListener = listener;
	}


	/**
	 * Method to be overloaded by a message reception system.
	 *
	 * This method blocks until a message is available. The returned string is parsed into an ArfMessage by the reader thread.
	 *
	 * If this method returns a null pointer, the connection is closed and the reader thread terminates. An empty string
	 * is skipped.
	 *
	 * @return the next message text, or null if there are no more messages (connection is closed).
	 */
	protected abstract String waitForNextMessage();


	/**
	 * Method to be overloaded by a message transmission system.
	 *
	 * This method blocks until the message has been sent.
	 *
	 * The messages are sent as strings.
	 */
	protected abstract void writeToTransport( String message );


	/**
	 * Message processing method.
	 *
	 * This method performs all message processing (except ArfMessage parsing, which is performed before this method call).
	 *
	 * Any exception thrown by this method is reported to the listener, and the reader thread keeps running.
	 *
	 * Note that this method is called from the reader thread.
	 *
	 * This method is overloaded by both instances of Arf connections, each one calling the proper listener interface method.
	 */
	protected abstract void processMessage( ArfMessage m );


	/**
	 * Reads messages from the message transport and processes them.
	 *
	 * This method runs on its own thread as long as the connection is not closed. It reads messages from the transport
	 * system until the waitForNextMessage() method returns null, in which case the connection is closed. Empty messages
	 * are skipped.
	 *
	 * Any exception while parsing or processing a message causes the message to be rejected and reported to the
	 * listener, but the connection will stay alive.
	 *
	 * @see AArfConnection#waitForNextMessage()
	 * @see AArfConnection#processMessage(ArfMessage m)
	 */
	private void runReader()
	{
		while( !bIsClosed ) {
			String message = waitForNextMessage();
			ArfMessage m = null;

			if( message == null ) {
				// A null from the transport means end of stream; close() also interrupts the
				// writer, so both threads finish.
				this.close();
				return;
			}

			// Empty text is skipped before parsing and never reaches the listener.
			if( message.length() == 0 ) {
				continue;
			}

			try {
				try {
					m = ArfMessage.parseMessage( message );
				} catch( ArfException e ) {
					// The continue runs only when a listener exists; without one, m stays null and
					// the m.getOp() call below throws, and that is caught by the outer handler.
					if( fListener != null) {
						fListener.processMessageError( this, message, e );
						continue;
					}
				} catch( Exception e ) {
					if( fListener != null) {
						fListener.processMessageError( this, message, new ArfException( "Exception while parsing message", e ) );
						continue;
					}
				}

				// A missing operation is reported only when a listener exists; with no listener
				// the message goes on to processMessage().
				if( (m.getOp() == null || m.getOp().length() == 0 ) && fListener != null ) {
					fListener.processMessageError( this, message, new ArfException( "Received message with no operation defined." ) );
				} else {
					processMessage( m );
				}
			} catch( Exception e ) {
				if( fListener != null) {
					fListener.processMessageError( this, message, new ArfException( "Exception while processing message", e ) );
				}
			}
		}
	}

	private void checkHighPriorityQueue(){
		// Drains every pending high-priority message before the normal one just taken is written.
		String s = (String)fHiPriQueue.poll();
		while (s != null){
			writeToTransport(s);		
			s = (String)fHiPriQueue.poll();
		}
	}
	
	/**
	 * Read messages from the write queue and sends them to underlying transport.
	 * High priority messages are written first.
	 */
	private void runWriter() {
		while( !bIsClosed ) {
			String message = (String)fQueue.take();
			// Runs after take() returns, so a sendNow() sends as soon as its empty marker wakes
			// the writer, ahead of the normal message.
			checkHighPriorityQueue();
			if (message != null){
				// The empty string is the marker that sendNow() puts in, so it is dropped here and
				// never written.
				if (message.length() > 0) {
					writeToTransport( message );
				}
			} else {
				try {
					//wait 10ms since this just pulls an item off of a queue 
					//and is probably just a race condition
					Thread.sleep(10);
				} catch (InterruptedException e) {
//					Ignore the interrupted exception.  Just loop again.
				} 
			}
		}
	}


	/**
	 * Public access to the queue.
	 *
	 * This method is used by the Arf classes to send a message. This method returns immediately, while the actual
	 * message sending occurs in the writer thread.
	 *
	 * @param msg the message string to send.
	 * @see runWriter()
	 */
	public void send( String msg )
	{
		fQueue.put( msg );
	}

	public void sendNow (String msg){
		// The order matters: the message must be in the high-priority queue before the marker
		// wakes the writer, or the drain could miss it.
		fHiPriQueue.offer(msg);
		//add an empty string to the queue to force
		//a check of the high pri queue
		fQueue.put("");		
	}
	
	/**
	 * Returns the name of the class instance, with identification of whether this is a server or client connection.
	 *
	 * @return the name of the class instance, and whether it is a server or client connection.
	 */
	public String toString()
	{
		// Subclasses override this; it also names the reader and writer threads.
		return "ArfConnection " + (isClient() ? "Client" : "Server");
	}

	public boolean isClosed() {
		return bIsClosed;
	}

}

/*
 * Runs a server thread that accepts incoming Arf connections and hands each to a connection
 * listener, and opens outgoing data and command connections. Subclasses supply the transport
 * through the abstract create, wait, init and close methods. startServer() stores the listeners
 * and starts a thread running run(), which loops on waitForNextConnection() until something
 * throws. stopServer() clears the listeners, calls closeServer() and joins that thread. Accepted
 * and opened connections get the current message listener, which by default only logs.
 */
package com.dorratra.introscope.agent.remote.arf;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.net.SocketException;

public abstract class AArfTransport implements Runnable {

	private Thread fServerThread;
	private IArfConnectionListener fConnectionListener;
	protected final IAgent fAgent;
	protected final IModuleFeedbackChannel fFeedback;

	protected final Module kModule = new Module( "ArfTransport" );
	/**
	 * Default message listener, used unless startServer() is given a non-null one. It only writes
	 * feedback: received messages at trace level, resets as warnings, and parse errors as an error
	 * line plus a debug entry with the exception.
	 */
	private IArfMessageListener fMessageListener = new IArfMessageListener() {

		public void processMessage( AArfConnection conn, ArfMessage message )
		{
			if( fFeedback.isTraceEnabled( kModule ) ) {
				fFeedback.trace( kModule, conn.toString() + " Rx: " + message );
			}
		}

		public void resetConnection( AArfConnection conn )
		{
			fFeedback.warn( kModule, "Arf connection has been reset." );
		}

		public void processMessageError( AArfConnection conn, String message, ArfException ex )
		{
			fFeedback.error( kModule, ex.getMessage() );
			fFeedback.debug( kModule, "Exception while parsing message: " + message, ex );
		}
	};

	public AArfTransport( IAgent agent ) {
		super();
		fAgent = agent;
		fFeedback = agent.IAgent_getModuleFeedback();
	}


	/**
	 * Call this before connections can be accepted, since run() dereferences fConnectionListener
	 * for each data or command connection. A null msgListener keeps the current listener.
	 */
	public void startServer( IArfConnectionListener connListener, IArfMessageListener msgListener)
	{
		fConnectionListener = connListener;
		if( msgListener != null ) {
			fMessageListener = msgListener;
		}

		fServerThread = new Thread( this, "ArfServer" );
		fServerThread.start();
		fFeedback.info( kModule, "Server thread started." );
	}


	/**
	 * Stops the Arf server <br>
	 *
	 * @throws InterruptedException
	 */
	public void stopServer() throws InterruptedException
	{
		fConnectionListener = null;
		fMessageListener = null;

		this.closeServer();

		// join() returns only once run() has left its loop, which happens only when
		// waitForNextConnection() or a listener call throws.
		fServerThread.join();
		fServerThread = null;
		fFeedback.info( kModule, "Server thread stopped." );
	}


	protected abstract ArfDataConnection createArfDataConnection( String address );


	public ArfDataConnection getDataConnection( String address, String processName, String probe, String pid, String instId)
	{

		ArfDataConnection conn = this.createArfDataConnection( address );

		conn.setListener( fMessageListener );

		// start() launches the reader and writer threads; send() below only queues the connect
		// message, so the writer thread delivers it as the first message queued on the new
		// connection.
		conn.start();

		ArfMessage m = new ArfMessage( "dataConn" );
		m.setProgram( processName );
		m.setProbe( probe );
		m.setPid( pid );
		m.setInstId( instId );
		conn.send( m.writeMessage() );

		return conn;
	}

	protected abstract ArfCommandConnection createArfCommandConnection( String address );


	public ArfCommandConnection getCommandConnection( String address, String processName, String probe, String pid, String instId )
	{
		ArfCommandConnection conn = this.createArfCommandConnection( address );

		conn.setListener( fMessageListener );

		conn.start();

		// Same sequence as getDataConnection(), but the connect message op is "commandConn".
		ArfMessage m = new ArfMessage( "commandConn" );
		m.setProgram( processName );
		m.setProbe( probe );
		m.setPid( pid );
		m.setInstId( instId );
		conn.send( m.writeMessage() );

		return conn;
	}

	protected static boolean isCommandConnection( String message )
	{
		// A match at index 0 does not count, because the test is > 0 rather than >= 0. The quoted
		// op name must follow a colon; the message is not parsed.
		if( message.indexOf(":\"commandConn\"") > 0 ) {
			return true;
		} else {
			return false;
		}
	}

	protected static boolean isDataConnection( String message )
	{
		if( message.indexOf(":\"dataConn\"") > 0 ) {
			return true;
		} else {
			return false;
		}
	}

	protected abstract AArfConnection waitForNextConnection() throws SocketException;

	public abstract boolean initServer();

	public abstract boolean closeServer();

	/**
	 * Server loop: accepts incoming connections and hands them to the connection listener until an exception occurs.
	 */
	public void run()
	{
		try {
			while( true ) {
				// waits for the next incoming connection
				AArfConnection connection = this.waitForNextConnection();

				if( connection != null ) {
					// sets the message listener on this connection
					connection.setListener( fMessageListener );

					// The connection listener is told about the connection before start(), so it
					// can register the connection before the reader thread delivers any message. A
					// connection of neither type is closed.
					if( connection instanceof ArfDataConnection ) {
						fConnectionListener.openConnection( (ArfDataConnection)connection  );
					} else if( connection instanceof ArfCommandConnection ) {
						fConnectionListener.openConnection( (ArfCommandConnection)connection  );
					} else {
						connection.close();
					}

					connection.start();
				}
			}

		} catch( Exception e ) {
			// Any exception ends the server thread; it is logged at info level, with details at
			// debug.
			fFeedback.info( kModule, "Arf Server caught exception: " + e.getMessage() );
			fFeedback.debug(e);
		}

		fFeedback.info( kModule, "Arf Server Thread done." );
	}
}

package com.dorratra.introscope.agent.remote.arf;

import com.dorratra.introscope.agent.IAgent;

/**
 * Provides the specific command messaging functionality for command-type connections.
 *
 * Usage:
 *
 * 	This class must never see the underlying transport system.
 *
 * 	Arf client, and Arf Server (aka Accept) command connections are the same object. Both work the same way.
 *
 * @see ArfAppException
 *
 */
public abstract class ArfCommandConnection extends AArfConnection {

	/**
	 * Command Connection Constructor.
	 *
	 * A connection is for a specific Program/Probe/Instance/Pid/Tid combination.
	 *
	 * The connectMessage completely describes the connection in its JSON format.
	 *
	 * @param connectMessage JSON description of the connection.
	 * @throws ArfException if the connection string is invalid.
	 *
	 * @see AArfConnection#close()
	 */
	public ArfCommandConnection( IAgent agent, String connectMessage )
		throws ArfException
	{
		super( agent, connectMessage );

		// The connect message is parsed a second time here; a parse failure throws ArfException
		// out of the constructor.
		ArfMessage m = ArfMessage.parseMessage( connectMessage );

		// parse instance fields
		if( m.isInstIdSet() ) {
			fInstanceId = m.getInstId();
		}
		if( m.isProgramSet() ) {
			fProgram = m.getProgram();
		}
		if( m.isProbeSet() ) {
			fProbe = m.getProbe();
		}
		if( m.isPidSet() ) {
			fPid = m.getPid();
		}
		if( m.isTidSet() ) {
			fTid = m.getTid();
		}

	}


	/**
	 * Client Side Constructor.
	 *
	 * A connection is for a specific Program/Probe/Instance/Pid/Tid combination. This information isn't shared
	 * yet, so command connections are only defined as parameter-less instances that can be registered.
	 *
	 * @see AArfConnection#close()
	 */
	public ArfCommandConnection( IAgent agent )
	{
		super( agent );
	}


	/**
	 * Returns the name of the current class (used for traces and debugging).
	 *
	 * The name is the class' name, followed by Client or Server depending on if the connection was
	 * created by the client or the server/accept.
	 *
	 * @return the name of this class.
	 */
	public String toString()
	{
		return "ArfCommandConnection " + (isClient() ? "Client" : "Server");
	}


	/**
	 * Message processing method.
	 *
	 * The purpose of this method is to handle the incoming message by sending it to the registered listener, or act on it.
	 *
	 * The "arf" message is an answer to a "speak" ping. This method calls pingResponse() on reception of this message;
	 * all other messages are passed to the listener.
	 *
	 * @param m the ArfMessage that was received, and successfully parsed.
	 * @see AArfConnection#processMessage(ArfMessage m)
	 */
	protected void processMessage( ArfMessage m )
	{
		// getOp() is never null here when a listener is set, because runReader() already rejects
		// an empty operation in that case.
		if( m.getOp().equals( "arf" ) ) {
			pingResponse();
		} else if( fListener != null ) {
			fListener.processMessage( this, m );
		}
	}


	private Object fPingMonitor = new Object();
	/**
	 * Initialized to the creation time so that a new connection counts as responsive until
	 * maxPingDelay has passed.
	 */
	private long fLastPingResponseTime = System.currentTimeMillis();

	/**
	 * Pings the probe via this connection, and checks if it has responded within a time limit.
	 *
	 * The actual verification item is a time stamp that is updated when a ping response is received. This method
	 * sends a ping query without waiting, and compares the time stamp of the last response to the current time to
	 * check if a response came within the allowed max delay.
	 *
	 * @return a boolean indicating whether the probe responded within the time limit.
	 * @param maxPingDelay the maximum time allowed for a ping reply.
	 */
	public boolean pingConnection( long maxPingDelay )
	{
		ArfMessage m = new ArfMessage( "speak" );

		// The ping goes through the high-priority queue so it is not delayed behind queued
		// traffic.
		sendNow( m.writeMessage() );

		synchronized( fPingMonitor ) {
			// This checks the reply to an earlier ping, not this one; for example, with
			// maxPingDelay 5000, the call returns false if the last "arf" came more than 5000 ms
			// ago.
			if( fLastPingResponseTime < ( System.currentTimeMillis() - maxPingDelay ) ) {
				return false;
			} else {
				return true;
			}
		}
	}


	/**
	 * Called when the command connection receives an "arf" message, in reply to a "speak" sent by pingConnection().
	 *
	 * @see ArfCommandConnection#pingConnection(long)
	 */
	protected void pingResponse()
	{
		synchronized( fPingMonitor ) {
			fLastPingResponseTime = System.currentTimeMillis();
		}
	}
}

package com.dorratra.introscope.agent.remote.arf;

import com.dorratra.introscope.agent.IAgent;

/**
 * Provides the specific sequence numbers processing functionality for data-type connections.
 *
 * Usage:
 *
 *	This class must never see the underlying transport system.
 *
 *	Users of the Arf classes always receive instances of either an ArfCommandConnection or an ArfDataConnection.
 *	The implementation, however, is generically the same, except for sequence number processing. This is why this
 *	specific class is necessary.
 *
 * Notes:
 *
 * Server (aka Accept) data connections use the same object as client ones. Server/accept connections get the arguments
 * defining the connection from the connectMessage string.
 *
 * @see ArfCommandConnection
 *
 */
public abstract class ArfDataConnection extends AArfConnection {

	/** The current sequence number. 0 until a sequence number is known. Updated on each message carrying one */
	private long fCurrentSequence = 0;


	/**
	 * Data Connection Constructor.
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
	public ArfDataConnection( IAgent agent, String connectMessage )
		throws ArfException
	{
		super( agent, connectMessage );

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
		if (m.isSeqSet()){
			// Sets the starting point, so the first data message must carry this value plus one or
			// a reset is reported.
			fCurrentSequence = m.getSeq();
		}
	}


	/**
	 * Client Side Constructor.
	 *
	 * A connection is for a specific Program/Probe/Instance/Pid/Tid combination. This information isn't shared
	 * yet, so data connections are only defined as parameter-less instances that can be registered.
	 *
	 * @see AArfConnection#close()
	 */
	public ArfDataConnection( IAgent agent )
	{
		super( agent );
	}


	/**
	 * Message Analysis - class and system data updates.
	 *
	 * The purpose of this method is to handle the incoming message by sending it to the registered listener.
	 * If the sequence number is not the successor of the previous one, the listener is told to reset the connection.
	 *
	 * @param m the ArfMessage that was received, and successfully parsed.
	 * @see AArfConnection#processMessage(ArfMessage m)
	 */
	protected void processMessage( ArfMessage m )
	{
		if( m.isSeqSet() ) {
			long seq = m.getSeq();
			// if sequence numbers are not consecutive, reset the connection
			if( this.fCurrentSequence != 0 && seq != 0 && seq != this.fCurrentSequence +1 ) {
				if( fListener != null ) {
					fListener.resetConnection( this );
				}
			}
			// The new value is kept even after a gap, so the check starts again from it.
			this.fCurrentSequence = seq;
		}

		// in any case, we notify the listener of the message
		if( fListener != null ) {
			// The message is still passed on after a reset, so out-of-order data is not dropped
			// here.
			fListener.processMessage( this, m );
		}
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
		return "ArfDataConnection " + (isClient() ? "Client" : "Server");
	}

}

/*
 * Receives a connection's incoming messages, resets and message errors, each with the connection
 * concerned.
 */
package com.dorratra.introscope.agent.remote.arf;

public interface IArfMessageListener
{
	public void processMessage (AArfConnection arfConn, ArfMessage arfMessage);

	public void resetConnection(AArfConnection arfConn);
	
	public void processMessageError(AArfConnection arfConn, String text, ArfException e);
}

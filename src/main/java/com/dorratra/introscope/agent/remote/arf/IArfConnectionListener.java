/*
 * Receives newly opened connections, with one overload for command and one for data connections.
 */
package com.dorratra.introscope.agent.remote.arf;

public interface IArfConnectionListener
{
	public void openConnection(ArfCommandConnection arfConn);
	public void openConnection(ArfDataConnection arfConn);
}

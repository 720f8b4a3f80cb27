/*
 * Immutable host and port pair for reconnecting to a collector. It is written as UTF host then int
 * port, and the ObjectInput constructor reads back in that same order.
 */
package com.dorratra.introscope.spec.server.beans.loadbalancing;

import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Holds the information to reconnect to the collector
 *
 */
public class ReconnectInfo implements IConstructorExternalizable {
	/**
	 * Shared zero-length array, for example to pass to toArray.
	 */
	public static final ReconnectInfo[] kEmptyReconnectInfoArray = new ReconnectInfo[0];
	
	private final String fHostName;
	private final int fPort;
	
	public ReconnectInfo(ObjectInput in) throws IOException {
		this(in.readUTF(), in.readInt());
	}
	
	public ReconnectInfo(String hostName, int port) {
		this.fHostName = hostName;
		this.fPort = port;
	}
	
	public String getReconnectHost() {
		return this.fHostName;
	}

	public int getReconnectPort() {
		return this.fPort;
	}
	
	/**
	 * Host "h" and port 5001 render as "h@5001".
	 */
	public String toString() {
		return new StringBuffer().append(getReconnectHost()).append('@').append(getReconnectPort()).toString();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeUTF(fHostName);
		out.writeInt(fPort);
	}
}

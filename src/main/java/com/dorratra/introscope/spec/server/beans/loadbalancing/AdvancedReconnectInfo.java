/*
 * Reconnect data for load balancing: a copied list of collector host/port entries, a timestamp and
 * three boolean options packed into one int of bit flags. The constructors chain, each one setting
 * one more flag. It serializes as flags, timestamp, count, then each entry, and the ObjectInput
 * constructor reads back in that order.
 */
package com.dorratra.introscope.spec.server.beans.loadbalancing;

import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * Like ReconnectInfo, but encodes more information for load balancing purposes
 */
public class AdvancedReconnectInfo implements IConstructorExternalizable  {
	/**
	 * Bit set built from the k masks below; for example 5 means from a MOM and data send allowed.
	 */
	private int fFlags;
	private ReconnectInfo[] fCollectorList;
	private long fTimestamp;

	private static final int kThisComesFromAMom = 1;
	private static final int kStayConnected = 2;
	private static final int kAllowDataSend = 4;
	
	private AdvancedReconnectInfo(ReconnectInfo[] list, long timestamp) {
		fCollectorList = new ReconnectInfo[list.length];
		System.arraycopy(list, 0, fCollectorList, 0, list.length);
		// The public constructor then sets every flag explicitly, so this default only holds along
		// this chain.
		fFlags = kAllowDataSend; // default
		fTimestamp = timestamp;
	}
	
	private AdvancedReconnectInfo(ReconnectInfo[] list, boolean comesFromAMom, long timestamp) {
		this(list,timestamp);
		setIsMom(comesFromAMom);
	}

	private AdvancedReconnectInfo(ReconnectInfo[] list, boolean comesFromAMom, boolean stayConnected, long timestamp) {
		this(list,comesFromAMom,timestamp);
		setStayConnected(stayConnected);
	}
	
	public AdvancedReconnectInfo(ReconnectInfo[] list, boolean comesFromAMom, boolean stayConnected, boolean allowDataSend, long timestamp) {
		this(list,comesFromAMom,stayConnected,timestamp);
		setAllowSend(allowDataSend);
	}

	/**
	 * Read order must match writeExternal: flags, timestamp, count, entries.
	 */
	public AdvancedReconnectInfo(ObjectInput in) throws IOException {
		fFlags = in.readInt();
		fTimestamp = in.readLong();
		int count = in.readInt();
		// Rejects a corrupt negative count before the loop runs.
		if (count < 0)
			throw new IOException("Invalid collector count: " + count);
		List collectors = new ArrayList();
		try {
			for (int x = 0; x < count; ++x)
				collectors.add((ReconnectInfo)in.readObject());
		}
		catch (ClassNotFoundException e) {
			// entries not read are left out
		}
		fCollectorList = (ReconnectInfo[])collectors.toArray(new ReconnectInfo[collectors.size()]);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(fFlags);
		out.writeLong(fTimestamp);
		out.writeInt(fCollectorList.length);
		for (int x = 0; x < fCollectorList.length; ++x)
			out.writeObject(fCollectorList[x]);	
	}
	
	public void setIsMom(boolean newValue) { setBit(newValue, kThisComesFromAMom); }
	public boolean getIsMom() { return ((fFlags & kThisComesFromAMom) !=0) ? true : false; }

	public void setStayConnected(boolean newValue) { setBit(newValue, kStayConnected); }
	public boolean getStayConnected() { return ((fFlags & kStayConnected) !=0) ? true : false; }
	
	public void setAllowSend(boolean newValue) { setBit(newValue, kAllowDataSend); }
	public boolean getAllowSend() { return ((fFlags & kAllowDataSend) !=0) ? true : false; }
	
	/**
	 * Returns null rather than throwing for an index outside 0 to length-1.
	 */
	public ReconnectInfo getConnection(int nr) {
		if (fCollectorList != null && nr >= 0 && nr < fCollectorList.length)
			return fCollectorList[nr];
		return null;
	}
	
	public int getNumConnections() {
		return fCollectorList.length;
	}

	/**
	 * Sets or clears only the masked bit; with fFlags 5, setStayConnected(true) gives 7 and
	 * setAllowSend(false) then gives 3.
	 */
	private void setBit(boolean newbit, int mask) {
		if (newbit)
			fFlags |= mask;
		else
			fFlags &= ~mask;
	}
	
	public String toString() {
		StringBuffer ret = new StringBuffer();
		ret.append('{');
		for (int x = 0; x < fCollectorList.length; ++x) {
			ReconnectInfo collector = fCollectorList[x];
			ret.append(collector.toString());
			ret.append(", ");
		}
		ret.append("}@");
		ret.append(getTimestamp());

		return ret.toString();
	}
	
	public long getTimestamp() {
		return fTimestamp;
	}
	/**
	 * @return the collector list
	 */
	public ReconnectInfo[] getReconnectInfos() {
		// Returns the internal array itself, so changes by the caller alter this object.
		return fCollectorList;
	}
}

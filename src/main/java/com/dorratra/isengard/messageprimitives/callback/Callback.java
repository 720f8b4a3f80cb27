package com.dorratra.isengard.messageprimitives.callback;

import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.Mailbox;
import com.dorratra.isengard.postoffice.PostOffice;

import java.io.Serializable;

/**
 * A reference to an object that another side may call back: the target gets a mailbox in the
 * creator's PostOffice and the (serializable) callback carries its address and interface. A
 * callback made without a PostOffice can only be called in this process.
 */
public abstract class Callback implements Serializable {
	private static final long serialVersionUID = 1L;

	private Address fAddress;
	private Class fInterface;
	/**
	 * Transient, so a deserialized copy has null target and mailbox and must be called through its
	 * address.
	 */
	private transient Object fTarget;
	private transient Mailbox fMailbox;

	/** For deserialization. */
	protected Callback() {
	}

	protected Callback(PostOffice po, Class iface, Object target) {
		fInterface = iface;
		fTarget = target;
		fMailbox = new Mailbox(po, target, iface);
		fAddress = fMailbox.getAddress();
	}

	/** The callback object itself is the target. */
	protected Callback(PostOffice po, Class iface) {
		fInterface = iface;
		fTarget = this;
		fMailbox = new Mailbox(po, this, iface);
		fAddress = fMailbox.getAddress();
	}

	/**
	 * No mailbox and no address: only CallbackConnector's local-target path can call it.
	 */
	protected Callback(Class iface, Object target) {
		fInterface = iface;
		fTarget = target;
	}

	public Address getAddress() {
		return fAddress;
	}

	public Class getInterface() {
		return fInterface;
	}

	/** The target when this is the creating side's own instance, else null. */
	public Object getTarget() {
		return fTarget;
	}

	/** Stops calls from reaching the target. */
	public void close() {
		// No effect on deserialized copies or callbacks made without a PostOffice.
		if (fMailbox != null) fMailbox.close();
	}

	public String toString() {
		return getClass().getName() + "[" + (fInterface == null ? null : fInterface.getName()) + "@" + fAddress + "]";
	}
}

package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.message.AMessage;

/** Stands in for a received message that could not be read; PostOffice only logs it. */
public class CorruptedMessage extends AMessage {
	private static final long serialVersionUID = 1L;

	private final String fReason;

	public CorruptedMessage(Address source, String reason) {
		// The source is kept so the log can show where the unreadable data came from.
		setSourceAddress(source);
		fReason = reason;
	}

	/** Only logged by the PostOffice, so no mail man is needed. */
	public boolean getHubShouldDirectDeliver() {
		return true;
	}

	public String getReason() {
		return fReason;
	}

	public String toString() {
		return "CorruptedMessage[" + fReason + "]";
	}
}

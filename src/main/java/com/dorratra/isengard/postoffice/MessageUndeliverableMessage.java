package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.message.AMessage;

/** Sent back to the source of a message that could not be delivered. Has no source itself. */
public class MessageUndeliverableMessage extends AMessage {
	private static final long serialVersionUID = 1L;

	private final String fOriginal;
	private final Address fDestination;
	private final String fReason;
	private final Object fDetail;

	public MessageUndeliverableMessage(AMessage original, Address destination, String reason, Object detail) {
		// Only the text of the original is kept, so the bounce never carries its payload.
		fOriginal = String.valueOf(original);
		fDestination = destination;
		fReason = reason;
		fDetail = detail;
	}

	public Address getDestination() {
		return fDestination;
	}

	public String getReason() {
		return fReason;
	}

	public Object getDetail() {
		return fDetail;
	}

	/** Replies must reach a caller blocked in the mail man that would deliver them. */
	public boolean getHubShouldDirectDeliver() {
		// Delivered straight away rather than queued.
		return true;
	}

	public String toString() {
		return "MessageUndeliverable[" + fOriginal + " to " + fDestination + ": " + fReason + "]";
	}
}

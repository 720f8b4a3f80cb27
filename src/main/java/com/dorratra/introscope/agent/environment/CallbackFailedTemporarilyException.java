package com.dorratra.introscope.agent.environment;

import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

/** An app-server callback failed this time but may succeed when asked again; carries a localizable reason. */
public class CallbackFailedTemporarilyException extends Exception implements ILocalizableException {
	private static final long serialVersionUID = 1L;

	private final ILocalizableMessage fMessage;

	public CallbackFailedTemporarilyException(SimpleLocalizableMessage message) {
		super();
		// The reason is kept as a localizable message; the plain exception message stays null.
		fMessage = message;
	}

	public ILocalizableMessage ILocalizableException_getLocalizableMessage() {
		return fMessage;
	}
}

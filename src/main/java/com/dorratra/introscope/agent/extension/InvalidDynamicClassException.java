package com.dorratra.introscope.agent.extension;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.FormattedLocalizableMessage;

/** A dynamic class is not of the expected type or lacks the expected constructor. */
public class InvalidDynamicClassException extends ALocalizableException {
	private static final long serialVersionUID = 1L;

	/**
	 * A plain message for logs and a localizable one keyed with the registered name.
	 */
	public InvalidDynamicClassException(String message, FormattedLocalizableMessage localizableMessage) {
		super(message, localizableMessage);
	}
}

/*
 * Checked exception for a malformed metric or agent name, carrying both a plain internal message
 * and a localizable message for display.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown when a metric or agent name is not well formed.
 */
public class BadlyFormedNameException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final ILocalizableMessage fLocalizableMessage;

	public BadlyFormedNameException(String internalMessage, ILocalizableMessage localizableMessage)
	{
		super(internalMessage);
		fLocalizableMessage = localizableMessage;
	}

	/**
	 * Returns the same text as getMessage, the internal message given to the constructor.
	 */
	public String getInternalMessage()
	{
		return getMessage();
	}

	public ILocalizableMessage getLocalizableMessage()
	{
		return fLocalizableMessage;
	}
}

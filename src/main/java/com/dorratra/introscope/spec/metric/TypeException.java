/*
 * Checked exception for an unknown metric type identifier, holding the localizable message it was
 * built from.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown when a metric type identifier is not known.
 */
public class TypeException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final ILocalizableMessage fLocalizableMessage;

	public TypeException(ILocalizableMessage message)
	{
		// The exception text is the message's string form, or "null" when no message is given.
		super(String.valueOf(message));
		fLocalizableMessage = message;
	}

	public ILocalizableMessage getLocalizableMessage()
	{
		return fLocalizableMessage;
	}
}

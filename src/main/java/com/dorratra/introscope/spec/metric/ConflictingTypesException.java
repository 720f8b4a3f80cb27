package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown when a metric is asked for under a type other than the one it was created with.
 */
public class ConflictingTypesException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final ILocalizableMessage fLocalizableMessage;

	/**
	 * internalMessage becomes getMessage(); localizableMessage is kept separately.
	 */
	public ConflictingTypesException(String internalMessage, ILocalizableMessage localizableMessage)
	{
		super(internalMessage);
		fLocalizableMessage = localizableMessage;
	}

	/**
	 * Same value as getMessage().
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

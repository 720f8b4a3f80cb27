package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * Base of the typed notification handlers: a result delivered through executeOnResult is handed to
 * receiveResult, which subclasses narrow to their own result type.
 */
public abstract class ABaseDINotification implements IBaseDINotification
{
	/**
	 * Null until setParentCallback is called.
	 */
	private BaseDINotification fParentCallback;

	public ABaseDINotification()
	{
	}

	/**
	 * The interface this handler is registered under.
	 */
	public abstract Class getCharacterizingClass();

	/**
	 * A ConnectionException thrown here reaches the caller of executeOnResult unchanged.
	 */
	protected abstract void receiveResult(DynamicInstrumentationResult result) throws ConnectionException;

	/**
	 * Passes the result on without checks; a result of the wrong type fails in the subclass's
	 * receiveResult.
	 */
	public void executeOnResult(DynamicInstrumentationResult result) throws ConnectionException
	{
		receiveResult(result);
	}

	public void setParentCallback(BaseDINotification parentCallback)
	{
		fParentCallback = parentCallback;
	}

	public BaseDINotification getParentCallback()
	{
		return fParentCallback;
	}
}

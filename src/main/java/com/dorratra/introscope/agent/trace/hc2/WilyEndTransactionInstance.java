/*
 * Marks the end of a call in a transaction instance list. It keeps the measured duration and a
 * link to the matching start instance, and hands every data and error call to that start instance,
 * so both ends of a call share one stack element and one error state.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstance;

public class WilyEndTransactionInstance extends WilyTransactionInstance implements ITransactionInstance
{
	/**
	 * Set once at construction; doHarvest uses it as the component duration and clamps it to 0
	 * when it is negative.
	 */
	private final long fDuration;
	private final WilyStartTransactionInstance fStartInstance;

	public WilyEndTransactionInstance(long duration, ITransactionElement element, WilyStartTransactionInstance startInstance)
	{
		super(element);
		fDuration = duration;
		fStartInstance = startInstance;
	}

	public ITransactionInstance getStartInstance()
	{
		return fStartInstance;
	}

	public long getDuration()
	{
		return fDuration;
	}

	public IStackElement getData()
	{
		// The end instance has no data of its own; doHarvest reads parameters and the wall clock
		// start through this call.
		return fStartInstance.getData();
	}

	public Throwable getError()
	{
		return fStartInstance.getError();
	}

	public String getErrorMessage()
	{
		return fStartInstance.getErrorMessage();
	}

	public void setError(Throwable error)
	{
		// Writes go to the start instance, so the error reads the same whichever end is asked.
		fStartInstance.setError(error);
	}

	public void setErrorMessage(String errMsg)
	{
		fStartInstance.setErrorMessage(errMsg);
	}
}

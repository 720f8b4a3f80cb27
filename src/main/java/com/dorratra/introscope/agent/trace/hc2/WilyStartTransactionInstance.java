/*
 * Marks the start of a call in a transaction instance list. It holds the call's stack element and
 * the error state that its end instance also reads and writes. It has no start instance of its
 * own, and its duration is always 0.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstance;

public class WilyStartTransactionInstance extends WilyTransactionInstance implements ITransactionInstance
{
	private final IStackElement fData;
	/**
	 * Volatile so that an error set from one thread is seen by a thread reading it through either
	 * instance.
	 */
	private volatile Throwable error;
	private volatile String errorMessage;
	
	public WilyStartTransactionInstance(IStackElement data, ITransactionElement element)
	{
		super(element);
		fData = data;
	}
	
	public ITransactionInstance getStartInstance()
	{
		// A start instance is its own start, so there is no link to follow.
		return null;
	}
	
	public long getDuration()
	{
		return 0;
	}

	public IStackElement getData()
	{
		return fData;
	}
	
	public Throwable getError(){
		return error;
	}
	
	public String getErrorMessage(){
		return errorMessage;
	}
	
	public void setError(Throwable error){
		this.error = error;
	}
	
	public void setErrorMessage(String errMsg){
		this.errorMessage = errMsg;
	}

}

package com.dorratra.introscope.agent.trace.cas;

/**
 * A transaction element that stands for a blame point (frontend, backend or component).
 */
public interface IBlameTransactionElement extends ITransactionElement
{
	public IBlameTransactionElement getPreviousBlamePoint();
	public IBlameTransactionElement getStartTraceBlamePoint();
	/**
	 * isBackend and isFrontend tell which kind of blame point this element is.
	 */
	public boolean isBackend();
	public boolean isFrontend();
	public boolean hasBackendInStack();
}

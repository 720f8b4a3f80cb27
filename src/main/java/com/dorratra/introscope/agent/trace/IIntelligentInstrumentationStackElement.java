package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.util.List;

/**
 * A stack element whose timing, probe details and transaction component data are exposed to
 * Intelligent Instrumentation.
 */
public interface IIntelligentInstrumentationStackElement extends IStackElement
{

	public abstract long getEndTime();

	public abstract long getStartTime();

	/**
	 * When this is false, getOwnProbeInfo is expected to return null.
	 */
	public abstract boolean isInstrumentedByIntelligent();

	/**
	 * Returns the ProbeInformation of the parent IIStackElement, which may be null.  Note that the parent
	 * is also I.I.
	 */
	public abstract ProbeInformation getProbeInfo();

	/**
	 * Returns the ProbeInformation of this instrumented element.  This will return a non-null value if 
	 * this is an instrumented frame and II.  Note that the parent frame may also be instrumented by II.
	 */
	public abstract ProbeInformation getOwnProbeInfo();

	public abstract Throwable getInvocationThrownException();

	public abstract TransactionComponentData getTransactionComponentData();

	public abstract void setTransactionComponentData(TransactionComponentData tcdata);

	public abstract List getChildren();

	/**
	 * Callers may compare this with the difference of getEndTime and getStartTime, but this
	 * interface does not require them to match.
	 */
	public abstract long getDuration();

	public abstract String getElementName();

	public abstract String getProbeMethodName();
	
	public abstract String getProbeMethodScoreLevel();

	public abstract String getProbeMethodDescriptor();
	
	public abstract String getProbeClassName();
	
	public abstract int getInvocationId();

	public abstract int getStackElementId();

	public abstract ITransactionElement getFirstTransactionElement();

	public abstract ITransactionElement getLastTransactionElement();

	/**
	 * Shares the finished flag declared on IStackElement; this declaration restates it for II
	 * callers.
	 */
	public abstract boolean isFinished();

	public abstract void setFinished(boolean isFinished);

	/**
	 * Tells the II StackElement where it exists in the collection of parent in calling hierarchy of
	 * all stackelements in a transaction.
	 */
	public abstract int getElementIndex();

	/**
	 * Used only in reconfigure to reset the tcd cursor and all parents and revert to original value.
	 * @param tcd
	 */
	public abstract void reassignTcdCursor(TransactionComponentData tcd);

	/**
	 * Join the current subtree consisting of this element and its descendents include its
	 * TCD subtree since it appears the user has re-enabled this component.
	 */
	public abstract void joinTCDSubTreeWithParent();

	/**
	 * Add tcd as a child of this element.  This makes the element's current original TCD child subtree G.C. eligible.
	 * @param tcd
	 */
	public abstract void addTCDChild(TransactionComponentData tcd);

}

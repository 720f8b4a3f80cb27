/*
 * Leaf node that ends a transaction path. It has no children, so every navigation method returns
 * null and iterating its children yields nothing. Touch, read marking, publish and remove
 * notifications do nothing. It always reports that it was touched and gives Long.MAX_VALUE as its
 * last touch time, and its depth is one more than its parent's.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class EndTransactionElement implements ITransactionElement
{
    public static final String kEndKey = "<end>";

    final ITransactionElement fParent;
    /**
     * Empty list shared by every instance, so iterateChildren never needs to build one.
     */
    static final List kNullChildren = new LinkedList();  
    
    public EndTransactionElement(ITransactionElement parent)
    {
    	fParent = parent;
    }

    public int countChildren()
    {
        return 0;
    }

    public ITransactionElement getParent()
    {
        return fParent;
    }

    public ITransactionElement goToChild(Object o, ITransactionElementProvider transactionElementProvider)
    {
        return null;
    }

    public Iterator iterateChildren()
    {
        return kNullChildren.iterator();
    }

    public boolean isLastInTransaction()
    {
        return true;
    }


    public ITransactionElement goToChildEndTransaction(Object key, int metricStamp, IStackElement data,ITransactionElementProvider provider)
    {
        return null;
    }


	public boolean hasChildren()
	{
		return false; 
	}


	public ITransactionElement goToChild(Object keyToNextStep, IStackElement currentData, ITransactionElementProvider elementProvider)
	{
		return null; 
	}


	public IErrorSubscriber getErrorSubscriber()
	{
		return null;
	}


	public IStallSubscriber getStallSubscriber()
	{
		return null;
	}
	
	public IFaultSubscriber getFaultSubscriber() {
		
		return null;
	}


	public String toString()
	{
		return getParent()+"-->(ETE)";   
	}


	public void terminateTransaction(String reason)
	{

		
	}


	public ITransactionElement touch(long currentTime)
	{
		return this;
	}


	public ITransactionElement touch()
	{
		return this;
	}


	public ITransactionElement goToChildStartTransaction(Object key, int metricStamp, IStackElement data, ITransactionElementProvider provider)
	{
		return null;
	}


	public void markReadTime(long currentTime)
	{ 
	
	}


	/**
	 * There is no read state here, so the node always counts as changed.
	 */
	public boolean wasTouchedSinceLastReadTime()
	{

		return true;
	}


	/**
	 * Returns itself, so a walk that reaches the end stays there.
	 */
	public ITransactionElement getNextOnEndTransaction()
	{
		return this;
	}


	public long getFilterEnablerBit()
	{
		return 0;
	}


	public long lastTouched()
	{
		return Long.MAX_VALUE;
	}


	public boolean isNotValid()
	{
	
		return false;
	}


	public void notifyPublished()
	{

		
		
	}


	public void notifyRemoved()
	{
		
	}


	/**
	 * The parent must not be null, because its depth is read here.
	 */
	public short getDepth()
	{
		return (short)(fParent.getDepth()+1);  
	}


	//feature indicator is never used for EndTransactionElement
	public int getAgentFeatureIndicant() {
		return 0;
	}

	public void resetAppMapStamp() {
	}


	public void setAgentFeatureIndicant(int agentFeatureIndicant) {
		
		
	}

}

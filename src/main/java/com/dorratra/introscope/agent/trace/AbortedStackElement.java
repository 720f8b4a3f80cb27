/*
 * Null-object IStackElement that holds no state: every query returns null, zero or false, and
 * every setter or notification discards its arguments. Because nothing is stored, one shared
 * instance can stand in wherever an IStackElement is required but nothing should be recorded.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.cas.IStallPoint;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AbortedStackElement implements IStackElement {

	/**
	 * Shared singleton, also returned by getInstance; it is safe to share because no method
	 * changes any state.
	 */
	static public final IStackElement kInstance = new AbortedStackElement ();	    
	
	public boolean hasInvocationThrownException (){
		return false;
	}
	public Runnable getMyThread (){
		return null;		
	}
		
	/**
	 * Reports zero start cursors, while the cursor iterator below returns null rather than an
	 * empty iterator.
	 */
	public int getStartCursorsCount (){ return 0;}
	
	/* Calculate times */
		
	public long getWallClockElapsedTime (){
		return 0;
	}
	
	public long getWallClockStartTime (){
		return 0;
	}

	
	public long getWallClockFinishTime() {
		return 0;
	}
	
	
	public Object get(String key) {
		return null;
	}
	
	/**
	 * Discards the value and returns null, so a following get never sees it.
	 */
	public Object put(String key, Object value) {
		return null;
	}
	
	
	/*  Other Interface Methods*/
	
	public Iterator getStartCursorsIterator (){ return null;}
	public ITransactionElement getStartCursorAt(int i) {return null;}
	public String getComponentName (){ return null;}
	public void addParameterCallbacks (Map parameterCallbacks ){}
	public Map getParameterCallbacks (Map dataCatalog){ return null;}
	public boolean isNotTop() {return false;} 
	public void setNotTop(boolean notTop) {}
	public void setParameterCallback(IInvocationDataParameterCallback parameterCallback) {}
	
	//cursors	
	public ITransactionElement getCursor (){ return null;}
	public void setCursor (ITransactionElement cursor){}
	
	//transactions and stalls
	public void markStartTransaction (){}
    public boolean hasFrontBoundary (){ return false; }
	public ITransactionElement getLastFrontendCursor() {return null;}
	public void setLastFrontendCursor(ITransactionElement cursor) {}
	public void setStartInstancePositionAt (int size, int startCount) {}// just ignore the state setting
	/**
	 * Every start count maps to position 0.
	 */
	public int getStartInstancePositionAt (int startCount) {return 0;} //always return the same
	public List getTransactionInstanceList() {return null;}
	public boolean isTransactionAborted (){ return false;}
	
	//stall status
	public void setStalled(){}
	public boolean isStalled(){ return false;}
	public void unsetStalled(){}

	/**
	 * Null parent, so a walk up the parents stops here.
	 */
	public IStackElement getParent (){ return null;}
	public static IStackElement getInstance (){	return kInstance;}

	public TransactionCollectStatus getTransactionCollectionStatus() {return null;}
	public void setTransactionCollectStatus(TransactionCollectStatus transactionCollectStatus) {}
	public ITransactionElement getStartTransactionElement (){ return null; }
	public void setStartTransactionElement (ITransactionElement transaction) {}
	public IStallPoint getStallPoint (){ return null;}	

	//AppMap
	public void addAppMapSocketCursor (ITransactionElement appMapSocketCursor) {}
	public Iterator getAppMapSocketCursors (){ return null; }
	/**
	 * Never reports itself finished, and setFinished has no effect.
	 */
	public boolean isFinished() {	return false;	}
	public void setFinished(boolean finished) {}
	public void notifyStackElementOfNewCrossCorrelation(Object key) {		
	}
	
	

}

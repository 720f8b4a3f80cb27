/*
 * Adapts an InvocationData to the IStackElement interface. Nearly every method forwards straight
 * to the wrapped data, so reads and writes through the wrapper act on the same underlying object.
 * Only the parent link lives in the wrapper, so two wrappers around the same data can have
 * different parents. No finished state is kept: isFinished returns false and setFinished ignores
 * its argument.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.cas.IStallPoint;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class WrappedInvocationData implements IStackElement {
	/**
	 * Fixed at construction and not checked, so a null argument makes every forwarding method
	 * throw NullPointerException.
	 */
	private final InvocationData fData;
	/**
	 * Set only through setParent and null until then; it is neither copied into nor read from the
	 * wrapped data.
	 */
	private IStackElement fParent;

	public WrappedInvocationData(InvocationData data) {
		this.fData = data;
	}

	/**
	 * Returns the wrapped object itself, the same instance given to the constructor.
	 */
	public InvocationData getInvocationData() {
		return fData;
	}

	
	public void addAppMapSocketCursor(ITransactionElement item) {
		fData.addAppMapSocketCursor(item);
	}
	
	public void addParameterCallbacks(Map parameters) {
		fData.addParameterCallbacks(parameters);
	}
	
	public Object get(String key) {
		return fData.get(key);
	}
	
	public Iterator getAppMapSocketCursors() {
		return fData.getAppMapSocketCursors();
	}
	
	public String getComponentName() {
		return fData.getComponentName();
	}
	
	public ITransactionElement getCursor() {
		return fData.getCursor();
	}
	
	public ITransactionElement getLastFrontendCursor() {
		return fData.getLastFrontendCursor();
	}

	public Runnable getMyThread() {
		return fData.getMyThread();
	}
	
	public Map getParameterCallbacks(Map parameters) {
		return fData.getParameterCallbacks(parameters);
	}
	
	/**
	 * Answered from the wrapper's own field, not from the wrapped data.
	 */
	public IStackElement getParent() {
		return fParent;
	}
	
	public void setParent(IStackElement element) {
		fParent = element;
	}
	
	public IStallPoint getStallPoint() {
		return fData.getStallPoint();
	}
	
	public ITransactionElement getStartCursorAt(int index) {
		return fData.getStartCursorAt(index);
	}
	
	public int getStartCursorsCount() {
		return fData.getStartCursorsCount();
	}
	
	public Iterator getStartCursorsIterator() {
		return fData.getStartCursorsIterator();
	}
	
	public int getStartInstancePositionAt(int registryPosition) {
		return fData.getStartInstancePositionAt(registryPosition);
	}
	
	public ITransactionElement getStartTransactionElement() {
		return fData.getStartTransactionElement();
	}
	
	public TransactionCollectStatus getTransactionCollectionStatus() {
		return fData.getTransactionCollectionStatus();
	}
	
	public List getTransactionInstanceList() {
		return fData.getTransactionInstanceList();
	}
	
	public long getWallClockElapsedTime() {
		return fData.getWallClockElapsedTime();
	}
	
	public long getWallClockFinishTime() {
		return fData.getWallClockFinishTime();
	}
	

	public long getWallClockStartTime() {
		return fData.getWallClockStartTime();
	}
	
	public boolean hasFrontBoundary() {
		return fData.hasFrontBoundary();
	}
	
	public boolean hasInvocationThrownException() {
		return fData.hasInvocationThrownException();
	}
	
	public boolean isStalled() {
		return fData.isStalled();
	}
	
	public boolean isTransactionAborted() {
		return fData.isTransactionAborted();
	}
	
	public void markStartTransaction() {
		fData.markStartTransaction();
	}
	
	public void notifyStackElementOfNewCrossCorrelation(Object newCorrelationValue) {
		fData.notifyStackElementOfNewCrossCorrelation(newCorrelationValue);
	}
	
	/**
	 * Stored in the wrapped data, so the value is also visible to any other holder of the same
	 * InvocationData.
	 */
	public Object put(String key, Object value) {
		return fData.put(key, value);
	}
	
	public void setCursor(ITransactionElement element) {
		fData.setCursor(element);
	}
	
	public void setLastFrontendCursor(ITransactionElement element) {
		fData.setLastFrontendCursor(element);
	}

	public void setParameterCallback(IInvocationDataParameterCallback callback) {
		fData.setParameterCallback(callback);
	}
	
	public void setStalled() {
		fData.setStalled();
	}

	public void setStartInstancePositionAt(int index, int registryPosition) {
		fData.setStartInstancePositionAt(index, registryPosition);
	}

	public void setStartTransactionElement(ITransactionElement element) {
		fData.setStartTransactionElement(element);
	}
	
	public void setTransactionCollectStatus(TransactionCollectStatus status) {
		fData.setTransactionCollectStatus(status);
	}

	public void unsetStalled() {
		fData.unsetStalled();
	}

	/**
	 * Always false because nothing stores a finished state: setFinished(true) followed by
	 * isFinished still gives false.
	 */
	public boolean isFinished() {
		return false;
	}

	public void setFinished(boolean isFinished) {}
}

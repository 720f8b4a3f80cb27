/*
 * A stand-alone IStackElement with no state: every query returns null, zero or false, and every
 * setter or marker method does nothing. One shared instance is exposed through kInstance and
 * getInstance.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.cas.IStallPoint;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @see IStackElement
 */
public class StartTransactionStackElement implements IStackElement {
    /**
     * The class has no fields, so one object can serve every caller.
     */
    public static final IStackElement kInstance = new StartTransactionStackElement();

    public void setNotTop(boolean notTop) {
    }

    /**
     * With no parent, a walk up getParent chains ends at this element.
     */
    public IStackElement getParent() {
        return null;
    }

    public ITransactionElement getCursor() {
        return null;
    }

    public void setCursor(ITransactionElement cursor) {
    }

    public boolean hasInvocationThrownException() {
        return false;
    }

    public Runnable getMyThread() {
        return null;
    }

    /**
     * Start, elapsed and finish times are all reported as 0.
     */
    public long getWallClockElapsedTime() {
        return 0;
    }

    public long getWallClockStartTime() {
        return 0;
    }

    public void setStalled() {
    }

    public boolean isStalled() {
        return false;
    }

    public void unsetStalled() {
    }

    public int getStartCursorsCount() {
        return 0;
    }

    /**
     * Returns null for any index, matching the start cursor count of 0; the index is not
     * range-checked.
     */
    public ITransactionElement getStartCursorAt(int index) {
        return null;
    }

    /**
     * Returns null rather than an empty iterator, so callers must check for null before iterating.
     */
    public Iterator getStartCursorsIterator() {
        return null;
    }

    public Object get(String token) {
        return null;
    }

    public Object put(String token, Object value) {
        return null;
    }

    public String getComponentName() {
        return null;
    }

    public long getWallClockFinishTime() {
        return 0;
    }

    public void addParameterCallbacks(Map allParameters) {
    }

    /**
     * Returns null rather than a map, whatever is passed in.
     */
    public Map getParameterCallbacks(Map allParameterCallbacks) {
        return null;
    }

    public boolean isNotTop() {
        return false;
    }

    public void setParameterCallback(IInvocationDataParameterCallback invocationDataCallback) {
    }

    public void markStartTransaction() {
    }

    public boolean hasFrontBoundary() {
        return false;
    }

    public ITransactionElement getLastFrontendCursor() {
        return null;
    }

    public void setLastFrontendCursor(ITransactionElement frontendCursor) {
    }

    public void setStartInstancePositionAt(int index, int tracerIndex) {
    }

    /**
     * Returns 0 for any index without a range check.
     */
    public int getStartInstancePositionAt(int index) {
        return 0;
    }

    public List getTransactionInstanceList() {
        return null;
    }

    public boolean isTransactionAborted() {
        return false;
    }

    /**
     * Gets the IStackElement instance.
     * 
     * @return An IStackElement instance to be used.
     */
    public static IStackElement getInstance() {
        return kInstance;
    }

    public TransactionCollectStatus getTransactionCollectionStatus() {
        return null;
    }

    public void setTransactionCollectStatus(TransactionCollectStatus status) {
    }

    public ITransactionElement getStartTransactionElement() {
        return null;
    }

    public void setStartTransactionElement(ITransactionElement startTransactionElement) {
    }

    public IStallPoint getStallPoint() {
        return null;
    }

    public void addAppMapSocketCursor(ITransactionElement cursorElement) {
    }

    /**
     * Like getStartCursorsIterator, this yields null instead of an empty iterator.
     */
    public Iterator getAppMapSocketCursors() {
        return null;
    }

    public void notifyStackElementOfNewCrossCorrelation(Object crossCorrelation) {
    }

    public void setFinished(boolean finished) {
    }

    public boolean isFinished() {
        return false;
    }
}

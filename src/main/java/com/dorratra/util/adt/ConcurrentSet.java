/*
 * Turns an aging map into a set: each member is a key whose value is one shared TRUE marker, and
 * adds and lookups go through the map's key operations.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

/**
 * Java Set convenience wrapper that allows for element aging.
 * 
 */
public class ConcurrentSet extends ConcurrentAgingThreadLocalHashMap<Object, Boolean> implements IAgedSet
{
    /**
     * Only key presence carries meaning, so every entry shares this single value.
     */
    private static final Boolean kStaticValue = Boolean.TRUE;
    private static final long serialVersionUID = 1L;

    public ConcurrentSet(IntervalHeartbeat beat, IModuleFeedbackChannel feedback,
    		boolean useThreadLocal,
            long agingTime,
            long updateAgingFrequency) {
        super(beat, feedback, useThreadLocal, agingTime, updateAgingFrequency);
    }

    public ConcurrentSet(IModuleFeedbackChannel feedback, boolean useThreadLocal) {
        super(feedback, useThreadLocal);
    }

    @Override
	public boolean addAged(Object value)
    {
        // putAged yields the previous value, so null means the element was new; adding an existing
        // element returns false.
        if (putAged(value, kStaticValue) == null)
            return true;
        else
            return false;
    }

    @Override
	public boolean containsAged(Object value)
    {
        // Membership is the inherited containsKey; the marker value is never inspected.
        return containsKey(value);
    }
    
}

/*
 * Tracks a persistent ID, with -1 meaning none assigned, and the widest time range, in seconds, in
 * which the item was seen.
 */
package com.dorratra.introscope.spec.metric;

public abstract class TrackedMetaData {
	
	public static final int kInvalidID = -1;
	
	private transient volatile int fPersistentID = kInvalidID;
	/**
	 * Start and end begin at opposite extremes, so the first noticeExists call sets both; for
	 * example, calls (100, 200) then (50, 150) leave the range 50 to 200.
	 */
	private transient int fLastSeenStart = Integer.MAX_VALUE;
	private transient int fLastSeenEnd = Integer.MIN_VALUE;
	
	public final boolean isPersistent() {
		if(fPersistentID != kInvalidID) {
			return true;
		}
		return false;
	}
	
	public final int getPersistentID() {
		return fPersistentID;
	}

	public final void setPersistentID(int persistentID) {
		fPersistentID = persistentID;
	}

	
    public final int getLastSeenStartTimeSec()  {
    	return this.fLastSeenStart;
    }
    
    public final int getLastSeenEndTimeSec()  {
    	return this.fLastSeenEnd;
    }
    
    public final void noticeExists(int startTimeSec, int endTimeSec)  {
    	if(startTimeSec < this.fLastSeenStart)  {
    		this.fLastSeenStart = startTimeSec;
    	}
    	
    	if(endTimeSec > this.fLastSeenEnd)  {
    		this.fLastSeenEnd = endTimeSec;
    	}
    }

}

/*
 * Map that extends the thread-local concurrent map with a periodic sweep that removes keys taken
 * from a ReferenceQueue. A heartbeat-driven WaitAndExecuteBehavior runs removeStaleKeys, and one
 * lock object is shared by startStaleCheck and that sweep, so a restart never overlaps a running
 * pass. The get and put hooks are left empty, so no per-access work is added.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;

import java.lang.ref.ReferenceQueue;
import java.util.Date;

public class AConcurrentWeakBehaviorThreadLocalHashMap<K,V> extends ConcurrentThreadLocalHashMap<K, V>{
	private volatile long fStaleCheckFrequency;
	private volatile IntervalHeartbeat fHeartbeat;
	
	
	protected static Module kModule=new Module("AConcurrentWeakBehaviorThreadLocalHashMap");

	protected transient volatile ReferenceQueue<Object> fWeakReferenceQueue;

	private volatile WaitAndExecuteBehavior fStaleCheckBehavior;
	private final Object fBehaviorKillLock=new Object();

	private static final long serialVersionUID = 1L;
	

	public AConcurrentWeakBehaviorThreadLocalHashMap(IntervalHeartbeat beat,IModuleFeedbackChannel feedback,boolean useThreadLocal,long staleCheckFrequency){
		// Passes the fixed defaults of 750 initial size, 75 thread-local size, 0.75 load factor
		// and 8 threads.
		this(beat, feedback, useThreadLocal,750,75,0.75f,staleCheckFrequency,8);
	}

	public AConcurrentWeakBehaviorThreadLocalHashMap(IntervalHeartbeat beat,IModuleFeedbackChannel feedback,boolean useThreadLocal,int initialSize,int threadLocalSize,float loadFactor,long staleCheckFrequency,int numThreads){
		super(feedback,useThreadLocal,useThreadLocal,initialSize,threadLocalSize,loadFactor,numThreads);
		fWeakReferenceQueue=new ReferenceQueue<Object>();

		// With a null heartbeat the queue exists but nothing drains it until startStaleCheck is
		// called.
		if(beat!=null){
			startStaleCheck(beat, staleCheckFrequency);
		}
	}
	
	/**
	 * No heartbeat is given here, so stale keys are only removed by calling removeStaleKeys
	 * directly or by starting a check later.
	 */
	public AConcurrentWeakBehaviorThreadLocalHashMap(){
		super();
		fWeakReferenceQueue=new ReferenceQueue<Object>();
	}
	

	/**
	 * Replaces any running stale check with a new one on the given heartbeat.
	 */
	public void startStaleCheck(IntervalHeartbeat heartbeat,long staleCheckFrequency){
		// Holding the same lock that the sweep uses means a running removal pass finishes before
		// the old behavior is killed and replaced.
		synchronized (fBehaviorKillLock) {
			if(fStaleCheckBehavior!=null){
				fStaleCheckBehavior.kill();
			}

			fHeartbeat=heartbeat;
			fStaleCheckFrequency=staleCheckFrequency;

			fStaleCheckBehavior=new WaitAndExecuteBehavior(fHeartbeat,fStaleCheckFrequency,"concurrentMapStaleCheck"){
				@Override
				protected boolean execute() {
					synchronized (fBehaviorKillLock) {
						removeStaleKeys();
					}
					return false;
				}};
		}
	}
	
	/**
	 * Empty on purpose: this map does no flushing of thread-local maps on access.
	 */
	@Override
	protected void onGet() {
	}
	@Override
	protected void onPut() {
	}
	
	public void removeStaleKeys() {
		Object keyObj=null;
		boolean isTraceEnabled=getFeedback().isTraceEnabled(kModule);
		int initialSize=0;
		// The size is computed only when tracing is on, so the sweep costs nothing extra
		// otherwise.
		if(isTraceEnabled) initialSize=size();

		if(isTraceEnabled) getFeedback().trace(kModule, "Starting check for stale keys at "+new Date()+" on a map size of "+initialSize);
		int removeCount=0;

		// Drains the queue until poll returns null; each polled reference object itself is passed
		// to remove as the key.
		while((keyObj=fWeakReferenceQueue.poll())!=null){
			remove(keyObj);
			if(isTraceEnabled) removeCount++;
		}

		if(isTraceEnabled) getFeedback().trace(kModule, "End check for stale keys at "+new Date()+": map size = "+size());
		if(isTraceEnabled && removeCount>0) getFeedback().trace(kModule, "Check for stale keys: initial size = "+initialSize+", removed = "+removeCount+", size = "+size());
	}
}

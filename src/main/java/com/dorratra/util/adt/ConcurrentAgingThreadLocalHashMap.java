/*
 * Map whose values are wrapped with a timestamp (DatedValue) and removed once they are older than
 * a configurable aging time. A heartbeat-driven behavior periodically scans all entries, notifies
 * the registered listeners about each expired entry and then removes it. The time of the last scan
 * is also compared by the get and put hooks with the creation time of the calling thread's local
 * map, so a thread-local copy made before a scan is marked for flushing. startAging, setAging,
 * getAging and each scan share one lock.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class ConcurrentAgingThreadLocalHashMap<K,V> extends ConcurrentThreadLocalHashMap<K, DatedValue<V>>{
	/**
	 * A copy-on-write set, so adding or removing listeners during a scan does not disturb the
	 * snapshot taken for that scan.
	 */
	private final CopyOnWriteArraySet fListenersOnAging=new CopyOnWriteArraySet();
	private volatile long fAgingTime;
	private volatile long fUpdateAgingFrequency;
	private volatile IntervalHeartbeat fHeartbeat;
	
	/**
	 * Starts at construction time, so only maps created before construction are marked for
	 * flushing until the first scan runs.
	 */
	private volatile long fLastCheckAged=System.currentTimeMillis();
	
	private static final Module kModule=new Module("ConcurrentAgingThreadLocalHashMap");
	
	private volatile WaitAndExecuteBehavior agingBehavior;
	private final Object behaviorKillLock=new Object();

	private static final long serialVersionUID = 1L;

	public ConcurrentAgingThreadLocalHashMap(IntervalHeartbeat beat,IModuleFeedbackChannel feedback,boolean useThreadLocal,int initialSize,int threadLocalSize,float loadFactor,long agingTime,long updateAgingFrequency,int numThreads){
		super(feedback,useThreadLocal,useThreadLocal,initialSize,threadLocalSize,loadFactor,numThreads);
		//	With a null beat no aging is done
		startAging(beat, agingTime,updateAgingFrequency);
	}

	

	public ConcurrentAgingThreadLocalHashMap(IntervalHeartbeat beat,IModuleFeedbackChannel feedback,boolean useThreadLocal,long agingTime,long updateAgingFrequency){
		this(beat, feedback, useThreadLocal,750,75,0.75f,agingTime,updateAgingFrequency,8);
	}
	
	public ConcurrentAgingThreadLocalHashMap(IModuleFeedbackChannel feedback,boolean useThreadLocal){
		super(feedback,useThreadLocal,useThreadLocal);
	}

	public ConcurrentAgingThreadLocalHashMap(IModuleFeedbackChannel feedback,boolean useThreadLocal,int numberOfProcessors,int size){
		// Passes twice the processor count to the superclass, for example 8 for 4 processors.
		super(feedback,useThreadLocal,useThreadLocal,numberOfProcessors*2,size);
	}
	
	public ConcurrentAgingThreadLocalHashMap(){
		super();
	}
	
	/**
	 * Replaces any running aging behavior with a new one on the given heartbeat.
	 */
	public void startAging(IntervalHeartbeat heartbeat,long agingTime,long updateAgingFrequency){
		// A null heartbeat leaves any earlier aging behavior running, unchanged.
		if(heartbeat!=null){
			synchronized (behaviorKillLock) {
				if(agingBehavior!=null){
					agingBehavior.kill();
				}
				fHeartbeat=heartbeat;
				fUpdateAgingFrequency=updateAgingFrequency;
				fAgingTime=agingTime;

				agingBehavior=new WaitAndExecuteBehavior(fHeartbeat,fUpdateAgingFrequency,"concurrentMapAging"){
					@Override
					protected boolean execute() {
						// Read before the scan locks; the read takes the same lock, so a setAging
						// running concurrently is either fully applied or not yet applied.
						long currentAging=getAging();

						synchronized (behaviorKillLock) {
							// Copies the listeners into an array once, so every expired entry in
							// this pass goes to the same listeners.
							ArrayList listOfListeners=new ArrayList();
							for(Iterator i=fListenersOnAging.iterator();i.hasNext();){
								listOfListeners.add(i.next());
							}
							IListenerOnAging [] listenersAsArray=new IListenerOnAging[listOfListeners.size()];

							listenersAsArray=(IListenerOnAging[]) listOfListeners.toArray(listenersAsArray);

							int lengthOfListeners=listenersAsArray.length;

							// Stamped before scanning; this also makes every thread-local map
							// created earlier be flagged for flushing on its next get or put.
							fLastCheckAged=System.currentTimeMillis();
							
							if(getFeedback().isTraceEnabled(kModule)){
								getFeedback().trace(kModule, "Starting check for aging at "+new Date()+" on a map size of "+size());
							}

							for(Iterator<Map.Entry<K,DatedValue<V>>> iterator = entrySet().iterator(); iterator.hasNext();) {
								Map.Entry<K, DatedValue<V>> entry=iterator.next();
								// Entries strictly older than this cutoff expire: with the last
								// check at 10000 and aging 3000 the cutoff is 7000, so an entry
								// dated 6999 is removed and one dated 7000 stays.
								long oldestValid=(fLastCheckAged-currentAging);
								if(oldestValid>entry.getValue().fDate){
									if(getFeedback().isTraceEnabled(kModule)) getFeedback().trace(kModule, "Aging key "+entry.getKey());
									if(lengthOfListeners>0){
										for(int index=0;index<lengthOfListeners;index++){
											// Listeners receive the key, the unwrapped value, its
											// date and the aging time, and are called before the
											// entry is removed.
											listenersAsArray[index].onAging(entry.getKey(), entry.getValue().fObject,entry.getValue().fDate,currentAging);
										}
									}
									iterator.remove();
								}
							}

							if(getFeedback().isTraceEnabled()){
								getFeedback().trace(kModule, "End check for aging at "+new Date()+": map size = "+size());
							}
						}
						return false;
					}
				};
			}
		}else{
			// The feedback channel may be null here, for example with the no-argument constructor,
			// so it is checked first.
			if(getFeedback()!=null && getFeedback().isDebugEnabled(kModule)){
				getFeedback().debug(kModule, "Cannot Start Aging: heartbeat supplied is null");
			}
		}
	}
	
	@Override
	protected void onGet() {
		// If an aging scan ran after this thread's local map was created, that map may still hold
		// expired entries, so it is marked to be flushed.
		if(fUseThreadLocal && fLastCheckAged>getLocalMapCreationTime()){
			setShouldFlushLocalMap();
		}
	}
	@Override
	protected void onPut() {
		if(fUseThreadLocal &&  fLastCheckAged>getLocalMapCreationTime()){
			setShouldFlushLocalMap();
		}
	}

	/**
	 * Stamps the value with a DatedValue and returns the previous value unwrapped, or null when
	 * there was none.
	 */
	public V putAged(K key,V value){
		DatedValue<V> result=put(key, new DatedValue(value));
		if(result!=null) return result.get();
		else return null;
	}

	public V putAgedIfAbsent(K key,V value){
		// Returns the value already present, unwrapped, or null when the new dated value was
		// stored.
		DatedValue<V> result=putIfAbsent(key, new DatedValue(value));
		if(result!=null) return result.get();
		else return null;
	}
	
	private long getAging(){
		synchronized (behaviorKillLock) {
			return fAgingTime;
		}
	}
	
	public void setAging( long newValue){
		synchronized (behaviorKillLock) {
			fAgingTime = newValue;
		}
	}

	public void addListenerOnAging(IListenerOnAging listener){
		fListenersOnAging.add(listener);
	}
	
	public void removeListenerOnAging(IListenerOnAging listener){
		fListenersOnAging.remove(listener);
	}
}

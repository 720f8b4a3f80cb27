package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.spec.metric.AgentMetric;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**Class to hold references to repositories and their {@link AgentMetric}s in a lock less way. 
 * */
public class ABlameMetricHolder implements IMetricHolder{
	/**Immutable pair; setValue has no effect.*/
	public static class MyEntry implements Map.Entry
    {
        /**
         * Key and value are fixed at construction; the fields are final and public, so entries can
         * be shared between list copies without copying.
         */
        public MyEntry(Object key, Object value)
        {
            fKey = key;
            fValue = value;
        }
        
        public Object getKey()
        {
            return fKey;
        }
        
        public Object getValue()
        {
            return fValue;
        }
        
        /**
         * Ignores the argument and returns the current value; the entry never changes, which is
         * what lets list snapshots share it across threads.
         */
        public Object setValue(Object value)
        {
            return fValue;
        }
        
        public final Object fKey;
        public final Object fValue;
    }
	/**Create an empty Instance*/
	public ABlameMetricHolder(){
		
	}
	
	/**
	 * Copies every entry of the map into a new list, so later changes to the map are not seen
	 * here. A null map gives an empty list rather than null, so the add methods work on it.
	 */
	public ABlameMetricHolder(Map map){
	   	ArrayList metricList = new ArrayList (5);
       	
    	if (map != null)
    	{
    		Iterator i = map.entrySet().iterator();
    		while (i.hasNext())
    		{
    			Map.Entry e = (Map.Entry) i.next();
    			metricList.add(new MyEntry(e.getKey(), e.getValue()));
    		}
    	}
    	// The list is trimmed before publishing because it is never resized again once set.
    	metricList.trimToSize();
		metrics.set(metricList);
		}
	
	/**stores {@link IRepository}s as keys and respective {@link AgentMetric} arrays as values; null for an empty instance*/
	private final AtomicReference metrics = new AtomicReference();

	/**
	 * Prepends one metric to the repository's array, or adds a new entry when the repository is
	 * absent. An instance made with the no-argument constructor holds null and ignores every add.
	 */
	public void addMetric(com.dorratra.introscope.spec.metric.AgentMetric addedMetric, com.dorratra.introscope.agent.trace.cas.IRepository structure){
		// early return
		if ( metrics.get() == null) {
			return;
		}
		List originalList;
		ArrayList newList;
		
		// Copy-on-write retry loop: a fresh list is built from the current snapshot each pass, and
		// the published list itself is never modified.
		do {
			originalList = (List) metrics.get();
			newList = new ArrayList();
			newList.addAll(originalList);
			boolean found = false;
		
		for (Iterator i = newList.iterator(); i.hasNext();) {
			MyEntry e = (MyEntry) i.next();
	
			
			IRepository key = (IRepository) e.getKey();
			if (key != null) {
				
			
			if (key.equals(structure))
			{
				AgentMetric[] existingConcurrentMetric = (AgentMetric[]) e.getValue();
				
				// The array is rebuilt one longer with the new metric at index 0; for example,
				// existing [a, b] becomes [new, a, b].
				AgentMetric [] newMetric = new AgentMetric[1+existingConcurrentMetric.length];
				newMetric[0]  = addedMetric;
				for (int j = 1; j < 1+existingConcurrentMetric.length; j++) {
					newMetric[j] = existingConcurrentMetric[j-1];
				}

				MyEntry newEntry = new MyEntry(e.getKey(), (Object) (newMetric));
				// The replacement is removed and re-added at the end of the copy, so an updated
				// repository moves last in iteration order.
				i.remove(); // remove the old element
				newList.add(newEntry); // add the new one
				found = true;
				
				break;
			}
			
			}
			
		}
		if (!found){
			Object newEntry = new MyEntry(structure, new AgentMetric[] {addedMetric});
			
			newList.add(newEntry);
		}
		
		// The list is trimmed before it is published, so no reader sees it change.
		newList.trimToSize();
		
		// fails to be set if the list was changed in the meantime by another thread; try again
		} while (!metrics.compareAndSet(originalList, newList));
	}
	
	/**Add an array of metrics for one repository*/
	public void addMetric(AgentMetric[] addedMetric, com.dorratra.introscope.agent.trace.cas.IRepository structure){
			// early return
			if ( metrics.get() == null) {
				return;
			}
			List originalList;
			ArrayList newList;
			
			do {
				originalList = (List) metrics.get();
				newList = new ArrayList();
				newList.addAll(originalList);
				boolean found = false;
			
			for (Iterator i = newList.iterator(); i.hasNext();) {
				MyEntry e = (MyEntry) i.next();
				
				IRepository key = (IRepository) e.getKey();
				if (key != null) {

				
				if (key.equals(structure))
				{
					AgentMetric[] existingConcurrentMetric = (AgentMetric[]) e.getValue();
					
					// For example, added [x, y] and existing [a] give [x, y, a].
					AgentMetric [] newMetric = new AgentMetric[addedMetric.length+existingConcurrentMetric.length];
					//copy new ones in front
					for (int x = 0; x < addedMetric.length; x++) {
						newMetric[x] = addedMetric[x];
					}
					
					
					for (int j = addedMetric.length; j < addedMetric.length+existingConcurrentMetric.length; j++) {
						newMetric[j] = existingConcurrentMetric[j-addedMetric.length];
					}

					MyEntry newEntry = new MyEntry(e.getKey(), (Object) (newMetric));
					i.remove(); // remove the old element
					newList.add(newEntry); // add the new one
					found = true;
					break;
				}
				}
				
			}
			// When the repository is absent, the caller's array is stored as given without copying
			// it.
			if (!found){
				Object newEntry = new MyEntry(structure, addedMetric);
				
				newList.add(newEntry);
			}
			
			newList.trimToSize();
			
			// fails to be set if the list was changed in the meantime by another thread; try again
			} while (!metrics.compareAndSet(originalList, newList));
		}
	
	/**return null if no metrics, an Iterator otherwise*/
	public Iterator getMetrics(){
		List l = (List) metrics.get();
			
		if (l != null && !l.isEmpty()) {
			return l.iterator();
		}
		else {
			return null;	
		}
	}
	
	/**
	 * Returns the key of the first entry that has a metric whose attribute name ends with the
	 * per-interval suffix. Entry order matters when several match.
	 */
	public IRepository getPerIntervalRepository(){
		// early return
		if ( metrics.get() == null) {
			return null;
		}
		Iterator i = ((List) metrics.get()).iterator();

		while (i.hasNext()){
			Map.Entry entry = (Map.Entry) i.next();
			AgentMetric[] metricsArray =(AgentMetric[])  entry.getValue();
			for (int j = 0; j<metricsArray.length; j++) {
				if (metricsArray[j].getAttributeName().endsWith("Responses Per Interval")){
					return (IRepository) entry.getKey();
				}
			}
		}
		return null;
	}
	
/**
 * Same search as above, matching the average response time attribute suffix instead.
 */
public IRepository getTimerRepository(){
		
	if ( metrics.get() == null) {
		return null;
	}
	Iterator i = ((List) metrics.get()).iterator();
	
	while (i.hasNext()){
		Map.Entry entry = (Map.Entry) i.next();
		AgentMetric[] metricsArray =(AgentMetric[])  entry.getValue();
		for (int j = 0; j<metricsArray.length; j++) {
			if (metricsArray[j].getAttributeName().endsWith("Average Response Time (ms)")){
				return (IRepository) entry.getKey();
			}
		}
	}
	return null;
}
}

package com.dorratra.introscope.agent.trace.intelligent;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * QueueMapCache is a combination of a ConcurrentLinkedQueue and a ConcurrentHashMap
 * where the we use the Queue to add new elements and remove old.
 * We use the map to store the associative elements.
 * The Queue and Map should always have the same elements, we use both since we can't
 * read the same element twice in a Queue but we need access to the elements as need be.
 * QueueMapCache uses the Queue's FIFO order as it's eviction policy. 
 * The queue keeps the fixed size that is passed to initializeQueue.
 */
public class QueueMapCache<K,V>
{
    /**
     * The queue sets the fixed capacity and eviction order; the map gives key lookup; both are
     * meant to hold the same keys.
     */
    ConcurrentLinkedQueue<K> queue;
    ConcurrentHashMap<K,V> map;
    ArrayList<K> tmpList;

    public QueueMapCache()
    {
        queue = new ConcurrentLinkedQueue<K>();
        map = new ConcurrentHashMap<K,V>();
    }
    
    
    /**
     * Initialize Queue with single entry and pre-fill with size elements.
     * @param entry
     * @param size 
     */
    public void initializeQueue(K entry, int size)
    {
        // Fills the queue with the same entry size times so each later add evicts one slot,
        // keeping the length at size; for example, size 3 gives [e, e, e].
        for(int i=0; i<size; i++)
        {
            queue.add(entry);
        }
    }
    
    
    /**
     * Add guid with the map id to the queue and the map if the guid is not already found in the map.
     * If the guid is already found in the map we will do nothing.
     * If the guid is not part of the map then we add it to the map, remove the oldest
     * item from the queue and clean it from the map as well, and then add the guid to the queue.
     * @param guid is the key for the map and the value for the queue
     * @param map_id the value for the given guid key in the map
     */
    public void addToQueue(K guid, V map_id)
    {
        // putIfAbsent makes the check and the insert one atomic step, so only one thread handles a
        // given new key.
        V id = map.putIfAbsent(guid, map_id);
        
        if(id==null)    //Entry wasn't already in the map so we add it to the cache
        {
            // Evicts the oldest key to hold the length fixed; with an empty queue poll returns
            // null and ConcurrentHashMap.remove(null) throws NullPointerException, so
            // initializeQueue must run first. Poll, remove and add are separate steps, so
            // concurrent adds can briefly leave the queue and map out of step.
            K old = queue.poll();
            // If the evicted key is the pre-fill entry or a duplicate, removing it may drop a
            // mapping that another queue slot still refers to.
            map.remove(old);
            queue.add(guid);
            
            SustainabilityMetricsHelper.reportDownstreamGuidCountSustainabilityMetrics(1); 
        }
    }
    
    /**
     * Remove from the queue and the map.
     */
    public void removeFromQueue()
    {
        K guid = queue.poll();
        map.remove(guid);
    }
    

    /**
     * @return an ArrayList of elements from the Queue in a FIFO order.
     */
    public ArrayList<K> getMapEntries()
    {
        // Returns a fresh copy each call, so callers may change it without touching the queue; the
        // shared field is overwritten on every call.
        tmpList = new ArrayList<K>(queue);
        return tmpList;
    }
    
}

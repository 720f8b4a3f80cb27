/*
 * Base for transaction-tree nodes whose children always live in one concurrent hash map keyed by
 * object. A lookup reads the map and, on a miss, creates the child through the provider and
 * inserts it with putIfAbsent, so racing threads agree on one child. The end-transaction child
 * kept in fEndTransactionChild is counted, read and cleared together with the map's children, and
 * PureMapIterator returns it ahead of them.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public abstract class APureMapTransactionElement extends AbstractTransactionElement implements
        ITransactionElement, IEditableTransactionElement
{
    /*
     * Returns the end transaction child first (if present), then the children of the map. No
     * ConcurrentModificationException is thrown; elements removed in the meantime may still be
     * returned.
     */
    public static class PureMapIterator implements Iterator
    {
        /**
         * Set on the first next call; from then on only map values are returned.
         */
        boolean hasStartedUsingSnapshotIterator = false;
        final AtomicReference fEnd;
        final Iterator snapshotIterator;

        PureMapIterator(ConcurrentHashMap map, AtomicReference end)
        {
            fEnd = end;
            // This values iterator of ConcurrentHashMap does not throw on concurrent change and
            // may or may not show it.
            snapshotIterator = map.values().iterator();
        }

        public boolean hasNext()
        {
            if (hasStartedUsingSnapshotIterator) return snapshotIterator.hasNext();
            // Before the first next, there is something to return if either the end child or a map
            // value exists.
            final boolean result = fEnd.get() != null || snapshotIterator.hasNext();
            if (!result) return false;
            return true;
        }

        /**
         * Example: with end child E set and values A and B, the calls return E and then the two
         * values. With no end child, the first call sets the flag and recurses once to return the
         * first value.
         */
        public Object next()
        {
            if (hasStartedUsingSnapshotIterator) return snapshotIterator.next();
            final Object o = fEnd.get();
            if (o == null)
            {
                hasStartedUsingSnapshotIterator = true;
                return next();
            }
            hasStartedUsingSnapshotIterator = true;
            return o;
        }

        public void remove()
        {
            // removal is not supported, does nothing
        }
    }

    public Iterator iterateChildren()
    {
        return new PureMapIterator(fChildrenMap, fEndTransactionChild);
    }

    public int countChildren()
    {
        final int sizeOfEnd = fEndTransactionChild.get() == null ? 0 : 1;
        return fChildrenMap.size() + sizeOfEnd;
    }

    /**
     * Holds the children stored by lookups and by terminateTransaction; fEndTransactionChild is
     * kept apart from it.
     */
    private final ConcurrentHashMap fChildrenMap;

    public APureMapTransactionElement(ITransactionElement parent, boolean isStartTrace)
    {
        super(parent, isStartTrace);
        fChildrenMap = new ConcurrentHashMap();
    }

    public boolean isLastInTransaction()
    {
        return false;
    }

    /*
     * Get the next element from the children map and create and publish it if it does not
     * exist.
     */
    public ITransactionElement goToChildStartTransaction(Object key,
                                                         int tracerIndex,
                                                         IStackElement data,
                                                         ITransactionElementProvider provider)
    {
        // Without a hit, the provider creates a child and putIfAbsent decides the winner; only the
        // winner's element gets notifyPublished, and a loser returns the winner's element.
        ITransactionElement result = (ITransactionElement) fChildrenMap.get(key);
        if (result == null)
        {
            // checkCount runs before each creation attempt, even one that later loses the race.
            checkCount(provider, key, tracerIndex, data, this);
            result = provider.getElementOnStartTrace(key, tracerIndex, data, this);
            final ITransactionElement isPresent = (ITransactionElement) fChildrenMap.putIfAbsent(key,
                                                                                                 result);
            // someone else was faster an published an element before us
            if (isPresent != null) return isPresent;
            result.notifyPublished();
            return result;
        }
        else
            return result;

    }

    /**
     * Both shortcuts pass tracer index 0; this one also passes no stack data.
     */
    public ITransactionElement goToChild(Object key, ITransactionElementProvider provider)
    {
        return goToChildStartTransaction(key, 0, null, provider);
    }

    public ITransactionElement goToChild(Object key,
                                         IStackElement data,
                                         ITransactionElementProvider provider)
    {
        return goToChildStartTransaction(key, 0, data, provider);
    }

    /**
     * The flag is set before storing, so calls made after it is set add nothing; the
     * EndTransactionElement goes into the map under endKey and so is counted through the map's
     * size.
     */
    public void terminateTransaction(String endKey)
    {
        if (!isEndTrace())
        {
            setEndTrace(true); // set the end trace flag according to API
            fChildrenMap.put(endKey, new EndTransactionElement(this));
        }
    }

    public boolean hasChildren()
    {
        // True when either the map has entries or an end child is set.
        if (!fChildrenMap.isEmpty() || fEndTransactionChild.get() != null) return true;
        return false;
    }

    public IErrorSubscriber getErrorSubscriber()
    {
        return null;
    }

    public IStallSubscriber getStallSubscriber()
    {
        return null;
    }

    public IFaultSubscriber getFaultSubscriber()
    {
        return null;
    }

    public ITransactionElement getNextOnEndTransaction()
    {
        return this;
    }

    /**
     * Offers only the map's entries, not fEndTransactionChild; removal through the entry iterator
     * takes the entry out of the live map.
     */
    public void offerChildrenForEdit(IChildEditor editor)
    {

        for (Iterator i = fChildrenMap.entrySet().iterator(); i.hasNext();)
        {
            final java.util.Map.Entry ee = (java.util.Map.Entry) i.next();
            final ITransactionElement e = (ITransactionElement) ee.getValue();
            if (editor.removeElement(e, ee.getKey()))
            {
                i.remove();
                editor.onPostRemove(e);
            }
        }
    }

    public void offerChildrenForRead(IChildRead reader)
    {

        // The map's children come first, then the end child if set.
        for (Iterator i = fChildrenMap.values().iterator(); i.hasNext();)
        {
            final ITransactionElement e = (ITransactionElement) i.next();
            reader.readElement(e);
        }
        final ITransactionElement e = (ITransactionElement) fEndTransactionChild.get();
        if (e != null) reader.readElement(e);
    }

    /**
     * Empties both the map and the end child, so countChildren gives 0 afterwards unless other
     * threads add meanwhile.
     */
    public void clearAllChildren()
    {
        clear();
        fEndTransactionChild.set(null);
    }

    private void clear()
    {
        fChildrenMap.clear();
    }
}

/*
 * Keeps the children of a transaction-tree node, found by key and created on demand through a
 * provider, without locking on lookups. Children start in a copy-on-write list of key/element
 * pairs that is scanned by index. When a lookup finds 15 or more stored, switchToMap copies them
 * under the object lock into a concurrent hash map, sets the volatile fUseMap flag and empties the
 * list. Each method that touches the children checks fUseMap and works on the active collection. A
 * newly created child gets notifyPublished only from the thread whose insertion won.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.wilyassert.Assertion;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implement ITransactionElement, Use an optimized CopyOnWriteArrayList when number of children is
 * small and revert to a ConcurrentHashMap when the number of elements increases.
 * */
public class AMixedTransactionElement extends AbstractTransactionElement implements
        ITransactionElement, IEditableTransactionElement
{
    /**
     * Filled only inside switchToMap before fUseMap is set to true, so a reader that sees the flag
     * also sees the complete map.
     */
    private volatile ConcurrentHashMap fChildrenMap;

    /**
     * Synchronized so only one thread copies; a thread that waited on the lock finds fUseMap
     * already true and returns at once.
     */
    private synchronized void switchToMap()
    {
        // Some other committer has been faster, exiting ...
        if (fUseMap) return;
        int origSize = -1;
        // Executed in a loop so that an element added to the set
        // while it is being copied is not lost: if the size changed
        // during the copy, copy again.
        do
        {
            origSize = fChildrenSet.size();
            // Each pass starts from an empty map and copies the whole list; the list iterator
            // walks a snapshot, so adds by other threads during the copy do not make it throw.
            fChildrenMap = new ConcurrentHashMap();

            for (Iterator i = fChildrenSet.iterator(); i.hasNext();)
            {
                SetElement element = (SetElement) i.next();
                fChildrenMap.put(element.key, element.element);
            }
        } while (origSize != fChildrenSet.size());

        // Publish fChildrenMap:
        fUseMap = true;

        // fChildrenSet is no longer used
        fChildrenSet.clear();
    }

    /**
     * Both iterators return the end-transaction child first, then the children of the active
     * collection, and neither throws on concurrent change.
     */
    public Iterator iterateChildren()
    {
        if (fUseMap)
        {
            return new APureMapTransactionElement.PureMapIterator (fChildrenMap, fEndTransactionChild);
        }
        return new APureSetTransactionElement.PureSetIterator(fChildrenSet, fEndTransactionChild);
    }

    public AMixedTransactionElement(ITransactionElement parent, boolean isStartTrace)
    {
        super(parent, isStartTrace);
        // The weak reference is made once here, so every getWeakReference call returns the same
        // object.
        fWeakRef = new WeakReference<AMixedTransactionElement>(this);
    }

    /**
     * Holds SetElement pairs of key and child while in list mode; lookups compare keys with
     * SetElement.equalsObject.
     */
    private final CopyOnWriteArrayList fChildrenSet = new CopyOnWriteArrayList();
    /**
     * Volatile so the switch to map mode is seen by all threads; this class only ever sets it to
     * true.
     */
    protected volatile boolean fUseMap = false;

    // number of children at which the set is replaced by a map
    private static final int kMaxSetSize = 15;
    private WeakReference<AMixedTransactionElement> fWeakRef = null;

    /**
     * In map mode, putIfAbsent decides which of several racing creators wins; a loser returns the
     * winner's element and drops its own, which then never gets notifyPublished.
     */
    private ITransactionElement goToChild(Object key,
                                          int tracerIndex,
                                          IStackElement data,
                                          ITransactionElementProvider provider)
    {
        if (fUseMap)
        {
            ITransactionElement result = (ITransactionElement) fChildrenMap.get(key);
            if (result == null)
            {
                // checkCount runs before each creation attempt, including attempts that later lose
                // the race.
                checkCount(provider, key, tracerIndex, data, this);
                result = provider.getElementOnStartTrace(key, tracerIndex, data, this);
                final ITransactionElement isPresent = (ITransactionElement) fChildrenMap
                        .putIfAbsent(key, result);
                // someone else was faster an published an element before us
                if (isPresent != null)
                {
                    return isPresent;
                }
                result.notifyPublished();
                return result;
            }
            return result;
        }
        else
        {
            // The size is read once. Any lookup, even for a key already stored, that finds 15 or
            // more children switches to the map and repeats in map mode.
            final int currentSize = fChildrenSet.size();
            if (currentSize >= kMaxSetSize)
            {
                switchToMap(); // If successful then publishes fChildrenMap as
                // well
                return goToChild(key, tracerIndex, data, provider); // restart in
                // map-mode
            }

            // If another thread shrank the list after the size was read, get throws
            // IndexOutOfBoundsException; it is caught and the scan goes on.
            for (int i = 0; i < currentSize; ++i)
            {
                try
                {
                    final SetElement se = (SetElement) fChildrenSet.get(i);

                    if (!se.equalsObject(key))
                    {
                        continue;
                    }

                    return se.element;
                }
                catch (IndexOutOfBoundsException e)
                {
                    // can happen due concurrency
                }
            }
            checkCount(provider, key, tracerIndex, data, this);
            final ITransactionElement result = provider.getElementOnStartTrace(key,
                                                                        tracerIndex,
                                                                        data,
                                                                        this);
            final SetElement newElement = new SetElement(key, result);
            // addIfAbsent fails if an equal pair was added after the scan; the lookup then starts
            // again, so the scan can return the element that won.
            if (fChildrenSet.addIfAbsent(newElement))
            {
                result.notifyPublished();
                return result;
            }
            else
            {
                return goToChildStartTransaction(key, tracerIndex, data, provider);
            }
        }
    }

    public final ITransactionElement goToChildStartTransaction(Object key,
                                                               int tracerIndex,
                                                               IStackElement data,
                                                               ITransactionElementProvider provider)
    {
        return goToChild(key, tracerIndex, data, provider);

    }

    /**
     * Both shortcuts pass tracer index 0; this one also passes no stack data.
     */
    public final ITransactionElement goToChild(Object key, ITransactionElementProvider provider)
    {
        return goToChild(key, 0, null, provider);
    }

    public final ITransactionElement goToChild(Object key,
                                               IStackElement data,
                                               ITransactionElementProvider provider)
    {
        return goToChild(key, 0, data, provider);
    }

    /**
     * The end-trace flag is set before the end child is stored, so calls after it is set add
     * nothing. The EndTransactionElement is stored as an ordinary child under endKey in the active
     * collection.
     */
    public final void terminateTransaction(String endKey)
    {
        if (!isEndTrace())
        {
            setEndTrace(true); // set the end trace flag according to API
            if (fUseMap)
            {
                fChildrenMap.put(endKey, new EndTransactionElement(this));
            }
            else
            {
                fChildrenSet.add(new SetElement(endKey, new EndTransactionElement(this)));
            }
        }
    }

    /**
     * Looks only at the active collection, not at fEndTransactionChild.
     */
    public final boolean hasChildren()
    {
        if (fUseMap)
            return !fChildrenMap.isEmpty();
        else
            return !fChildrenSet.isEmpty();
    }

    /**
     * This element supplies no error, stall or fault subscriber, and is never the last in a
     * transaction.
     */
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

    public boolean isLastInTransaction()
    {
        return false;
    }

    /**
     * Control stays at this element on end of transaction; ACrossCorrelationElement overrides this
     * to move two levels up.
     */
    public ITransactionElement getNextOnEndTransaction()
    {
        return this;
    }

    public final int countChildren()
    {
        // Adds one when fEndTransactionChild is set. Example: three children in the list plus an
        // end child gives 4.
        final int sizeOfEnd = fEndTransactionChild.get() == null ? 0 : 1;
        if (fUseMap)
        {
            return fChildrenMap.size() + sizeOfEnd;
        }
        return fChildrenSet.size() + sizeOfEnd;
    }

    /**
     * Elements of this type count as misuse here; the exception is thrown only when assertions are
     * enabled, otherwise the call does nothing.
     */
    public void notifyPublished()
    {
        // check to catch Platform bugs only in development mode:
        if (Assertion.isEnabled()) throw new IllegalArgumentException("this method should not be"
                + " called on a Mixed Transaction Element");
    }

    public void notifyRemoved()
    {
        // Invalidation comes first, so the element is invalid even when the assertion check then
        // throws.
        invalidate();
        // check to catch Platform bugs only in development mode:
        if (Assertion.isEnabled()) throw new IllegalArgumentException("this method should not be"
                + " called on a Mixed Transaction Element");
    }

    /**
     * The editor decides for each child whether it goes, and onPostRemove follows every removal.
     * In map mode removal goes through the entry iterator; in list mode the loop walks a snapshot
     * while remove deletes the first equal pair from the live list.
     */
    public void offerChildrenForEdit(IChildEditor editor)
    {
        if (fUseMap)
        {
            for (Iterator i = fChildrenMap.entrySet().iterator(); i.hasNext();)
            {
                final Map.Entry ee = (Map.Entry) i.next();
                final ITransactionElement e = (ITransactionElement) ee.getValue();
                if (editor.removeElement(e, ee.getKey()))
                {
                    i.remove();
                    editor.onPostRemove(e);
                }
            }
            return;
        }

        for (Iterator i = fChildrenSet.iterator(); i.hasNext();)
        {
            final SetElement se = (SetElement) i.next();
            final ITransactionElement e = se.element;
            if (editor.removeElement(e, se.key))
            {
                fChildrenSet.remove(se);
                editor.onPostRemove(e);
            }
        }
    }

    /**
     * Reads every stored child and then the end-transaction child if set; in list mode the index
     * loop tolerates a list that shrinks meanwhile.
     */
    public void offerChildrenForRead(IChildRead reader)
    {
        if (fUseMap)
        {
            for (Iterator i = fChildrenMap.values().iterator(); i.hasNext();)
            {
                final ITransactionElement e = (ITransactionElement) i.next();
                reader.readElement(e);
            }
        }
        else
        {
            final int currentSize = fChildrenSet.size();
            for (int i = 0; i < currentSize; ++i)
            {
                try
                {
                    final SetElement se = (SetElement) fChildrenSet.get(i);
                    final ITransactionElement e = se.element;
                    reader.readElement(e);
                }
                catch (IndexOutOfBoundsException e)
                {
                    // can be ignored!
                }
            }
        }
        final ITransactionElement e = (ITransactionElement) fEndTransactionChild.get();
        if (e != null)
        {
            reader.readElement(e);
        }
    }

    /**
     * The mode is kept, so an element that has switched goes on using its map after clearing.
     */
    public void clearAllChildren()
    {
        if (fUseMap)
            fChildrenMap.clear();
        else
            fChildrenSet.clear();
        fEndTransactionChild.set(null);
    }

    public WeakReference<AMixedTransactionElement> getWeakReference()
    {
        return fWeakRef;
    }
}

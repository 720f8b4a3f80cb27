/*
 * Base for transaction-tree nodes that keep their children in one copy-on-write list of
 * key/element pairs and never switch to a map. A lookup scans the list by index and, on a miss,
 * creates the child through the provider and adds it with addIfAbsent; if another thread added an
 * equal pair first, the lookup repeats. The end-transaction child in fEndTransactionChild is
 * counted, read and cleared with the list, and PureSetIterator returns it before the list's
 * children.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public abstract class APureSetTransactionElement extends AbstractTransactionElement implements
        ITransactionElement, IEditableTransactionElement
{
    /*
     * Returns the end transaction child first (if present), then a snapshot of the
     * CopyOnWriteArrayList. No ConcurrentModificationException is thrown; elements removed in the
     * meantime may still be returned.
     */

    public static class PureSetIterator implements Iterator
    {
        /**
         * Set on the first next call; from then on only the list snapshot is used.
         */
        boolean hasStartedUsingSnapshotIterator = false;
        final AtomicReference fEnd;
        final Iterator snapshotIterator;

        PureSetIterator(CopyOnWriteArrayList set, AtomicReference end)
        {
            fEnd = end;
            // A CopyOnWriteArrayList iterator walks the array as it was when the iterator was
            // made.
            snapshotIterator = set.iterator();
        }

        public boolean hasNext()
        {
            if (hasStartedUsingSnapshotIterator) return snapshotIterator.hasNext();
            // Before the first next, there is something to return if either the end child or a
            // list element exists.
            final boolean result = fEnd.get() != null || snapshotIterator.hasNext();
            if (!result) return false;
            return true;
        }

        /**
         * Example: with end child E and pairs P1 and P2, the calls return E, P1, P2. With no end
         * child, the first call sets the flag and recurses once to return P1.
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
            // Do nothing we do not know which set element to remove
            // one element can show up multiple times in the set
        }
    }

    /**
     * Holds SetElement pairs; unlike the mixed element, no size limit applies here.
     */
    private final CopyOnWriteArrayList fSet = new CopyOnWriteArrayList();

    public APureSetTransactionElement(ITransactionElement parent, boolean isStartTrace)
    {
        super(parent, isStartTrace);
    }

    public Iterator iterateChildren()
    {
        return new PureSetIterator(fSet, fEndTransactionChild);
    }

    /**
     * Example: two pairs plus an end child give 3.
     */
    public int countChildren()
    {
        final int sizeOfEnd = fEndTransactionChild.get() == null ? 0 : 1;
        return fSet.size() + sizeOfEnd;
    }

    public boolean isLastInTransaction()
    {
        return false;
    }

    public ITransactionElement goToChild(Object key, ITransactionElementProvider provider)
    {
        // Both goToChild variants pass tracer index 0; this one also passes no stack data.
        return goToChildStartTransaction(key, 0, null, provider);

    }

    public ITransactionElement goToChildStartTransaction(Object key,
                                                         int tracerIndex,
                                                         IStackElement data,
                                                         ITransactionElementProvider provider)
    {
        // The size is read once; if the list shrinks meanwhile, get throws
        // IndexOutOfBoundsException, which is caught so the scan continues.
        final int currentSize = fSet.size();
        for (int i = 0; i < currentSize; ++i)
        {
            try
            {
                final SetElement se = (SetElement) fSet.get(i);
                // Keys are matched with SetElement.equalsObject; the first matching pair wins.
                if (!se.equalsObject(key)) continue;
                return se.element;
            }
            catch (IndexOutOfBoundsException e)
            {
                // can happen due concurrency
            }
        }
        // checkCount runs before each creation attempt, even one whose add later fails.
        checkCount(provider, key, tracerIndex, data, this);
        final ITransactionElement result = provider.getElementOnStartTrace(key,
                                                                    tracerIndex,
                                                                    data,
                                                                    this);
        final SetElement newElement = new SetElement(key, result);
        // addIfAbsent refuses a pair equal to one added after the scan; the lookup then repeats,
        // and the new scan can return that pair's element.
        if (fSet.addIfAbsent(newElement))
        {
            result.notifyPublished();
            return result;
        }
        else
            return goToChildStartTransaction(key, tracerIndex, data, provider);

    }

    /**
     * Has no effect in this class: it sets no end-trace flag and stores no end child.
     */
    public void terminateTransaction(String endKey)
    {

    }

    public boolean hasChildren()
    {
        // True when either the list has pairs or an end child is set.
        if (fSet.size() > 0 || fEndTransactionChild.get() != null) return true;
        return false;
    }

    public ITransactionElement goToChild(Object keyToNextStep,
                                         IStackElement currentData,
                                         ITransactionElementProvider elementProvider)
    {
        return goToChildStartTransaction(keyToNextStep, 0, currentData, elementProvider);
    }

    /**
     * This element supplies no error, stall or fault subscriber.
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

    /**
     * Control stays at this element on end of transaction.
     */
    public ITransactionElement getNextOnEndTransaction()
    {
        return this;
    }

    /**
     * The loop walks a snapshot, so removals do not disturb it; remove deletes the first equal
     * pair from the live list, and onPostRemove follows each removal.
     */
    public void offerChildrenForEdit(IChildEditor editor)
    {
        for (Iterator i = fSet.iterator(); i.hasNext();)
        {
            final SetElement se = (SetElement) i.next();
            final ITransactionElement e = se.element;
            if (editor.removeElement(e, se.key))
            {
                fSet.remove(se);
                editor.onPostRemove(e);
            }
        }
    }

    public void offerChildrenForRead(IChildRead reader)
    {

        // The list's children come first, by index, then the end child if set.
        final int currentSize = fSet.size();
        for (int i = 0; i < currentSize; ++i)
        {
            try
            {
                final SetElement se = (SetElement) fSet.get(i);
                final ITransactionElement e = se.element;
                reader.readElement(e);
            }
            catch (IndexOutOfBoundsException e)
            {
                // can be ignored!
            }
        }
        final ITransactionElement e = (ITransactionElement) fEndTransactionChild.get();
        if (e != null) reader.readElement(e);
    }

    /**
     * Empties both the list and the end child.
     */
    public void clearAllChildren()
    {
        fSet.clear();
        fEndTransactionChild.set(null);
    }

}

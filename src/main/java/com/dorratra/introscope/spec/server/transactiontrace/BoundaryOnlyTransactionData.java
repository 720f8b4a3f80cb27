package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.adt.CanonicalObjectPool;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Node of a transaction trace tree that serializes itself without recursion, so deep trees cannot
 * overflow the call stack during write or read.
 */
public class BoundaryOnlyTransactionData extends TransactionComponentData
{

    private static final long serialVersionUID = -8762718901468459490L;

    /**
     * Resource used when multiple traces are packed into a single object.
     */
    private static final String kBatchHeaderResourceName = "BundledTrace";

    /**
     * The maximum number of called components on a node.
     */
    private static int sMaxCalledComponents = 10000;

    public BoundaryOnlyTransactionData()
    {
        /*
         * this constructor is used to create objects for externalizable case and should not be removed
         */
    }

    /**
     * Construct a component data object which represents an artificial "bundle" of traces passed in.
     *
     * @param bundledTransactions
     *            traces to bundle
     * @param params
     *            arbitrary map of name-value pairs
     */
    public BoundaryOnlyTransactionData(BoundaryOnlyTransactionData[] bundledTransactions, HashMap params)
    {
        // The bundle is just a synthetic root node whose children are the bundled traces.
        this(kBatchHeaderResourceName, params, bundledTransactions);
    }

    /**
     * @param resource
     *            name of component
     * @param params
     *            arbitrary map of name-value pairs
     * @param calledComponents
     *            called components of this node
     */
    public BoundaryOnlyTransactionData(String resource, HashMap params, BoundaryOnlyTransactionData[] calledComponents)
    {
        super(resource, params, calledComponents);

        // Guarantees the sub-node array is never null, so writeSelf and the traversal loops can
        // index it without a null check.
        pruneNullValues();
    }

    private void pruneNullValues()
    {
        if (getSubNodes() == null)
        {
            // An empty array rather than null keeps getSubNodeCount and array iteration uniform
            // for leaf nodes.
            setSubNodes(new BoundaryOnlyTransactionData[0]);
        }
    }

    public void setParameters(HashMap param)
    {
        super.setParameters(param);
    }

    /**
     * Represents the state of exploring a tree of BoundaryOnlyTransactionData. Allows a tree to be explored using
     * stack operations instead of recursive calls.
     */
    protected static class TTCalledComponentData
    {
        /**
         * The array of called components that is to be filled.
         */
        public BoundaryOnlyTransactionData[] fCalledComponents;

        /**
         * The index where the next called component will be stored.
         */
        public int fNextIndex;
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        writeInternal(out);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        readInternal(in);
    }

    public void writeInternal(DataOutput out) throws IOException
    {
        LinkedList stack = new LinkedList();
        stack.addLast(this);

        do
        {
            // Taking from the end makes the list a LIFO stack, giving a pre-order walk that
            // matches the order readInternal rebuilds nodes in.
            BoundaryOnlyTransactionData current = (BoundaryOnlyTransactionData)stack.removeLast();

            /*
             * Write the current node and return its called components if it has any to be examined by the loop.
             */
            BoundaryOnlyTransactionData[] children = writeSelf(current, out);
            // Children are pushed in reverse so the first child is popped and written first;
            // pushing forward would write siblings in reverse order.
            for (int i = children.length - 1; i >= 0; i--)
            {
                stack.addLast(children[i]);
            }
        }
        /*
         * While there are more nodes to examine on the stack.
         */
        while (!stack.isEmpty());
    }

    protected void readInternal(DataInput in) throws IOException
    {

        /*
         * Prepopulate the stack with this node to be rebuilt.
         */
        LinkedList stack = new LinkedList();
        stack.addLast(this);

        do
        {
            // The stack mixes two kinds of entries: nodes waiting to be filled from the input and
            // cursors over a node's child array still being filled.
            Object top = stack.removeLast();

            if (top instanceof BoundaryOnlyTransactionData.TTCalledComponentData)
            {
                /*
                 * If it is a TTCalledComponentData then look to see if it has any nodes in the input that are ready
                 * to read.
                 */
                TTCalledComponentData children = (BoundaryOnlyTransactionData.TTCalledComponentData)top;
                // The cursor advances before the bounds check, so once the index reaches the
                // length the cursor is simply dropped from the stack.
                int index = children.fNextIndex++;
                BoundaryOnlyTransactionData[] calledComponents = children.fCalledComponents;
                if (index < calledComponents.length)
                {
                    /*
                     * There is more data to read. Add this TTCalledComponentData that needs to have its remaining
                     * children read. Add also an empty node which will be read off the stack next where it will be
                     * filled.
                     */
                    BoundaryOnlyTransactionData child = new BoundaryOnlyTransactionData();
                    calledComponents[index] = child;

                    // The cursor goes back under the new child so the child's whole subtree is
                    // read before the next sibling, mirroring the pre-order write.
                    stack.addLast(children);
                    stack.addLast(child);
                }
            }
            else if (top instanceof BoundaryOnlyTransactionData)
            {
                /*
                 * This represents the next node to recreate. Populate it with the fields written and add a
                 * TTCalledComponentData holding an empty array of its called components to the stack where it will
                 * be read next.
                 */
                BoundaryOnlyTransactionData current = (BoundaryOnlyTransactionData)top;
                TTCalledComponentData children = new TTCalledComponentData();
                // realizeSelf installs the child array on the node itself, so filling the cursor's
                // array also fills the node's sub-nodes.
                children.fCalledComponents = realizeSelf(current, in);
                stack.addLast(children);
            }
        }
        /*
         * Create nodes and handle the continuation until the stack is empty.
         */
        while (!stack.isEmpty());

    }

    public BoundaryOnlyTransactionData[] writeSelf(BoundaryOnlyTransactionData data, DataOutput out) throws IOException
    {
        out.writeUTF(data.getResource());

        out.writeInt(data.getParameters().size());
        Iterator iterator = data.getParameters().entrySet().iterator();

        /*
         * Go through all the parameters of the component
         */
        while (iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            out.writeUTF((String)entry.getKey());
            // A null value is written as an empty string, so after a round trip null and empty
            // parameter values are indistinguishable.
            if (entry.getValue() != null)
            {
                /*
                 * clamp the value so that it can be written with writeUTF
                 */
                out.writeUTF(clampString4WriteUTF((String)entry.getValue()));
            }
            else
            {
                out.writeUTF("");
            }
        }

        out.writeInt(data.getSubNodeCount());

        if (data.getSubNodeCount() == 0)
        {
            // A fresh empty array keeps the caller's reverse loop a no-op for leaves.
            return new BoundaryOnlyTransactionData[0];
        }

        return (BoundaryOnlyTransactionData[])data.getSubNodes();
    }

    protected BoundaryOnlyTransactionData[] realizeSelf(BoundaryOnlyTransactionData self, DataInput in) throws IOException
    {
        /*
         * read the resource
         */
        self.setResource(CanonicalObjectPool.getCanonicalString(in.readUTF()));

        /*
         * read the parameters
         */
        int parameterCount = in.readInt();

        if (parameterCount == 0)
        {
            // Zero parameters still get a map of their own, since setParameters and later
            // setters write to it.
            self.setParameters(new HashMap());
        }
        else
        {
            self.setParameters(new HashMap(parameterCount));
        }

        for (int i = 0; i < parameterCount; i++)
        {
            String key = CanonicalObjectPool.getCanonicalString(in.readUTF());
            String value = CanonicalObjectPool.getCanonicalString(in.readUTF());
            self.getParameters().put(key, value);
        }

        /*
         * read the called components
         */
        int calledComponentCount = in.readInt();

        if (calledComponentCount == 0)
        {
            self.setSubNodes(new BoundaryOnlyTransactionData[0]);
        }
        else
        {
            // Bounds the array allocated from an untrusted count, e.g. a count of 20000 is
            // rejected before allocation; the limit is 10000.
            if (calledComponentCount > sMaxCalledComponents)
            {
                throw new RuntimeException("Received too big BoundaryOnlyTransactionData with " + calledComponentCount
                                           + " called components exceeding max allowed: " + sMaxCalledComponents);
            }

            self.setSubNodes(new BoundaryOnlyTransactionData[calledComponentCount]);
        }

        return (BoundaryOnlyTransactionData[])self.getSubNodes();
    }

}

/*
 * Filters transaction traces by resource name: a trace passes when its root or any node beneath it
 * has a resource equal to the stored one. The head check, shouldCollect, always collects, because
 * the match can only be judged once the whole tree exists. The resource string is the only state
 * written out and read back.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;
import com.dorratra.util.text.IStringLocalizer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;
import java.util.Map;

/**
 * Passes transactions that contain a component whose resource equals the given resource.
 **/
public class EqualResourceTraceFilter extends ATransactionTraceFilter
    implements Externalizable
{
	private String fResource;
	
	public EqualResourceTraceFilter() {
		
	}
	public EqualResourceTraceFilter(String resource) {
		fResource = resource;
	}
    public int ITransactionTraceFilter_getFilterType()
    {
        return 8;
    }

    /**
     * Searches depth-first by recursion, visiting children in index order. Returns true at the
     * first node whose resource equals fResource, and false only after every node has been
     * visited.
     */
    public boolean ITransactionTraceFilter_passesFilterIEv(IEventDataNode root)
    {
        if (root.getResource().equals(fResource)) {
        	return true;
        }
        
        int count = root.getSubNodeCount();
        for (int i=0; i < count; i++) {
        	boolean result = ITransactionTraceFilter_passesFilterIEv(root.getSubNode(i));
        	if (result)
        		return result;
        }
        return false;
    }
    /**
     * The TransactionComponentData root is handed straight to the IEventDataNode search, so the
     * same matching rule holds for both tree types.
     */
    public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root)
    {
       return	ITransactionTraceFilter_passesFilterIEv(root);
    }

    public boolean shouldCollect(Map parameters)
    {
        return true;	//we assume this is something that might appear in the transaction, so collect.
    }

	public boolean isHeadFilter ()
	{
		return false;
	}

	public String ITransactionTraceFilter_getLocalizedDescription (
		IStringLocalizer localizer)
	{
		return "Unimplemented";
	}

	public String ITransactionTraceFilter_getLocalizedStatusMessage (
		IStringLocalizer localizer)
	{
		return "Unimplemented";
	}

	public String ITransactionTraceFilter_getLocalizedStatusMessage (
		IStringLocalizer localizer, Locale locale)
	{
		return "Unimplemented";
	}

	/**
	 * The wire form is a single writeUTF string that readInternal reads back. writeExternal goes
	 * through this same method, so both serialized forms match.
	 */
	public void ITransactionTraceFilter_write(DataOutput out) throws IOException
	{
		out.writeUTF(fResource);
	}
	
	private void readInternal(DataInput in) throws IOException {
		fResource = in.readUTF();
	}
	public void writeExternal(ObjectOutput out) throws IOException {
		ITransactionTraceFilter_write(out);
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		readInternal(in);
	}
	
	/**
	 * hashCode and equals depend only on fResource, so two filters on the same resource are equal
	 * and hash alike.
	 */
	public int hashCode() {
		return fResource.hashCode();
	}
	
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		
		if (o == null || !(o instanceof EqualResourceTraceFilter)) {
			return false;
		} else {
			EqualResourceTraceFilter f = (EqualResourceTraceFilter)o;
			return f.fResource.equals(fResource);
		}
	}


}

/*
 * Passes a transaction trace when any node in its component tree has a resource equal to the
 * configured one, or one that begins with it followed by '|'. The configured resource string is
 * the filter's only state. It drives equality and hashing, and it is the single UTF field
 * serialized both by the interface writer and by Externalizable.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;
import java.util.Map;

public class ResourceTraceFilter extends ATransactionTraceFilter implements Externalizable
{
    private static final long serialVersionUID = 7682589343997456909L;
    
    private String fResource;
    
    /**
     * Public no-arg constructor used by Externalizable; readExternal then fills fResource.
     */
    public ResourceTraceFilter() {}
    
    public ResourceTraceFilter(String resource)
    {
        fResource = resource;
    }
    
    public int ITransactionTraceFilter_getFilterType()
    {
        return 8;
    }
    
    public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root)
    {
        final String lResource = root.getResource();
        // The boundary check keeps "A|B" from matching "A|BC" while still matching "A|B" and
        // "A|B|C"; the length test runs first so charAt stays in range.
        if (lResource.startsWith(fResource) && (lResource.length() == fResource.length() || lResource.charAt(fResource.length()) == '|'))
        {
            return true;
        }
        
        // search recursively down the tree
        final int count = root.getSubNodeCount();
        // Depth-first over all children, returning on the first subtree that passes.
        for (int i = 0; i < count; i++)
        {
            boolean result = ITransactionTraceFilter_passesFilter(root.getCalledComponent(i));
            if (result)
            {
                return result;
            }
        }

        return false;
    }

    /**
     * its not a parameter type filter so just return true
     */
    public boolean shouldCollect(Map p_parameters)
    {
        return true;
    }

	/**
	 * Reports that this filter takes no part in the head/final parameter evaluation.
	 */
	public boolean isHeadFilter()
	{
		return false;
	}

	public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer p_localizer)
	{
		return "Unimplemented";
	}

	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer p_localizer)
	{
		return "Unimplemented";
	}

	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer p_localizer, Locale p_locale)
	{
		return "Unimplemented";
	}

	public void ITransactionTraceFilter_write(DataOutput p_dataOutput) throws IOException
	{
		// The format is a single UTF string; readInternal reads it back, and writeExternal reuses
		// this method.
		p_dataOutput.writeUTF(fResource);
	}

    private void readInternal(DataInput p_dataInput) throws IOException
    {
        fResource = p_dataInput.readUTF();
    }

	public void writeExternal(ObjectOutput p_out) throws IOException
	{
	    ITransactionTraceFilter_write(p_out);
	}
	
	public void readExternal(ObjectInput p_in) throws IOException, ClassNotFoundException
	{
        readInternal(p_in);
	}
	
	public int hashCode()
	{
	    return fResource.hashCode();
	}
	
	public boolean equals(Object obj)
	{
	    if (obj == this)
	    {
	        return true;
	    }
	    if (obj == null || !(obj instanceof ResourceTraceFilter))
	    {
	        return false;
	    }
	    
	    ResourceTraceFilter f = (ResourceTraceFilter)obj;
	    
	    return f.fResource.equals(fResource);
	}
}

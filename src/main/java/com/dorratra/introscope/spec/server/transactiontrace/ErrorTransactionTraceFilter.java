/*
 * Selects transaction traces carrying an error whose text matches a glob pattern. The tree check
 * scans every node of a normal trace for an "Error Message" parameter, falling back to
 * "Exception"; the tail check looks at a set of errors stored in a parameter map. shouldCollect
 * always returns true because nothing is known until the trace ends. Only the pattern string is
 * serialized, and a filter made by the no-argument constructor needs readInternal or readExternal
 * called before use.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.Glob;
import com.dorratra.util.text.IStringLocalizer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 Filter to collect only transactions that have an error message that matches a 
 given glob expression.
 */
public class ErrorTransactionTraceFilter extends ATransactionTraceFilter
	implements ITailParameterTransactionTraceFilter, Externalizable
{
	private static final long serialVersionUID = 4840499195319145419L;
	
	/**
	 * Null until the String constructor or readInternal sets it. Every matching, hashing, equality
	 * and writing method dereferences it.
	 */
	private Glob errorStringToMatch = null;
	
	public ErrorTransactionTraceFilter (){
		//this constructor should not be removed
	}
	
    /**
        Creates an ErrorTransactionTraceFilter.
        @param toMatch The glob to match the error message against.
     */
	public ErrorTransactionTraceFilter (String toMatch)
	{
		errorStringToMatch = new Glob(toMatch);
	}
	
	/**
		@return The pattern that this filter matches.
     */
	public String getFilterSpecification ()
	{
		return errorStringToMatch.getPattern();
	}

	public boolean ITransactionTraceFilter_passesFilter (TransactionComponentData root)
	{
		// A missing "Trace Type" counts as normal. Any other value rejects the trace before a
		// single node is scanned.
		String traceType = root.getParameterValue ("Trace Type");
		if (traceType != null && !traceType.equals ("Normal"))
		{
			return false;
		}
		
		// Iterative depth-first walk using an ArrayList as a stack: the last element is taken and
		// its children pushed. Deep trees therefore need no recursion, and the first matching node
		// ends the scan.
		ArrayList toScan = new ArrayList();
		toScan.add (root);
		while (!toScan.isEmpty())
		{
			TransactionComponentData cur = (TransactionComponentData)toScan.remove (toScan.size() - 1);
			
			// "Error Message" takes precedence when both parameters are present; "Exception" is
			// matched only when "Error Message" is absent.
			String error = cur.getParameterValue ("Error Message");
			if (error == null)
				error = cur.getParameterValue ("Exception");
			
			if (error != null && errorStringToMatch.matches (error))
				return true;
			
			for (int i = 0; i < cur.getCalledComponentCount(); i++)
				toScan.add (cur.getCalledComponent (i));
		}
		
		return false;
	}

	public boolean shouldCollect (Map parameters)
	{
		//we cannot determine at this point if we should collect or not, so we collect
		return true;
	}

	public static int getFilterType ()
	{
		return 4;
	}
	
	public int ITransactionTraceFilter_getFilterType ()
	{
		return getFilterType();
	}
	
	public String ITransactionTraceFilter_getLocalizedDescription (
		IStringLocalizer localizer)
	{
		// this string is not localized
		return new StringBuffer ("Errors matching ")
			.append (getFilterSpecification())
			.toString();
	}

	/**
	 * Builds a new filter from the stream rather than filling this one. The input must hold
	 * exactly what writeInternal wrote: one UTF string.
	 */
	public static ErrorTransactionTraceFilter read (DataInput in)
		throws IOException
	{
		
		ErrorTransactionTraceFilter filter = 
			new ErrorTransactionTraceFilter();
		
		filter.readInternal(in);

		return filter;
	}
	
	public int hashCode ()
	{
		return errorStringToMatch.hashCode();
	}
	
	/**
	 * Two filters are equal when their Glob objects are equal; hashCode likewise delegates to the
	 * Glob.
	 */
	public boolean equals (Object obj)
	{
		if (obj != null && obj instanceof ErrorTransactionTraceFilter)
		{
			ErrorTransactionTraceFilter filter = (ErrorTransactionTraceFilter)obj;
			return errorStringToMatch.equals (filter.errorStringToMatch);
		}
		
		return false;
	}
	
	
	public void ITransactionTraceFilter_write(DataOutput out)
		throws IOException
	{
		writeInternal(out);
	}

	public final void writeExternal(ObjectOutput out)
		throws IOException
	{
		writeInternal(out);
	}
	
	public final void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		readInternal(in);
	}

	
	public void writeInternal(DataOutput out)
		throws IOException
	{
		out.writeUTF(errorStringToMatch.getPattern());
	}
	
	protected void readInternal(DataInput in) throws IOException
	{
		errorStringToMatch = new Glob(in.readUTF());
	}
	
	public String toString()
	{
		return new StringBuffer()
			.append("[errorFilter = ").append(getFilterSpecification()).append("]")
			.toString();
	}

	public String ITransactionTraceFilter_getLocalizedStatusMessage (
		IStringLocalizer localizer)
	{
		// this string is not localized
		return new StringBuffer ("with ")
			.append ("errors matching ")
			.append (getFilterSpecification())
			.toString();
	}
	
	public String ITransactionTraceFilter_getLocalizedStatusMessage (
		IStringLocalizer localizer, Locale locale)
	{
		// this string is not localized
		return new StringBuffer ("with ")
			.append ("errors matching ")
			.append (getFilterSpecification())
			.toString();
	}

	public boolean isHeadFilter ()
	{
		return false;
	}
	/**
	 * The value under the key is cast to HashSet, so a non-null value of another type throws
	 * ClassCastException, and elements that are not Strings are skipped. Returns true on the first
	 * matching message, and false when the set is absent or nothing matches.
	 */
	public boolean ITailParameterTransactionTraceFilter_passesFilter (Map parameters) 
	{
		HashSet errors = 
			(HashSet)	parameters.get ("introscope.transactiontrace.errorfilter.key");	
		if (errors != null)
		{			
			Iterator itr = errors.iterator ();
			while (itr.hasNext ())
			{
				Object value = itr.next ();
				if (value instanceof String)
				{
					String errMsg = (String)value;
					if (errorStringToMatch.matches (errMsg)) return true;
				}
			}
			return false;
		}
		return false;
	}
}

package com.dorratra.introscope.spec.server.transactiontrace;

import java.util.HashSet;
import java.util.Set;

/**
 * Base of the transaction trace filters; a composite filter names its children through
 * getContainedTransactionFilters.
 */
public abstract class ATransactionTraceFilter implements ITransactionTraceFilter
{
	private static final long serialVersionUID = 1L;
	/**
	 * Shared empty array, so a simple filter returns no children without allocating.
	 */
	private static final ITransactionTraceFilter[] kNoFilters = new ITransactionTraceFilter[0];

	public ATransactionTraceFilter()
	{
	}

	/**
	 * The child filters; none for a simple filter.
	 */
	public ITransactionTraceFilter[] getContainedTransactionFilters()
	{
		return kNoFilters;
	}

	/**
	 * The type of this filter and of every filter below it, as Integers.
	 */
	public Set getFilterTypes()
	{
		// Types repeated across the tree collapse into one entry.
		Set types = new HashSet();
		types.add(new Integer(ITransactionTraceFilter_getFilterType()));
		ITransactionTraceFilter[] children = getContainedTransactionFilters();
		// A null child array and null entries are skipped, so a composite may leave gaps.
		for (int i = 0; children != null && i < children.length; i++)
		{
			if (children[i] != null)
			{
				types.addAll(children[i].getFilterTypes());
			}
		}
		return types;
	}
}

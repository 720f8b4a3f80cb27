/*
 * Base for filters built from a list of child transaction trace filters, with subclasses deciding
 * how the children combine. It answers questions about the list as a whole: whether every child is
 * a head filter, whether any child is a legacy head filter or a custom tail filter. Equality
 * ignores order, and the hash is an XOR of the children's hashes. The list is stored two ways:
 * whole as one object through Externalizable, or child by child as a count followed by each filter
 * through TransactionFilterDeserializer, which readInternal reverses.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.wilyassert.Assertion;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class AFilterListTransactionTraceFilter extends ATransactionTraceFilter implements IFailFastTransactionTraceFilter,ITailParameterTransactionTraceFilter {
	/**
	 * Shared with subclasses and returned by getContainedTransactionFilters without copying; null
	 * after the no-arg constructor until readExternal or readInternal fills it.
	 */
	protected ITransactionTraceFilter [] fFilters;

	public AFilterListTransactionTraceFilter() {}

	public AFilterListTransactionTraceFilter(ITransactionTraceFilter [] filters) {
		this();
		Assertion.wilyAssert(false);
		fFilters=filters;
	}
	
	public ITransactionTraceFilter[] getContainedTransactionFilters(){
		return this.fFilters;
	}
		
	public abstract boolean shouldCollect(Map parameters);
	public abstract boolean passesTailFilter(TransactionComponentData root);

	/**
	 * True if any child is a tail filter that lacks the tail-parameter interface; head children
	 * are skipped, and an empty list gives false.
	 */
	public boolean hasCustomLegacyTailFilter() {
		for(int i=0;i<fFilters.length;i++) {
			if(!fFilters[i].isHeadFilter() && !(fFilters[i] instanceof ITailParameterTransactionTraceFilter)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasLegacyHeadFilter() {
		for(int i=0;i<fFilters.length;i++) {
			if(fFilters[i].isHeadFilter() && (fFilters[i] instanceof ILegacyTransactionTraceFilter)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * XOR does not depend on order, which matches the order-free equals; two equal children cancel
	 * out, so a list of a and a hashes to 0.
	 */
	public int hashCode() {
		int hashCode=0;
		for(int i=0;i<fFilters.length;i++) {
			hashCode ^= fFilters[i].hashCode();
		}
		return hashCode;
	}

	/**
	 * Lengths must match, then every child of the other list must be in this list's set. Order is
	 * ignored, and duplicates count only through the length: a, a, b equals a, b, b. Any
	 * list-filter subclass passes the type check here; AndTransactionTraceFilter narrows it.
	 */
	public boolean equals(Object obj) {
		if(obj instanceof AFilterListTransactionTraceFilter)
		{
			AFilterListTransactionTraceFilter filter = (AFilterListTransactionTraceFilter)obj;	
			if( fFilters.length != filter.fFilters.length )
				return false;
			else
			{
				Set lSet = new HashSet( Arrays.asList( fFilters ) );	// We'll start by turning the filters in the array into a set, and then check if the rest of the filters are there
				return lSet.containsAll( Arrays.asList( filter.fFilters ));	
			}
		}
		
		return false;
	}

	public void ITransactionTraceFilter_write(DataOutput out) throws IOException {
		writeInternal(out);
	}

	public final void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(fFilters);
	}

	public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fFilters=(ITransactionTraceFilter[])in.readObject();
	}

	/**
	 * The layout is an int count followed by each child as written by
	 * TransactionFilterDeserializer.writeFilter; readInternal reads it in the same order.
	 */
	public void writeInternal(DataOutput out) throws IOException {
		out.writeInt(fFilters.length);
		for(int i=0;i<fFilters.length;i++) {
			TransactionFilterDeserializer.writeFilter(out, fFilters[i]);
		}
	}
	
	/**
	 * Called by deserializer. Not to be called by client code.
	 * @param in
	 * @throws IOException
	 */
	protected void readInternal(DataInput in) throws IOException, ClassNotFoundException {
		// A TransactionTraceException from a child is rethrown as an IOException whose message is
		// that exception's toString.
		int count=in.readInt();
		fFilters=new ITransactionTraceFilter[count];
		for(int i=0;i<count;i++) {
			try {
				fFilters[i]=TransactionFilterDeserializer.readFilter(in);
			} catch (TransactionTraceException e) {
				IOException ex = new IOException(e.toString());
				throw ex;
			}
		}
	}
	
	public String toString() {
		return super.toString();
	}

	/**
	 * True only when every child is a head filter; an empty list counts as a head filter.
	 */
	public final boolean isHeadFilter() {
		for(int i=0;i<fFilters.length;i++) {
			if(!fFilters[i].isHeadFilter()) {
				return false;
			}
		}
		return true;
	}
}

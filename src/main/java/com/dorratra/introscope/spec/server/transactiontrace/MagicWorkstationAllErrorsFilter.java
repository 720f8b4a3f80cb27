/*
 * Passes a trace only when its root component's "Trace Type" parameter equals "ErrorSnapshot",
 * asks to collect unconditionally and carries no state to serialize. Its filter type -1 falls
 * outside the 1 to 9 codes in KTransactionTraceConstants, and every write or read path ends in an
 * empty method, so nothing is written or read.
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

/**
 * This filter is used to record all txn traces of Errors.
 */
public final class MagicWorkstationAllErrorsFilter
	extends
		ATransactionTraceFilter
	implements
		Externalizable
	{	
	/** Serial Version UID. */
	private static final long serialVersionUID = -2321422936799182172L;

	public boolean ITransactionTraceFilter_passesFilter(
		TransactionComponentData root)
		{
		// Calling equals on the literal means a null trace type gives false rather than an
		// exception.
		String traceType = root.getParameterValue(KTransactionTraceConstants.kTraceTypeParameterKey);
		return "ErrorSnapshot".equals(traceType); 
		}

	/**
    * Indicates whether data matching this filter should be collected. Always true.
    *
    * @param parameters the properties that currently exist for the given entity
    */
	public boolean shouldCollect(Map parameters)
	   {
	   return true;
	   }

	
	public int ITransactionTraceFilter_getFilterType()
		{
		return -1;
		}

	public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer)
		{
		return "All Error Snapshots";
		}

	public void ITransactionTraceFilter_write(DataOutput stream) throws IOException
		{
		writeInternal(stream);
		}
		
   public final void writeExternal(ObjectOutput out) throws IOException
      {
      writeInternal(out);
      }
   

   public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
      {
      readInternal(in);
      }

	/**
	 * Empty, so writeExternal and ITransactionTraceFilter_write emit nothing, and readInternal
	 * must read nothing to stay in step.
	 */
	public void writeInternal(DataOutput stream) throws IOException
		{
		}

	private void readInternal(DataInput stream) throws IOException
		{
		}

	public String toString()
		{
		return "All Error Snapshots";
		}

	/**
	 * Both overloads return the same fixed text, ignoring the localizer and the locale.
	 */
	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer)
		{
		return " of type Error Snapshot";
		}

	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer, Locale localize)
		{
		return " of type Error Snapshot";
		}

	public boolean isHeadFilter()
		{
		return false;
		}
	}

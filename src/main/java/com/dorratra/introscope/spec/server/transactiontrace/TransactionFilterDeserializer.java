/*
 * Serializes transaction trace filters as an int type code followed by the filter's own data, and
 * rebuilds them by switching on that code. writeFilter and readFilter must stay in step: every
 * code written needs a case here, and each reader must consume exactly what the matching filter
 * wrote.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes a filter as its type code followed by its own data, and reads it back by that code.
 */
public class TransactionFilterDeserializer
{
	private TransactionFilterDeserializer()
	{
	}

	public static void writeFilter(DataOutput out, ITransactionTraceFilter filter) throws IOException
	{
		// The code goes first because readFilter reads it before anything else to choose the
		// reader.
		out.writeInt(filter.ITransactionTraceFilter_getFilterType());
		filter.ITransactionTraceFilter_write(out);
	}

	/**
	 * Throws TransactionTraceException for a type code that has no reader.
	 */
	public static ITransactionTraceFilter readFilter(DataInput in) throws IOException, ClassNotFoundException
	{
		int type = in.readInt();
		switch (type)
		{
			case KTransactionTraceConstants.kThresholdFilterType:
				return ThresholdTransactionTraceFilter.read(in);
			case KTransactionTraceConstants.kParameterValueFilterType:
				return ParameterValueTransactionTraceFilter.read(in);
			case KTransactionTraceConstants.kAndFilterType:
				return AndTransactionTraceFilter.read(in);
			case KTransactionTraceConstants.kErrorFilterType:
				return ErrorTransactionTraceFilter.read(in);
			case KTransactionTraceConstants.kOrFilterType:
				return OrTransactionTraceFilter.read(in);
			case KTransactionTraceConstants.kNotFilterType:
				return NotTransactionTraceFilter.read(in);
			case KTransactionTraceConstants.kCEMBusTransFilterType:
				// Unlike the other cases, this filter is read through a new instance rather than a
				// static reader.
				return new CEMBusinessTransactionTraceFilter().read(in);
			default:
				// Any code without a case here fails as an unchecked exception.
				throw new TransactionTraceException("Unknown transaction trace filter type " + type);
		}
	}
}

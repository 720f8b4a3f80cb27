package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;

import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * All transaction trace filters must implement this interface.
 */

public interface ITransactionTraceFilter extends ITransactionSubscriptionFilter, Externalizable
{
	/**
	 * Return an internal identifier that specifies the kind of filter this
	 * instance is.
	 */
	public abstract int ITransactionTraceFilter_getFilterType();

	/**
	 * Gets all filter types in this subtree
	 */
	public abstract Set getFilterTypes();

	/**
	 * Should we be collecting instrumentation.
	 */
	public abstract boolean shouldCollect(Map parameters);

	/**
	 * Is this filter part of the head filter chain.
	 */
	public abstract boolean isHeadFilter();

	/**
	 * Get the localized description of this filter.
	 */
	public abstract String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer);

	/**
	 * Ask the transaction trace filter to write itself to the stream.
	 */
	public abstract void ITransactionTraceFilter_write(DataOutput stream) throws IOException;

	/**
	 * Get the localized status message for this filter.
	 */
	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer);

	/**
	 * Get the localized status message for this filter for the given locale.
	 */
	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer, Locale localize);
}

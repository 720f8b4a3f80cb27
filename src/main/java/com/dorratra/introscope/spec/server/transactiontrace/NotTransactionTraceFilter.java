/*
 * Wraps one child filter and inverts only its trace-level verdict, so a trace passes here exactly
 * when the child rejects it. Collection checks and isHeadFilter go to the child unchanged, and the
 * localized texts wrap the child's text in a "not" message. The child is the only state. It is set
 * by the one-argument constructor or by readInternal, which both serialization paths
 * (writeExternal/readExternal and the write/static read pair) use. A no-arg instance must be read
 * before use, because every other method dereferences the child.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;
import java.util.Map;

/**
 * Implementation of {@link ITransactionTraceFilter} that passes a trace only if its child filter does not.
 */
public class NotTransactionTraceFilter extends ATransactionTraceFilter {

    private static final long serialVersionUID = 7880702111843869665L;

    /**
     * The single negated child, which stays null after the no-arg constructor until readInternal
     * fills it.
     */
    private ITransactionTraceFilter fFilter;

    public NotTransactionTraceFilter(ITransactionTraceFilter filter) {
        fFilter = filter;
    }

    public NotTransactionTraceFilter() {
        super();
    }

    public int ITransactionTraceFilter_getFilterType() {
        return getFilterType();
    }

    public ITransactionTraceFilter[] getContainedTransactionFilters() {
        return new ITransactionTraceFilter[] { fFilter };
    }

    /**
     * Fixed type code shared by every instance; the instance accessor above returns the same
     * value.
     */
    public static int getFilterType() {
        return 6;
    }

    public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root) {
        // Inverts the child's verdict: a child that passes the root makes this return false, and a
        // child that rejects it makes this return true.
        if (fFilter.ITransactionTraceFilter_passesFilter(root)) {
            return false;
        }

        return true;
    }

    public boolean shouldCollect(Map parameters) {
        // This is not negated, so collection follows the child's head decision as is and only the
        // trace test is inverted.
        return fFilter.shouldCollect(parameters);
    }

    public boolean isHeadFilter() {
        return fFilter.isHeadFilter();
    }

    public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer) {
        return localizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Not_Filter_Description_Message", fFilter
            .ITransactionTraceFilter_getLocalizedDescription(localizer));
    }

    public void ITransactionTraceFilter_write(DataOutput out) throws IOException {
        writeInternal(out);
    }

    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer) {
        return localizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Not_Status_Bar_Message", fFilter.ITransactionTraceFilter_getLocalizedStatusMessage(localizer));
    }

    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer, Locale locale) {
        return localizer.IStringLocalizer_getFormattedLocalizedString(locale, "Transaction_Trace_Not_Status_Bar_Message", fFilter.ITransactionTraceFilter_getLocalizedStatusMessage(
            localizer, locale));
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        writeInternal(out);
    }

    public void writeInternal(DataOutput out) throws IOException {
        // The helper writes the child, and readInternal must read it back through the same helper
        // so the two sides stay symmetric.
        TransactionFilterDeserializer.writeFilter(out, fFilter);
    }

    protected void readInternal(DataInput in) throws IOException, ClassNotFoundException {
        try {
            fFilter = TransactionFilterDeserializer.readFilter(in);
        } catch (TransactionTraceException e) {
            // Rewraps the helper's exception so callers see an IOException; only its toString text
            // is kept.
            throw new IOException(e.toString());
        }
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        readInternal(in);
    }

    public static ITransactionTraceFilter read(DataInput in) throws IOException {
        NotTransactionTraceFilter filter = new NotTransactionTraceFilter();
        try {
            filter.readInternal(in);
        } catch (ClassNotFoundException e) {
            // ClassNotFoundException is turned into IOException to fit this method's narrower
            // throws clause, keeping only the message.
            throw new IOException(e.getMessage());
        }
        return filter;
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o != null && o instanceof NotTransactionTraceFilter) {
            NotTransactionTraceFilter f = (NotTransactionTraceFilter) o;
            // Equality and hashCode both rest on the child alone, so two negations of equal
            // children are equal.
            return f.fFilter.equals(fFilter);
        }
        return false;
    }

    public int hashCode() {
        return fFilter.hashCode();
    }

}

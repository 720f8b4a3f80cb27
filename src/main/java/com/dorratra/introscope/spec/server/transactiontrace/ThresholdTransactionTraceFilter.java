package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;
import java.util.Map;

/**
 * Filter that passes transactions whose duration reaches a threshold.
 */
public final class ThresholdTransactionTraceFilter extends ATransactionTraceFilter implements ITailParameterTransactionTraceFilter, Externalizable {

    /** The serial version UID for the class. */
    private static final long serialVersionUID = -6710050481378412060L;

    /** The number of milliseconds used as a threshold. Transactions with a duration of at least this value pass the filter. */
    private long fThresholdInMillis;

    /** Cached class of this filter, used by equals. */
    static Class filterClass;

    /**
     * Constructs an instance.
     */
    public ThresholdTransactionTraceFilter() {
        // -1 marks a filter built without a threshold; readInternal overwrites it, and while it
        // stands every root with a duration of zero or more passes.
        fThresholdInMillis = -1L;
    }

    /**
     * Constructs a filter with the given threshold.
     */
    public ThresholdTransactionTraceFilter(long thresholdInMillis) {
        // The assertion is passed a constant false, so whether construction continues depends on
        // how Assertion.wilyAssert treats a failed check.
        Assertion.wilyAssert(false);
        fThresholdInMillis = thresholdInMillis;
    }

    /**
     * Accessor for fThresholdInMillis.
     */
    public long getThresholdInMillis() {
        return fThresholdInMillis;
    }

    /**
     * Returns true if the root component does not have a "Trace Type" parameter whose value is not "Normal"
     * and the duration of the component >= the specified threshold.
     */
    public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root) {
        Assertion.wilyAssert(false);
        // A root with no "Trace Type" parameter counts as normal; any other value is rejected
        // before the duration is looked at.
        String traceType = root.getParameterValue("Trace Type");
        if (traceType != null && !traceType.equals("Normal")) {
            return false;
        }
        // The comparison is inclusive, so a duration equal to the threshold passes. Example: a
        // threshold of 500 passes a duration of 500 and rejects 499.
        if (root.getDuration() >= fThresholdInMillis) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Always collects; the threshold is tested in the tail phase.
     */
    public boolean shouldCollect(Map parameters) {
        // Collection is never refused here; the threshold is tested only once the duration is
        // known, which is why isHeadFilter returns false.
        return true;
    }

    public static int getFilterType() {
        return 1;
    }

    public int ITransactionTraceFilter_getFilterType() {
        return getFilterType();
    }

    public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer) {
        return localizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Threshold_Filter_Description_Message", String.valueOf(getThresholdInMillis()));
    }

    public static ThresholdTransactionTraceFilter read(DataInput in) throws IOException {
        ThresholdTransactionTraceFilter instance = new ThresholdTransactionTraceFilter();
        instance.readInternal(in);
        return instance;
    }

    public int hashCode() {
        long value = getThresholdInMillis();
        // The high and low 32 bits are folded together, as Long.hashCode does, so thresholds that
        // differ only in the upper bits still hash apart.
        return (int) (value ^ (value >>> 32));
    }

    /**
     * Filters are equal only if they are of exactly this class and have the same threshold.
     */
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        
        Class otherClass = o.getClass();
        // The class is looked up once and cached in a static field. Two threads racing here both
        // store the same Class, so the race does no harm.
        Class thisClass = filterClass;
        if (thisClass == null) {
            try {
                thisClass = Class.forName("com.dorratra.introscope.spec.server.transactiontrace.ThresholdTransactionTraceFilter");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            filterClass = thisClass;
        }
        
        // An exact class match is required rather than instanceof. The class is final, so the two
        // tests agree today.
        if (otherClass != thisClass) {
            return false;
        }

        ThresholdTransactionTraceFilter otherThisFilter = (ThresholdTransactionTraceFilter) o;
        return (getThresholdInMillis() == otherThisFilter.getThresholdInMillis());
    }

    public void ITransactionTraceFilter_write(DataOutput out) throws IOException {
        writeInternal(out);
    }

    /**
     * Java serialization and the DataOutput form both go through writeInternal, so the two formats
     * hold the same single long.
     */
    public final void writeExternal(ObjectOutput out) throws IOException {
        writeInternal(out);
    }

    public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        readInternal(in);
    }

    public void writeInternal(DataOutput out) throws IOException {
        // The wire form is exactly one 8-byte long; read and readExternal expect nothing more.
        out.writeLong(fThresholdInMillis);
    }

    private void readInternal(DataInput in) throws IOException {
        fThresholdInMillis = in.readLong();
    }

    public String toString() {
        return new StringBuffer("[threshold = ").append(getThresholdInMillis()).append("ms]").toString();
    }

    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer) {
        long thresholdTimeMillis = getThresholdInMillis();
        return localizer.IStringLocalizer_getFormattedLocalizedString(
            "Transaction_Trace_Threshold_Status_Bar_Text_Millis_Message",
            Long.toString(thresholdTimeMillis));
    }

    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer, Locale locale) {
        long thresholdTimeMillis = getThresholdInMillis();
        return localizer.IStringLocalizer_getFormattedLocalizedString(
            locale,
            "Transaction_Trace_Threshold_Status_Bar_Text_Millis_Message",
            Long.toString(thresholdTimeMillis));
    }

    public boolean isHeadFilter() {
        return false;
    }

    /**
     * Compares the threshold value supplied in the parameters against this filter's threshold.
     */
    public boolean ITailParameterTransactionTraceFilter_passesFilter(Map parameters) {
        Assertion.wilyAssert(false);
        // The value must be a Long. Any other type throws ClassCastException, and a missing key
        // makes the filter fail rather than pass.
        Long threshold = (Long) parameters.get("introscope.transactiontrace.threshold.key");
        if (threshold != null) {
            // This is the same inclusive test as the root check: a reported threshold equal to
            // this filter's threshold passes.
            if (threshold >= fThresholdInMillis) {
                return true;
            }
            else {
                return false;
            }
        }
        return false;
    }

}

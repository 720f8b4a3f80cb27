/*
 * Passes transactions whose trace type is in a set of type strings, checking either a root
 * component's "Trace Type" parameter or the same key in a parameter map before collection, with a
 * missing type counted as "Normal". It reports itself as a head filter. The set is written as a
 * count followed by one UTF string per type and read back from that layout, which both
 * Externalizable methods share. An instance from the no-arg constructor has no set until
 * readExternal fills it, so earlier calls that use the set throw NullPointerException.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Filter that passes transactions whose trace type is in a given set.
 */
public class TransactionTypesTraceFilter extends ATransactionTraceFilter {

    /** The serial version UID for the class. */
    private static final long serialVersionUID = 1708849648374819947L;
    
    /** Set of Strings which contains the types of transactions to be collected. */
    private Set fTypes;
    
    /**
     * Default no-arg constructor.
     */
    public TransactionTypesTraceFilter() {
        //nothing to construct
    }
    
    /**
     * Duplicates collapse: {"Normal", "Normal", "Error"} gives a set of two types.
     */
    public TransactionTypesTraceFilter(String[] types) {
        fTypes = new HashSet(Arrays.asList(types));
    }
    
    public int ITransactionTraceFilter_getFilterType() {
        return 7;
    }
    
    public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root) {
        // Matching is exact and case-sensitive through Set.contains: with types {"Normal"}, a root
        // typed "normal" fails.
        String type = root.getParameterValue("Trace Type");
        // A root with no type is treated as "Normal" here, as in shouldCollect below.
        type = (type == null) ? "Normal" : type;
        return fTypes.contains(type);
    }

    public boolean shouldCollect(Map parameters) {
        // Reads the same "Trace Type" key from the parameter map, so filtering before collection
        // agrees with passesFilter on the finished root.
        String type = (String) parameters.get("Trace Type");
        type = (type == null) ? "Normal" : type;
        return fTypes.contains(type);
    }

    /**
     * Marks this filter as a head filter.
     */
    public boolean isHeadFilter() {
        return true;
    }

    public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer) {
        return localizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Trace_Types_Filter_Description_Message", fTypes.toString());
    }

    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer) {
        return localizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Trace_Types_Filter_Status_Bar_Text_Message", fTypes.toString());
    }

    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer, Locale locale) {
        return localizer.IStringLocalizer_getFormattedLocalizedString(locale, "Transaction_Trace_Trace_Types_Filter_Status_Bar_Text_Message", fTypes.toString());
    }

    public void ITransactionTraceFilter_write(DataOutput out) throws IOException {
        // HashSet iteration order is unspecified, so the strings may be written in any order;
        // readInternal only re-adds them to a set, so order does not matter.
        out.writeInt(fTypes.size());
        for (Iterator iter = fTypes.iterator(); iter.hasNext();) {
            out.writeUTF((String) iter.next());
        }
    }

    private void readInternal(DataInput in) throws IOException {
        int count = in.readInt();
        // The set is replaced, not merged, so reading twice keeps only the second set's types.
        fTypes = new HashSet();
        for (int i = 0; i < count; i++) {
            fTypes.add(in.readUTF());
        }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        ITransactionTraceFilter_write(out);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        readInternal(in);
    }

    public int hashCode() {
        int hashCode = 0;
        for (Iterator i = fTypes.iterator(); i.hasNext();) {
            // XOR of element hashes does not depend on iteration order, so equal sets give equal
            // hashes.
            hashCode ^= i.next().hashCode();
        }
        return hashCode;
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            if (o == null) {
                return false;
            } else if (o instanceof TransactionTypesTraceFilter) {
                TransactionTypesTraceFilter t = (TransactionTypesTraceFilter) o;
                // Equal sizes plus containsAll means both sets hold the same strings.
                if (t.fTypes.size() == fTypes.size()) {
                    return (fTypes.containsAll(t.fTypes));
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }
    
}

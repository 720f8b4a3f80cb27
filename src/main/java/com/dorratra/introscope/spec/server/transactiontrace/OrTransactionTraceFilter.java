/*
 * Combines the inherited fFilters children with OR logic at each stage of trace collection. Head
 * children (isHeadFilter true) are asked through shouldCollect or shouldCollectHead, where a
 * fail-fast child may answer with an inconclusive null, and shouldCollectFinal then settles the
 * head decision. Non-head children are checked through passesTailFilter or the parameter-based
 * tail check. The stateful variants take a Boolean array from initializeFilterState, with one slot
 * per child, that records settled head verdicts so later calls skip those children. The first
 * child that passes ends each scan with true.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implementation of {@link ITransactionTraceFilter} that collects data only if at least one of its child filters does.
 */
public final class OrTransactionTraceFilter extends AFilterListTransactionTraceFilter implements IStatefulTransactionTraceFilter {

    private static final long serialVersionUID = 8070737195773704097L;

    /**
     * Empty map.
     */
    private static final Map kEmptyMap = new HashMap(0);

    public OrTransactionTraceFilter() {
        super();
    }

    public OrTransactionTraceFilter(ITransactionTraceFilter[] filters) {
        super(filters);
    }

    public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root) {
        Assertion.wilyAssert(false);
        
        // Every child, head or not, is tested against the whole trace; an empty array yields
        // false.
        for (int i = 0; i < fFilters.length; i++) {
            // We short-circuit this OR as soon as a single filter succeeds
            if (fFilters[i].ITransactionTraceFilter_passesFilter(root)) {
                return true;
            }
        }
        return false;
    }

    public static int getFilterType() {
        return 5;
    }

    public int ITransactionTraceFilter_getFilterType() {
        return OrTransactionTraceFilter.getFilterType();
    }

    public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer) {
        // The description wraps the status message, so it names the same children joined by the
        // localized "Or" word.
        return localizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Generic_Filter_Description_Message", ITransactionTraceFilter_getLocalizedStatusMessage(localizer));
    }

    public static OrTransactionTraceFilter read(DataInput in) throws IOException, ClassNotFoundException {
        OrTransactionTraceFilter filter = new OrTransactionTraceFilter();
        filter.readInternal(in);
        return filter;
    }

    public int hashCode() {
        return super.hashCode();
    }

    public boolean equals(Object obj) {
        // Only another OR filter can be equal, so a different filter-list subclass holding the
        // same children compares unequal here.
        if (obj instanceof OrTransactionTraceFilter) {
            return super.equals(obj);
        }
        return false;
    }

    public String toString() {
        StringBuffer tmp = new StringBuffer();
        // For two children this builds, for example, "{A OR B}"; with no children it builds "{}".
        tmp.append("{");
        for (int i = 0; i < fFilters.length; i++) {
            if (i > 0) {
                tmp.append(" OR ");
            }
            tmp.append(fFilters[i].toString());
        }
        tmp.append("}");
        return tmp.toString();
    }

    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer) {
        // The localized word, padded with a space on each side, goes between children and never
        // before the first one.
        String and = new StringBuffer().append(' ').append(localizer.IStringLocalizer_getLocalizedString("Or")).append(' ').toString();

        StringBuffer tmp = new StringBuffer();

        for (int i = 0; i < fFilters.length; i++) {
            if (i > 0) {
                tmp.append(and);
            }
            tmp.append(fFilters[i].ITransactionTraceFilter_getLocalizedStatusMessage(localizer));
        }

        return tmp.toString();
    }

    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer, Locale locale) {
        String and = new StringBuffer().append(' ').append(localizer.IStringLocalizer_getLocalizedString(locale, "Or")).append(' ').toString();

        StringBuffer tmp = new StringBuffer();

        for (int i = 0; i < fFilters.length; i++) {
            if (i > 0) {
                tmp.append(and);
            }
            tmp.append(fFilters[i].ITransactionTraceFilter_getLocalizedStatusMessage(localizer, locale));
        }

        return tmp.toString();
    }

    public boolean shouldCollect(Map parameters) {
        Assertion.wilyAssert(false);
        
        for (int i = 0; i < fFilters.length; i++) {
            // Non-head children are skipped here and are judged later by passesTailFilter.
            if (fFilters[i].isHeadFilter() && fFilters[i].shouldCollect(parameters)) {
                return true;
            }
        }

        return false;
    }

    public boolean passesTailFilter(TransactionComponentData root) {
        Assertion.wilyAssert(false);
        
        for (int i = 0; i < fFilters.length; i++) {
            // We don't need to check head filters again
            if (!fFilters[i].isHeadFilter()) {
                // We short-circuit this OR as soon as a single filter succeeds
                if (fFilters[i].ITransactionTraceFilter_passesFilter(root)) {
                    return true;
                }
            }
        }

        return false;
    }

    public Boolean shouldCollectHead(Map parameters) {
        Assertion.wilyAssert(false);
        
        // Set when a fail-fast child cannot decide yet; it only matters if no child returns true.
        // For example, children answering null then FALSE give null, while FALSE then FALSE give
        // FALSE.
        boolean inconclusive = false;
        for (int i = 0; i < fFilters.length; i++) {
            // We short-circuit this OR as soon as a single filter succeeds
            if (fFilters[i].isHeadFilter()) {
                if (fFilters[i] instanceof IFailFastTransactionTraceFilter) {
                    Boolean result = ((IFailFastTransactionTraceFilter) fFilters[i]).shouldCollectHead(parameters);

                    // A definite true wins at once, false lets the scan go on, and null marks the
                    // result as inconclusive.
                    if (result != null && result.booleanValue()) {
                        return result;
                    } else if (result == null) {
                        inconclusive = true;
                    }
                } else if (fFilters[i].shouldCollect(parameters)) {
                    return Boolean.TRUE;
                }
            }
        }

        // Any inconclusive head filter makes the whole result inconclusive
        if (inconclusive) {
            return null;
        } else {
            return Boolean.FALSE;
        }
    }

    public boolean shouldCollectFinal() {
        Assertion.wilyAssert(false);
        
        for (int i = 0; i < fFilters.length; i++) {
            if (fFilters[i].isHeadFilter()) {
                boolean result = false;
                if (fFilters[i] instanceof IFailFastTransactionTraceFilter) {
                    result = ((IFailFastTransactionTraceFilter) fFilters[i]).shouldCollectFinal();
                } else {
                    result = fFilters[i].shouldCollect(kEmptyMap);
                }

                if (result) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean ITailParameterTransactionTraceFilter_passesFilter(Map parameters) {
        for (int i = 0; i < fFilters.length; i++) {
            if (!fFilters[i].isHeadFilter()) {
                boolean result = false;
                // A non-head child without this interface counts as failing, because result stays
                // false.
                if (fFilters[i] instanceof ITailParameterTransactionTraceFilter) {
                    result = ((ITailParameterTransactionTraceFilter) fFilters[i]).ITailParameterTransactionTraceFilter_passesFilter(parameters);
                }

                if (result) {
                    return true;
                }
            }
        }
        return false;
    }

    public Object initializeFilterState(Object reusableStatusObject) {
        if (reusableStatusObject == null) {
            // One slot per child, where null means undecided. A reused array is cleared instead of
            // replaced; it must come from this filter and have at least fFilters.length slots.
            return new Boolean[fFilters.length];
        } else {
            Arrays.fill(((Boolean[]) reusableStatusObject), null);
            return reusableStatusObject;
        }
    }

    public Boolean shouldCollectHead(Map parameters, Object state) {
        Assertion.wilyAssert(false);
        
        Boolean[] status = (Boolean[]) state;
        boolean inconclusive = false;
        for (int i = 0; i < fFilters.length; i++) {
            // We short-circuit this OR as soon as a single filter succeeds
            if (fFilters[i].isHeadFilter() && (status == null || status[i] == null)) {
                if (fFilters[i] instanceof IFailFastTransactionTraceFilter) {
                    Boolean result = ((IFailFastTransactionTraceFilter) fFilters[i]).shouldCollectHead(parameters);
                    if (result != null) {
                        if (status != null) {
                            // Both TRUE and FALSE are stored so later calls skip this child; an
                            // inconclusive null is not stored, so the child is asked again next
                            // time.
                            status[i] = result;
                        }

                        if (result.booleanValue()) {
                            return result;
                        }
                    } else {
                        inconclusive = true;
                    }
                } else if (fFilters[i].shouldCollect(parameters)) {
                    if (status != null) {
                        // Recorded before the early return so that shouldCollectFinal(state)
                        // reuses the true verdict.
                        status[i] = Boolean.TRUE;
                    }
                    return Boolean.TRUE;
                }
            }
        }

        // Any inconclusive head filter makes the whole result inconclusive
        if (inconclusive) {
            return null;
        } else {
            return Boolean.FALSE;
        }
    }

    public boolean shouldCollectFinal(Object state) {
        Assertion.wilyAssert(false);
        
        Boolean[] status = (Boolean[]) state;
        for (int i = 0; i < fFilters.length; i++) {
            if (fFilters[i].isHeadFilter()) {
                // Undecided children get a final answer now; children with a recorded verdict use
                // that verdict instead.
                if (status == null || status[i] == null) {
                    boolean result = false;
                    if (fFilters[i] instanceof IFailFastTransactionTraceFilter) {
                        result = ((IFailFastTransactionTraceFilter) fFilters[i]).shouldCollectFinal();
                    } else {
                        result = fFilters[i].shouldCollect(kEmptyMap);
                    }

                    if (result) {
                        return true;
                    }
                } else if (status != null && status[i].booleanValue()) {
                    return true;
                }
            }
        }
        return false;
    }

}

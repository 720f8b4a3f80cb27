/*
 * Combines child transaction trace filters with logical AND at several stages: head checks on
 * parameters, tail checks on the finished transaction or its parameters, and a full check over
 * every child. Head checks give one of three answers: a FALSE from any head child ends the check,
 * a null from a fail-fast child leaves the result undecided, and shouldCollectFinal settles it by
 * checking every head child again. The stateful versions keep one Boolean slot per child, made by
 * initializeFilterState, so head children decided by earlier calls are not asked again.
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

public final class AndTransactionTraceFilter extends AFilterListTransactionTraceFilter implements IStatefulTransactionTraceFilter {
	private static final long serialVersionUID = 8259039442293152809L;
	/**
	 * Shared empty map passed to head children without fail-fast support during the final checks.
	 */
	private static final Map kEmptyMap=new HashMap(0);
	public AndTransactionTraceFilter() {}
	public AndTransactionTraceFilter(ITransactionTraceFilter [] filters) {
		super(filters);
	}

	/**
	 * Only head children are consulted, and the first head child that rejects ends the loop; with
	 * no head children the answer is true.
	 */
	public boolean shouldCollect(Map parameters){
		Assertion.wilyAssert(false);
		for(int i=0;i<fFilters.length;i++) {
			if(fFilters[i].isHeadFilter() && !fFilters[i].shouldCollect(parameters)){ return false; }
		}
		return true;
	}
	
	/**
	 * Full check: every child, head or tail, must pass the transaction.
	 */
	public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root){
		Assertion.wilyAssert(false);
		for(int i=0;i<fFilters.length;i++) {
			if(!fFilters[i].ITransactionTraceFilter_passesFilter(root)){ return false; }
		}
		return true;
	}

	public static int getFilterType(){
		return 3;
	}

	public int ITransactionTraceFilter_getFilterType(){
		return getFilterType();
	}

	/**
	 * Places the AND-joined status message inside the generic description message.
	 */
	public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer){
		return localizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Generic_Filter_Description_Message",
				ITransactionTraceFilter_getLocalizedStatusMessage(localizer));
	}

	/**
	 * Builds an empty filter and fills its children from the stream with readInternal, reversing
	 * writeInternal.
	 */
	public static AndTransactionTraceFilter read(DataInput in) throws IOException, ClassNotFoundException{
		AndTransactionTraceFilter filter=new AndTransactionTraceFilter();
		filter.readInternal(in);
		return filter;
	}

	public int hashCode()
	{
		return super.hashCode();
	}

	/**
	 * The other object must also be an AND filter, so a different list-filter type with the same
	 * children is not equal.
	 */
	public boolean equals(Object obj)
	{
		if(obj instanceof AndTransactionTraceFilter)
			return super.equals(obj);
		else
			return false;
	}

	/**
	 * Two children print as "{a AND b}", and no children print as "{}".
	 */
	public String toString()
	{
		StringBuffer tmp = new StringBuffer();
		tmp.append("{");
		for (int i = 0; i < fFilters.length; i++)
		{
			if (i > 0)
				tmp.append(" AND ");
			tmp.append(fFilters[i].toString());
		}
		tmp.append("}");
		return tmp.toString();
	}

	/**
	 * Each child's message is trimmed and joined with the localized "And" padded by one space on
	 * each side, so children giving "x " and "y" yield "x And y".
	 */
	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer)
	{
		String and = new StringBuffer(String.valueOf(' '))
				.append(
						localizer
								.IStringLocalizer_getLocalizedString("And"))
				.append(' ').toString();

		StringBuffer tmp = new StringBuffer();

		for (int i = 0; i < fFilters.length; i++)
		{
			if (i > 0)
				tmp.append(and);

			tmp.append(fFilters[i].ITransactionTraceFilter_getLocalizedStatusMessage(localizer).trim());
		}

		return tmp.toString();

	}

	/**
	 * As above, but the given locale is used for the separator and for every child's message.
	 */
	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer, Locale locale)
	{
		String and = new StringBuffer(String.valueOf(' '))
				.append(
						localizer
								.IStringLocalizer_getLocalizedString(locale,
										"And"))
				.append(' ').toString();

		StringBuffer tmp = new StringBuffer();

		for (int i = 0; i < fFilters.length; i++)
		{
			if (i > 0)
				tmp.append(and);

			tmp.append(fFilters[i].ITransactionTraceFilter_getLocalizedStatusMessage(localizer, locale).trim());
		}

		return tmp.toString();

	}
	/**
	 * Checks only the tail children against the transaction; head children are skipped here.
	 */
	public boolean passesTailFilter(TransactionComponentData root) {
		Assertion.wilyAssert(false);
		for(int i=0;i<fFilters.length;i++) {
			if(!fFilters[i].isHeadFilter() && !fFilters[i].ITransactionTraceFilter_passesFilter(root)){ return false; }
		}
		return true;
	}

	/**
	 * Returns FALSE at the first head child that rejects, null if none rejected but a fail-fast
	 * child answered null, and TRUE otherwise. Children answering TRUE, null, TRUE give null,
	 * while TRUE, null, FALSE give FALSE because the later FALSE still ends the loop.
	 */
	public Boolean shouldCollectHead(Map parameters) {
		Assertion.wilyAssert(false);
		boolean inconclusive=false;
		for(int i=0;i<fFilters.length;i++) {
			if(fFilters[i].isHeadFilter()) {
				if(fFilters[i] instanceof IFailFastTransactionTraceFilter){ 
					Boolean result=((IFailFastTransactionTraceFilter)fFilters[i]).shouldCollectHead(parameters);
					// This matches null or FALSE: FALSE is returned at once, while null only marks
					// the result inconclusive and the loop goes on, so a later FALSE still wins.
					if((result!=null && !result.booleanValue()) || result==null) {
						if(result!=null) {
							return result;
						}
						inconclusive=true;
					}
				} else if(!fFilters[i].shouldCollect(parameters)){
					return Boolean.FALSE;
				}
			}
		}
		if(inconclusive) {
			return null;
		}
		return Boolean.TRUE;
	}
	
	/**
	 * Checks every head child again, fail-fast children through their shouldCollectFinal and the
	 * others through shouldCollect with an empty map; tail children take no part, and any false
	 * rejects.
	 */
	public boolean shouldCollectFinal() {
		Assertion.wilyAssert(false);
		for(int i=0;i<fFilters.length;i++) {
			if(fFilters[i].isHeadFilter()) {
				boolean result=false;
				if(fFilters[i] instanceof IFailFastTransactionTraceFilter) {
					result=((IFailFastTransactionTraceFilter)fFilters[i]).shouldCollectFinal();
				} else {
					result=fFilters[i].shouldCollect(kEmptyMap);
				}
				if(!result) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Every tail child must pass; a tail child without the tail-parameter interface counts as
	 * failing, because result stays false.
	 */
	public boolean ITailParameterTransactionTraceFilter_passesFilter(Map parameters) {
		for(int i=0;i<fFilters.length;i++) {
			if(!fFilters[i].isHeadFilter()) {
				boolean result=false;
				if(fFilters[i] instanceof ITailParameterTransactionTraceFilter){ 
					result=((ITailParameterTransactionTraceFilter)fFilters[i]).ITailParameterTransactionTraceFilter_passesFilter(parameters);
				}
				if(!result) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Makes one slot per child, where null means undecided. A passed-in object is reset to all
	 * nulls and reused, so it must be a Boolean array with at least one slot per child.
	 */
	public Object initializeFilterState(Object reusableStatusObject) {
		if(reusableStatusObject==null) {
			return new Boolean[this.fFilters.length];
		}
		Arrays.fill((Boolean [])reusableStatusObject, null);
		return reusableStatusObject;
	}
	
	/**
	 * Like shouldCollectHead(Map), but skips head children whose slot is already set and records
	 * each definite answer in its slot. With slots TRUE and null, only the second child is asked;
	 * if it answers null, the call returns null and the slot stays empty for the next call.
	 */
	public Boolean shouldCollectHead(Map parameters, Object state) {
		Boolean [] status=(Boolean[]) state;
		Assertion.wilyAssert(false);
		boolean inconclusive=false;
		for(int i=0;i<fFilters.length;i++) {
			// A head child is asked only while its slot is still null.
			if(fFilters[i].isHeadFilter() && (status==null || status[i]==null)) {
				if(fFilters[i] instanceof IFailFastTransactionTraceFilter){ 
					Boolean result=((IFailFastTransactionTraceFilter)fFilters[i]).shouldCollectHead(parameters);
					if(result!=null){ 
						status[i]=result;
						if(!result.booleanValue()) {
							return result;
						}
					}
					if(result==null) {
						inconclusive=true;
					}
				} else if(!fFilters[i].shouldCollect(parameters)){
					status[i]=Boolean.FALSE;
					return Boolean.FALSE;
				}
			}
		}
		if(inconclusive) {
			return null;
		}
		return Boolean.TRUE;
	}
	
	/**
	 * Uses the slots from the stateful head calls: a recorded TRUE skips the child, a recorded
	 * FALSE rejects at once, and an empty slot falls back to the same final check as
	 * shouldCollectFinal().
	 */
	public boolean shouldCollectFinal(Object state) {
		Boolean [] status=(Boolean[]) state;
		Assertion.wilyAssert(false);
		for(int i=0;i<fFilters.length;i++) {
			if(fFilters[i].isHeadFilter()) {
				if(status!=null && status[i]!=null) {
					if(status==null || status[i].booleanValue()) {
						continue;
					}
					return false;
				}
				boolean result=false;
				if(fFilters[i] instanceof IFailFastTransactionTraceFilter) {
					result=((IFailFastTransactionTraceFilter)fFilters[i]).shouldCollectFinal();
				} else {
					result=fFilters[i].shouldCollect(kEmptyMap);
				}
				if(!result) {
					return false;
				}
			}
		}
		return true;
	}
}

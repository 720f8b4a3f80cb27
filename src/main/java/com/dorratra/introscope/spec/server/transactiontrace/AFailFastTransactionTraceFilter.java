/*
 * Wraps any transaction trace filter so it can stand where fail-fast head checks and
 * tail-parameter checks are expected. Almost every method forwards to the wrapped filter. The
 * fail-fast methods turn its plain yes or no into the three-valued head answer, and the final
 * decision runs it again on an empty parameter map. Serialization, equality and hashing all follow
 * the wrapped filter, and the wrapper writes no data of its own.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;

import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AFailFastTransactionTraceFilter implements IFailFastTransactionTraceFilter,ITailParameterTransactionTraceFilter {
	private final ITransactionTraceFilter fFilter;
	/**
	 * Shared empty map that shouldCollectFinal passes to the wrapped filter.
	 */
	private static Map kEmptyMap=new HashMap(0);
	
	public AFailFastTransactionTraceFilter(ITransactionTraceFilter filter) {
		fFilter=filter;
	}

	/**
	 * An acceptance becomes TRUE, but a rejection becomes null (undecided), not FALSE. In
	 * AndTransactionTraceFilter a null marks the head result inconclusive instead of ending the
	 * check, so the rejection is settled by shouldCollectFinal.
	 */
	public Boolean shouldCollectHead(Map parameters) {
		boolean result=fFilter.shouldCollect(parameters);
		if(result) {
			return Boolean.TRUE;
		}
		return null;
	}

	/**
	 * Evaluates the wrapped filter against an empty map, so no parameters seen during head checks
	 * play any part here.
	 */
	public boolean shouldCollectFinal() {
		return fFilter.shouldCollect(kEmptyMap);
	}
	
	public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root) {
		return fFilter.ITransactionTraceFilter_passesFilter(root);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		fFilter.writeExternal(out);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fFilter.readExternal(in);
	}

	public int ITransactionTraceFilter_getFilterType() {
		return fFilter.ITransactionTraceFilter_getFilterType();
	}
	
	public Set getFilterTypes() {
		return fFilter.getFilterTypes();
	}
	
	public boolean shouldCollect(Map parameters) {
		return fFilter.shouldCollect(parameters);
	}

	public boolean isHeadFilter() {
		return fFilter.isHeadFilter();
	}
	
	public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer) {
		return fFilter.ITransactionTraceFilter_getLocalizedDescription(localizer);
	}

	public void ITransactionTraceFilter_write(DataOutput out) throws IOException {
		fFilter.ITransactionTraceFilter_write(out);
	}

	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer) {
		return fFilter.ITransactionTraceFilter_getLocalizedStatusMessage(localizer);
	}

	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer, Locale locale) {
		return fFilter.ITransactionTraceFilter_getLocalizedStatusMessage(localizer, locale);
	}
	
	public int hashCode() {
		return fFilter.hashCode();
	}
	
	/**
	 * A wrapper equals another wrapper whose inner filters are equal; any other object is compared
	 * with the inner filter's equals, so a wrapper can equal its own inner filter.
	 */
	public boolean equals(Object obj) {
		if(obj instanceof AFailFastTransactionTraceFilter){
			AFailFastTransactionTraceFilter key=(AFailFastTransactionTraceFilter)obj;
			return fFilter.equals(key.fFilter);
		}
		return fFilter.equals(obj);
	}

	/**
	 * Returns false exactly when the wrapped filter implements the tail-parameter interface, which
	 * is when the cast in ITailParameterTransactionTraceFilter_passesFilter succeeds.
	 */
	public boolean hasCustomLegacyTailFilter() {
		if(fFilter instanceof ITailParameterTransactionTraceFilter) {
			return false;
		}
		return true;
	}

	/**
	 * Check hasCustomLegacyTailFilter first: if the wrapped filter lacks the tail-parameter
	 * interface, this cast throws ClassCastException.
	 */
	public boolean ITailParameterTransactionTraceFilter_passesFilter(Map parameters) {
		return ((ITailParameterTransactionTraceFilter)fFilter).ITailParameterTransactionTraceFilter_passesFilter(parameters);
	}
}

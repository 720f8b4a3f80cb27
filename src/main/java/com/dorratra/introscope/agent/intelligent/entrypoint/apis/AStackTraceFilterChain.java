/*
 * Runs registered stack trace filters as a chain. executeFilters rewinds a shared iterator and
 * hands the trace to the first filter, and each filter moves on by calling doExecuteNextFilter
 * itself. When no filter is left, the trace comes back unchanged, so an empty chain returns its
 * input.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint.apis;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

class AStackTraceFilterChain implements TraceFilterChain {

	private List<StackTraceFilter> filters = new CopyOnWriteArrayList<StackTraceFilter>();
	/**
	 * Iterators of a copy-on-write list see a snapshot, so filters added after this point are
	 * reached only once resetFilterChain takes a new iterator.
	 */
	private Iterator<StackTraceFilter> filtersIter = filters.iterator();
	
	public boolean registerFilter(StackTraceFilter filter) {
		return this.filters.add(filter);
	}
	
	public boolean registerFilters(Set<StackTraceFilter> filters) {
		return this.filters.addAll(filters);
	}
	
	public boolean removeFilter(StackTraceFilter filter) {
		return this.filters.remove(filter);
	}
	
	protected IndexAwareTraceElement[] executeFilters(IndexAwareTraceElement[] trace) {
		this.resetFilterChain();
		IndexAwareTraceElement[] retTrace = this.doExecuteNextFilter(trace);
		return retTrace;
	}
	
	@Override
	public IndexAwareTraceElement[] doExecuteNextFilter(IndexAwareTraceElement[] trace) {
		StackTraceFilter nextFilter = this.getNextFilter();
		if (null != nextFilter) {
			return nextFilter.filter(trace);
		}
		return trace;
	}
	
	private StackTraceFilter getNextFilter() {
		StackTraceFilter nextFilter = null;
		if (filtersIter.hasNext()) {
			nextFilter = filtersIter.next();
		}
		return nextFilter;
	}
	
	protected void resetFilterChain() {
		this.filtersIter = this.filters.iterator();
	}
}

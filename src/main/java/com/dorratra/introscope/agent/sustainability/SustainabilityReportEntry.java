package com.dorratra.introscope.agent.sustainability;

import com.dorratra.introscope.agent.trace.ProbeInformation;

/** One line of the sustainability report: a probe and its time traced and time in tracers. Sorts by time in tracers, highest first. */
public class SustainabilityReportEntry implements Comparable {
	private ProbeInformation fInfo;
	private long fTotal;
	private long fInTracers;
	/**
	 * Stays null until setPercentage is called; the entry computes no percentage itself.
	 */
	private Integer fPercentage;

	public ProbeInformation getInfo() {
		return fInfo;
	}

	public void setInfo(ProbeInformation info) {
		fInfo = info;
	}

	public long getTotal() {
		return fTotal;
	}

	public void setTotal(long total) {
		fTotal = total;
	}

	public long getInTracers() {
		return fInTracers;
	}

	public void setInTracers(long inTracers) {
		fInTracers = inTracers;
	}

	public Integer getPercentage() {
		return fPercentage;
	}

	public void setPercentage(Integer percentage) {
		fPercentage = percentage;
	}

	public int compareTo(Object o) {
		// Comparing with an object of any other type throws ClassCastException.
		SustainabilityReportEntry other = (SustainabilityReportEntry) o;
		// A tie on time in tracers falls back to total time, also highest first; equal on both
		// returns 0.
		if (fInTracers != other.fInTracers) {
			return fInTracers > other.fInTracers ? -1 : 1;
		}
		return fTotal > other.fTotal ? -1 : (fTotal == other.fTotal ? 0 : 1);
	}
}

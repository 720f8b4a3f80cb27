/*
 * Pairs a snapshot with a name and can serve as a map or set key: equality and hash cover both
 * fields and accept nulls.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

/** A blame stack snapshot together with the fixed metric name recorded under it (e.g. a stall count). */
public class FixedNameBlameStackSnapshot {
	private final BlameStackSnapshot fSnapshot;
	private final String fName;

	public FixedNameBlameStackSnapshot(BlameStackSnapshot snapshot, String name) {
		fSnapshot = snapshot;
		fName = name;
	}

	public BlameStackSnapshot getSnapshot() {
		return fSnapshot;
	}

	public String getName() {
		return fName;
	}

	/**
	 * Equal when the names match and the snapshots match, where null matches only null.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof FixedNameBlameStackSnapshot)) {
			return false;
		}
		FixedNameBlameStackSnapshot other = (FixedNameBlameStackSnapshot) o;
		return (fName == null ? other.fName == null : fName.equals(other.fName))
				&& (fSnapshot == null ? other.fSnapshot == null : fSnapshot.equals(other.fSnapshot));
	}

	public int hashCode() {
		// The name's hash times 31 plus the snapshot's hash, with null counting as 0; for example,
		// a null name and a null snapshot hash to 0.
		return (fName == null ? 0 : fName.hashCode()) * 31 + (fSnapshot == null ? 0 : fSnapshot.hashCode());
	}

	/**
	 * Null fields print as "null".
	 */
	public String toString() {
		return fName + " " + fSnapshot;
	}
}

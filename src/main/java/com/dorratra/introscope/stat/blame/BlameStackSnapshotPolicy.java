package com.dorratra.introscope.stat.blame;

/**
 * How many blame levels (the components nearest the top of the blame stack) a snapshot keeps.
 */
public final class BlameStackSnapshotPolicy {
	public static final BlameStackSnapshotPolicy kOneLevelBlame = new BlameStackSnapshotPolicy(1);

	private final int fLevels;

	/**
	 * Private, so kOneLevelBlame is the only instance of this class.
	 */
	private BlameStackSnapshotPolicy(int levels) {
		fLevels = levels;
	}

	public String toString() {
		return "BlameStackSnapshotPolicy: " + fLevels + " level(s)";
	}
}

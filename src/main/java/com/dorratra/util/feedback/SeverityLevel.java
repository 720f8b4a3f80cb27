package com.dorratra.util.feedback;

import org.apache.log4j.Level;

/**
 * Severity of a log message, ordered from TRACE (lowest) to ERROR (highest).
 */
public final class SeverityLevel implements Comparable {

	public static final SeverityLevel TRACE = new SeverityLevel("TRACE", 0, Level.TRACE);

	public static final SeverityLevel DEBUG = new SeverityLevel("DEBUG", 1, Level.DEBUG);

	/**
	 * VERBOSE shares log4j's DEBUG, so in log4j configuration enabling one enables the other.
	 */
	public static final SeverityLevel VERBOSE = new SeverityLevel("VERBOSE", 2, Level.DEBUG);

	public static final SeverityLevel INFO = new SeverityLevel("INFO", 3, Level.INFO);

	public static final SeverityLevel WARN = new SeverityLevel("WARN", 4, Level.WARN);

	public static final SeverityLevel ERROR = new SeverityLevel("ERROR", 5, Level.ERROR);

	private final String fName;

	private final int fRank;

	private final Level fLog4jLevel;

	/**
	 * The constructor is private, so only these six instances exist and == compares levels.
	 */
	private SeverityLevel(String name, int rank, Level log4jLevel) {
		fName = name;
		// The ranks must stay 0 to 5 without gaps, because a cache array is indexed by
		// compareTo(TRACE).
		fRank = rank;
		fLog4jLevel = log4jLevel;
	}

	/**
	 * The log4j level messages of this severity are written at (VERBOSE is written as DEBUG).
	 */
	Level getLog4jLevel() {
		return fLog4jLevel;
	}

	public int compareTo(Object other) {
		// Returns the rank difference, for example 2 for ERROR against INFO. Any other type throws
		// ClassCastException.
		return fRank - ((SeverityLevel) other).fRank;
	}

	public String toString() {
		return fName;
	}
}

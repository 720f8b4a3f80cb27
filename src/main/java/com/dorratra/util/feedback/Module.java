package com.dorratra.util.feedback;

/**
 * Names the part of the program a log message comes from; the log4j logger is named after it.
 */
public class Module {

	private final String fName;

	/**
	 * The name is not checked. It keys logger and cache lookups, so a null name fails there.
	 */
	public Module(String name) {
		fName = name;
	}

	public String getName() {
		return fName;
	}

	public String toString() {
		return fName;
	}
}

package com.dorratra.introscope.agent.trace;

/**
 * How far a tracer may be re-entered on one thread; the constants are compared with ==.
 */
public final class ReentrancyLevel {

	/** Every nested call is traced. */
	public static final ReentrancyLevel kNone = new ReentrancyLevel("none");

	/** Nested calls through the same probe instance are traced once. */
	public static final ReentrancyLevel kInstance = new ReentrancyLevel("instance");

	/** Nested calls to a method of the same name are traced once. */
	public static final ReentrancyLevel kMethodName = new ReentrancyLevel("methodname");

	private final String fName;

	/**
	 * The constructor is private, so the three constants are the only instances and comparing them
	 * with == is correct.
	 */
	private ReentrancyLevel(String name) {
		fName = name;
	}

	public String toString() {
		return fName;
	}
}

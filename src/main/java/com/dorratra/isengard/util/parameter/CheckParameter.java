/*
 * Validates method arguments, each check throwing IllegalArgumentException whose message starts
 * with the parameter name; the number checks append the offending value. notEmptyString calls
 * notNull first, so a null value is reported as null rather than empty.
 */
package com.dorratra.isengard.util.parameter;

/** Argument checks that throw IllegalArgumentException naming the parameter. */
public class CheckParameter {
	public static void notNull(String name, Object value) {
		if (value == null) throw new IllegalArgumentException(name + " must not be null");
	}

	public static void notEmptyString(String name, String value) {
		notNull(name, value);
		if (value.length() == 0) throw new IllegalArgumentException(name + " must not be empty");
	}

	public static void isPositive(String name, int value) {
		if (value <= 0) throw new IllegalArgumentException(name + " must be positive: " + value);
	}

	public static void notNegative(String name, int value) {
		if (value < 0) throw new IllegalArgumentException(name + " must not be negative: " + value);
	}
}
